package com.melraro.va;

import android.os.Parcelable;

import java.util.HashMap;

/**
 * Named settings handed to VAHelper.start/startTalk ("stream-id", "audio-enable",
 * "fixed-address", ...). A getter gives its default when the key was never set.
 */
public class StreamParam {

    /**
     * One map holds every type. A key set with one type reads as the default through a getter of
     * another type.
     */
    private final HashMap<String, Object> mValues = new HashMap<String, Object>();

    public void setInteger(String key, int value) {
        mValues.put(key, value);
    }

    public void setBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void setString(String key, String value) {
        mValues.put(key, value);
    }

    public void setParcelable(String key, Parcelable value) {
        mValues.put(key, value);
    }

    public int getInteger(String key, int defaultValue) {
        Object v = mValues.get(key);
        // Any Number matches, so a value set by setInteger also reads through getLong.
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object v = mValues.get(key);
        return v instanceof Number ? ((Number) v).longValue() : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = mValues.get(key);
        // The unboxing can't throw because instanceof has already ruled out null.
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public String getString(String key) {
        Object v = mValues.get(key);
        return v instanceof String ? (String) v : null;
    }

    public Parcelable getParcelable(String key) {
        Object v = mValues.get(key);
        return v instanceof Parcelable ? (Parcelable) v : null;
    }
}
