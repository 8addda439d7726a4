package com.evtevia.jysoft.powermonitor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * MAC地址
 */
public class MacUtils {
    /**
     * This placeholder comes from WifiManager on newer Android. It is also the final fallback when
     * no address is found.
     */
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    /**
     * 先取WifiManager的MAC，Android 6.0以上取到的是固定值，此时改从wlan0网卡读取
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        String mac = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            if (info != null) {
                mac = info.getMacAddress();
            }
        } catch (Exception e) {
            LogUtil.e("getMacAddress Exception", e);
        }
        // wlan0 is read when WifiManager gave nothing or the placeholder. If wlan0 has nothing
        // either, the placeholder is returned.
        if (mac == null || DEFAULT_MAC.equals(mac)) {
            String wlanMac = getWlanMac();
            if (wlanMac != null) {
                mac = wlanMac;
            }
        }
        return mac == null ? DEFAULT_MAC : mac;
    }

    private static String getWlanMac() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the first interface named wlan0 (any case) is used. A wlan0 without a
                // hardware address ends the search with null.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] bytes = nif.getHardwareAddress();
                if (bytes == null || bytes.length == 0) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // %02X of a Byte formats it unsigned, so -1 becomes "FF", always two uppercase
                    // digits.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            LogUtil.e("getWlanMac Exception", e);
        }
        return null;
    }
}
