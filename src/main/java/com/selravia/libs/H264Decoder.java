/*
 * Adapts a native H.264 decoder to H264FrameDecoder and keeps the native handle in the inherited
 * decodeMode field. applyConfig opens a decoder for the frame size, using a default FrameSize when
 * config is null. decodeRaw packs the DecodeParam fields into a six-int array for the native call
 * and copies them back on success, and release closes the handle and clears it.
 */
package com.selravia.libs;

import com.selravia.sdk.libs.H264FrameDecoder;

public class H264Decoder extends H264FrameDecoder {
    /**
     * Reused by every decodeRaw call; the six slots hold the DecodeParam fields in the order they
     * are written below.
     */
    private final int[] decodeParams = new int[6];

    @Override
    public int applyConfig(Object config) {
        super.applyConfig(config);

        if(null == config) {
            config = new FrameSize();
        }

        FrameSize ss = (FrameSize)config;
        decodeMode = open(ss.width,ss.height);
        // A non-zero handle means open succeeded.
        if (decodeMode != 0) {
            return 0;
        }

        return -1;
    }

    @Override
    public void release() {
        if(decodeMode != 0) {
            close(decodeMode);
            decodeMode = 0;
        }
    }

    @Override
    public int decodeRaw(Object dp) {
        DecodeParam dpp = (DecodeParam)dp;

        decodeParams[0] = dpp.offset;
        decodeParams[1] = dpp.length;
        decodeParams[2] = dpp.outOffset;
        decodeParams[3] = dpp.outLength;
        decodeParams[4] = dpp.outWidth;
        decodeParams[5] = dpp.outHeight;

        // The fields are written back only when decode returns 0, so on failure the DecodeParam
        // keeps its input values.
        int ret = decode(decodeMode, dpp.data,  dpp.output, decodeParams);
        if(ret == 0) {
            dpp.offset = decodeParams[0];
            dpp.length = decodeParams[1];
            dpp.outOffset = decodeParams[2];
            dpp.outLength = decodeParams[3];
            dpp.outWidth = decodeParams[4];
            dpp.outHeight = decodeParams[5];
        }

        return ret;
    }

    private native int open(int width, int height);
	private native int decode(int decoder, byte[] data, byte[] out, int[] param);
	private native void close(int decoder);

    static {
        System.loadLibrary("CS_H264dec");
        System.loadLibrary("CrearoH264Decoder");
    }
}
