/*
 * Computes MD5 digests of byte arrays, UTF-8 strings and whole files, and renders 16-byte digests
 * as hex text. The byte and string paths feed toHex, which formats only arrays of digest length.
 * Failures are printed and turned into null results rather than thrown.
 */
package com.selravia.sdk.net.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class Md5Utils {

	private static final String ALGORITHM = "MD5";
	private static final String CHARSET = "UTF-8";
	/**
	 * Returned by md5 for zero-length input in place of running the digest.
	 */
	private static final byte[] EMPTY_DIGEST = { (byte) 0xD4, 0x1D, (byte) 0x8C,
			(byte) 0xD9, (byte) 0x8F, 0x00, (byte) 0xB2, 0x04, (byte) 0xE9,
			(byte) 0x80, 0x09, (byte) 0x98, (byte) 0xEC, (byte) 0xF8, 0x42,
			0x7E };

	public static byte[] getEmptyDigest() {
		// Hands out a copy so callers cannot change the shared table.
		return EMPTY_DIGEST.clone();
	}

	/**
	 * Null input gives null, empty input gives a copy of EMPTY_DIGEST, and a digest failure is
	 * printed and also gives null.
	 */
	public static final byte[] md5(byte[] data) {
		byte[] md5Code = null;

		if (data != null) {
			if (data.length == 0) {
				md5Code = getEmptyDigest();
			} else {
				try {
					MessageDigest md = MessageDigest.getInstance(ALGORITHM);
					md.update(data);
					md5Code = md.digest();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return md5Code;
	}

	public static String toHex(byte[] data) {
		String hexString = null;

		if (data == null) {
			hexString = null;
		} else {
			// Only 16-byte arrays are formatted; any other length gives an empty string.
			if (data.length == 16) {

				// The bytes are boxed because String.format needs one Object per %02X; a byte[]
				// passed directly would count as a single argument. Each byte prints as two
				// uppercase digits, so 0x0A becomes "0A".
				Byte[] bs = new Byte[16];
				for (int i = 0; i < bs.length; i++) {
					bs[i] = data[i];
				}
				hexString = String
						.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
								bs);
			} else {
				hexString = "";
			}
		}

		return hexString;
	}

	public static String md5Hex(final String plainText) {
		return plainText == null ? null : toHex(md5Bytes(plainText));
	}

	public static String md5HexLower(final String plainText) {
		return plainText == null ? null : toHex(md5Bytes(plainText))
				.toLowerCase();
	}

	/**
	 * The text is encoded as UTF-8 before hashing; a null argument is not guarded here and throws
	 * NullPointerException.
	 */
	public static byte[] md5Bytes(String data) {
		byte[] md5Code = null;

		try {

			MessageDigest md = MessageDigest.getInstance(ALGORITHM);
			md.reset();

			md5Code = md.digest(data.getBytes(CHARSET));

		} catch (GeneralSecurityException gse) {
			gse.printStackTrace();
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}

		return md5Code;
	}

	public static String fileMd5(final File file) {
		String md5Code = null;

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// Maps the whole file read-only and digests it in one update; any error leaves the
			// result null, and the stream is closed in finally either way.
			MappedByteBuffer byteBuffer = in.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest md5 = MessageDigest.getInstance(ALGORITHM);
			md5.update(byteBuffer);

			md5Code = toHex(md5.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return md5Code;
	}

	public static String filePathMd5(String filePath) {
		return fileMd5(new File(filePath));
	}
}
