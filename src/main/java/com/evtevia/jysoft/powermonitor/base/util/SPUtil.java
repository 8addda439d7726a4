package com.evtevia.jysoft.powermonitor.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具；String、Integer、Boolean、Float、Long 按原类型保存，其它类型（如Double）保存为文本
 */
public class SPUtil {
    public static final String FILE_NAME = "share_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = getSp(context).edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Other types are stored as their toString() text, e.g. a Double 1.5 becomes "1.5".
            editor.putString(key, object == null ? null : object.toString());
        }
        // apply() updates memory at once and writes to disk in the background; no result is
        // reported.
        editor.apply();
    }

    /**
     * 返回值的类型与默认值的类型相同
     */
    public static Object get(Context context, String key, Object defaultObject) {
        // The stored value must match the default's type: reading a String entry with an Integer
        // default throws ClassCastException.
        SharedPreferences sp = getSp(context);
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A Double or other default falls through to getString, so the result is a String, not the
        // default's type.
        return sp.getString(key, defaultObject == null ? null : String.valueOf(defaultObject));
    }

    public static boolean containKey(Context context, String key) {
        return getSp(context).contains(key);
    }

    public static void remove(Context context, String key) {
        getSp(context).edit().remove(key).apply();
    }

    public static void clear(Context context) {
        getSp(context).edit().clear().apply();
    }
}
