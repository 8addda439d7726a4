/*
 * Receiver for frames delivered as a type, timestamp and byte-array slice.
 */
package com.selravia.sdk.net.utils;

public interface FrameCallback {
	public int onFrame(Object who, int type, long timestamp, byte[] data, int offset, int length);
}
