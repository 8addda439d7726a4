// Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent), an outside service: it asks
// no server, so update() finds no update and tells the user nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    private static boolean sUpdateOnlyWifi = true;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        sUpdateOnlyWifi = onlyWifi;
    }

    public static void update(Context context) {
    }
}
