package com.melraro.va.libs;

/**
 * Software video decoder of the SDK (JNI): decodes H.264/H.265 frames and draws them onto the
 * Surface given at create. One decoder per instance.
 */
public class VideoDecoder {

    public static class DecodeParam {
        public byte[] buffer;
        public int offset;
        public int length;
        public byte[] imgRGB;
        public int out_offset;
        public int out_length;
        public int width;
        public int height;
        public byte h265;
    }

    private int mHandle;
    /**
     * Every caller gets the same object, so two frames decoded at once would overwrite each
     * other's fields.
     */
    private DecodeParam mReusableParam;

    /**
     * The same DecodeParam on every call, to spare an allocation per frame.
     */
    protected DecodeParam createReusableParam() {
        if (mReusableParam == null) {
            mReusableParam = new DecodeParam();
        }
        return mReusableParam;
    }

    protected int decoder_create(int width, int height, Object surface) {
        int[] handle = new int[1];
        int result = nativeCreate(width, height, surface, handle);
        if (result == 0) {
            // The handle is kept only on success. On failure any earlier handle stays.
            mHandle = handle[0];
        }
        return result;
    }

    /**
     * Decodes param.buffer[offset, offset + length) and displays it; on a result of 0 or more,
     * param.width and param.height hold the decoded size.
     */
    protected int decoder_decode(DecodeParam param) {
        return nativeDecode(mHandle, param);
    }

    protected void decoder_close() {
        // Only a created decoder is closed. The handle is reset, so a repeated close does nothing.
        if (mHandle != 0) {
            nativeClose(mHandle);
            mHandle = 0;
        }
    }

    private static native int nativeCreate(int width, int height, Object surface, int[] handle);

    private static native int nativeDecode(int handle, DecodeParam param);

    private static native void nativeClose(int handle);

    static {
        System.loadLibrary("TSVideoDecoder");
    }
}
