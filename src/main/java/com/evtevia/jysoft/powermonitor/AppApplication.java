/*
 * Does process-wide setup when the app starts: it initializes the helper SDK, the online
 * configuration and the Baidu map SDK, and stores itself in a static field so other code can reach
 * it through getApp(). A single Volley queue is created lazily and shared by addToRequestQueue and
 * cancelPendingRequests. Static fields hold the current work id, the inspection task and the
 * supervising flag. logout wipes shared preferences but first saves the last account and
 * organization version, then writes them back.
 */
package com.evtevia.jysoft.powermonitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.baidu.mapapi.SDKInitializer;
import com.selravia.sdk.base.GlobalHelper;
import com.evtevia.jysoft.powermonitor.base.AndroidApplication;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.umeng.onlineconfig.OnlineConfigAgent;

/**
 * application类，用于程序中的全局初始化以及方法管理
 *
 */
public class AppApplication extends AndroidApplication {
	/**
	 * Set in onCreate, so getApp() returns null before the application has been created.
	 */
	private static AppApplication mApplication = null;
	//当前工作任务id
	public static String locServiceWorkId = null;
	//是否正在监督
	public static boolean isSupervisorWorking = false;
	public static SupervisionTaskBean locServiceInspectTask = null;
	//请求队列，用于volley请求数据
	private RequestQueue mRequestQueue = null;
	//用于crearo sdk初始化的helper类
	private GlobalHelper mGlobalHelper=null;

	@Override
	public void onCreate() {
		super.onCreate();
		//crearo sdk初始化
		mGlobalHelper = GlobalHelper.getInstance(getApplicationContext());
		mGlobalHelper.onGlobalInit();
		//初始化
		mApplication = this;
		try{
		OnlineConfigAgent.getInstance().updateOnlineConfig(this);
		// If the meta-data bundle is null, the resulting exception is caught and only logged, so
		// startup still reaches the map SDK initialization.
		OnlineConfigAgent.getInstance().setDebugMode(getPackageManager()
				.getApplicationInfo(getPackageName(),
						PackageManager.GET_META_DATA).metaData
				.getBoolean("UMENG_ONLINE_CONFIG_DEBUG_MODE"));
		}catch(Exception e){
			LogUtil.e("", e);
		}
		//初始化百度地图SDK
		SDKInitializer.initialize(this);
	}

	public static AppApplication getApp(){
		return mApplication;
	}

	/**
	 * 获取请求Volley的请求队列
	 * @return
	 */
	public RequestQueue getRequestQueue() {
		// The outer check skips the lock once the queue exists. The inner check stops a thread
		// that waited on the lock from building a second queue.
		if (mRequestQueue == null) {
			synchronized (AppApplication.class) {// 防止其他线程访问,加同步锁
				if (mRequestQueue == null) {
					mRequestQueue = Volley.newRequestQueue(getApplicationContext());
				}
			}
		}
		return mRequestQueue;
	}

	/**
	 * 向请求队列中添加新的request
	 * @param request
	 * @param tag
	 */
	public <T> void addToRequestQueue(Request<T> request, String tag) {
		synchronized (mApplication) {// 加同步锁，防止线程同时访问这个方法产生bug
			// A null or empty tag becomes "Volley", so calling cancelPendingRequests("Volley")
			// cancels every request added without a tag.
			request.setTag(TextUtils.isEmpty(tag) ? "Volley" : tag);
			getRequestQueue().add(request);
		}
	}
	/**
	 * 取消请求队列中的所有请求
	 * @param tag
	 */
	public void cancelPendingRequests(Object tag) {
		synchronized (mApplication) {// 加同步锁，防止线程同时访问这个方法产生bug
			// The queue stays null until the first getRequestQueue call, and then there is nothing
			// to cancel.
			if (mRequestQueue != null) {
				mRequestQueue.cancelAll(tag);
			}
		}
	}
	/**
	 * 登出
	 */
	public void logout(){
		/** 不要清空版本号
		 * fetch organization versionCode
		 */
		String lastLoginName = AppHelper.getAccount();
		// These values must be read before the clear below. The version falls back to "0" when it
		// was never stored.
		String orgVersionCode = AppHelper.getKeyValue("organization_version", "0");
		SPUtil.clear(getContext());
		AppHelper.saveKeyValue("1.4.7", "1.4.7");
		// Written back after the clear so the last account and organization version survive
		// logout.
		AppHelper.saveKeyValue("user_lastAccount", lastLoginName);
		AppHelper.saveKeyValue("organization_version", orgVersionCode);
	}

	@Override
	public void onTerminate() {
		// 程序终止的时候执行
		mGlobalHelper.onGlobalClose();
		super.onTerminate();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext so a base context exists when secondary dex files are
		// installed.
		MultiDex.install(this);
	}
}
