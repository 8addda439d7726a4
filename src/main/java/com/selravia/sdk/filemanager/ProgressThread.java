/*
 * Base for a transfer thread that reports to the main thread. The subclass's run updates
 * totalBytes, doneBytes and state and calls notifyState, which posts state as the message code to
 * a Handler on the main looper. The thread must be launched with startWorker, because otherwise
 * handler stays null and notifyState does nothing.
 */
package com.selravia.sdk.filemanager;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class ProgressThread extends Thread {
    //线程必须进入的状态：未开始、上传中、完成
    //线程可能的状态：中断、重试、出错
    public final static byte stateIdle = 0, stateProgress = 1, stateFinish = 2, stateRetry = 3, stateError = 4, stateClose = 5 ; 

    protected long totalBytes = 0, doneBytes = 0;
    protected byte state = stateIdle;
    protected Handler handler = null;
    
    public abstract void onProgress(long doneBytes, int percent);
    public abstract void onStateChanged(int doneCode);
    
    /**
     * 通知GUI线程，线程状态有改变，包括正常和异常状态。
     */
    public void notifyState() {
	if ( handler != null ) {
	    handler.sendEmptyMessage(state);
	}
    }
    
    /**
     * 返回进度百分比，范围为0-100，
     * 注意：必须totalBytes和doneBytes已赋值
     */
    public int progressPercent() {

	if (totalBytes > 0) {
	    int percent = (int) (doneBytes * 100 / totalBytes);
	    // Example: 512 of 2048 bytes gives 25; any excess done count is clamped to 100.
	    return (percent > 100) ? 100 : percent;
	} else if (totalBytes < 0) { //无法知道文件长度，返回-1
	    return -1;
	} else {
	// totalBytes == 0
	    return 0;
	}
    }
    
   
    /**
     * 在主线程上创建状态通知的Handler，然后启动本线程。
     */
    @SuppressLint("HandlerLeak")
    public void startWorker() {

	handler = new Handler(Looper.getMainLooper()) {
	    @Override
	    public void handleMessage(Message msg) {
		// doneBytes is read when the message is handled, not when it was sent; Idle messages are
		// ignored.
		switch (msg.what) {
		case stateProgress:
		case stateFinish:
		    onProgress(doneBytes, progressPercent());
		    break;
		case stateRetry:
		case stateError:
		case stateClose:
		    onStateChanged(msg.what);
		    break;
		default:
		    break;
		}
	    }
	};
	start();
    }
}
