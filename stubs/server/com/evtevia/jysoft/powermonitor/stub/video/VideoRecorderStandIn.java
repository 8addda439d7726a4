/*
 * Stands in, under Robolectric, for the video SDKs' native recorders, which can't be had: SDK A's
 * storage library behind com.selravia.libs.ReaderWriter (libCrearoStorager, AVI files) and SDK B's
 * muxer behind com.melraro.va.Mp4Recorder (libTSMp4Recorder). It writes no container: the file
 * opened for a recording takes the video frames pumped into it as they come, so it holds the
 * stream's data.
 * Listed in src/test/resources/robolectric.properties (shadows); both classes are instrumented.
 */
package com.evtevia.jysoft.powermonitor.stub.video;

import com.melraro.va.Mp4Recorder;
import com.selravia.libs.ReaderWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoRecorderStandIn {
    private static final Map<Integer, OutputStream> files = new ConcurrentHashMap<Integer, OutputStream>();
    private static final AtomicInteger handles = new AtomicInteger();

    /** The handle of the file made at path, or 0 when it can't be made. */
    static int open(String path) {
        try {
            int handle = handles.incrementAndGet();
            files.put(handle, new FileOutputStream(path));
            return handle;
        } catch (IOException e) {
            return 0;
        }
    }

    static int write(int handle, byte[] data, int offset, int length) {
        OutputStream out = files.get(handle);
        try {
            out.write(data, offset, length);
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    static void close(int handle) {
        OutputStream out = files.remove(handle);
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // the file keeps what was written
        }
    }

    /** SDK A: StreamRecorder hands pumpVideo the frame, its offset and its length. */
    @Implements(ReaderWriter.class)
    public static class Avi {
        @Implementation
        protected int writer_create(String lpFileName, int fileTimeInterval, int videoExist, int hBufVideo,
                int localAudioExist, int remoteAudioExist) {
            return open(lpFileName);
        }

        @Implementation
        protected int pumpVideo(int hStream, byte[] pData, int totalSize, int timeIntervel) {
            return write(hStream, pData, totalSize, timeIntervel);
        }

        @Implementation
        protected void writer_close(int hStream) {
            close(hStream);
        }
    }

    /** SDK B. */
    @Implements(Mp4Recorder.class)
    public static class Mp4 {
        @Implementation
        protected static int nativeOpen(String path, boolean hasAudio, int[] handle) {
            handle[0] = open(path);
            return handle[0] == 0 ? -1 : 0;
        }

        @Implementation
        protected static int nativePumpVideo(int handle, byte[] frame, int offset, int length, long ts) {
            return write(handle, frame, offset, length);
        }

        @Implementation
        protected static void nativeClose(int handle) {
            close(handle);
        }
    }
}
