package com.evtevia.jysoft.powermonitor.base.util;

/**
 * 路径工具
 */
public class PathUtil {

    /**
     * 返回URL最后一段（文件名），去掉查询参数
     */
    public static String getUrlFileName(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        // E.g. "a/b/c.jpg?x=1" gives "c.jpg"; a trailing '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
