package com.melraro.va.app;

import android.content.Context;

import com.melraro.channel.DTC;
import com.melraro.channel.MPU;
import com.melraro.channel.TSChannel;
import com.melraro.client.TSEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The unit side of the SDK: what MPUSDKManager and PreviewThread ask of this phone's MPU channel.
 */
public class MPUSdk {

    /**
     * Starts the channel library that MPU and DTC share.
     */
    public static int startUp() {
        // Must run before any MPU or DTC channel is used.
        return DTC.startUp();
    }

    public static int addRes(MPU mpu, String type, String name) {
        return mpu.addRes(type, name);
    }

    public static int setVAMode(MPU mpu, int mode) {
        return mpu.setVAMode(mode);
    }

    public static void writeGPSFrame(MPU mpu, double lng, double lat, double direction, double speed,
            double elevation) throws IOException {
        int result = mpu.writeGPS(lng, lat, direction, speed, elevation);
        // Negative native results become an IOException carrying the code.
        if (result < 0) {
            throw new IOException("write gps frame: " + result);
        }
    }

    /**
     * Sends the frame in h264[position, limit). False when the channel is busy and the frame should
     * be offered again.
     */
    public static boolean writeVideoFrame(TSChannel channel, ByteBuffer h264) throws IOException {
        // The native call takes the backing array, so h264 must be array-backed or array() throws.
        // arrayOffset covers a buffer sliced from a larger array. The buffer's position is not
        // advanced.
        int result = ((MPU) channel).writeVideo(h264.array(), h264.arrayOffset() + h264.position(),
                h264.remaining());
        if (result < 0) {
            throw new IOException("write video frame: " + result);
        }
        // 0 means sent. A positive result means busy and returns false.
        return result == 0;
    }

    /**
     * Ends the unit's video stream; nothing to do without a channel.
     */
    public static void stopVideo(TSChannel channel) throws IOException {
        if (channel != null) {
            int result = ((MPU) channel).stopVideo();
            if (result < 0) {
                throw new IOException("stop video: " + result);
            }
        }
    }

    /**
     * Whether the event concerns this unit (its source is the puid set in MPUSDKManager).
     */
    public static boolean isMyEvent(Context context, TSEvent event) {
        String puid = MPUSDKManager.getPuid();
        // A null puid matches no event. Calling equals on puid keeps a null mSrcID from throwing.
        return puid != null && puid.equals(event.mSrcID);
    }

    /**
     * The talk audio the platform sends to this unit, one frame per read: read gives the frame's
     * length, 0 when none is waiting yet, and -1 at the end.
     */
    public static class AudioInputStream extends InputStream {
        private final MPU mMPU;

        public AudioInputStream(MPU mpu) {
            mMPU = mpu;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int result = mMPU.readAudio(buffer, offset, length);
            // Any negative native result becomes -1, the end of stream. 0 still means no frame is
            // waiting.
            return result < 0 ? -1 : result;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int result;
            // Polls every 10 ms while no frame is waiting, so this read blocks as
            // InputStream.read() must.
            while ((result = read(one, 0, 1)) == 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interruption ends the wait as an IOException wrapping the
                    // InterruptedException.
                    throw new IOException(e);
                }
            }
            // The mask makes byte 0xFF return 255, not -1 (end of stream).
            return result < 0 ? -1 : one[0] & 0xff;
        }
    }

    /**
     * The unit's talk audio to the platform, one encoded frame per write.
     */
    public static class AudioOutputStream extends OutputStream {
        private final MPU mMPU;

        public AudioOutputStream(MPU mpu) {
            mMPU = mpu;
        }

        @Override
        public void write(byte[] frame, int offset, int length) throws IOException {
            int result = mMPU.writeAudio(frame, offset, length);
            if (result < 0) {
                throw new IOException("write audio frame: " + result);
            }
        }

        @Override
        public void write(int b) throws IOException {
            // The single byte is sent as a one-byte frame.
            write(new byte[]{(byte) b}, 0, 1);
        }
    }
}
