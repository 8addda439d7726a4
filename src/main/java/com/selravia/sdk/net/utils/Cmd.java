package com.selravia.sdk.net.utils;

/**
 * 消息中的命令节点
 */
public class Cmd {
	/**
	 * Null until a caller sets it.
	 */
	public DestinationResult dstRes;
}
