/*
 * Runs for the length of a work task. It counts elapsed work seconds from a persisted begin time,
 * keeps the CPU awake, and starts the notification and location-upload services. onCreate acquires
 * a partial wake lock, reads the upload interval from online config, registers a broadcast
 * receiver and schedules a repeating alarm. A "start" command with a new task id restores or
 * resets the stored begin time, and a Timer then refreshes workDuration every second. A "stop"
 * command cancels the alarm, requests one last location upload, clears the stored times and stops
 * the service; onDestroy releases the wake lock, the receiver and the timer.
 */
package com.evtevia.jysoft.powermonitor.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.Timer;
import java.util.TimerTask;

public class WorkingService extends Service {

    // 工作时长
    public static long baseDuration = 0l; // 基准
    /**
     * Seconds elapsed since the stored workBeginTime, rewritten by the timer each second. It is
     * static so other classes can read it without binding, and "stop" resets it together with
     * baseDuration.
     */
    public static long workDuration = 0l; // 增量
    private Timer countTimer = null;
    // 周期性触发上传坐标点的时间间隔
    public long invertTime = 10 * 60 * 1000;
    /**
     * A partial wake lock keeps the CPU running while the screen is off. It is acquired in
     * onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock wl = null;
    private PendingIntent alarmSender = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("onCreate");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkingService");
        // Acquired without a timeout, so it is held until onDestroy releases it.
        wl.acquire();

        // 修改上传坐标点的时间间隔
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);
        // The config value is in minutes; for example "5" becomes 5*60*1000 = 300000 ms. An empty
        // or non-numeric value leaves the 10-minute default, because parseInt throws and the catch
        // swallows it.
        String valStr = null;
        try {
            valStr = OnlineConfigAgent.getInstance().getConfigParams(this, "worker_loc_interval");
            LogUtil.d("umeng params worker_loc_interval:" + valStr);
            if (!TextUtils.isEmpty(valStr)) {
                invertTime = Integer.parseInt(valStr) * 60 * 1000;
            }
        } catch (Exception e) {
            LogUtil.e("", e);
        }

        // Must be paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mReceiver, getFilter());
        // Runs after the config read, so the alarm uses the updated interval.
        invokeTimerPOIService();
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("com.evtevia.jysoft.powermonitor.upload.worker.location");
        // ACTION_TIME_TICK arrives once a minute and is only logged.
        filter.addAction(Intent.ACTION_TIME_TICK);

        return filter;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.evtevia.jysoft.powermonitor.upload.worker.location" : {
                    LogUtil.d("收到上传工作任务位置广播");

                    Intent i = new Intent();
                    i.setAction("com.evtevia.jysoft.powermonitor.service.UploadGeoService");
                    i.setPackage(getPackageName());
                    i.putExtra("command", "uploadWorkerGeo");

                    // The implicit action is limited to this package, so only this app's
                    // UploadGeoService receives it.
                    startService(i);
                }
                break;
                case Intent.ACTION_TIME_TICK: {
                    LogUtil.d("收到ACTION_TIME_TICK广播");
                }
                break;
            }
        }
    };

    private void invokeTimerPOIService() {
        // 构造PendingIntent
        try {
            // Request code 3001 and this action must match in cancleAlarmManager, which rebuilds
            // the same PendingIntent to cancel the alarm.
            alarmSender = PendingIntent.getBroadcast(this,
                    3001, new Intent("com.evtevia.jysoft.powermonitor.upload.worker.geo"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            LogUtil.e("", e);
        }

        // RTC_WAKEUP fires even while the device sleeps. The first trigger is now, and after that
        // it repeats every invertTime ms.
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 从当前时间起按间隔周期性发出上传坐标广播
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                invertTime, alarmSender);
    }

    /**
     * With a null argument it rebuilds an equal PendingIntent (same request code and action).
     * AlarmManager.cancel matches alarms by intent equality, so this still finds the alarm
     * scheduled in invokeTimerPOIService.
     */
    public static void cancleAlarmManager(PendingIntent intent) {
        AlarmManager am = (AlarmManager) AppApplication.getContext()
                .getSystemService(ALARM_SERVICE);
        if (intent != null) {
            am.cancel(intent);
        } else {
            PendingIntent p = PendingIntent.getBroadcast(
                    AppApplication.getContext(), 3001,
                    new Intent("com.evtevia.jysoft.powermonitor.upload.worker.geo"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(p);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("onStartCommand start");
        if (intent != null) {
            String commandStr = intent.getStringExtra("command");
            if ("start".equals(commandStr)) {
                String newWorkTaskId = intent.getStringExtra("workTaskId");
                // A start for the task that is already running does nothing, so a repeated or
                // redelivered intent does not reset the counter.
                if (!TextUtils.isEmpty(AppApplication.locServiceWorkId) && AppApplication
                        .locServiceWorkId.equals(newWorkTaskId)) {
                    // intent数据和当前服务缓存的数据是同一个，不用作任何处理
                    LogUtil.d("该工作任务已启动WorkingService...");
                } else {
                    AppApplication.locServiceWorkId = newWorkTaskId;
                    baseDuration = intent.getLongExtra("workBaseDuration", 0l);

                    // 消除定时文件任务
                    if (countTimer != null) {
                        // Cancels the previous task's timer so two timers never write workDuration
                        // at once.
                        countTimer.cancel();
                        countTimer.purge();
                    }

                    workDuration = 0l;

                    // 开启多线程服务
                    countTimer = new Timer();

                    // All stored times are in seconds, not milliseconds.
                    long currentTime = System.currentTimeMillis() / 1000;
                    long lastBeginTime = (Long) SPUtil.get(this, "workBeginTime", 0l);
                    LogUtil.d("lastBeginTime:" + lastBeginTime);
                    if (lastBeginTime > 0) {
                        long lastDuration = (Long) SPUtil.get(this, "workDuration", 0l);
                        LogUtil.d("lastDuration:" + lastDuration);

                        // 18 h = 64800 s. For example, with lastBeginTime 1000, lastDuration 3600
                        // and currentTime 70000, the gap is 69000, which exceeds 68400, so the
                        // count resets.
                        long lostDuration = 18 * 60 * 60;//丢失工作时长 18 * 60 * 60;
                        if (currentTime - lastBeginTime > lastDuration + lostDuration) {
                                // 距上次开始时间超过上次时长加18小时,重置
                                SPUtil.put(this, "workBeginTime", currentTime);
                                SPUtil.put(this, "workDuration", 0L);

                                LogUtil.d("currentTime= " + currentTime + " lastBeginTime = " + lastBeginTime);

                                // 发送重置消息
                                sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.lost.work.duration"));
                        } else {
                            // Resumes from the old begin time. A task that began 7200 s ago shows
                            // workDuration 7200.
                            WorkingService.workDuration = currentTime -
                                    lastBeginTime;
                            SPUtil.put(this, "workDuration",
                                    workDuration);

                            LogUtil.d("workDuration:" + workDuration);
                        }
                    } else {
                        // On a first start with no stored begin time, the current time becomes the
                        // begin time.
                        SPUtil.put(this, "workBeginTime",
                                currentTime);
                    }

                    // 工作时长的定时任务
                    countTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer thread, immediately and then every 1000 ms. It
                            // recomputes workDuration from the stored begin time instead of
                            // incrementing a counter, so delayed ticks cause no drift.
                            Long workBeginTime = (Long) SPUtil.get(WorkingService
                                    .this, "workBeginTime", 0l);
                            if (workBeginTime > 0) {
                                workDuration = System.currentTimeMillis() / 1000 - (long) SPUtil
                                        .get(WorkingService.this, "workBeginTime", 0l);
                                SPUtil.put(WorkingService.this, "workDuration", workDuration);
                            } else {
                                // If the begin time was removed (for example by "stop"), the
                                // current time is stored so later ticks count from here.
                                SPUtil.put(WorkingService.this, "workBeginTime", System.currentTimeMillis() /
                                        1000);

                            }
                        }
                    }, 0, 1000);

                    // Foreground status with id 10001 makes the system less likely to kill the
                    // service during the task.
                    startForeground(10001, new Notification());

                    // 开启通知栏服务
                    Intent intent2 = new Intent();
                    intent2.setAction("com.evtevia.jysoft.powermonitor.service.NotificationService");
                    intent2.setPackage(getPackageName());
                    intent2.putExtra("command", "startDoTask");
                    intent2.putExtra("workTaskId", AppApplication.locServiceWorkId);
                    // Tells NotificationService that this task id has started.
                    startService(intent2);

                    LogUtil.d("设置为前台服务");

                    // 启动坐标服务
                    int type=intent.getIntExtra("type",0);
                    // Requests an immediate upload flagged lastTimeLoc, passing the start intent's
                    // type (0 if absent).
                    Intent intent3 = new Intent();
                    intent3.setAction("com.evtevia.jysoft.powermonitor.service.UploadGeoService");
                    intent3.setPackage(getPackageName());
                    intent3.putExtra("command", "uploadWorkerGeo");
                    intent3.putExtra("lastTimeLoc", true);
                    intent3.putExtra("type",type);
                    startService(intent3);
                }
            } else if ("stop".equals(commandStr)) {
                // 取消坐标服务的定时任务
                cancleAlarmManager(alarmSender);
                // The final location is sent before the stored times are cleared.
                Intent intent3 = new Intent();
                intent3.setAction("com.evtevia.jysoft.powermonitor.service.UploadGeoService");
                intent3.setPackage(getPackageName());
                intent3.putExtra("command", "uploadWorkerGeo");
                intent3.putExtra("lastTimeLoc", true);
                startService(intent3);

                if (countTimer != null) {
                    countTimer.cancel();
                    countTimer.purge();
                }

                baseDuration = 0l;
                workDuration = 0l;
                // Removing both keys means the next start sees lastBeginTime 0 and begins a fresh
                // count.
                SPUtil.remove(this, "workBeginTime");
                SPUtil.remove(this, "workDuration");

                // 停止通知栏服务
                Intent intent2 = new Intent();
                intent2.setAction("com.evtevia.jysoft.powermonitor.service.NotificationService");
                intent2.setPackage(getPackageName());
                intent2.putExtra("command", "stopDoTask");
                startService(intent2);

                // stopSelf leads to onDestroy, which clears locServiceWorkId and releases the
                // remaining resources.
                stopSelf();
            }
        }
        LogUtil.d("onStartCommand end");
        // If the process is killed, the system restarts the service and redelivers the last
        // intent. When locServiceWorkId no longer holds the id, "start" then resumes from the
        // persisted begin time.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("onDestroy");
        // Cleared so a later start for the same task id is not skipped as a duplicate.
        AppApplication.locServiceWorkId = null;
        unregisterReceiver(mReceiver);

        if (wl != null) {
            wl.release();
        }

        if (countTimer != null) {
            countTimer.cancel();
            countTimer.purge();
            countTimer = null;
        }

        // true also removes the foreground notification.
        stopForeground(true);
    }
}
