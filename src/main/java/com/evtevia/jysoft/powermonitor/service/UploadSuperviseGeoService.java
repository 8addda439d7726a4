package com.evtevia.jysoft.powermonitor.service;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传督察队员的位置，并保存到supervisor_lng/supervisor_lat（现场督察时判断与工作现场的距离）
 * command：uploadSupervisorGeo
 * needLoad：刷新位置，上传后提示
 * lastTimeLoc：上班/下班、刷新位置时的位置
 */
public class UploadSuperviseGeoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("onStartCommand start");
        if (intent != null && "uploadSupervisorGeo".equals(intent.getStringExtra("command"))) {
            // Unlike the worker upload, no work id is needed, so every matching command tries to
            // get a location.
            startLocation(intent.getBooleanExtra("lastTimeLoc", false), intent.getBooleanExtra("needLoad", false), startId);
        } else {
            // This command is not recognised, so only this start is ended. stopSelf(startId) stops
            // the service only if this is the latest start.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * 定位一次，得到位置后保存并上传
     */
    private void startLocation(final boolean lastTimeLoc, final boolean needLoad, final int startId) {
        final LocationClient locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        option.setScanSpan(0);//仅定位一次
        option.setOpenGps(true);//使用gps
        option.setIgnoreKillProcess(true);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // The client is stopped before the result is handled, on both success and failure.
                locationClient.stop();
                // Only a GPS, network or offline fix counts. Any other location type ends the
                // command without saving or uploading.
                if (location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation
                        || location.getLocType() == BDLocation.TypeOffLineLocation) {
                    // The coordinates are saved as strings before the upload, so they stay updated
                    // even if the upload fails.
                    SPUtil.put(getApplicationContext(), Constants.SUPERVISOR_LNG, String.valueOf(location.getLongitude()));
                    SPUtil.put(getApplicationContext(), Constants.SUPERVISOR_LAT, String.valueOf(location.getLatitude()));
                    uploadSupervisorGeo(location.getLongitude(), location.getLatitude(), lastTimeLoc, needLoad, startId);
                } else {
                    LogUtil.d("定位失败:" + location.getLocType());
                    // Only a manual refresh (needLoad) tells the user about a failed fix.
                    if (needLoad) {
                        ToastUtil.showToast("定位失败，请检查手机GPS是否打开，或者检查定位权限是否开启");
                    }
                    stopSelf(startId);
                }
            }
        });
        locationClient.start();
    }

    private void uploadSupervisorGeo(double longitude, double latitude, boolean lastTimeLoc, final boolean needLoad, final int startId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("longitude", String.valueOf(longitude));
        params.put("latitude", String.valueOf(latitude));
        params.put("lastTimeLoc", lastTimeLoc ? "1" : "0");
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SUBMIT_SUPERVISOR_GEO,
                new VolleyJSONObjectListener(this, needLoad) {
                    @Override
                    protected void fail() {
                        super.fail();
                        stopSelf(startId);
                    }

                    @Override
                    public void success(JSONObject response) {
                        LogUtil.d("上传督察位置成功");
                        if (needLoad) {
                            ToastUtil.showToast("位置刷新成功");
                        }
                        stopSelf(startId);
                    }
                }, new VolleyStrErrorListener(this, needLoad) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                stopSelf(startId);
            }
        }, params);
        // Caching is off, so every post reaches the server.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, UploadSuperviseGeoService.class.getSimpleName());
    }
}
