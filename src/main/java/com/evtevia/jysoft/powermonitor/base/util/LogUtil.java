package com.evtevia.jysoft.powermonitor.base.util;

import android.util.Log;

/**
 * 日志工具，每条日志带上调用者的类名和方法名
 */
public class LogUtil {
    private static final String TAG = "PowerMonitor";

    public static void d(String msg) {
        // Each method creates its own Exception so the captured stack starts here. Moving this
        // into a shared helper would add a frame.
        String[] cm = CommonUtil.getClassMethod(new Exception(), "", "");
        Log.d(TAG, format(cm, msg));
    }

    public static void e(String msg, Throwable tr) {
        String[] cm = CommonUtil.getClassMethod(new Exception(), "", "");
        Log.e(TAG, format(cm, msg), tr);
    }

    /**
     * 方法开始
     */
    public static void begin(String msg) {
        String[] cm = CommonUtil.getClassMethod(new Exception(), "", "");
        Log.d(TAG, format(cm, "begin " + msg));
    }

    /**
     * 方法结束
     */
    public static void end(String msg) {
        String[] cm = CommonUtil.getClassMethod(new Exception(), "", "");
        Log.d(TAG, format(cm, "end " + msg));
    }

    private static String format(String[] classMethod, String msg) {
        // classMethod needs at least two elements. Example: {"Foo", "bar"} with "done" gives
        // "[Foo.bar] done".
        return "[" + classMethod[0] + "." + classMethod[1] + "] " + msg;
    }
}
