/*
 * Records a live stream into one file through a single shared recorder. start opens a native
 * writer handle whose duration is capped by free storage. writeFrame routes video frames and two
 * kinds of audio frames to that handle, but only once a video key frame arrives. close releases
 * the handle and drops the shared instance. start, writeFrame and close are synchronized on the
 * instance, so frame writes and lifecycle calls never interleave. The latest timestamp for each
 * frame type is kept for callers to read, and write failures are both returned and passed to an
 * optional error callback.
 */
package com.selravia.sdk.filemanager;

import android.util.Log;

import com.selravia.libs.ReaderWriter;
import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.net.utils.ByteFileUtils;

public class StreamRecorder {
    public static final int ERROR_CODE = 8192;
    public static final byte TYPE_VIDEO = 1;
    public static final byte TYPE_REMOTE_AUDIO = 2;
    public static final byte TYPE_LOCAL_AUDIO = 3;
    public static final int ERR_PARAM = -102;
    public static final int ERR_IO = -103;
    public static final int ERR_MEMORY = -104;
    public static final int ERR_NOT_READY = -105;
    public static final Long DEFAULT_TIMEOUT = 2000L;
    public static final String version = "15";

    private static final String TAG = "StreamWriter";
    private int writerHandle;
    private ReaderWriter writer;
    private boolean started;
    private ErrorCallback callback;
    public boolean firstVideoWritten = false;
    /**
     * One slot per frame type, indexed by type minus one: video 0, remote audio 1, local audio 2.
     */
    private final long lastTimestamps[] = new long[3];

    public Long elapsed = 0L;
    public String filePath = null;

    private StreamRecorder() {
    }

    private volatile static StreamRecorder instance;

    /**
     * Double-checked locking, where the volatile field lets other threads see the fully built
     * recorder; after close clears instance, the next call builds a new one.
     */
    public static StreamRecorder getInstance() {
        if (instance == null) {
            synchronized (StreamRecorder.class) {
                if (instance == null) {
                    instance = new StreamRecorder();
                }
            }
        }
        return instance;
    }

    public interface ErrorCallback {
        void onError(int error);
    }

    public void setCallback(ErrorCallback cb) {
        this.callback = cb;
    }

    public boolean isOpen() {
        return writerHandle != 0;
    }

    public synchronized int start(String strAviPath, long maxTimeInterval) {
        // Resetting started makes the next writeFrame wait for a fresh video key frame.
        started = false;
        int err = 0;
        writer = new ReaderWriter();
        firstVideoWritten = false;
        filePath = strAviPath;
        long maxTimeCanRecord = getMaxRecordDuration();
        // The requested length is capped by what free storage allows; a cap of 0, which means no
        // more than 200 MB free, makes start fail before any writer handle is opened.
        long timeRecord = Math.min(maxTimeInterval, maxTimeCanRecord);
        if (timeRecord == 0) {
            Log.e(TAG, "Record len=0");
            return ERROR_CODE;
        }
        writerHandle = writer.writer_create(strAviPath,
                0, (int) timeRecord,
                2000, 2000, 2);
        if (writerHandle == 0) {
            err = ERROR_CODE;
        }
        return err;
    }

    public static long getMaxRecordDuration() {
        long availableExternalMemorySize = BaseApplication.getAvailableExternalMemorySizeAfterClean();
        // 200 MB of storage are always kept free
        long min_size = 209715200L;
        long maxTimeCanRecord = 0;
        if (availableExternalMemorySize > min_size) {
            availableExternalMemorySize -= min_size;
            long videoFileSizePerSec = BaseApplication.getVideoFileSizePerSec();
            // Integer division runs before the scaling, so the result is whole seconds times 1000:
            // with 10,000,000 bytes above the reserve and 500,000 bytes per second, 20 * 1000
            // gives 20000.
            maxTimeCanRecord = (availableExternalMemorySize / videoFileSizePerSec) * 1000;
        }
        return maxTimeCanRecord;
    }

    public synchronized int writeFrame(byte frmType, byte[] frame, int offset, int length) {
        if (!started) {
            // Recording only begins at a video frame whose key-frame flag, 8 bytes past offset, is
            // 1; every earlier frame of any type is dropped and reported as success (0).
            if (frmType == TYPE_VIDEO && frame[offset + 8] == 1) {
                started = true;
            } else {
                return 0;
            }
        }
        long tmstamp = ByteFileUtils.readUnsignedInt(frame, offset + 4, true);
        // frmType must be 1 to 3 here, since it indexes the array directly.
        lastTimestamps[frmType - 1] = tmstamp;
        int err = ERROR_CODE;

        switch (frmType) {
            case TYPE_VIDEO:
                err = writer.pumpVideo(writerHandle, frame, offset, length);
                // Only a successful pump sets the flag, and start clears it again.
                if (!firstVideoWritten) {
                    if (err == 0) {
                        firstVideoWritten = true;
                    }
                }
                if (err != 0 && callback != null) {
                    callback.onError(err);
                }
                break;
            case TYPE_REMOTE_AUDIO:
                err = writer.pumpRemoteAudio(writerHandle, frame, offset, length);
                if (err != 0 && callback != null) {
                    callback.onError(err);
                }
                break;
            case TYPE_LOCAL_AUDIO:
                err = writer.pumpLocalAudio(writerHandle, frame, offset, length);
                if (err != 0 && callback != null) {
                    callback.onError(err);
                }
                break;
            default:
                break;
        }
        return err;
    }

    public synchronized void close() {
        callback = null;
        if (writer != null) {
            writer.writer_close(writerHandle);
            writerHandle = 0;
            writer = null;
        }
        for (int i = 0; i < lastTimestamps.length; i++) {
            lastTimestamps[i] = 0;
        }
        // Dropping the singleton means the next getInstance call gets a fresh recorder with no
        // callback and zeroed timestamps.
        instance = null;
    }

    public long getLastTimestamp(byte frameType) {
        // Gives 0 until a frame of that type is written, and 0 again after close.
        return lastTimestamps[frameType - 1];
    }
}
