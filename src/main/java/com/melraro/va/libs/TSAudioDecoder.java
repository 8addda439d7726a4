package com.melraro.va.libs;

/**
 * Audio decoder of the SDK (JNI): decodes one audio frame of the SDK's algorithms into 16-bit
 * PCM. 0 = OK.
 */
public class TSAudioDecoder {

    /**
     * 0 means no native decoder. close resets it, so a second close does nothing.
     */
    private int mHandle;

    public int create() {
        int[] handle = new int[1];
        int result = nativeCreate(handle);
        // The handle is kept only on success. On failure any earlier handle stays.
        if (result == 0) {
            mHandle = handle[0];
        }
        return result;
    }

    /**
     * outLen[0] carries the room in out (in samples) in and the decoded sample count out.
     */
    public int decode(byte[] in, int offset, int length, short[] out, int outOffset, int[] outLen) {
        return nativeDecode(mHandle, in, offset, length, out, outOffset, outLen);
    }

    public void close() {
        // Only a created decoder is closed.
        if (mHandle != 0) {
            nativeClose(mHandle);
            mHandle = 0;
        }
    }

    private static native int nativeCreate(int[] handle);

    private static native int nativeDecode(int handle, byte[] in, int offset, int length, short[] out,
            int outOffset, int[] outLen);

    private static native void nativeClose(int handle);

    static {
        System.loadLibrary("TSAudioDecoder");
    }
}
