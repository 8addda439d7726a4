/*
 * Stand-in for com.melraro.log.SL of the video SDK's client library (not in the tree): short
 * formatted info logging, handed on to android.util.Log.
 */
package com.melraro.log;

public class SL {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, String.format(format, args));
    }
}
