/*
 * Keeps queued task files uploading in the background, even after screens or the app close, by
 * owning an UploadFileHelper. An hourly timer starts in onCreate, and a receiver starts extra sync
 * runs when the network comes up or a "submit.file" broadcast arrives. On a token-invalid
 * broadcast, which UploadFileHelper sends when the server reports an invalid token, it stops the
 * work service that fits the user's role, stops itself and broadcasts an app exit. onDestroy
 * unregisters the receiver and cancels both the timer and pending network requests.
 */
package com.evtevia.jysoft.powermonitor.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.NetWorkUtil;

/**
 * 同步服务，关闭页面和关闭app，可以继续同步
 */
public class SyncDataService extends Service {

    /**
     * Reset in onCreate. The first token-invalid broadcast sets it, so later ones are ignored
     * while this instance lives.
     */
    private boolean tokenInvalid = false; // token失效暂停同步操作
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions added in getFilter are registered, so the default branch is
            // just a fallback.
            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // check Internet connection
                    if (NetWorkUtil.isNetworkConnected()) {
                        LogUtil.d("网络连接打开");
                        // Starts a sync on a new thread; UploadFileHelper skips the run if another
                        // one is already in progress.
                        if (uploadFileHelper != null) {
                            uploadFileHelper.startSync();
                        }
                    }
                    break;
                case "com.evtevia.jysoft.powermonitor.submit.file":
                    LogUtil.d("收到提交文件广播");
                    if (uploadFileHelper != null) {
                        uploadFileHelper.startSync();
                    }
                    break;
                case "com.evtevia.jysoft.powermonitor.token.invalid":
                    LogUtil.d("收到token失效广播");
                    // Handles the shutdown once, because each failing upload may send its own
                    // token-invalid broadcast.
                    if (!tokenInvalid) {
                        tokenInvalid = true;
                        String roleCode = AppHelper.getKeyValue("user_role_code");
                        // Worker roles stop WorkingService only when a work id is active;
                        // supervisors stop SupervisorService only when an inspection or a working
                        // session is active.
                        if ("teamWorker".equals(roleCode) || "opworker".equals(roleCode)) {
                            if (!TextUtils.isEmpty(AppApplication.locServiceWorkId)) {
                                Intent serviceIntent = new Intent();
                                serviceIntent.setAction("com.evtevia.jysoft.powermonitor.service.WorkingService");
                                serviceIntent.setPackage(getPackageName());
                                serviceIntent.putExtra("command", "stop");
                                startService(serviceIntent);
                            }
                        } else if ("supervisor".equals(roleCode)) {
                            if (AppApplication.locServiceInspectTask != null || AppApplication.isSupervisorWorking) {
                                Intent serviceIntent = new Intent();
                                serviceIntent.setAction("com.evtevia.jysoft.powermonitor.service.SupervisorService");
                                serviceIntent.setPackage(getPackageName());
                                serviceIntent.putExtra("command", "stopWorking");
                                startService(serviceIntent);
                            }
                        }
                        // The service stops before the exit broadcast, so syncing ends whether or
                        // not anything acts on the exit.
                        stopSelf();
                        sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.exit.app"));
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Created in onCreate and used by the receiver, so broadcasts can only start a sync after
     * onCreate has run.
     */
    private UploadFileHelper uploadFileHelper;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("onCreate");
        tokenInvalid = false;
        // The timer starts before the receiver is registered, so the first hourly run starts at
        // once, whatever the broadcasts do.
        uploadFileHelper = new UploadFileHelper(this);
        uploadFileHelper.startSyncTimer();
        registerReceiver(mReceiver, getFilter());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("onStartCommand start");
        if (intent != null) {
            // Foreground is entered only for a real start intent, not for a restart with a null
            // intent.
            startForeground(10003, new Notification());
            LogUtil.d("设置为前台服务");
        }
        LogUtil.d("onStartCommand end");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        uploadFileHelper.stopSync();
        // Requests queued under this class's simple name as tag are cancelled along with the
        // stopped timer.
        AppApplication.getApp().cancelPendingRequests(SyncDataService.class.getSimpleName());
        stopForeground(true);
    }

    /**
     * Network changes, token invalidation and file submission are the only actions the receiver
     * handles.
     */
    private IntentFilter getFilter(){
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.evtevia.jysoft.powermonitor.token.invalid");
        filter.addAction("com.evtevia.jysoft.powermonitor.submit.file");
        return filter;
    }
}
