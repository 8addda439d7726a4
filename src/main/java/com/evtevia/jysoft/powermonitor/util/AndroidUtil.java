package com.evtevia.jysoft.powermonitor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

/**
 * 设备相关工具
 */
public class AndroidUtil {

    /**
     * 屏幕尺寸
     */
    public static Point getDeviceSize(Context context) {
        return CommonUtil.getDeviceSize(context);
    }

    public static int dp2px(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel instead of truncating. At density 1.5, 3 dp is
        // 4.5 and becomes 5.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * GPS或AGPS（网络定位）是否打开
     */
    public static boolean isGPSOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough, so this is true with GPS off but network location on.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * 是否安装了指定包名的应用
     */
    public static boolean isAvilible(Context context, String packageName) {
        try {
            // Flags 0 requests no extra package details. Only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 设备IMEI，无权限或取不到时返回空串
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            // A null id is treated like a failure and gives the empty string.
            return imei == null ? "" : imei;
        } catch (Exception e) {
            LogUtil.e("getIMEI Exception", e);
            return "";
        }
    }

    /**
     * 去掉首尾空白，null返回空串
     */
    public static String trim(String str) {
        return str == null ? "" : str.trim();
    }
}
