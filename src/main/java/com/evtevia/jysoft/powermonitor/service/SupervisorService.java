/*
 * Runs a supervisor's location and work session as a foreground service, driven by "command"
 * extras in start intents. onCreate holds a partial wake lock, reads the location interval from
 * online config and schedules a repeating wake-up broadcast. Each command then updates the shared
 * AppApplication flags, asks UploadSuperviseGeoService to upload a position where needed, and has
 * NotificationSuperviseService update the notification. "stopWorking" cancels the alarm and stops
 * the service, and onDestroy clears the shared state, cancels the alarm and releases the wake
 * lock.
 */
package com.evtevia.jysoft.powermonitor.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.umeng.onlineconfig.OnlineConfigAgent;

/**
 * 督导，开始服务
 */
public class SupervisorService extends Service {
	
	/**
	 * Alarm interval in milliseconds, 3 minutes by default; onCreate replaces it from online
	 * config before the alarm is scheduled.
	 */
	public long invertTime = 3 * 60 * 1000;
	
	/**
	 * Acquired in onCreate and released in onDestroy, so the CPU stays awake for the whole life of
	 * the service.
	 */
	private PowerManager.WakeLock wl = null;
	/**
	 * Kept so that stopWorking and onDestroy cancel the same PendingIntent that was scheduled.
	 */
	private PendingIntent alarmSender = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d("onCreate");
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myTag");
		wl.acquire();

		// The config value is in minutes, so "5" gives 5 * 60 * 1000 = 300000 ms; a non-numeric
		// value throws in parseInt, is logged, and leaves the 3-minute default.
		OnlineConfigAgent.getInstance().updateOnlineConfig(this);
		try {
			String valStr = OnlineConfigAgent.getInstance().getConfigParams(this, "supervisor_loc_interval");
			LogUtil.d("umeng params supervisor_loc_interval:" + valStr);
			if (!TextUtils.isEmpty(valStr)) {
				invertTime = (Integer.parseInt(valStr) * 60 * 1000);
			}
		} catch (Exception e) {
			LogUtil.e("", e);
		}

		// Marks the service as foreground so the system is less likely to kill it while tracking.
		startForeground(10002, new Notification());

		invokeTimerPOIService();

	}
	
	/**
	 * 休眠后，利用alarm定时定位，间隔为invertTime
	 */
	private void invokeTimerPOIService() {
		try {
			// Request code 3002 and this action must match cancleAlarmManager, because the cancel
			// finds the alarm by an equal PendingIntent.
			Intent geoIntent = new Intent("com.evtevia.jysoft.powermonitor.upload.supervisor.geo");
			alarmSender = PendingIntent.getBroadcast(this, 3002, geoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		} catch (Exception e) {
			LogUtil.e("", e);
		}
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP with the current time as the trigger makes the first broadcast fire at once
		// and then repeat every invertTime ms, waking the device if it sleeps.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), invertTime, alarmSender);
	}
	
	/**
	 * cancle 定位定时器
	 */
	public static void cancleAlarmManager(PendingIntent alarmIntent) {
		AlarmManager alarm = (AlarmManager) AppApplication.getContext().getSystemService(Context.ALARM_SERVICE);
		// With no stored PendingIntent, an equal one is rebuilt from the same action and request
		// code 3002, and that cancels the same alarm.
		if (alarmIntent != null) {
			alarm.cancel(alarmIntent);
		} else {
			Intent intent = new Intent("com.evtevia.jysoft.powermonitor.upload.supervisor.geo");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(AppApplication.getContext(), 3002, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarm.cancel(pendingIntent);
		}
	}

	/**
	 * 根据command开始/停止工作或督查
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d("onStartCommand start");

		if (intent != null) {
			String commandStr = intent.getStringExtra("command");
			// Sends a first position upload (needLoad false, lastTimeLoc true), then broadcasts
			// "noworking" and shows the working notification.
			if ("startWorking".equals(commandStr)) {
				AppApplication.isSupervisorWorking = true;
				// 第一次定位数据，需要上传
				Intent uploadIntent = new Intent();
				uploadIntent.setAction("com.evtevia.jysoft.powermonitor.service.UploadSuperviseGeoService");
				uploadIntent.setPackage(getPackageName());
				uploadIntent.putExtra("command", "uploadSupervisorGeo");
				uploadIntent.putExtra("needLoad", false);
				uploadIntent.putExtra("lastTimeLoc", true);
				startService(uploadIntent);

				sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.noworking"));
				startWorkingNotification();
			} else if ("stopWorking".equals(commandStr)) {
				// Order matters: the alarm stops first, a final position upload is sent, the
				// notification is updated, and only then is the service stopped, which runs
				// onDestroy.
				cancleAlarmManager(alarmSender);
				// 上传停止数据
				Intent uploadIntent = new Intent();
				uploadIntent.setAction("com.evtevia.jysoft.powermonitor.service.UploadSuperviseGeoService");
				uploadIntent.setPackage(getPackageName());
				uploadIntent.putExtra("command", "uploadSupervisorGeo");
				uploadIntent.putExtra("lastTimeLoc", true);
				startService(uploadIntent);

				stopWorkingNotification();
				stopSelf();
			} else if ("startInspect".equals(commandStr)) {
				// Stores the inspection task from the intent in shared state before the
				// notification is updated.
				AppApplication.locServiceInspectTask = (SupervisionTaskBean) intent.getSerializableExtra("inspectTask");
				AppApplication.isSupervisorWorking = true;

				sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.noworking"));
				startInspectNotification();
			} else if ("stopInspect".equals(commandStr)) {
				stopInspectNotification();
				AppApplication.isSupervisorWorking = true;
				sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.noworking"));
				AppApplication.locServiceInspectTask = null;
			}
		}
		
		LogUtil.d("onStartCommand end");
		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so its command runs again.
		return START_REDELIVER_INTENT;
	}

	/**
	 * 通知栏显示开始工作
	 */
	private void startWorkingNotification() {
		setNotification("startWorking");
	}

	private void stopWorkingNotification() {
		setNotification("stopWorking");
	}

	private void startInspectNotification() {
		setNotification("startInspect");
	}

	private void stopInspectNotification() {
		setNotification("stopInspect");
	}

	/**
	 * Every notification change is delegated to NotificationSuperviseService through the same
	 * "command" extra.
	 */
	private void setNotification(String command) {
		Intent intent = new Intent();
		intent.setAction("com.evtevia.jysoft.powermonitor.service.NotificationSuperviseService");
		intent.setPackage(getPackageName());
		intent.putExtra("command", command);
		startService(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogUtil.d("onDestroy");
		// Clears the shared flags so other components, such as SyncDataService, no longer see an
		// active supervisor session.
		AppApplication.locServiceInspectTask = null;
		AppApplication.isSupervisorWorking = false;
		cancleAlarmManager(alarmSender);
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		stopForeground(true);
	}

}
