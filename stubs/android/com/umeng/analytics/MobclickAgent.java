// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), an outside analytics
// service: it records nothing. Online parameters are in com.umeng.onlineconfig.OnlineConfigAgent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void updateOnlineConfig(Context context) {
    }

    public static void openActivityDurationTrack(boolean track) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
