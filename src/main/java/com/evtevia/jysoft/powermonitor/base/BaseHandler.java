package com.evtevia.jysoft.powermonitor.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用Activity的Handler，消息交给回调处理，Activity已回收时丢弃
 */
public class BaseHandler extends Handler {
    /**
     * Weak, so a queued message does not keep the activity in memory. Messages are dropped only
     * once it is collected, not when it finishes.
     */
    private WeakReference<Activity> mActivity;
    private HandleMsgCallback mCallback;

    public BaseHandler(Activity activity, HandleMsgCallback callback) {
        mActivity = new WeakReference<Activity>(activity);
        mCallback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        Activity activity = mActivity.get();
        if (activity == null || mCallback == null) {
            return;
        }
        mCallback.handleMessage(msg);
    }

    public interface HandleMsgCallback {
        void handleMessage(Message msg);
    }
}
