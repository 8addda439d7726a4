/*
 * Shared base for video decoders that turn an encoded Frame into RGB pixels. createDecoder picks
 * the implementation from a stored preference. decode2 then routes through decodeFrame, which
 * fills the parameter object each decoder type expects and, on success, writes the output width
 * and height into size[0] and size[1].
 */
package com.selravia.sdk.libs;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selravia.libs.H264Decoder;
import com.selravia.libs.VideoDecoder;
import com.selravia.sdk.net.utils.Frame;

public abstract class FrameDecoder {
	public static final int DECODE_OK = 0;
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_DECODED = 1;
	public static final int RESULT_INVALID = -2;
	public static final int RESULT_TOO_LARGE = -3;

	public static final int HEADER_SIZE = 16;

	/**
	 * True until a frame passes the size check after construction or applyConfig; only on that
	 * first frame is the size checked against the H264 limits.
	 */
	private boolean firstFrame = true;
	public int decodedWidth = 0;
	public int decodedHeight = 0;
	
	public abstract int decodeRaw(Object param);

	public abstract void release();
	
	public int applyConfig(Object param) {
		firstFrame = true;
		return DECODE_OK;
	}
	
	public static FrameDecoder createDecoder(Context context) {
		// A stored value of 1 selects VideoDecoder; any other value, or none, selects H264Decoder.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("ffmpeg_decode_status", 0) == 1 ? new VideoDecoder() : new H264Decoder();
	}
	
	public int decode2(Frame aFrame, byte[] rgbBuffer, int[] size) {
		int decoderResult = decodeFrame(this, aFrame, rgbBuffer, size);
		if (decoderResult == DECODE_OK) {
			// The public size fields change only on success, so a failed frame leaves the last
			// good size.
			decodedWidth = size[0];
			decodedHeight = size[1];
		}
		return decoderResult;
	}
	
	protected static int decodeFrame(FrameDecoder decoder, Frame aFrame, byte[] rgbBuffer, int[] size) {
        int nRet = 0;
		if (decoder instanceof VideoDecoder) {
			VideoDecoder videoDecoder = (VideoDecoder) decoder;
			VideoDecoder.DecodeParam param = new VideoDecoder.DecodeParam();
			param.buffer = aFrame.data;
			param.imgWidth = aFrame.width;
			param.imgHeight = aFrame.height;
			param.offset = aFrame.offset;
			param.length = aFrame.length;
			param.keyFrm = aFrame.keyFrmFlg;
			param.imgRGB = rgbBuffer;
			param.algId = aFrame.flags & 0xff;
			nRet = videoDecoder.decodeRaw(param);
			if (nRet == DECODE_OK) {
				size[0] = param.imgWidth;
				size[1] = param.imgHeight;
			}
		} else {
			// Any decoder that is not a VideoDecoder must be an H264FrameDecoder, or this cast
			// throws.
			H264FrameDecoder h264Decoder = (H264FrameDecoder) decoder;
			// For example, a 1280x720 first frame exceeds the 720 width limit and triggers resize;
			// if resize fails, firstFrame stays true, so the check runs again on the next frame.
			if (decoder.firstFrame && (aFrame.width > H264FrameDecoder.MAX_WIDTH || aFrame.height > H264FrameDecoder.MAX_HEIGHT)) {
				int result = h264Decoder.resize(aFrame.width, aFrame.height);
				if (result != DECODE_OK) {
					return RESULT_TOO_LARGE;
				}
			}
			decoder.firstFrame = false;
			H264FrameDecoder.DecodeParam param = h264Decoder.new DecodeParam();
			param.data = aFrame.data;
			param.offset = aFrame.offset;
			param.length = aFrame.length;
			param.output = rgbBuffer;
			param.outOffset = 0;
			param.outLength = rgbBuffer.length;
			param.outWidth = aFrame.width;
			param.outHeight = aFrame.height;
			nRet = h264Decoder.decodeRaw(param);
			if (nRet == DECODE_OK) {
				size[0] = param.outWidth;
				size[1] = param.outHeight;
			}
		}
		return nRet;
	}
}
