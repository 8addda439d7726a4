/*
 * Platform storage resource of type SC that reads video from the data channel and can hold the
 * reader while the decode list is full.
 */
package com.selravia.sdk.res;

/**
 * 平台资源
 */
public class StorageCell extends StorageRes {

	private static final long serialVersionUID = 1L;
	
	public StorageCell(){
		resType = "SC";
	}
	
	// 从业务服务器上读取视频
	@Override
	public int readWriteStream() {
		int nRet = 0;
		nRet=dataChannel.receive();//读取视频
		synchronized (this) {
			while(paused && nRet==0)
				try {
					wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		if (nRet==0) {
			status=3;//获取视频后
		}
		return nRet;
	}
	
	/** 关闭连接. */
	@Override
    public void closeDC(){
    	super.closeDC();
    	onDecoderListCountFetched(0);
    }
	
	private volatile boolean paused;
	
	public void onDecoderListCountFetched(int count){
		// Hysteresis: below 60 (50 + 10) the reader is woken, above 100 it pauses after its next
		// successful read, and counts from 60 to 100 change nothing.
		if( count < DEFALT_AUDIO_FRAMES_SIZE+10 ){
			synchronized ( this ) {
				paused=false;
				notify();
			}
		} else if( count > DECODE_LIST_CAPACITY ){
			paused=true;
		}
	}
}
