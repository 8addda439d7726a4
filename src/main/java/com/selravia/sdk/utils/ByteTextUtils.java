/*
 * String and byte helpers for marker-delimited substrings, query-style parameter maps and charset
 * decoding. Byte searches turn each byte into one char through ISO-8859-1 and reuse
 * String.indexOf, so string indexes equal byte offsets. Several methods return null or -1 on null
 * or empty input, while the parameter parsers and bytesToString need non-null arguments.
 */
package com.selravia.sdk.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ByteTextUtils {

	/**
	 * 返回开始结束标记之间的子串。 注意：使用的是String的indexOf方法，所以有可能匹配到流数据的多个匹配项！！
	 * 
	 * @param src 原始串
	 * @param startMark 开始标记
	 * @param endMark 结束标记
	 * @param start 开始位置
	 */
	final public static String substringBetween(String src, String startMark, String endMark, int start) {
		if (src == null || src.isEmpty() || startMark == null || startMark.isEmpty() || endMark == null ||
				endMark.isEmpty()) {
			return null;
		}
		// The end search starts after the start marker, e.g. ("k=<v>", "<", ">", 0) gives "v"; if
		// either marker is missing the result is null.
		int startIndex = src.indexOf(startMark, start);
		if (startIndex >= 0) {
			int endIndex = src.indexOf(endMark, startIndex + startMark.length());
			if (endIndex >= 0) {
				return src.substring(startIndex + startMark.length(), endIndex);
			}
		}
		return null;
	}
	
	final public static String getQueryParam(String src, String keyName){
		HashMap<String, String> mapKey = parseParamsLowerKeys(src, "&");
		// Both the stored keys and the looked-up name are lowercased, so the lookup ignores case
		// while values keep theirs.
		return mapKey.get(keyName.toLowerCase());
	}

	
	final public static HashMap<String, String> parseParams(String src, String segmentSeparator) {
		HashMap<String, String> map = new HashMap<String, String>();

		// split takes a regular expression, so separators such as "|" need escaping. Only items
		// with exactly one "=" part pair are kept: "flag", "a=" and "a=b=c" are dropped. A later
		// duplicate key overwrites an earlier one.
		String[] items = src.split(segmentSeparator);
		for(int i = 0; i < items.length; i++) {
			String[] name_value = items[i].split("=");
			if (name_value.length == 2) {
				map.put(name_value[0], name_value[1]);
			}
		}
		return map;
	}
	
	final public static HashMap<String, String> parseParamsLowerKeys(String src, String segmentSeparator) {
		HashMap<String, String> map = new HashMap<String, String>();

		String[] items = src.split(segmentSeparator);
		for(int i = 0; i < items.length; i++) {
			String[] name_value = items[i].split("=");
			if (name_value.length == 2) {
				map.put(name_value[0].toLowerCase(), name_value[1]);
			}
		}
		return map;
	}


	/**
	 * 返回开始结束标记之间的子串。 注意：使用的是String的indexOf方法，所以有可能匹配到流数据的多个匹配项！！
	 * 
	 * @param src
	 *            原始串
	 * @param startMark
	 *            开始标记
	 * @param endMark
	 *            结束标记
	 * @param start
	 *            开始位置
	 */
	final public static byte[] substringBetweenBytes(byte[] src, byte[] startMark, byte[] endMark, int start) {
		// A start at or past the end of src returns null before any search.
		if (src == null || src.length <= start || startMark == null || startMark.length <= 0 || endMark == null
				|| endMark.length <= 0) {
			return null;
		}
		int startIndex;
		startIndex = indexOfBytes(src, startMark, start);
		if (startIndex >= 0) {
			int endIndex;
			endIndex = indexOfBytes(src, endMark, startIndex + startMark.length);
			if (endIndex >= 0) {
				return Arrays.copyOfRange(src, startIndex + startMark.length, endIndex);
			}
		}
		return null;
	}

	final public static String bytesToUtf8String(byte[] src) {
		if(null == src || src.length==0){
			return null;
		}
		return new String(src, Charset.forName("UTF-8"));
	}

	final public static String bytesToString(byte[] src, String charsetName) {
		return new String(src, Charset.forName(charsetName));
	}

	final public static int indexOfBytes(byte[] src, byte[] sub, int start) {
		int indexOf = -1;
		if (src != null && src.length > 0 && sub != null && sub.length > 0) {
			// ISO-8859-1 maps each byte 0-255 to exactly one char, so a char index is the same as
			// a byte index.
			String srcStr = new String(src, Charset.forName("ISO-8859-1"));
			String subStr = new String(sub, Charset.forName("ISO-8859-1"));
			indexOf = srcStr.indexOf(subStr, start);
		}
		return indexOf;
	}

	final public static int indexOfInBuffer(ByteBuffer src, byte[] sub) {
		int i = -1;
		if (src != null && src.hasRemaining() && sub != null && sub.length > 0) {
			// Copies the remaining bytes and then restores the position, so the buffer is left
			// unchanged. The result is absolute: with position 4 and a match 2 bytes in, it
			// returns 6.
			int pos = src.position();
			byte[] srcBuf = new byte[src.remaining()];
			src.get(srcBuf);
			((Buffer) src).position(pos);
			String srcStr = new String(srcBuf, Charset.forName("ISO-8859-1"));
			String subStr = new String(sub, Charset.forName("ISO-8859-1"));
			int posRet = srcStr.indexOf(subStr);
			if (posRet != -1) {
				i = posRet + pos;
			}
		}
		return i;
	}
	

	final public static String decodeUtf8Buffer(ByteBuffer src){
		String result = null;
		try {
			// Decoding consumes the buffer's remaining bytes; malformed input is reported as an
			// exception, which is caught, so the method returns null.
			result = Charset.forName("UTF-8").newDecoder().decode(src).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	final public static String decodeBufferWithCharset(ByteBuffer src, String charsetName){
		String result = null;
		try {
			result = Charset.forName(charsetName).newDecoder().decode(src).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * padLeftZeros(7, 3) gives "007"; a value already as long as strLen, such as (1234, 3), is
	 * returned unchanged.
	 */
	final public static String padLeftZeros(int value, int strLen) {
	    String backValue = Integer.toString(value);
	    int zeroCount = strLen - backValue.length();
	    if(zeroCount > 0){
	    	backValue  = StringUtils.repeat('0', zeroCount) + backValue;
	    }
	    return backValue;
	}

	


	public static String replaceBetween(String src, String startMark, String endMark, String key, int start){
		if (src == null || src.isEmpty() || startMark == null || startMark.isEmpty() || endMark == null || key == null || endMark.isEmpty()) {
			return src;
		}
			
			// The markers are kept and only the text between them is replaced, e.g. ("a<b>c", "<",
			// ">", "X", 0) gives "a<X>c"; src comes back unchanged if a marker is missing.
			int startIndex = src.indexOf(startMark, start);
			if (startIndex >= 0) {
				int endIndex = src.indexOf(endMark, startIndex + startMark.length());
				if (endIndex >= 0) {
					String strHead = src.substring(0, startIndex + startMark.length());
					String strTail = src.substring(endIndex);
					src = "" + strHead + key + strTail;
				}
			}
			return src;
			
	}






}
