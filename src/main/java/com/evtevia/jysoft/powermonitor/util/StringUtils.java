package com.evtevia.jysoft.powermonitor.util;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * null或空串时返回true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 隐藏身份证号中间部分：保留前6位和后4位，其余每位替换为*；长度不超过10位时原样返回
     */
    public static String hideId(String id) {
        if (id == null || id.length() <= 10) {
            return id;
        }
        StringBuilder sb = new StringBuilder(id.substring(0, 6));
        // An 18-character id keeps its first 6 and last 4 characters and gets 8 stars between
        // them.
        for (int i = 6; i < id.length() - 4; i++) {
            sb.append('*');
        }
        sb.append(id.substring(id.length() - 4));
        return sb.toString();
    }
}
