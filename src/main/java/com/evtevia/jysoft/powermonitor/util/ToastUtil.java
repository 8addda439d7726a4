package com.evtevia.jysoft.powermonitor.util;

import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.base.AndroidApplication;

/**
 * Toast工具，使用Application的Context
 */
public class ToastUtil {

    public static void showToast(String msg) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(AndroidApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
