/*
 * Checks for a newer app build when the service is created, then tells the rest of the app through
 * EventBus. onCreate registers for events and builds a Pgyer update manager. If the SDK reports an
 * update, getUpdateVersion asks the app's own server for an update flag and posts UpDateEvent type
 * 1 with the release note, the download URL and that flag. Download progress goes out as type 2
 * events and a failed download as type 3. A finished download hands the file to the SDK installer
 * and exits the process. The service stops itself when there is no update, on check, request or
 * download failure, at 100 percent progress, or on a ContactCheckEvent of type 1.
 */
package com.evtevia.jysoft.powermonitor.service;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pgyersdk.update.DownloadFileListener;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.event.ContactCheckEvent;
import com.evtevia.jysoft.powermonitor.bean.event.UpDateEvent;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 描述：检查应用更新
 */

public class CheckUpDateService extends Service {

    public CheckUpDateService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration comes before checkUpdate so onEvent can already receive ContactCheckEvent
        // while the check runs; onDestroy removes it again when stopSelf ends the service.
        EventBus.getDefault().register(this);
        checkUpdate();
    }


    /**
     * Only builds and registers the update manager, so it returns at once and the rest of the flow
     * runs later in the listener callbacks. The update is marked forced, no retry is offered after
     * a failure, and old local APKs are kept.
     */
    private void checkUpdate(){


        new PgyUpdateManager.Builder()
                .setForced(true)                //设置是否强制提示更新
                .setUserCanRetry(false)         //失败后是否提示重新下载
                .setDeleteHistroyApk(false)     // 检查更新前是否删除本地历史 Apk
                .setUpdateManagerListener(new UpdateManagerListener() {
                    @Override
                    public void onNoUpdateAvailable() {
                        //没有更新时回调此方法
                        stopSelf();
                    }

                    // The service is not stopped here; it stays alive for the server reply in
                    // getUpdateVersion and for the download callbacks that follow.
                    @Override
                    public void onUpdateAvailable(AppBean appBean) {
                        //有更新时回调此方法
                        getUpdateVersion(appBean);


                    }

                    @Override
                    public void checkUpdateFailed(Exception e) {
                        //检查更新失败回调
                        stopSelf();
                    }
                })
                .setDownloadFileListener(new DownloadFileListener() {

                    @Override
                    public void downloadFailed() {
                        //下载失败
                        EventBus.getDefault().post(new UpDateEvent(3));
                        stopSelf();
                    }

                    @Override
                    public void downloadSuccessful(Uri uri) {
                        // 使用蒲公英提供的安装方法提示用户 安装apk
                        PgyUpdateManager.installApk(uri);
                        // Ends the whole process right after the install prompt is launched, so
                        // onDestroy and its EventBus unregister do not run on this path.
                        System.exit(0);
                    }

                    @Override
                    public void onProgressUpdate(Integer... progress) {
                        // Only the first progress value is read; for example, progress 45 posts
                        // UpDateEvent(2, 45), and 100 posts the event and then stops the service.
                        EventBus.getDefault().post(new UpDateEvent(2, progress[0]));
                        if(progress[0] == 100){
                            stopSelf();
                        }
                    }
                })
                .register();

    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // No client can get a binder, so the service runs only as a started service.
        return null;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        return super.onStartCommand(intent, flags, startId);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ContactCheckEvent event) {

        // Only type 1 stops the service; every other type is ignored.
        if (event.getType() == 1) {
            stopSelf();
            return;
        } else {
            return;
        }

    }


    /**
     * Posts an empty parameter map to SERVICE_GET_UPDATE_VERSION. The Pgyer AppBean is captured so
     * that its release note and download URL can be joined with the server's isUpdateFlag in one
     * event.
     */
    private void getUpdateVersion(final AppBean bean) {
        HashMap<String, String> params = new HashMap<>();

        CustomPostRequest fetchReq = new CustomPostRequest(
                Constants.SERVICE_GET_UPDATE_VERSION, new VolleyJSONObjectListener(this, false) {

            @Override
            protected void fail() {
                super.fail();
                stopSelf();
            }

            @Override
            public void success(JSONObject response) {
                try {
                    String status = response.optString("status");
                    // The event is posted only when status is "0" and both the response and retMap
                    // objects exist. Otherwise, and on any exception, nothing is posted and the
                    // service keeps running until another callback or event stops it.
                    if ("0".equals(status)) {
                        JSONObject jsonObject = response.optJSONObject("response");
                        if (jsonObject != null) {
                            JSONObject retMap = jsonObject.optJSONObject("retMap");
                            if (retMap != null) {
                                String isUpdateFlag = retMap.optString("isUpdateFlag");

                                EventBus.getDefault().post(new UpDateEvent(1,
                                        bean.getReleaseNote(),bean.getDownloadURL(),isUpdateFlag));
                            }

                        }
                    }

                } catch (Exception e) {
                    LogUtil.e("Exception", e);
                }

            }

        }, new VolleyStrErrorListener(this, false) {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                stopSelf();
            }

        }, params);
        // With caching off, each check gets a fresh answer from the server; the request is tagged
        // with the AppApplication class name in the shared queue.
        fetchReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(fetchReq, AppApplication.class.getSimpleName());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

}
