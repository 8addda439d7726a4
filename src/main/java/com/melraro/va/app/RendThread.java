package com.melraro.va.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;

import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;

/**
 * A stream thread of the live video screen. It builds the stream parameters from the screen's
 * intent and picks the data channel's transport from the device's history (mDTCFlag, kept per
 * device in mPullModePref as "dtc-flag" until "expire-time"): 2 and above UDP, 1 TCP, 0 and below
 * TCP in pull mode. LiveVideoHelper lowers the flag when a transport fails.
 */
public class RendThread extends Thread {

    /**
     * With no unexpired history for the device, start with UDP.
     */
    private static final int DEFAULT_DTC_FLAG = 2;

    protected final LiveVideoActivity mActivity;
    protected final String mPuid;
    protected final Intent mIntent;

    protected StreamParam mParam;
    protected int mDTCFlag;
    protected SharedPreferences mPullModePref;
    protected int mStreamId;

    public RendThread(LiveVideoActivity activity, String name, String puid, Intent intent) {
        super(name);
        mActivity = activity;
        mPuid = puid;
        mIntent = intent;
    }

    /**
     * Runs on the starting thread just before the thread starts.
     */
    protected void init() {
        mParam = new StreamParam();
        // Only Integer, Boolean, String and Parcelable extras are copied. Other types, such as
        // long or arrays, are dropped.
        Bundle extras = mIntent == null ? null : mIntent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object v = extras.get(key);
                if (v instanceof Integer) {
                    mParam.setInteger(key, (Integer) v);
                } else if (v instanceof Boolean) {
                    mParam.setBoolean(key, (Boolean) v);
                } else if (v instanceof String) {
                    mParam.setString(key, (String) v);
                } else if (v instanceof Parcelable) {
                    mParam.setParcelable(key, (Parcelable) v);
                }
            }
        }
        // One preferences file per device puid.
        mPullModePref = mActivity.getSharedPreferences("dtc-flag-" + mPuid, Context.MODE_PRIVATE);
        mDTCFlag = DEFAULT_DTC_FLAG;
        // History counts only before expire-time. A missing time (0) or a past one leaves the
        // default.
        if (mPullModePref.getLong("expire-time", 0) > System.currentTimeMillis()) {
            mDTCFlag = mPullModePref.getInt("dtc-flag", DEFAULT_DTC_FLAG);
        }
    }

    protected void initPullMode() {
        // Flag 2 or above gives UDP, 1 gives TCP, and 0 or below gives TCP with pull mode on.
        mParam.setInteger("start-stream-transport-mode", mDTCFlag >= 2
                ? VAHelper.STREAM_TRANSPORT_MODE_UDP : VAHelper.STREAM_TRANSPORT_MODE_TCP);
        mParam.setBoolean("start-stream-pull-mode", mDTCFlag <= 0);
    }

    @Override
    public synchronized void start() {
        // init runs on the caller's thread first, so mParam and the flag are set before run.
        // Thread.start makes them visible to the new thread.
        init();
        super.start();
    }
}
