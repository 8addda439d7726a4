/*
 * Status listener taking an int code and a description text.
 */
package com.selravia.sdk.callbacks;

public interface StatusCallback {
	public static final int P2P_CALL_ERROR = 1;
	/**
	 * Format string with one %s slot for the system message.
	 */
	public static final String P2P_CALL_ERROR_call_error = "呼叫失败（系统信息:%s）";
	public void onCallback(int status,String desc);
}
