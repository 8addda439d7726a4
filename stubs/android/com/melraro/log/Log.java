/*
 * Stand-in for com.melraro.log.Log of the video SDK's client library (not in the tree): the SDK's
 * own log facade. It hands every message on to android.util.Log.
 */
package com.melraro.log;

public class Log {

    private static final String TAG = "melraro";

    /**
     * Debug output switch; d() is written only while it is set.
     */
    public static boolean DEBUG = true;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void println(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void println(Throwable tr) {
        android.util.Log.e(TAG, String.valueOf(tr), tr);
    }
}
