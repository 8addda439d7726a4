package com.selravia.sdk.team;

/**
 * 群组/会议信息。type为"0"表示群组，"1"表示会议
 */
public class TeamInfo {
	public String index;
	public String epid;
	public String name;
	public String password;
	public String type;
	public String extend;
	public String appointTime;
	public String beginTime;
	public String maxDuration;
	public String creator;
	public String record;
	public String level;
	/** 数据通道连接结果，等待者在本对象上wait */
	public int connectResult;
}
