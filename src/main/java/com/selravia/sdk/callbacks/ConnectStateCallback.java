/*
 * Receives online, offline and error events, each tagged with a TYPE_ constant naming the
 * connection.
 */
package com.selravia.sdk.callbacks;

public interface ConnectStateCallback {
	public static final int TYPE_MCU = 1;
	public static final int TYPE_MPU = 2;
	public static final int TYPE_MCU_ONLY_LOGIN = 3;
	public void onLine(int type);
	public void offLine(int type);
	public void onError(int type,int errorCode);
}
