/*
 * Sets up process-wide state when the app starts. It keeps the application in a static context
 * field, configures the analytics agent and installs the crash handler. It then starts a daily
 * task that trims the log files in FileService's directory to the newest 20 by name.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evtevia.jysoft.powermonitor.base.util.FileService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidApplication  extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first so that getContext returns this instance to code that runs later, such as
		// the Glide loads in the adapters; before onCreate it returns null.
		context = this;
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.openActivityDurationTrack(false);

		// 注册crashHandler
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		// 实现定时删除多余的日志文件，每隔1天删除一次，只保留最新20个日志文件
		Timer timer = new Timer();// 定时器
		// The first run starts immediately on the timer's own thread and then repeats every
		// 1000*3600*24 = 86,400,000 ms, which is one day.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Log.d("NetPhoneApplication", "进入删除多余的日志文件线程");
				try {
					File path = new File(FileService.getFilePath());
					if (path.exists() && path.isDirectory()) {
						List<File> files = Arrays.asList(path
								.listFiles(new FilenameFilter() {
									@Override
									public boolean accept(File dir,
											String filename) {
										return filename.startsWith("Log")
												&& filename.endsWith(".txt");
									}
								}));
						// Names are compared as plain strings after their hyphens are removed, in
						// ascending order, so the files kept are the last 20 in that order.
						Collections.sort(files, new Comparator<File>() {
							@Override
							public int compare(File o1, File o2) {
								return o1.getName().replace("-", "")
										.compareTo(o2.getName().replace("-", ""));
							}
						});
						if (files != null && files.size() > 20) {
							// With 23 matching files, indices 0 to 2 are deleted and 20 remain; a
							// failed delete is only logged.
							for (int i = 0; i < files.size() - 20; i++) {
								boolean success = files.get(i).delete();
								Log.d("AndroidApplication", "delete log file:"
										+ files.get(i).getName() + "|success:"
										+ success);
							}
						}
					}
				} catch (Exception e) {
					// Catching here ends only the current run, and the timer keeps its schedule.
					Log.e("AndroidApplication", "delete log file error", e);
				}
			}
		}, 0, 1000 * 3600 * 24);
	}

	public static Context getContext() {
		return context;
	}
}
