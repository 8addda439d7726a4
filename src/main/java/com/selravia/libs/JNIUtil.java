package com.selravia.libs;

/**
 * Native YUV helpers for camera frames, all in place.
 */
public class JNIUtil {

    static {
        // Every method needs this library. A 4:2:0 frame of 640 x 480 spans 640*480*3/2 = 460800
        // bytes.
        System.loadLibrary("CrearoJNIUtil");
    }

    /**
     * Rotates the width x height plane of bytes at data[position] by degree.
     */
    public static native void a(byte[] data, int position, int width, int height, int degree);

    /**
     * Rotates a plane of 2-byte elements (interleaved chroma pairs) at data[position] by degree.
     */
    public static native void b(byte[] data, int position, int width, int height, int degree);

    /**
     * YV12 to I420: swaps the V and U planes.
     */
    public static native void yv12ToI420(byte[] data, int width, int height);

    /**
     * NV21 to NV12: swaps each V/U pair.
     */
    public static native void nv21ToNv12(byte[] data, int width, int height);
}
