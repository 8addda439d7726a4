/*
 * Serializable description of a stored recording or snapshot, with its source storage and media
 * resource, playback extras, and helpers that parse its string fields. Times and size are kept as
 * decimal strings and parsed on each call, so a non-numeric value throws NumberFormatException.
 */
package com.selravia.sdk.res;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 远程回放的录像信息
 */
public class StoredFileInfo implements Serializable{

	private static final long serialVersionUID = 457980939035125292L;
	
	public int offset = 0;
	
	// 文件信息
	public String name;
	public String type;
	public String size;
	public String path;
	public String beginTime;
	public String endTime;
	public String reason;
	public ArrayList<String> extendReasonsList;

	/**
	 * 供截取下来得文件查看其所对应的平台来源
	 */
	public String mStorageResPuid;
	public int mStorageResIdx;
	public String mStorageResType;

	// 媒体资源信息
	public String objPuid;
	public int objResIdx;
	public String objResType;

	public long firstFrameTimeStamp;
	/**
	 * Transient, so after deserialization this is null and isFromPlatform returns false.
	 */
	public transient StorageRes storageRes; // 媒体资源
	
	//录像编码扩展信息
	public String fileLen;
	public String videoFlg;
	public String audioFlg;
	
	public int mNoInSecond;

	public String period() {
		// Seconds are widened to milliseconds with 1000L so the product cannot overflow an int;
		// formatting uses the default time zone.
		long bgn_time = Integer.parseInt(beginTime) * 1000L;
		// MM-dd HH:mm -
		String bgn_MM = String.format("%tm", bgn_time), bgn_DD = String.format(
				"%td", bgn_time), bgn_HHmm = String.format("%tR", bgn_time);

		long end_time = Integer.parseInt(endTime) * 1000L;
		// MM-dd HH:mm
		String end_MM = String.format("%tm", end_time), end_DD = String.format(
				"%td", end_time), end_HHmm = String.format("%tR", end_time);

		return String.format("%s-%s %s - %s-%s %s", bgn_MM, bgn_DD, bgn_HHmm,
				end_MM, end_DD, end_HHmm);
	}

	/** 秒数 */
	public int lengthInSecond() {
		int btime = Integer.parseInt(beginTime);
		int etime = Integer.parseInt(endTime);
		// Example: beginTime "100" and endTime "160" give 60.
		return etime - btime;
	}

	/** 是否是录像文件(.avi). */
	public boolean isRecord() {
		return name.toLowerCase().endsWith(".avi");
	}

	/** 是否来自我们平台 */
	public boolean isFromPlatform() {
		return storageRes instanceof StorageCell;
	}

	public long length() {
		// Parsed as an int, so sizes above Integer.MAX_VALUE throw.
		return Integer.parseInt(size);
	}

	public boolean isAudioExist() {
		return "1".equals(audioFlg);
	}
	
	@Override
	public String toString() {
		return name;
	}
}
