/*
 * Static helpers that convert ints, shorts and floats to and from byte arrays and ByteBuffers in
 * either byte order, decode hex and NUL-padded strings, run simple file and directory operations,
 * and map mode names to ints. The file helpers are built on the byte helpers: writeBytesCore
 * stores a record as a 4-byte big-endian length from intToBytes followed by the data, and
 * readLengthPrefixedBytes reads the length back with readInt in big-endian mode. The class keeps
 * no state, and its synchronized methods all lock on the class, so record writes and reads made
 * through them do not interleave. Many of the parsing, file and decoding helpers catch exceptions,
 * print the stack trace and return a fallback such as null, false or a value the caller supplies.
 */
package com.selravia.sdk.net.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Enumeration;

public class ByteFileUtils {
	public static final String OGG_EXTENSION = ".ogg";
	public static final String JPG_EXTENSION = ".jpg";
	public static final String PNG_EXTENSION = ".png";
	public static final String MP3_EXTENSION = ".mp3";
	public static final String AVI_EXTENSION = ".avi";
	public static final String AMR_EXTENSION = ".amr";
	public static final String XML_EXTENSION = ".xml";
	
	/**
	 * Return codes of createDirectories: 0 means the directory exists or was created, MKDIR_FAILED
	 * means mkdirs returned false, and MKDIR_ERROR means an exception was thrown.
	 */
	private static final int MKDIR_FAILED = -1;
	private static final int MKDIR_ERROR = -2;

