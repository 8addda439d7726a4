/*
 * Shared storage resource of type SG that reads from the data channel and blocks the reader while
 * paused, using the same decode-list thresholds as StorageCell.
 */
package com.selravia.sdk.res;

/**
 * 存储资源: 共享存储
 */
public class Storager extends StorageRes {

	public Storager() {
		resType = "SG";
	}

	@Override
	public int readWriteStream() {
		int nRet = 0;
		nRet = dataChannel.receive();
		synchronized (this) {
			while (paused && nRet == 0) {
				try {
					wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (nRet == 0) {
			status = 3;//直接获取视频
		}
		return nRet;
	}
	
	/** 关闭连接. */
	@Override
	public void closeDC() {
		// Resetting the count to 0 after closing clears paused and wakes any reader waiting in
		// readWriteStream.
		super.closeDC();
		onDecoderListCountFetched(0);
	}

	private volatile boolean paused;

	public void onDecoderListCountFetched(int count) {
		if (count < DEFALT_AUDIO_FRAMES_SIZE + 10) {
			paused = false;
			synchronized (this) {
				notify();
			}
		} else if (count > DECODE_LIST_CAPACITY) {
			paused = true;
		}
	}
}
