/*
 * Serializes a header into a 24-byte array, writing code, length, sequence, flags and extra in
 * that order as four bytes each via ByteFileUtils.intToBytes(..., false).
 */
package com.selravia.sdk.res;

import com.selravia.sdk.net.utils.ByteFileUtils;

public class RawHeader {
	public int code;
	public int length;
	public int sequence;
	public int flags;
	public int extra;
	public int reserved;

	public byte[] toBytes() {
		final byte[] dstBytes = new byte[24];
		int offset = 0;
		System.arraycopy(ByteFileUtils.intToBytes(code, false), 0, dstBytes, offset, 4);
		offset += 4;
		System.arraycopy(ByteFileUtils.intToBytes(length, false), 0, dstBytes, offset, 4);
		offset += 4;
		System.arraycopy(ByteFileUtils.intToBytes(sequence, false), 0, dstBytes, offset, 4);
		offset += 4;
		System.arraycopy(ByteFileUtils.intToBytes(flags, false), 0, dstBytes, offset, 4);
		offset += 4;
		// After extra, bytes 20–23 are left zero from array initialization.
		System.arraycopy(ByteFileUtils.intToBytes(extra, false), 0, dstBytes, offset, 4);
		return dstBytes;
	}
}
