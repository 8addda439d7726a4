package com.evtevia.jysoft.powermonitor.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.AndroidApplication;

/**
 * 网络状态工具
 */
public class NetWorkUtil {

    /**
     * 是否有可用的网络连接（使用Application的Context）
     */
    public static boolean isNetworkConnected() {
        // Uses the application context, so it can be called without an Activity.
        NetworkInfo info = getActiveNetworkInfo(AndroidApplication.getContext());
        return info != null && info.isConnected();
    }

    /**
     * 是否连接的是WIFI
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 检查网络，无网络时提示
     */
    public static boolean checkAndTip(Context context) {
        boolean connected = isNetworkConnected();
        if (!connected) {
            // context is used only for the toast; the check itself always uses the application
            // context.
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both read as "not connected".
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
