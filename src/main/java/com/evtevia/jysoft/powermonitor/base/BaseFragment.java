package com.evtevia.jysoft.powermonitor.base;

import android.support.v4.app.Fragment;

import com.evtevia.jysoft.powermonitor.AppApplication;

/**
 * Fragment基类，TAG 用作网络请求的tag，销毁时取消该tag下未完成的请求
 */
public class BaseFragment extends Fragment {

    /**
     * All instances of one class share this tag, so destroying one cancels requests made by any of
     * them.
     */
    protected String TAG = getClass().getSimpleName();

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppApplication.getApp().cancelPendingRequests(TAG);
    }
}