	/**
	 * Walks the addresses of every interface and returns the first non-loopback one as text. If
	 * only loopback addresses exist it returns the last one seen, and it returns null when there
	 * are no addresses or the lookup throws.
	 */
	public static String getLocalIpAddress() {
	    String ip = null;
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                // Storing every address here is what lets a loopback address be returned when
	                // no other address is found.
	                ip = inetAddress.getHostAddress().toString();
	                if (!inetAddress.isLoopbackAddress()) {
		                ip = inetAddress.getHostAddress().toString();
	                	return ip;
	                }
	            }
	        }
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	    return ip;
	}
	/**
	 * Parses two hex digits into each output byte, so "0aff" fills 0x0A and 0xFF. Parsing as a
	 * short first lets "ff" (255) narrow to byte -1. The string must have an even length. If it
	 * needs more bytes than the array holds, nothing is written, and bytes past the parsed part
	 * are left unchanged.
	 */
	public static void fillBytesFromHex(String disabledChannelHex, byte[] disabledChannels) {
		if (disabledChannels.length * 2 >= disabledChannelHex.length()) {
			for (int i = 0; i < disabledChannelHex.length(); i += 2) {
				disabledChannels[i / 2] = (byte) Short.parseShort(disabledChannelHex.substring(i, i + 2), 16);
			}
		}
	}
	/**
	 * Returns defaultValue for null, empty or non-integer text, and for numbers outside the int
	 * range.
	 */
	public static int parseIntSafe(String src, int defaultValue) {
		int num = defaultValue;
		try {
			num = Integer.parseInt(src);
		} catch (Exception e) {
			e.printStackTrace();
			num = defaultValue;
		}
		return num;
	}
	/**
	 * Uses the same fallback as parseIntSafe; null makes Double.parseDouble throw, so it also
	 * yields defaultValue.
	 */
	public static double parseDoubleSafe(String src, double defaultValue) {
		double num = defaultValue;
		try {
			num = Double.parseDouble(src);
		} catch (Exception e) {
			e.printStackTrace();
			num = defaultValue;
		}
		return num;
	}
	
	/**
	 * Reads two bytes at index as a signed little-endian short, so {0x34, 0x12} gives 0x1234. A
	 * null array yields 0, and index must leave two bytes in range.
	 */
	public static short readShortLittleEndian(byte[] content, int index) {
		short value;
		if (content == null) {
			value = 0;
		} else {
			value = (short) ((content[index++] & 0xFF) | ((content[index++] << 8) & 0xFF00));
		}
		return value;
	}
	
	/**
	 * Packs each int as 4 little-endian bytes, so {1} becomes 01 00 00 00;
	 * ByteOrderUtils.intArrayToBytes packs big-endian instead.
	 */
	public static byte[] intsToBytes(int[] values) {
		int length = 4;
		byte[] valueBuffer = new byte[values.length * length];
		for (int i = 0; i < values.length; i++) {
			byte[] valueBytes = intToBytes(values[i], true);
			for (int j = 0; j < length; j++) {
				valueBuffer[i * length + j] = valueBytes[j];
			}
		}
		return valueBuffer;
	}
	/**
	 * Concatenates the hex digits with no padding or separator, so {1, 255} gives "1ff", and a
	 * negative value appears as its 8-digit two's-complement form, such as "ffffffff" for -1.
	 */
	public static String intsToHexString(int[] values) {
		String res = "";
		for (int i = 0; i < values.length; i++) {
			res += Integer.toHexString(values[i]);
		}
		return res;
	}
	/**
	 * 将int 转换成为4个字节的byte数组，小端存储，1为小端，0为大端
	 * 
	 * @param i
	 * @param littleEndian
	 * @return
	 */
	public static byte[] intToBytes(int i, boolean littleEndian) {
		byte[] b = new byte[4];
		// Example: 0x12345678 gives 78 56 34 12 when littleEndian is true and 12 34 56 78
		// otherwise.
		if (littleEndian) {
			b[0] = (byte) (i & 0xFF);
			b[1] = (byte) ((i >> 8) & 0xFF);
			b[2] = (byte) ((i >> 16) & 0xFF);
			b[3] = (byte) ((i >> 24) & 0xFF);
		} else {
			b[3] = (byte) (i & 0xFF);
			b[2] = (byte) ((i >> 8) & 0xFF);
			b[1] = (byte) ((i >> 16) & 0xFF);
			b[0] = (byte) ((i >> 24) & 0xFF);
		}
		return b;
	}

	/**
	 * Two-byte counterpart of intToBytes: 0x1234 gives 34 12 little-endian or 12 34 otherwise.
	 */
	public static byte[] shortToBytes(short i, boolean littleEndian) {
		byte[] b = new byte[2];
		if (littleEndian) {
			b[0] = (byte) (i & 0xFF);
			b[1] = (byte) ((i >> 8) & 0xFF);
		} else {
			b[1] = (byte) (i & 0xFF);
			b[0] = (byte) ((i >> 8) & 0xFF);
		}
		return b;
	}

	/**
	 * 将16进制值的整型转换成byte数组，小端存储，1为小端，0为大端
	 * 
	 * @param value
	 * @param isLittleEndian
	 * @param valueByte
	 * @param offset
	 */
	public static void writeIntBytes(int value, boolean isLittleEndian, byte[] valueByte, int offset) {
		int valueCvt = value;
		// Each pass takes the low byte and then shifts right by 8. Little-endian fills upward from
		// offset and big-endian fills downward from offset+3, so 0x01020304 becomes 04 03 02 01 or
		// 01 02 03 04. Four bytes from offset must fit in valueByte.
		for (int i = 0; i < 4; i++) {
			if (isLittleEndian) {
				valueByte[offset + i] = (byte) (valueCvt & 0xFF);
			} else {
				valueByte[offset + 3 - i] = (byte) (valueCvt & 0xFF);
			}
			valueCvt >>= 8;
		}
	}

	/**
	 * 根据大小端从byte数组中读取int值
	 * 
	 * @param bytes
	 * @param offset
	 * @param isLittleEndian
	 * @return
	 */
	public static int readInt(byte[] bytes, int offset, boolean isLittleEndian) {
		int nRet = 0;
		if (isLittleEndian) {
			// Each byte is masked after shifting so the sign extension of a negative byte cannot
			// spill into higher bits. The final 0xff000000 mask lets the top byte make the result
			// negative.
			nRet = (bytes[offset++] & 0xff);
			nRet |= ((bytes[offset++] << 8) & 0xff00);
			nRet |= ((bytes[offset++] << 16) & 0xff0000);
			nRet |= ((bytes[offset++] << 24) & 0xff000000);

		} else {
			nRet = (bytes[offset + 3] & 0xff);
			nRet |= ((bytes[offset + 2] << 8) & 0xff00);
			nRet |= ((bytes[offset + 1] << 16) & 0xff0000);
			nRet |= ((bytes[offset + 0] << 24) & 0xff000000);
		}
		return nRet;
	}

	/**
	 * 根据大小端从byte数组中读取无符号整型值
	 * 
	 * @param bytes
	 * @param offset
	 * @param isLittleEndian
	 * @return
	 */
	public static long readUnsignedInt(byte[] bytes, int offset,
			boolean isLittleEndian) {
		long nRet = 0;
		if (isLittleEndian) {
			nRet = bytes[offset++] & 0xff;
			nRet |= (bytes[offset++] << 8) & 0xff00;
			nRet |= (bytes[offset++] << 16) & 0xff0000;
			nRet |= (bytes[offset++] << 24) & 0xff000000;
		} else {
			nRet = bytes[offset + 3] & 0xff;
			nRet |= (bytes[offset + 2] << 8) & 0xff00;
			nRet |= (bytes[offset + 1] << 16) & 0xff0000;
			nRet |= (bytes[offset + 0] << 24) & 0xff000000;
		}

		// The int-typed terms are sign-extended when ORed into the long, so a top byte of 0x80 or
		// more makes nRet negative. Adding 2^32 restores the unsigned value: FF FF FF FF first
		// gives -1 and then 4294967295.
		if (nRet < 0) {
			nRet = nRet + 0x100000000L;
		}
		return nRet;
	}

	/**
	 * 根据大小端从byte数组中读取short值
	 * 
	 * @param bytes
	 * @param offset
	 * @param isLittleEndian
	 * @return
	 */
	public static short readShort(byte[] bytes, int offset, boolean isLittleEndian) {
		// The value is built in an int and narrowed at the end, so little-endian bytes FF 7F give
		// 0x7FFF and FF FF give -1.
		int nRet = 0;
		if (isLittleEndian) {
			nRet = (bytes[offset++] & 0xff);
			nRet |= ((bytes[offset++] << 8) & 0xff00);
		} else {
			nRet = (bytes[offset + 1] & 0xff);
			nRet |= ((bytes[offset + 0] << 8) & 0xff00);
		}
		return (short) nRet;
	}

	/**
	 * 创建一个空文件
	 * 
	 * @param file
	 * @return
	 */
	public static boolean createFile(File file) {
		boolean created = false;
		try {
			// The boolean from createNewFile is ignored, so this method also returns true when the
			// file already existed. It returns false only when an exception is thrown, for example
			// when the parent directory is missing.
			file.createNewFile();
			created = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return created;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param file
	 * @return
	 */
	public static boolean fileExists(File file) {
		boolean exists = false;
		try {
			// Exceptions from exists, such as a SecurityException, are reported as false.
			exists = file.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	/**
	 * 将字符串写入文件
	 * 
	 * @param data
	 * @param toStr
	 */
	public static void writeStringToFile(String data, String toStr) {
		FileWriter fw = null;
		BufferedWriter out = null;

		File toFile = new File(toStr);
		// The file is created first, and then FileWriter opens it without append, so any existing
		// content is replaced. Characters are encoded in the platform default charset.
		createFile(toFile);
		try {
			fw = new FileWriter(toFile);
			out = new BufferedWriter(fw);
			out.write(data, 0, data.length());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// out is closed before fw so that its buffered characters are flushed into a
				// writer that is still open.
				if (out != null)
					out.close();
				if (fw != null)
					fw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 文件在给定的目录中是否存在
	 * 
	 * @param path
	 * @param file
	 * @return
	 */
	public static boolean fileExistsAt(String path, String file) {
		File ftmp = new File(path, file);
		return fileExists(ftmp);
	}

	public static boolean pathExists(String path) {
		return dirExists(path);
	}

	/**
	 * 判断目录是否存在
	 * 
	 * @param dirStr
	 * @return
	 */
	public static boolean dirExists(String dirStr) {
		// Checks existence only, not isDirectory, so a regular file at dirStr also returns true.
		File fdir = new File(dirStr);
		return fileExists(fdir);
	}

	public static boolean dirExistsFile(File fdir) {
		return fileExists(fdir);
	}

	/**
	 * 创建目录路径（可创建多级目录）
	 * 
	 * @param dirStr
	 * @return
	 */
	public static int createDirectories(String dirStr) {
		int iRet = 0;
		File fdir = new File(dirStr);
		try {
			// mkdirs also creates missing parents. A path that already exists counts as success
			// and returns 0, even when it is a file.
			if (!fdir.exists() && !fdir.mkdirs()) {
				iRet = MKDIR_FAILED;
			}
		} catch (Exception e) {
			e.printStackTrace();
			iRet = MKDIR_ERROR;
		}
		return iRet;
	}

	/**
	 * 获取目录的大小
	 * 
	 * @param dir
	 * @return
	 */
	public static long getDirectorySize(File dir) {
		long total = 0;
		// dir must be a readable directory, because listFiles returns null otherwise and the loop
		// would then throw. Subdirectories are summed recursively, so the total is the byte length
		// of every regular file beneath dir.
		File[] listFiles = dir.listFiles();
		for (File file : listFiles) {
			if (file.isFile()) {
				total += file.length();
			} else {
				total += getDirectorySize(file);
			}
		}
		return total;
	}

	/**
	 * Get HEX string from byte[]
	 * 
	 * @param src
	 *            byte[] data
	 * @return HEX string
	 */
	public static String bytesToHex(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		for (byte b : src) {
			// %02x on a Byte prints a negative value in its unsigned two-digit form, so -1 becomes
			// "ff" and 10 becomes "0a".
			stringBuilder.append(String.format("%1$02x", b));
		}
		return stringBuilder.toString();
	}

	/**
	 * frameData.getInt reads in the buffer's own order (big-endian unless changed) and advances
	 * its position by 4. Rewriting that int little-endian and rereading it big-endian swaps the
	 * bytes, so buffer bytes 01 00 00 00 decode as 1.
	 */
	public static float readFloatLittleEndian(ByteBuffer frameData) {
		byte[] valueBytes = intToBytes(frameData.getInt(), true);
		ByteBuffer frameBuffer = ByteBuffer.wrap(valueBytes);
		return frameBuffer.getFloat();
	}
	/**
	 * Performs the same byte swap as readFloatLittleEndian but returns the swapped int.
	 */
	public static int readIntLittleEndian(ByteBuffer frameData) {
		byte[] valueBytes = intToBytes(frameData.getInt(), true);
		ByteBuffer frameBuffer = ByteBuffer.wrap(valueBytes);
		return frameBuffer.getInt();
	}
	/**
	 * Two-byte version: advances the position by 2 and swaps the bytes, so 34 12 in a big-endian
	 * buffer gives 0x1234.
	 */
	public static short readShortFromBuffer(ByteBuffer frameData) {
		byte[] valueBytes = shortToBytes(frameData.getShort(), true);
		ByteBuffer frameBuffer = ByteBuffer.wrap(valueBytes);
		return frameBuffer.getShort();
	}
	/**
	 * Reads at an absolute offset, which leaves the buffer's position unchanged, then swaps the
	 * two bytes like readShortFromBuffer.
	 */
	public static short readShortFromBufferAt(ByteBuffer frameData, int offset) {
		byte[] valueBytes = shortToBytes(frameData.getShort(offset), true);
		ByteBuffer frameBuffer = ByteBuffer.wrap(valueBytes);
		return frameBuffer.getShort();
	}

	/**
	 * 将byte数组以文件的形式写入文件系统 byte数组已指定文件长度写入。
	 * 
	 * @param data
	 * @param iPath
	 * @param append
	 */
	public synchronized static void writeBytesToFile(byte[] data,
			String iPath, boolean append) {
		// Writes the whole array as one length-prefixed record, the format readLengthPrefixedBytes
		// reads.
		writeBytesWithLength(data, 0, data.length,
				iPath, append);
	}

	public static void writeBytesRange(byte[] data, int offset, int length,
			String iPath, boolean append) {
		// Writes the raw slice with no length prefix, so readLengthPrefixedBytes cannot read it as
		// a record.
		writeBytesCore(data, offset, length, iPath, false, append);
	}

	public synchronized static void writeBytesWithLength(byte[] data, int offset, int length, String iPath, boolean append) {
		writeBytesCore(data, offset, length, iPath, true, append);
	}

	public synchronized static void writeBytesCore(byte[] data, int offset, int length,
			String iPath, boolean writeLength, boolean append) {
		try {
			File file = new File(iPath);
			if (!file.exists())
				file.createNewFile();
			// With append false the stream truncates the file, so only this write remains.
			FileOutputStream fos = new FileOutputStream(file, append);
			if (writeLength) {
				// The prefix is the slice length in big-endian order, so 5 data bytes are preceded
				// by 00 00 00 05. With append true, records are stacked one after another.
				byte[] b = intToBytes(length, false);
				fos.write(b);
			}
			fos.write(data, offset, length);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从文件中读取数组，可指定文件偏移位置 数组以前四个字节的大端模式其长度
	 * 
	 * @param iPath
	 * @param offset
	 * @return
	 */
	public synchronized static byte[] readLengthPrefixedBytes(String iPath,
			int offset) {
		byte[] content = null;
		try {
			// offset is the file position of a record: 0 for the first one, and 4+n for the record
			// that follows an n-byte record.
			FileInputStream fis = new FileInputStream(iPath);
			if (offset > 0) {
				fis.skip(offset);
			}
			byte[] lengthByte = new byte[4];
			int read = fis.read(lengthByte);
			if (read < 4) {
				fis.close();
				return null;
			}
			// The length is read big-endian to match the prefix that writeBytesCore writes.
			int length = ByteFileUtils.readInt(lengthByte, 0, false);
			// A negative length means the prefix bytes do not hold a valid record, so the method
			// returns null instead of trying to allocate the array.
			if (length < 0) {
				fis.close();
				return null;
			}
			content = new byte[length];
			// A single read must fill the whole array. Any shorter result, as from a truncated
			// file, returns null.
			read = fis.read(content);
			if (read < content.length) {
				fis.close();
				return null;
			}
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			content = null;
		}
		return content;
	}

	/**
	 * indexOf(0) looks for the character U+0000, so "ab\0cd" becomes "ab"; a string without one is
	 * returned unchanged.
	 */
	public static String trimAtNull(String strVal) {
		// 取字符串的 0 索引地址
		int idx = strVal.indexOf(0);
		if (idx > -1) {
			// 对取得的索引地址进行数组截取
			return strVal.substring(0, idx);
		} else {
			return strVal;
		}
	}

	/**
	 * Drops the trailing zero bytes of the slice, decodes it, then cuts at the first NUL that
	 * remains. For {'a','b',0,'c',0,0} with length 6, the slice shrinks to 4 bytes, decodes to
	 * "ab\0c" and returns "ab". An all-zero slice gives an empty string.
	 */
	public static String decodeString(byte[] data, int index, int length, String charSet)
				throws UnsupportedEncodingException {
		// 去掉末尾的 0 字节
		int laststring = length - 1;
		while (laststring >= 0 && data[laststring + index] == 0) {
			laststring--;
		}
		length = laststring + 1;
		String resStr;
		if (charSet == null) {
			// 当编码类型为 null 时，使用系统默认的编码方式进行编码
			resStr = new String(data, index, length);
		} else {
			// 编码类型不为空，
			resStr = new String(data, index, length, charSet);
		}
		return trimAtNull(resStr);
	}
	/**
	 * Decodes with the platform default charset, and returns null after printing the trace when
	 * index or length is out of range.
	 */
	public static String decodeStringSafe(byte[] data, int index, int length) {
		String res = null;
		try {
			res = decodeString(data, index, length, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	public static String decodeBytes(byte[] data) {
		return decodeStringSafe(data, 0, data.length);
	}

	/**
	 * Inverse of encodePassword: parses pairs of hex digits, inverts every bit and stores the
	 * bytes in reverse order. "9D9E" gives bytes 0x61 0x62, which is the text "ab" in the default
	 * charset. A trailing odd digit is ignored, and null gives an empty string.
	 */
	public static String decodePassword(String password) {
		if (password != null) {
			byte[] pwdReverse = new byte[password.length() / 2];
			for (int i = 0; i < pwdReverse.length; i++) {
				String hexStr = password.substring(i*2, i*2 + 2);
				int intVal = Integer.parseInt(hexStr, 16);
				Byte bInt = (byte) intVal;
				byte reverseVal = (byte) (~bInt);
				pwdReverse[pwdReverse.length - 1 - i] = reverseVal;
			}
			return new String(pwdReverse);
		} else {
			return "";
		}
	}
	/**
	 * Takes the default-charset bytes, reverses their order and inverts every bit, then prints
	 * each byte as two uppercase hex digits, so "ab" (61 62) becomes "9D9E". The format string
	 * holds one %02X per byte, and the Byte array is passed as the varargs so that each byte fills
	 * one slot.
	 */
	public static String encodePassword(String password) {
		if (password != null) {
			byte[] pwdReverse = password.getBytes();
			Byte[] pwdReverseCvt = new Byte[pwdReverse.length];
			for (int i = 0; i < pwdReverse.length; i++) {	// reverse and logic-not
				pwdReverseCvt[pwdReverse.length - 1 - i] = (byte) ~pwdReverse[i];
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pwdReverse.length; i++) {	// mask
				sb.append("%02X");
			}
			return String.format(sb.toString(), (Object[])pwdReverseCvt);
		} else {
			return "";
		}
	}
	/**
	 * Unknown or null names map to 0, the same value as "B_Mute", whereas modeToString maps
	 * unknown numbers to "A_Dispatch". The two methods are inverses only for the six listed pairs.
	 */
	public static int modeFromString(String modeStr) {
		int mode = 0;
		if ("A_Dispatch".equals(modeStr)) {
			mode = -1;
		} else if ("B_Mute".equals(modeStr)) {
			mode = 0;
		} else if ("C_Mix".equals(modeStr)) {
			mode = 4;
		} else if ("D_GroupTalk".equals(modeStr)) {
			mode = 1;
		} else if ("E_GroupCall".equals(modeStr)) {
			mode = 2;
		} else if ("F_GroupMeeting".equals(modeStr)) {
			mode = 3;
		}
		return mode;
	}
	public static String modeToString(int mode) {
		String modeStr = "";
		switch (mode) {
		case -1:
			modeStr = "A_Dispatch";
			break;
		case 0:
			modeStr = "B_Mute";
			break;
		case 4:
			modeStr = "C_Mix";
			break;
		case 1:
			modeStr = "D_GroupTalk";
			break;
		case 2:
			modeStr = "E_GroupCall";
			break;
		case 3:
			modeStr = "F_GroupMeeting";
			break;
		default:
			modeStr = "A_Dispatch";
		}
		return modeStr;
	}
}
