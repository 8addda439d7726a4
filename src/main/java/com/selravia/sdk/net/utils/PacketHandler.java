package com.selravia.sdk.net.utils;

import com.selravia.sdk.net.BaseChannel;

import java.nio.ByteBuffer;

/**
 * 通道事件回调：连接结果、收到的数据、通道结束
 */
public interface PacketHandler {
	/**
	 * 通道连接完成，errorCode为0表示成功
	 */
	int onStarted(BaseChannel channel, int errorCode);

	/**
	 * 收到一条完整的消息或数据帧
	 */
	int onData(BaseChannel channel, ByteBuffer data);

	/**
	 * 通道因错误结束
	 */
	void onStopped(BaseChannel channel, int errorCode);
}
