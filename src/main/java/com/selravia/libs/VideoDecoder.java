/*
 * Routes each encoded video frame to one of the native decoders, chosen by the codec id byte in
 * its header. applyConfig creates the decoders once, mapping id 4 to the first handle, ids 6 and 9
 * to the second and id 13 to the third. decodeRaw reads the id at offset + 16 and falls back to
 * the first handle for any unmapped id. release closes the decoders and clears the map, and
 * hasDecoded becomes true after the first successful decode.
 */
package com.selravia.libs;

import android.util.Log;
import android.util.SparseArray;

import com.selravia.sdk.libs.FrameDecoder;

public class VideoDecoder extends FrameDecoder {
   public static final int CODEC_TYPE_OFFSET = 16;
    static final String LOG_TAG = "VideoDecoder";

    String description; // 解码器描述

    /**
     * Null before applyConfig succeeds and again after release.
     */
    private int[] handles; // 编解码器句柄，第一个起ffmpeg解码器作用，之后的h265、h264为海思解码器
    private SparseArray<Integer> handlesByCodec = new SparseArray<Integer>(); // 按照算法ID索引解码器

    boolean hasDecoded = false; // 定义是否有完整的帧解码过

    @Override
    public int applyConfig(Object config) {
        // Returns -1 when the decoders already exist, not only when creation fails.
        if (handles == null) {
            handles = create();
            if (handles != null) {
                Log.d(LOG_TAG, "g_debugVideoDecode: 创建ffmpeg&海思解码器：" + handles[0] + " & " + handles[1] + " & " + handles[2]);

                putHandles();
                return 0;
            }
        }
        return -1;
    }

    @Override
    public int decodeRaw(Object param) {
        int res = -1;
        DecodeParam cp = (DecodeParam) param;
        // For example, byte 13 selects handles[2], while byte 5 is unmapped and selects
        // handles[0]. applyConfig must have succeeded first, since handles[0] is read here.
        int handle = handlesByCodec.get(cp.buffer[cp.offset + CODEC_TYPE_OFFSET], handles[0]);

        res = decode(handle, cp);
        if (res == 0) {
            hasDecoded = true;
        }

        return res;
    }

    @Override
    public void release() {
        if (handles != null) {
            Log.d(LOG_TAG, "g_debugVideoDecode: 释放ffmpeg&海思解码器：" + handles[0] + " & " + handles[1] + " & " + handles[2]);

            // handles is set to null, so after release applyConfig creates new decoders.
            close(handles);
            handles = null;
            handlesByCodec.clear();
        }
    }

    private void putHandles() {
        if (handles != null) {
            // The map lets decodeRaw do one lookup per frame instead of branching on the id.
            handlesByCodec.put(4,  handles[0]);
            handlesByCodec.put(6,  handles[1]);
            handlesByCodec.put(9,  handles[1]);
            handlesByCodec.put(13, handles[2]);
        }
    }

    // FFMPEG & 海思
    private native int[] create(); // 返回参数：长度为3的数组，其中第一个表示FFMPEG解码器的句柄，第2、3个表示两个海思解码器的句柄
    private native int decode(int handle, DecodeParam dp); // 返回参数：dp
    private native void close(int[] handles);

    public static class DecodeParam
    {
        public byte[] buffer;
        public int algId;
        public int keyFrm;
        public int offset;
        public int length;

        public int imgFmt = 1;             ///< 图像输出格式，默认为1
        public int imgWidth;               ///< 图像宽度
        public int imgHeight;              ///< 图像高度

        public byte[] imgRGB;
        
        public DecodeParam() {
        	this.imgFmt = 1;
        }
        
        public DecodeParam(int format) {
        	this.imgFmt = format;
        }

        // 帧头之后的NAL类型为7(SPS)或8(PPS)
        public boolean isSpsPpsFrame() {
            // Reads the byte 32 positions after offset and keeps its low 5 bits; for example, 0x67
            // & 0x1F = 7, which returns true. A buffer too short to hold that byte returns false.
            int CAP_LEN = 32;
            int idxSign = offset + CAP_LEN;
            if (buffer.length > idxSign) {
                byte sign = (byte) (0x1F & buffer[idxSign]);
                return sign == 0x07 || sign == 0x08;
            }
            return false;
        }
    }

    static {
        System.loadLibrary("avutil-54");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("postproc-53");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("avdevice-56");

        System.loadLibrary("HW_H265dec_Andr");
        System.loadLibrary("CS_H264dec");

        System.loadLibrary("CrearoVideoDecoder");
    }
}
