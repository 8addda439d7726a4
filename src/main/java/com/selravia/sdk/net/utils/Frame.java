/*
 * A media frame that points at a slice of a byte array instead of owning a copy: data holds the
 * bytes, and offset and length mark the payload. Type, key-frame flag, dimensions, channel count
 * and timestamp are stored alongside. The constructors that take a buffer stamp the current time
 * unless one is passed; the size constructor allocates a fresh array and leaves timeStamp at 0.
 */
package com.selravia.sdk.net.utils;

import java.io.Serializable;

public class Frame implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int   HEADER_LEN = 8;
	public static final int   EXT_HEADER_LEN = 12;
	public static final int   MAX_HEADER_LEN = 16;
	public static final int   MIN_HEADER_LEN = 8;

	public static final byte  TYPE_VIDEO = 1;
	public static final byte  TYPE_AUDIO = 2;
	public static final byte  TYPE_DATA = 4;
	public static final byte  TYPE_META = 3;
	public static final byte  TYPE_SEI = 6;
	public static final byte  TYPE_SEI_EXT = 6;
	public static final byte  TYPE_EOS = 5;

	public byte[] data;
	public int offset;  // offset to the data.
	public int length;
	public byte keyFrmFlg;
	public byte type;
	public byte flags;
	public int  width;
	public int  height;
	public int  channels;

	public long timeStamp;
	
	/**
	 * Marked transient, so it is dropped when the frame is serialized.
	 */
	public transient Object extra;

	public Frame(byte type, byte[] data, int offset, int length, byte keyFrmFlg){
		this(data, offset, length);
		this.type = type;
		this.keyFrmFlg = keyFrmFlg;
		this.timeStamp = System.currentTimeMillis();
	}

	public Frame(byte type, byte[] data, int offset, int length, byte keyFrmFlg, long timeStamp){
		this(type,data,offset,length,keyFrmFlg);
		this.timeStamp = timeStamp;
	}
	
	public Frame(byte[] buffer, int offset, int length){
		this.data = buffer;
		this.offset = offset;
		this.length = length;
		this.timeStamp = System.currentTimeMillis();
	}
	public Frame(){

	}

	public Frame (int size) {
		this.data = new byte [size];
		this.offset = 0;
		this.length = size;
	}

	public boolean isKeyFrame(){
		return (this.keyFrmFlg == 1);
	}

	/**
	 * Checks the low five bits of the byte 32 past offset, the H.264 NAL unit type, where 7 is SPS
	 * and 8 is PPS (0x67 gives 7). Returns false when the array is too short to hold that byte.
	 */
	public boolean isSpsOrPps(){
		boolean result = false;
		final int idx = this.offset + 32;
		if(this.data.length > idx){
			final byte sign = (byte) (this.data[idx] & 0x1f);
			result = (sign == 0x7 || sign == 0x8);
		}
		return result;
	}

	@Override
	public String toString() {
		return "Frame [offset=" + offset + ", length=" + length
				+ ", keyFrmFlg=" + keyFrmFlg + ", type=" + type + "]";
	}

	/**
	 * Requires a non-null data array, which the no-argument constructor does not set; makes the
	 * whole array the payload again.
	 */
	public void reset(){
		this.offset = 0;
		this.length = data.length;
	}
}
