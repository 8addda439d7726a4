/*
 * Static byte-order helpers that read and write ints, shorts and floats in byte arrays, convert
 * between bytes and hex text, and parse or test digit strings. Unlike in ByteFileUtils, the
 * boolean argument here means big-endian when true, so passing true selects opposite orders in the
 * two classes. Floats go through their IEEE 754 bit pattern and reuse the int readers and writers.
 * The class holds no state.
 */
package com.selravia.sdk.net.utils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByteOrderUtils {
	/**
	 * Each byte is shifted into place and masked so that the sign extension of a negative byte
	 * does not overwrite higher bytes. Bytes 12 34 56 78 give 0x12345678 big-endian or 0x78563412
	 * little-endian.
	 */
	public static int readInt(byte[] arr, int pos, boolean isBigEndian) {
		int backValue = 0;
		if (isBigEndian) {
			backValue = (arr[pos]<<24) & 0xFF000000;
			backValue |= (arr[pos+1]<<16) & 0xff0000;
			backValue |= (arr[pos+2]<<8) & 0xff00;
			backValue |= (arr[pos+3]) & 0xff;
		} else {
			backValue = (arr[pos+3]<<24) & 0xFF000000;
			backValue |= (arr[pos+2]<<16) & 0xff0000;
			backValue |= (arr[pos+1]<<8) & 0xff00;
			backValue |= (arr[pos]) & 0xff;
			
		}
		return backValue;
	}
	/**
	 * Returns the value unsigned, from 0 to 65535, as an int, so FF FF gives 65535; readShortValue
	 * narrows it to a signed short, giving -1.
	 */
	public static int readShort(byte[] arr, int pos, boolean isBigEndian) {
		int backValue = 0;
		if (isBigEndian) {
			backValue = (arr[pos]<<8) & 0xff00;
			backValue |= (arr[pos+1]) & 0xff;
		} else {
			backValue |= (arr[pos+1]<<8) & 0xff00;
			backValue |= (arr[pos]) & 0xff;
		}
		return backValue;
	}
	public static short readShortValue(byte[] arr, int pos, boolean isBigEndian) {
		return (short) readShort(arr, pos, isBigEndian);
	}
	/**
	 * Reinterprets the four bytes as a float's bit pattern, so 3F 80 00 00 read big-endian gives
	 * 1.0f.
	 */
	public static float readFloat(byte[] arr, int pos, boolean isBigEndian) {
		int backValue = readInt(arr, pos, isBigEndian);
		return Float.intBitsToFloat(backValue);
	}
	/**
	 * Casting to byte keeps only the low 8 bits of each shifted value, so no masking is needed.
	 * pos+3 must lie inside arr.
	 */
	public static void writeInt(int i, byte[] arr, int pos, boolean isBigEndian) {
		if (isBigEndian) {
			arr[pos] = (byte) (i>>24);
			arr[pos+1] = (byte) (i>>16);
			arr[pos+2] = (byte) (i>>8);
			arr[pos+3] = (byte) (i);	
		} else {
			arr[pos] = (byte) (i);	
			arr[pos+1] = (byte) (i>>8);
			arr[pos+2] = (byte) (i>>16);
			arr[pos+3] = (byte) (i>>24);
		}
	}
	public static byte[] floatToBytes(float fValue, boolean isBigEndian) {
		return intToBytes(Float.floatToIntBits(fValue), isBigEndian);
	}
	public static byte[] intToBytes(int i, boolean isBigEndian) {
		byte [] arr = new byte[4];
		if (isBigEndian) {
			arr[0] = (byte) (i>>24);
			arr[1] = (byte) (i>>16); 
			arr[2] = (byte) (i>>8);
			arr[3] = (byte) (i);
		} else {
			arr[0] = (byte) (i);	
			arr[1] = (byte) (i>>8);
			arr[2] = (byte) (i>>16);
			arr[3] = (byte) (i>>24);
		}
		return arr;
	}
	public static void writeShort(short s, byte[] arr, int pos, boolean isBigEndian) {
		if (isBigEndian) {
			// The short is widened to int with sign extension before the >>> shift, but the cast
			// keeps only the low 8 bits, which are the original high byte.
			arr[pos] = (byte) (s>>>8);
			arr[pos+1] = (byte) (s);
		} else {
			arr[pos] = (byte) (s);
			arr[pos+1] = (byte) (s>>>8);
		}
	}
	public static byte[] shortToBytes(short i, boolean isBigEndian) {
		byte[] b = new byte[2];
		if (isBigEndian) {
			b[0] = (byte) ((i >> 8) & 0xFF);
			b[1] = (byte) (i & 0xFF);
		} else {
			b[0] = (byte) (i & 0xFF);
			b[1] = (byte) ((i >> 8) & 0xFF);	
		}
		return b;
    }
	/**
	 * Pads to two lowercase digits: 10 gives "0a" and -1 gives "ff".
	 */
	public static String byteToHex(byte value) {
		String res = Integer.toHexString((int)value & 0xFF);
		if (res.length() == 1) {
			res = "0" + res;
		}
		return res;
	}
	public static byte[] hexToBytes(String val) {
		// Spaces and line breaks are removed, and an odd digit count gets a leading zero, so "a
		// bc" becomes "0abc" and then bytes 0x0A 0xBC. Any other non-hex character makes parseInt
		// throw.
		val = val.replaceAll(" ", "");
		val = val.replaceAll("\n", "");
		val = val.replaceAll("\r", "");
		if (val.length() % 2 == 1) {
			val = "0" + val;
		}
		byte[] buf = new byte[val.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) Integer.parseInt(val.substring(i * 2, i * 2 + 2), 16);
		}
		return buf;
	}
	public static byte[] intArrayToBytes(int[] intArr) {
		// Packs each int as 4 big-endian bytes; null input returns null.
		if (intArr == null) return null;
		int sizeByteArr = intArr.length*4;
		byte[] byteArr = new byte[sizeByteArr];
		for (int i=0; i<intArr.length; i++) {
			writeInt(intArr[i], byteArr, i*4, true);
		}
		return byteArr;
	}
	public static byte[] charArrayToBytes(char[] chars) {
		int len=chars.length;
		// Each char becomes its two UTF-16 bytes with the high byte first, so 'A' gives 00 41.
		byte []bytes=new byte[len*2];
		for(int i=0;i<len;i++)
		{
			bytes[i*2]=(byte) (chars[i]>>8);
			bytes[i*2+1]=(byte)chars[i];
		}
		return bytes;
	}
	public static int[] stringArrayToInts(String[] strArr) {
		if (strArr == null) return null;
		int[] intArr = new int[strArr.length];
		for (int i=0; i<intArr.length; i++) {
			if (isNumeric(strArr[i])) {
				intArr[i] = Integer.parseInt(strArr[i]);
			} else {
				// A non-numeric entry becomes -1 in the same position, which keeps the output
				// aligned with the input.
				intArr[i] = -1;
			}
		}
		return intArr;
	}
	/**
	 * Keeps only the numeric entries, in order, and trims the array to their count, so
	 * {"1","x","3"} gives {1, 3}.
	 */
	public static int[] parseValidInts(String[] strArr) {
		if (strArr == null) return null;
		int[] intArr = new int[strArr.length];
		int intArrSize = 0;
		for (int i=0; i<intArr.length; i++) {
			if (isNumeric(strArr[i])) {
				intArr[intArrSize] = Integer.parseInt(strArr[i]);
				intArrSize++;
			}
		}
		return Arrays.copyOf(intArr, intArrSize);
	}
	public static boolean isNumeric(String str){
		boolean isNum = false;
		// Null and empty strings are rejected here because the pattern alone would match an empty
		// string; only unsigned ASCII digit strings pass.
		if (str == null || str.isEmpty()) {
			return isNum;
		}
		Pattern pattern = Pattern.compile("[0-9]*"); 
		Matcher isNumeric = pattern.matcher(str);
		if(isNumeric.matches()){ 
			isNum = true;
		} 
		return isNum;
	}
	public static boolean isSignedNumeric(String str){
		boolean isNum = false;
		if (str == null || str.isEmpty()) {
			return isNum;
		}
		Pattern pattern = Pattern.compile("[\\+\\-]?[0-9]*"); 
		Matcher isNumeric = pattern.matcher(str);
		if(isNumeric.matches()){ 
			isNum = true;
		} 
		return isNum;
	}
	public static String makeZeroString(int width) {
		return String.format("%0" + width + "d", 0);
	}
	/**
	 * With needAddZero the hex text is left-padded to 8 digits, so 255 gives "000000ff". The
	 * padding count is 1 to 7 because toHexString never returns more than 8 digits, which keeps
	 * the width passed to makeZeroString positive.
	 */
	public static String toPaddedHex(boolean needAddZero, int i) {
		String backValue;
		backValue = Integer.toHexString(i);
		if (needAddZero && backValue.length() != 8) {
			int resZeroCount = 8 - backValue.length();
			backValue = ByteOrderUtils.makeZeroString(resZeroCount) + backValue;
		}
		return backValue;
	}
	/**
	 * check the specific byte is same with the given value in the begin~end range.
	 * @param buf
	 * @param begin
	 * @param end
	 * @param checkByte
	 * @return
	 */
	public static boolean allBytesEqual(byte[] buf, int begin, int end, byte checkByte) {
		boolean bRet = true;
		if (end > buf.length) {
			end = buf.length;
		}
		for (int i=begin; i<end; i++) {
			if (buf[i] != checkByte) {
				bRet = false;
				break;
			}
		}
		return bRet;
	}
	public static boolean allShortsEqual(short[] buf, int begin, int end, int checkShort) {
		boolean bRet = true;
		if (end > buf.length) {
			end = buf.length;
		}
		// checkShort is narrowed before comparing, so 0xFFFF matches elements equal to -1.
		short chkShort = (short) checkShort;
		for (int i=begin; i<end; i++) {
			if (buf[i] != chkShort) {
				bRet = false;
				break;
			}
		}
		return bRet;
	}
}
