/*
 * Holds the app in the foreground for the working, inspecting and task states, switching on the
 * "command" extra of each start intent. startWorking and stopInspect show the working
 * notification, and startInspect replaces it with the inspection one. startDoTask shows a task
 * notification that opens the task detail for workTaskId. stopWorking and stopDoTask cancel
 * notifications and stop the service. The ids and request codes equal those in
 * NotificationService, and notification ids are shared across the app, so a cancel here also
 * removes the matching notification posted by that service.
 */
package com.evtevia.jysoft.powermonitor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.FieldInspectActivity;
import com.evtevia.jysoft.powermonitor.activity.FunctionActivity;
import com.evtevia.jysoft.powermonitor.activity.WorkGroupTaskDetailActivity;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

/**
 * Notification Service
 */

public class NotificationSuperviseService extends Service {

    /**
     * Same values as NotificationService; with FLAG_CANCEL_CURRENT, a PendingIntent built here for
     * the same activity and code replaces the one that service built.
     */
    public static final int PENDING_INTENT_REQUEST_CODE_INSPECTING = 20001;
    public static final int NOTIFICATION_ID_INSPECTING = 20001;

    public static final int PENDING_INTENT_REQUEST_CODE_WORKING = 20002;
    public static final int NOTIFICATION_ID_WORKING = 20002;

    public static final int PENDING_INTENT_REQUEST_CODE_DOTASK = 20101;
    public static final int NOTIFICATION_ID_DOTASK = 20101;

    public NotificationSuperviseService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("onCreate");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.d("onStartCommand");
        // A null restart intent, or a missing or unrecognized command, leaves every notification
        // as it is.
        if (intent!=null) {
            String commandStr = intent.getStringExtra("command");
            if ("startWorking".equals(commandStr)) {
                startWorkingNotification();
            } else if ("stopWorking".equals(commandStr)) {
                // Either the working or the inspection notification may be showing, so both ids
                // are cancelled before stopping.
                NotificationManager manger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manger.cancel(NOTIFICATION_ID_INSPECTING);
                manger.cancel(NOTIFICATION_ID_WORKING);
                stopSelf();
            } else if ("startInspect".equals(commandStr)) {
                NotificationManager manger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manger.cancel(NOTIFICATION_ID_WORKING);
                startInspectNotification();
            } else if ("stopInspect".equals(commandStr)) {
                // Leaving inspection goes back to the working state: the inspection notification
                // is cancelled and the working one is shown again.
                NotificationManager manger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manger.cancel(NOTIFICATION_ID_INSPECTING);
                startWorkingNotification();
            } else if ("startDoTask".equals(commandStr)) {
                Notification notification = new Notification(R.drawable.logo, "", System.currentTimeMillis());
                Intent activity = new Intent(this, WorkGroupTaskDetailActivity.class);
                activity.putExtra("workTaskId", intent.getStringExtra("workTaskId"));
                //跳转到特定的Activity,不新启动一个
                activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_CANCEL_CURRENT replaces any earlier task intent, so the notification always
                // opens the most recently sent workTaskId.
                PendingIntent pIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE_DOTASK, activity, PendingIntent.FLAG_CANCEL_CURRENT);
                notification.setLatestEventInfo(this, "现场施工", "正在现场施工，请保持应用在后台运行", pIntent);
                startForeground(NOTIFICATION_ID_DOTASK, notification);
            } else if ("stopDoTask".equals(commandStr)) {
                NotificationManager manger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manger.cancel(NOTIFICATION_ID_DOTASK);
                stopSelf();
            }
        }

        // The base implementation's return value decides how the system restarts the service after
        // it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 显示上班中Notification
     */
    private void startWorkingNotification() {
        Notification notification = new Notification(R.drawable.logo, "", System.currentTimeMillis());
        Intent activity = new Intent(this, FunctionActivity.class);

        //跳转到特定的Activity,不新启动一个
        activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // CLEAR_TOP above makes a tap bring back an existing FunctionActivity rather than stacking
        // a new one.
        PendingIntent pIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE_WORKING, activity, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(this, "正在上班", "正在上班，请保持应用在后台运行", pIntent);
        startForeground(NOTIFICATION_ID_WORKING, notification);
        LogUtil.d("设置为前台服务:上班");
    }

    /**
     * 显示督察中Notification
     */
    private void startInspectNotification() {
        Notification notification = new Notification(R.drawable.logo, "", System.currentTimeMillis());
        // No CLEAR_TOP is set here, so the tap follows FieldInspectActivity's own launch mode.
        Intent activity = new Intent(this, FieldInspectActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE_INSPECTING, activity, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(this, "现场督察", "正在现场督察，请保持应用在后台运行", pIntent);
        startForeground(NOTIFICATION_ID_INSPECTING, notification);
    }
}
