/*
 * Computes a CRC32 checksum of a string's bytes and offers it as an int or as hex text.
 */
package com.selravia.sdk.net.utils;

import java.util.zip.CRC32;

public class Crc32Utils {
	public static int crc32(String code) {
		// A null string yields -1; otherwise getBytes() uses the platform's default charset, so
		// non-ASCII text can hash differently across devices.
		int value = -1;

		if (code == null) {
			value = -1;
		} else {
			CRC32 crc32 = new CRC32();
			crc32.update(code.getBytes());
			value = (int) crc32.getValue();
		}

		return value;
	}

	public static String crc32Hex(String code) {
		return ByteOrderUtils.toPaddedHex(true, crc32(code));
	}

	public static String crc32HexUpper(String code) {
		return crc32Hex(code).toUpperCase();
	}

}
