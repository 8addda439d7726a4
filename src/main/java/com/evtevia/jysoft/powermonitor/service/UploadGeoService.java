package com.evtevia.jysoft.powermonitor.service;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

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
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.event.WorkAdressEvent;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 上传工作负责人的位置
 * command：uploadWorkerGeo
 * upDateAdd：刷新位置的工作任务Id，不传时为正在施工的工作任务
 * lastTimeLoc：开工/复工、收工/完工时的位置
 * type：1 开工/复工，位置上传成功后通知开工（WorkAdressEvent）
 */
public class UploadGeoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("onStartCommand start");
        if (intent != null && "uploadWorkerGeo".equals(intent.getStringExtra("command"))) {
            String upDateAdd = intent.getStringExtra("upDateAdd");
            // If upDateAdd is empty, the location is uploaded for the work currently under way,
            // held in AppApplication.locServiceWorkId.
            String workId = TextUtils.isEmpty(upDateAdd) ? AppApplication.locServiceWorkId : upDateAdd;
            if (!TextUtils.isEmpty(workId)) {
                startLocation(workId, intent.getBooleanExtra("lastTimeLoc", false), intent.getIntExtra("type", 0),
                        !TextUtils.isEmpty(upDateAdd), startId);
                // The service is stopped later, by stopSelf(startId) in whichever callback ends
                // this command.
                return START_NOT_STICKY;
            }
            LogUtil.d("没有正在施工的工作任务，不上传位置");
        }
        // stopSelf(startId) stops the service only if startId is the most recent start.
        // Overlapping commands therefore keep it running until the last one finishes.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * 定位一次，得到位置后上传
     */
    private void startLocation(final String workId, final boolean lastTimeLoc, final int type, final boolean showTip, final int startId) {
        // Each command gets its own client, and each client stops itself once its single result
        // arrives.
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
                // Only a GPS, network or offline fix counts. Every other location type is treated
                // as a failure.
                if (location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation
                        || location.getLocType() == BDLocation.TypeOffLineLocation) {
                    uploadWorkerGeo(workId, location.getLongitude(), location.getLatitude(), lastTimeLoc, type, showTip, startId);
                } else {
                    LogUtil.d("定位失败:" + location.getLocType());
                    // Only start/restart work (type 1) and a manual refresh tell the user.
                    // Background uploads fail silently.
                    if (type == 1 || showTip) {
                        ToastUtil.showToast("定位失败，请检查手机GPS是否打开，或者检查定位权限是否开启");
                    }
                    stopSelf(startId);
                }
            }
        });
        locationClient.start();
    }

    private void uploadWorkerGeo(String workId, double longitude, double latitude, boolean lastTimeLoc, final int type,
                                 final boolean showTip, final int startId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("workId", workId);
        params.put("longitude", String.valueOf(longitude));
        params.put("latitude", String.valueOf(latitude));
        params.put("lastTimeLoc", lastTimeLoc ? "1" : "0");
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SUBMIT_WORKER_GEO,
                new VolleyJSONObjectListener(this, type == 1 || showTip) {
                    @Override
                    protected void fail() {
                        super.fail();
                        stopSelf(startId);
                    }

                    @Override
                    public void success(JSONObject response) {
                        LogUtil.d("上传工作位置成功");
                        if (type == 1) {
                            //开工/复工的位置已上传，可以开工
                            EventBus.getDefault().post(new WorkAdressEvent(1));
                        }
                        if (showTip) {
                            ToastUtil.showToast("位置刷新成功");
                        }
                        stopSelf(startId);
                    }
                }, new VolleyStrErrorListener(this, type == 1 || showTip) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                stopSelf(startId);
            }
        }, params);
        // Caching is off, so every post reaches the server.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, UploadGeoService.class.getSimpleName());
    }
}
