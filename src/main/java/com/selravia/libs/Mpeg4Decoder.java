/*
 * Adapts a native MPEG-4 decoder to H264FrameDecoder and keeps its handle in the inherited
 * decodeMode field. applyConfig opens only when no handle is held, and returns -1 when one already
 * exists or open returns 0. decodeRaw passes the DecodeParam buffers to decode with a null param
 * array.
 */
package com.selravia.libs;

import com.selravia.sdk.libs.H264FrameDecoder;

public class Mpeg4Decoder extends H264FrameDecoder {

    public native int open();

    public native int decode(byte[] src, int offset, int length, byte[] out, int[] param);

    public native int close(int decoderMode);

    @Override
    public int applyConfig(Object config)
    {
        super.applyConfig(config);

        if(decodeMode ==  0) {
            decodeMode = open();
            if (decodeMode != 0) {
                return 0;
            }
        }

        return -1;
    }

    @Override
    public void release()
    {
        // decodeMode is cleared after close, so applyConfig can reopen the decoder.
        if(decodeMode != 0) {
            close(decodeMode);
            decodeMode = 0;
        }
    }

    @Override
    public int decodeRaw(Object dp)
    {
        DecodeParam dpp = (DecodeParam)dp;
        // Nothing is copied back into the DecodeParam, because no param array is passed.
        return decode(dpp.data, dpp.offset, dpp.length, dpp.output, null);
    }

    static {
        System.loadLibrary("CrearoMpeg4Decoder");
    }
}
