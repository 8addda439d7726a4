/*
 * Stands in, under Robolectric, for the native data channel behind com.melraro.channel.DTC
 * (libTSChannel) of video SDK B, which can't be had. A channel opens (create) only with the token
 * of a stream that the MCHelper stand-in started, and is connected at once. The channel of a video
 * stream hands on that device's video as VideoPlatformStandIn makes it (a frame every 200 ms, a key
 * frame every tenth) in the framing that DTC reads: time head, video head (size at 12, codec at 28),
 * H.264 elementary stream from byte 40. The channel of a talk takes the phone's audio frames
 * (sendFrame) and has nothing to hand on. Frames handed on and taken are counted for tests.
 * Listed in src/test/resources/robolectric.properties (shadows), with com.melraro.channel instrumented.
 */
package com.evtevia.jysoft.powermonitor.stub.video;

import com.melraro.channel.DTC;
import com.melraro.client.MCHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(DTC.class)
public class DataChannelStandIn {
    /** Native results that DTC shifts into E_WOULDBLOCK and E_FRAMEBUF_LEN; any negative is an error. */
    private static final int WOULD_BLOCK = 1, BUFFER_TOO_SMALL = 2, ERROR = -1;

    private static class Channel {
        final boolean video;
        final long start = System.currentTimeMillis();
        int frames;

        Channel(boolean video) {
            this.video = video;
        }
    }

    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
    private static final AtomicInteger handles = new AtomicInteger();
    private static volatile int framesHandedOn;
    private static volatile int framesTaken;

    public static void reset() {
        framesHandedOn = 0;
        framesTaken = 0;
    }

    /** Video frames handed on to the app so far. */
    public static int framesHandedOn() {
        return framesHandedOn;
    }

    /** Frames the app sent (talk) so far. */
    public static int framesTaken() {
        return framesTaken;
    }

    @Implementation
    protected static int create(String ipAddr, int port, String appID, String userID, String chnID, String deviceID,
            int[] hDTC) {
        String stream = MCHelper.stream(appID);
        if (stream == null) {
            return ERROR;
        }
        hDTC[0] = handles.incrementAndGet();
        channels.put(hDTC[0], new Channel(stream.startsWith("startStream ")));
        return 0;
    }

    @Implementation
    protected static int getConnectStatus(int hDTC) {
        return channels.containsKey(hDTC) ? 0 : ERROR;
    }

    @Implementation
    protected static int recvFrame(int hDTC, byte[] frameBuf, int frameBufOffset, int[] infos) {
        Channel c = channels.get(hDTC);
        if (c == null) {
            return ERROR;
        }
        long ts = System.currentTimeMillis() - c.start;
        if (!c.video || ts < (long) c.frames * VideoPlatformStandIn.FRAME_INTERVAL_MS) {
            return WOULD_BLOCK;
        }
        boolean key = c.frames % 10 == 0;
        // VideoPlatformStandIn's frame is led by the 8-byte control head of SDK A's framing.
        byte[] frame = VideoPlatformStandIn.frame(c.frames, ts, key);
        int len = frame.length - 8;
        infos[1] = 1;
        infos[2] = key ? 1 : 0;
        infos[3] = c.frames;
        if (len > infos[0]) {
            infos[0] = len;
            return BUFFER_TOO_SMALL;
        }
        System.arraycopy(frame, 8, frameBuf, frameBufOffset, len);
        infos[0] = len;
        c.frames++;
        framesHandedOn++;
        return 0;
    }

    @Implementation
    protected static int sendFrame(int hDTC, byte[] frame, int frameBufOffset, int frameBufLen, int frameType,
            int frameNO) {
        if (!channels.containsKey(hDTC)) {
            return ERROR;
        }
        framesTaken++;
        return 0;
    }

    @Implementation
    protected static int run(int hDTC) {
        return channels.containsKey(hDTC) ? 0 : ERROR;
    }

    @Implementation
    protected static void close(int hDTC) {
        channels.remove(hDTC);
    }
}
