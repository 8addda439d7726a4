package com.melraro.va.libs;

/**
 * Audio encoder of the SDK (JNI): encodes 16-bit PCM into one audio frame of the SDK's format.
 */
public class TSAudioEncoder {

    private int mHandle;

    public int create() {
        int[] handle = new int[1];
        int result = nativeCreate(handle);
        if (result == 0) {
            // The handle is kept only on success. On failure any earlier handle stays.
            mHandle = handle[0];
        }
        return result;
    }

    /**
     * Writes the frame at out[outOffset]; outLen[0] is set to its length. 0 = OK.
     */
    public int encode(short[] pcm, int offset, int length, byte[] out, int outOffset, int[] outLen) {
        return nativeEncode(mHandle, pcm, offset, length, out, outOffset, outLen);
    }

    /**
     * Returns the end of the written frame in out (outOffset + its length), or outOffset when
     * nothing was encoded.
     */
    public int encode(short[] pcm, int offset, int length, byte[] out, int outOffset) {
        int[] outLen = new int[1];
        int result = encode(pcm, offset, length, out, outOffset, outLen);
        // Example: outOffset 100 and a 32-byte frame return 132. Any non-zero result returns 100.
        return result == 0 ? outOffset + outLen[0] : outOffset;
    }

    public void close() {
        // Only a created encoder is closed. The handle is reset, so a repeated close does nothing.
        if (mHandle != 0) {
            nativeClose(mHandle);
            mHandle = 0;
        }
    }

    private static native int nativeCreate(int[] handle);

    private static native int nativeEncode(int handle, short[] pcm, int offset, int length, byte[] out,
            int outOffset, int[] outLen);

    private static native void nativeClose(int handle);

    static {
        System.loadLibrary("TSAudioEncoder");
    }
}
