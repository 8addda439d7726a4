/*
 * Finds H.264 NAL units in Annex B byte arrays and caches SPS and PPS payloads per stream. A unit
 * starts with the four-byte start code 00 00 00 01, followed by a header byte whose low 5 bits
 * give its type (7 for SPS, 8 for PPS), and it runs to the next start code. Every put and get on
 * spsMap or ppsMap locks that map.
 */
package com.selravia.sdk.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class NaluUtils {
	
	private static byte[] defaultSps = new byte[] { 0, 0, 0, 1, 104, -50, 60, -128 };
	/**
	 * Keyed by a stream name; a put returns the previous array for that key, or null.
	 */
	private static HashMap<String, byte[]> spsMap = new HashMap<String, byte[]>();
	private static HashMap<String, byte[]> ppsMap = new HashMap<String, byte[]>();
	private final static byte[] nalHeader = new byte[] { 0, 0, 0, 1 };
	private final static byte[] nalTail = new byte[] { 0, 0, 0 };
	
	public static byte[] putSps(String puid, String resIdx,int width, int height, byte[] sps){
		// The key joins puid, "-", resIdx, "width", the width value, then the literal text
		// "xheight". For example, puid "p1", resIdx "0" and width 640 give "p1-0width640xheight";
		// height does not appear in the key.
		String resName = new StringBuilder(String.valueOf(puid)).append("-").append(resIdx).append("width").append(width).append("x").append("height").toString();
		synchronized (spsMap) {
			return spsMap.put(resName, sps);
		}
	}
	
	public static byte[] putSpsByName(String resName, byte[] sps){
		synchronized (spsMap) {
			return spsMap.put(resName, sps);
		}
	}
	
	public static byte[] getSps(String resName){
		synchronized (spsMap) {
			return spsMap.get(resName);
		}
	}
	
	public static byte[] putPps(String puid, String resIdx, int width, int height, byte[] pps){
		String resName = new StringBuilder(String.valueOf(puid)).append("-").append(resIdx).append("width").append(width).append("x").append("height").toString();
		synchronized (ppsMap) {
			return ppsMap.put(resName, pps);
		}
	}
	
	public static byte[] putPpsByName(String resName, byte[] pps){
		synchronized (ppsMap) {
			return ppsMap.put(resName, pps);
		}
	}
	
	public static byte[] getPps(String resName){
		synchronized (ppsMap) {
			return ppsMap.get(resName);
		}
	}
	
	/**
	 * 在字节数据{@code src}中从指定位置{@code offset}开始查找子数据。<br>
	 * 
	 * 该子数据左侧必须为{@code nalHeader}，并且该帧的第5个字节（索引为4）的字节的低5位必须为{@code match_nal_sign}。<br>
	 * 
	 * 如果有多个符合条件的子数据，则返回第一个。
	 */
	public static byte[] findNalUnit(byte[] src, int offset, byte match_nal_sign) {
		byte[] nal_unit = null;
		// Needs room after offset for at least the start code plus one header byte; otherwise the
		// method returns null.
		if (offset <= src.length - nalHeader.length - 1) {
			int idx_nalHeader = ByteTextUtils.indexOfBytes(src, nalHeader, offset);
			if (idx_nalHeader >= 0) {
				int idx_nal_sign = idx_nalHeader + nalHeader.length;
				// The low 5 bits of the header byte are the NAL type: 0x67 & 0x1F is 7 and 0x68 &
				// 0x1F is 8.
				byte nal_sign = (byte)(src[idx_nal_sign]  & 0x1F);
				if (nal_sign == match_nal_sign) {
					//查找按序查找下一个重复的{@code nalHeader}，如果找到，则子数据为<br>
					//	{@code nalHeader}||match_nal_sign||下个{@code nalHeader}|<br>
					//如果最后未找到，则子数据为<br>
					//	{@code nalHeader}||match_nal_sign||最后一个{@code nalTail}|{@code src.length}<br>
					int idx_nalHeader_next = ByteTextUtils.indexOfBytes(src, nalHeader, idx_nal_sign + 1);
					// Example: searching 00 00 00 01 67 AA BB 00 00 00 01 68 CC for type 7 returns
					// the seven bytes 00 00 00 01 67 AA BB.
					if (idx_nalHeader_next >= 0) {
						nal_unit = Arrays.copyOfRange(src, idx_nalHeader, idx_nalHeader_next);
					} else {
						int idx_nalTail = ByteTextUtils.indexOfBytes(src, nalTail, idx_nal_sign + 1);
						if (idx_nalTail >= 0) {
							nal_unit = Arrays.copyOfRange(src, idx_nalHeader, idx_nalTail);
						} else {
							nal_unit = Arrays.copyOfRange(src, idx_nalHeader, src.length);
						}
					}
				} else {
					// Not the wanted type, so the search resumes from the header byte. Each start
					// code is examined in order, and the first matching unit wins.
					nal_unit = findNalUnit(src, idx_nal_sign, match_nal_sign);
				}
			}
		}
		return nal_unit;
	}
	
	public static byte[] findSpsNalu(byte[] src, int offset) {
		return findNalUnit(src, offset, (byte) 7);
	}
	
	public static byte[] findPpsNalu(byte[] src, int offset) {
		return findNalUnit(src, offset, (byte) 8);
	}
	
	/**
	 * Scans start codes from offset, stepping past each header byte that does not match. It
	 * returns true at the first start code whose type matches, and false once no start code
	 * remains.
	 */
	public static boolean containsNalUnit(byte[] src, int offset, byte match_nal_sign) {
		boolean contains = false;
		for (int strat = 0; strat < src.length; ) {
			int idx_nalHeader = ByteTextUtils.indexOfBytes(src, nalHeader, offset);
			if (idx_nalHeader >= 0) {
				int idx_nal_sign = idx_nalHeader + nalHeader.length;
				byte nal_sign = (byte)(src[idx_nal_sign]  & 0x1F);
				if (nal_sign == match_nal_sign) {
					contains = true;
					break;
				} else {
					offset = idx_nal_sign;
				}
			} else {
				break;
			}
		}
		return contains;
	}
	
	public static boolean containsSps(byte[] src, int offset) {
		return containsNalUnit(src, offset, (byte) 7);
	}
	
	public static boolean containsPps(byte[] src, int offset) {
		return containsNalUnit(src, offset, (byte) 8);
	}
	
	/**
	 * Returns the raw, unmasked header byte after the first start code at or after offset. It
	 * returns null when offset is past the end, no start code follows, or the start code ends the
	 * array.
	 */
	public static Byte getNaluSign(byte[] src, int offset) {
		Byte nal_sign = null;
		if (offset < src.length) {
			int idx_nalHeader = ByteTextUtils.indexOfBytes(src, nalHeader, offset);
			int idx_sign = idx_nalHeader +nalHeader.length;
			if (idx_nalHeader >= 0 && src.length > idx_sign) {
				nal_sign = src[idx_sign];
			}
		}
		return nal_sign;
	}
	/**
	 * 从指定的位置{@code offset}开始获取字节数据{@code src} 中所有{@code nal_sign}的集合。
	 * @param src 字节数据
	 * @param offset 查找的起始位置
	 * @return 指定开始位置的所有{@code nal_sign}的集合。
	 */
	public static Set<Byte> getNaluSigns(byte[] src, int offset) {
		Set<Byte> signSet = new HashSet<Byte>();
		Byte naluSign=null;
		// Each sign found is masked to 5 bits, and the set removes duplicates. On every pass,
		// offset advances by the header length from its own previous value, and the loop ends when
		// getNaluSign returns null.
		do {
			naluSign = getNaluSign(src, offset);
			if (naluSign != null) {
				signSet.add((byte) (naluSign & 0x1F));
				offset = offset + nalHeader.length;
			}
		}while (naluSign != null);
		return signSet;
	}

}
