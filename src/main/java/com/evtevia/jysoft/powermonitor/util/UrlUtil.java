/*
 * Builds full URLs by prefixing server paths with Constants.HTTP_FILE_PREFIX_NEW.
 */
package com.evtevia.jysoft.powermonitor.util;

import com.evtevia.jysoft.powermonitor.constant.Constants;

public class UrlUtil {
    /**
     * getFullUrl, getFullUrlNew and getNoticeUrl all return the same plain concatenation, with no
     * separator added between prefix and path.
     */
    public static String getFullUrl(String orirUrl){
        return Constants.HTTP_FILE_PREFIX_NEW+orirUrl;
    }

    public static String getFullUrlNew(String orirUrl){
        return Constants.HTTP_FILE_PREFIX_NEW+orirUrl;
    }

    public static String getNoticeUrl(String orirUrl){
        return Constants.HTTP_FILE_PREFIX_NEW+orirUrl;
    }

    /**
     * Puts "/device/" between the prefix and the path, as getDeviceRepairExampleUrl does with
     * "/example/".
     */
    public static String getDeviceRepairUrl(String orirUrl){
      return Constants.HTTP_FILE_PREFIX_NEW + "/device/"+orirUrl;
    }

    public static String getDeviceRepairExampleUrl(String orirUrl){
        return Constants.HTTP_FILE_PREFIX_NEW + "/example/"+orirUrl;
    }
}
