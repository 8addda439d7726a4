/*
 * Reports a video or device-viewing operation to the server, one request per start intent.
 * onStartCommand reads "deviceId" and "flag" and posts them with the access token through the
 * app's Volley queue. The service stops itself when the request succeeds, fails or returns an
 * error.
 */
package com.evtevia.jysoft.powermonitor.service;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上报录像
 * 上报设备查看时长
 */
public class UploadDeviceCheckService extends Service {


    public UploadDeviceCheckService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent has nothing to report, so that start is ended at once and
        // the service is not restarted.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String deviceId = intent.getStringExtra("deviceId");
        String flag = intent.getStringExtra("flag");
        recordVideoOperation(deviceId,flag);
        return super.onStartCommand(intent, flags, startId);
    }

    private void recordVideoOperation(String deviceId, String flag) {
        String url = Constants.SERVICE_RECORD_VIDEO_OPERATION;
        //入参
        Map<String, String> params = new HashMap<>();
        // "operateFlag" and "deviceNo" come straight from the intent extras and may be null when
        // the extras are missing.
        params.put("operateFlag",flag);
        params.put("deviceNo",deviceId);//设备编号
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(url,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        // stopSelf without a start id ends the service whatever the outcome, after
                        // the base listener's own failure handling has run.
                        stopSelf();
                    }

                    @Override
                    public void success(JSONObject response) {
                        stopSelf();
                    }
                }, new VolleyStrErrorListener(this, true){
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                stopSelf();
            }

        }, params);
        // Caching is turned off so each report reaches the server.
        newsReq.setShouldCache(false);
        // Tagged with the class's simple name, so these requests can be cancelled as a group.
        AppApplication.getApp().addToRequestQueue(newsReq, UploadDeviceCheckService.class.getSimpleName());


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("tag","onDestroy +");
    }



}
