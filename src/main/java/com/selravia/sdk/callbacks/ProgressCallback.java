/*
 * Single-method listener that receives a progress value as an int.
 */
package com.selravia.sdk.callbacks;

public interface ProgressCallback {
	public void onProgress(int progress);
}
