/*
 * Stands in, under Robolectric, for the native decoders behind com.selravia.libs.VideoDecoder
 * (libCrearoVideoDecoder with ffmpeg and the HiSilicon H.264/H.265 decoders), which can't be had.
 * It opens three handles as the library does and takes every frame handed to it, but decodes no
 * pixels: the picture it hands back is a black one of the frame's size, where the caller gives room
 * for it. Frames taken are counted for tests.
 * Listed in src/test/resources/robolectric.properties (shadows), with com.selravia.libs instrumented.
 */
package com.evtevia.jysoft.powermonitor.stub.video;

import com.selravia.libs.VideoDecoder;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoDecoder.class)
public class VideoDecoderStandIn {
    private static volatile int framesTaken;
    private static volatile int lastAlgId = -1;

    private boolean open;

    public static void reset() {
        framesTaken = 0;
        lastAlgId = -1;
    }

    public static int framesTaken() {
        return framesTaken;
    }

    /** The codec byte of the last frame taken (VideoDecoder.CODEC_TYPE_OFFSET). */
    public static int lastAlgId() {
        return lastAlgId;
    }

    @Implementation
    protected int[] create() {
        open = true;
        return new int[] {1, 2, 3};
    }

    @Implementation
    protected int decode(int handle, VideoDecoder.DecodeParam dp) {
        if (!open || handle <= 0 || dp.buffer == null || dp.length <= 0) {
            return -1;
        }
        framesTaken++;
        lastAlgId = dp.buffer[dp.offset + VideoDecoder.CODEC_TYPE_OFFSET];
        int size = dp.imgWidth * dp.imgHeight * 2;
        if (size <= 0 || dp.imgRGB == null || dp.imgRGB.length < size) {
            return -1;
        }
        Arrays.fill(dp.imgRGB, 0, size, (byte) 0);
        return 0;
    }

    @Implementation
    protected void close(int[] handles) {
        open = false;
    }
}
