package com.evtevia.jysoft.powermonitor.util;

/**
 * 坐标系转换
 */
public class GpsUtils {
    /**
     * This is pi * 3000 / 180, used by the BD-09 offset terms below.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * 百度坐标（BD-09）转火星坐标（GCJ-02，高德使用）
     * @return {lat, lng}
     */
    public static double[] bd09_To_Gcj02(double lat, double lng) {
        double x = lng - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        // Latitude comes first, then longitude, in the same order as the parameters.
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }
}
