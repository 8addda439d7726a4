package com.melraro.va.libs;

/**
 * Software H.264 encoder of the SDK (JNI), for devices whose MediaCodec encoder can't be used.
 */
public class TSVideoEncoder {

    private int mHandle;

    public int create(int width, int height, int kbps) {
        int[] handle = new int[1];
        int result = nativeCreate(width, height, kbps, handle);
        if (result == 0) {
            // The handle is kept only on success. On failure any earlier handle stays.
            mHandle = handle[0];
        }
        return result;
    }

    /**
     * Encodes one YUV picture at yuv[offset] into out[outOffset]; outLen[0] is set to the frame's
     * length. A non-zero reqKeyFrame[0] asks for a key frame. 0 = OK.
     */
    public int encode(byte[] yuv, int offset, byte[] out, int outOffset, int[] outLen, byte[] reqKeyFrame) {
        return nativeEncode(mHandle, yuv, offset, out, outOffset, outLen, reqKeyFrame);
    }

    public void close() {
        // Only a created encoder is closed. The handle is reset, so a repeated close does nothing.
        if (mHandle != 0) {
            nativeClose(mHandle);
            mHandle = 0;
        }
    }

    private static native int nativeCreate(int width, int height, int kbps, int[] handle);

    private static native int nativeEncode(int handle, byte[] yuv, int offset, byte[] out, int outOffset,
            int[] outLen, byte[] reqKeyFrame);

    private static native void nativeClose(int handle);

    static {
        System.loadLibrary("TSVideoEncoder");
    }
}
