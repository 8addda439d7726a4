package com.evtevia.jysoft.powermonitor.util;

/**
 * Every builder prepends a fixed server base. The argument is appended as given, with no encoding.
 */
public class UrlUtil {
    public static String getFullUrl(String orirUrl){
        return "http://203.0.113.10:20003/ScreenAndServices/sgccFiles/"+orirUrl;
    }

    public static String getFullUrlNew(String orirUrl){
        return "http://203.0.113.10:20003/ScreenAndServices/sgccFiles/"+orirUrl;
    }

    public static String getNoticeUrl(String orirUrl){
        return "http://203.0.113.10:20003/ScreenAndServices/sgccFiles/"+orirUrl;
    }

    /**
     * The double slash before "device" is part of the produced path.
     */
    public static String getDeviceRepairUrl(String orirUrl){
      return "http://203.0.113.10:20003/ScreenAndServices/sgccFiles//device/"+orirUrl;
    }

    public static String getDeviceRepairExampleUrl(String orirUrl){
        return "http://203.0.113.10:20003/ScreenAndServices/sgccFiles//example/"+orirUrl;
    }
}
