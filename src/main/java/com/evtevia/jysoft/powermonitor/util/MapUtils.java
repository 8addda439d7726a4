/*
 * Converts between a string-keyed map and its fastjson JSON text.
 */
package com.evtevia.jysoft.powermonitor.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    public static String transMapToString(Map<String,Object> map){
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toJSONString();
    }

    /**
     * Null or empty text and malformed JSON both give a new empty HashMap. So does a top-level
     * value that is not an object, because the cast then throws inside the try.
     */
    public static Map<String,Object> transStringToMap(String mapString){
        Map<String,Object> map = null;
        if(TextUtils.isEmpty(mapString)){
            map = new HashMap<>();
        }else {
            try {
                map = (Map) JSONObject.parse(mapString);
            }catch (Exception e){
                map = new HashMap<>();
            }

        }
        return map;
    }

}
