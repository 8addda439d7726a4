/*
 * Serializes a frame header into a fixed 24-byte array. The five int fields are converted with
 * ByteFileUtils.intToBytes(..., false) and fill bytes 0–19 in declaration order, and tail sits at
 * byte 20.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.net.utils.ByteFileUtils;

public class FrameHeader{
	public int code;
	public int length;
	public int sequence;
	public int flags;
	public int extra;
	public byte tail;

	public byte[] toBytes(){
		// Bytes 21–23 are never written, so they stay zero from Java's array initialization.
		final byte[] dstBytes = new byte[24];
		int offset = 0;
		System.arraycopy( ByteFileUtils.intToBytes(code,false),0,dstBytes,offset,4 );
		offset+=4;
		System.arraycopy( ByteFileUtils.intToBytes(length,false),0,dstBytes,offset,4 );
		offset+=4;
		System.arraycopy( ByteFileUtils.intToBytes(sequence,false),0,dstBytes,offset,4 );
		offset+=4;
		System.arraycopy( ByteFileUtils.intToBytes(flags,false),0,dstBytes,offset,4 );
		offset+=4;
		System.arraycopy( ByteFileUtils.intToBytes(extra,false),0,dstBytes,offset,4 );
		offset+=4;
		dstBytes[offset] = tail;
		return dstBytes;
	}
}
