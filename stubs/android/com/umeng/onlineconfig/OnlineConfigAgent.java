// Stand-in for the Umeng online parameter SDK (com.umeng.onlineconfig.OnlineConfigAgent), an outside
// service: it fetches nothing. It holds only the parameters a test sets with setConfigParam (kept in
// the app's own preferences); any other parameter reads as "", so the callers' own defaults apply
// (LaunchActivity keeps its own "isvaild" default; nothing here sets the parameter for a run).
package com.umeng.onlineconfig;

import android.content.Context;
import android.content.SharedPreferences;

public class OnlineConfigAgent {

    private static final String PREFS = "umeng_online_config";
    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    private boolean mDebugMode;

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    public void updateOnlineConfig(Context context) {
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public String getConfigParams(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /** For tests: sets an online parameter (null removes it). */
    public void setConfigParam(Context context, String key, String value) {
        if (value == null) {
            prefs(context).edit().remove(key).commit();
        } else {
            prefs(context).edit().putString(key, value).commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
