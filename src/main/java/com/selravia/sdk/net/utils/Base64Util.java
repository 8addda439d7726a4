package com.selravia.sdk.net.utils;

import android.util.Base64;

/**
 * 标准Base64编解码
 */
public class Base64Util {

	public static char[] encode(byte[] data) {
		// NO_WRAP gives one line with no line breaks.
		return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
	}

	/**
	 * @throws IllegalArgumentException 输入不是合法的Base64
	 */
	public static byte[] decode(char[] data) {
		return Base64.decode(new String(data), Base64.DEFAULT);
	}
}
