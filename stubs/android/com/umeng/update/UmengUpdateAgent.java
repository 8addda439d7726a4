// Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent), an outside service: it asks
// no server. It finds no update unless a test sets one with setUpdate; then update() tells the user
// of that version (on Wi-Fi only, if so set).
package com.umeng.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class UmengUpdateAgent {

    private static boolean sUpdateOnlyWifi = true;
    private static String sUpdateVersion;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        sUpdateOnlyWifi = onlyWifi;
    }

    public static void update(Context context) {
        if (sUpdateVersion == null) {
            return;
        }
        if (sUpdateOnlyWifi) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
                return;
            }
        }
        Toast.makeText(context, "发现新版本：" + sUpdateVersion, Toast.LENGTH_LONG).show();
    }

    /** For tests: the version the next update() finds (null: none). */
    public static void setUpdate(String versionName) {
        sUpdateVersion = versionName;
    }
}
