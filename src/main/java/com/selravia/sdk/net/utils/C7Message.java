package com.selravia.sdk.net.utils;

/**
 * 信令消息 &lt;Msg Name=".."&gt;&lt;Cmd&gt;..&lt;/Cmd&gt;&lt;/Msg&gt;
 */
public class C7Message {
	public static final String REQ_NAME = "CUCommonMsgReq";
	public static final String RSP_NAME = "CUCommonMsgRsp";
	public static final String RPT_NAME = "Event";

	/**
	 * The Msg element's Name, such as REQ_NAME, RSP_NAME or RPT_NAME.
	 */
	public String name;
	public Cmd cmd;
}
