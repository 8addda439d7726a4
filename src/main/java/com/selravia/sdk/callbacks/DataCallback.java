/*
 * Per-resource frame consumer: a readiness check, a handler for each frame buffer, and a RESULT_OK
 * or RESULT_ERROR report.
 */
package com.selravia.sdk.callbacks;

import com.selravia.sdk.res.ClientRes;

import java.nio.ByteBuffer;

public interface DataCallback {
	public final static int RESULT_OK = 0;
	public final static int RESULT_ERROR = 1;
	boolean checkReady(ClientRes res);
	int onFrameData(ClientRes res, ByteBuffer frame);
	void onFrameStatus(ClientRes res, int result);
}
