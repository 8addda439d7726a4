package com.selravia.sdk.filemanager;

/**
 * Receives upload start, progress (transedNum, pro) and end state notifications.
 */
public interface UploadFileStateCallback {

	void onStartUpload();
	void onUploadProgress(long transedNum, int pro);
	void onEndUpload(int state);
	
}
