/*
 * Turns two app-defined broadcast actions into service starts that upload location. The worker
 * action starts the UploadGeoService action with command "uploadWorkerGeo", and the supervisor
 * action starts UploadSuperviseGeoService with "uploadSupervisorGeo". ACTION_TIME_TICK is only
 * logged.
 */
package com.evtevia.jysoft.powermonitor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

/**
 * PM Broadcast Receiver
 */
public class PmBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_UPLOAD_WORKER_GEO = "com.evtevia.jysoft.powermonitor.upload.worker.geo";
    public static final String ACTION_UPLOAD_SUPERVISOR_GEO= "com.evtevia.jysoft.powermonitor.upload.supervisor.geo";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(ACTION_UPLOAD_WORKER_GEO)) {
            LogUtil.d("收到ACTION_UPLOAD_WORKER_GEO广播");
            Intent i = new Intent();
            i.setAction("com.evtevia.jysoft.powermonitor.service.UploadGeoService");
            // setPackage makes the action-based intent explicit to this app; Android 5.0 and later
            // reject startService with an implicit intent.
            i.setPackage(context.getPackageName());
            i.putExtra("command", "uploadWorkerGeo");
            context.startService(i);
        } else if (intent.getAction().equals(ACTION_UPLOAD_SUPERVISOR_GEO)) {
            LogUtil.d("收到ACTION_UPLOAD_SUPERVISOR_GEO广播");
            Intent i = new Intent();
            i.setAction("com.evtevia.jysoft.powermonitor.service.UploadSuperviseGeoService");
            i.setPackage(context.getPackageName());
            i.putExtra("command", "uploadSupervisorGeo");
            context.startService(i);
        } else if(intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            LogUtil.d("收到ACTION_TIME_TICK广播");

        }
    }

}
