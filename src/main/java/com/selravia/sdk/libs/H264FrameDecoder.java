/*
 * Base for H264 decoders with a default frame size of 720x576. resize rebuilds the decoder by
 * releasing it and reapplying config with the new size, which also rearms the first-frame check in
 * FrameDecoder.
 */
package com.selravia.sdk.libs;

public abstract class H264FrameDecoder extends FrameDecoder {

	public static final int MAX_WIDTH = 720;
	public static final int MAX_HEIGHT = 576;
	protected int decodeMode;

	public class DecodeParam {
		public byte[] data;
		public int offset;
		public int length;
		public byte[] output;
		public int outOffset;
		public int outLength;
		public int outWidth;
		public int outHeight;
	}

	public int resize(int width, int height) {
		release();
		FrameSize size = new FrameSize();
		size.width = width;
		size.height = height;
		return applyConfig(size);
	}

	public class FrameSize {
		public int width = MAX_WIDTH;
		public int height = MAX_HEIGHT;
	}
}
