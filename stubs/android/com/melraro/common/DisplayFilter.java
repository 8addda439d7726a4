/*
 * Stand-in for com.melraro.common.DisplayFilter of the video SDK's client library (not in the
 * tree): turns a result code of the SDK into the text shown to the user.
 */
package com.melraro.common;

import android.content.Context;

public class DisplayFilter {

    public static String translate(Context context, int errorCode) {
        switch (errorCode) {
            case 101:
                return "网络未连接";
            case -4005:
                return "连接超时";
            case -4010:
                return "UDP 传输异常";
            default:
                return "播放失败（" + errorCode + "）";
        }
    }
}
