package com.melraro.va;

/**
 * Records frames in the SDK's storage format (12-byte storage head, then the media payload) into
 * an MP4 file. The muxing is done by the SDK's native library (JNI); this class keeps the handle,
 * the owner bundle and the PCM format. Codes: 0 = OK, negative = error, -1 = not open.
 */
public class Mp4Recorder {

    private int mHandle;
    private VAHelper.VABundle mOwner;
    /**
     * The PCM format defaults to 8000 Hz mono until setPCMFormat is called.
     */
    private int mSampleRate = 8000;
    private int mChannels = 1;
    private byte[] mPcmBuffer;

    public int open(String path, boolean hasAudio) {
        int[] handle = new int[1];
        int result = nativeOpen(path, hasAudio, handle);
        // On a nonzero result mHandle keeps its old value, so a never-opened recorder keeps
        // returning -1.
        if (result == 0) {
            mHandle = handle[0];
        }
        return result;
    }

    /**
     * Synchronized with the pump methods so the native handle can't be closed while a frame is
     * being written.
     */
    public synchronized void close() {
        if (mHandle != 0) {
            nativeClose(mHandle);
            mHandle = 0;
        }
    }

    /**
     * The bundle that opened the recorder; only it closes the recorder (VAHelper.stopRecord).
     */
    public void setOwner(VAHelper.VABundle owner) {
        mOwner = owner;
    }

    public VAHelper.VABundle getOwner() {
        return mOwner;
    }

    public synchronized int pumpVideoFrame(byte[] frame, int offset, int length, long timeStampMillis) {
        return mHandle == 0 ? -1 : nativePumpVideo(mHandle, frame, offset, length, timeStampMillis);
    }

    public synchronized int pumpAudioFrame(byte[] frame, int offset, int length, long timeStampMillis) {
        return mHandle == 0 ? -1 : nativePumpAudio(mHandle, frame, offset, length, timeStampMillis);
    }

    public void setPCMFormat(int sampleRate, int channels) {
        mSampleRate = sampleRate;
        mChannels = channels;
    }

    /**
     * 16-bit little-endian PCM in the format set by setPCMFormat.
     */
    public synchronized int pumpPCMFrame(byte[] pcm, int length, long timeStampMillis) {
        return mHandle == 0 ? -1 : nativePumpPCM(mHandle, pcm, length, mSampleRate, mChannels, timeStampMillis);
    }

    /**
     * Captured microphone samples; type bit 0x1 marks audio, 0x2 the first buffer of a capture.
     */
    public void onAudioData(short[] pcm, int offset, int length, int type) {
        // Buffers without the audio bit are ignored. The 0x2 bit isn't consulted here.
        if ((type & 0x1) == 0) {
            return;
        }
        // The buffer only grows and is reused, so only its first length * 2 bytes are passed on.
        if (mPcmBuffer == null || mPcmBuffer.length < length * 2) {
            mPcmBuffer = new byte[length * 2];
        }
        for (int i = 0; i < length; i++) {
            short s = pcm[offset + i];
            // Little-endian, low byte first: sample 0x1234 becomes 0x34, 0x12.
            mPcmBuffer[2 * i] = (byte) s;
            mPcmBuffer[2 * i + 1] = (byte) (s >> 8);
        }
        // The timestamp is the wall clock at conversion time, not the capture time.
        pumpPCMFrame(mPcmBuffer, length * 2, System.currentTimeMillis());
    }

    private static native int nativeOpen(String path, boolean hasAudio, int[] handle);

    private static native void nativeClose(int handle);

    private static native int nativePumpVideo(int handle, byte[] frame, int offset, int length, long ts);

    private static native int nativePumpAudio(int handle, byte[] frame, int offset, int length, long ts);

    private static native int nativePumpPCM(int handle, byte[] pcm, int length, int sampleRate, int channels,
            long ts);

    static {
        System.loadLibrary("TSMp4Recorder");
    }
}
