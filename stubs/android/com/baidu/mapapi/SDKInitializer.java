// Stand-in for the Baidu map SDK's initializer (com.baidu.mapapi.SDKInitializer). The map renderer
// can't be had here; this only keeps the application context the map stand-ins may need.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
