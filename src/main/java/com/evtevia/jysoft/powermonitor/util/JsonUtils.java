/*
 * Thin fastjson wrappers that serialize objects and parse text into a typed object or list.
 */
package com.evtevia.jysoft.powermonitor.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {
    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * Null or empty text returns null instead of reaching the parser.
     */
    public static <T> T   parseObject(String jsonText, Class<T> clazz) {
        if (TextUtils.isEmpty(jsonText)) {
            return null;
        }else {
           return  JSON.parseObject(jsonText,clazz);
        }

    }

    /**
     * Null or empty text returns a new empty list instead of reaching the parser.
     */
    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        if(TextUtils.isEmpty(text)){
            return new ArrayList<T>(0);
        }else {
            return  JSON.parseArray(text,clazz);
        }

    }
}
