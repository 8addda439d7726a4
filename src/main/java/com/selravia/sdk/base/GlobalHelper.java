/*
 * Lazily creates one process-wide helper that builds the BaseApplication, which does the SDK
 * setup, and records the screen size in pixels. onGlobalInit sets its own rootDir and preferences
 * and probes decoders again, and onGlobalClose stops audio capture.
 */
package com.selravia.sdk.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.ui.ThreadedVideoDecoder;
import com.selravia.sdk.utils.AudioCaptureThread;

public class GlobalHelper {
	private static GlobalHelper instance = null;
	public static int mScreenWidth;
	public static int mScreenHeight;
	public static String rootDir = null;
	public static SharedPreferences preferences = null;
	private static BaseApplication app = null;
	private Context context = null;
	
	private GlobalHelper(Context mContext) {
		context = mContext;
		app = new BaseApplication(mContext);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}
	
	/**
	 * The context matters only on the first call; later calls return the existing instance and
	 * ignore it.
	 */
	public static GlobalHelper getInstance(android.content.Context context){
		if(instance == null)
			instance = new GlobalHelper(context);
		return instance;
	}

	public void onGlobalInit() {
		// This rootDir is the package resource path, unlike BaseApplication.rootDir, which is
		// external storage.
		rootDir = context.getPackageResourcePath();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		ThreadedVideoDecoder.probeDecoderSupport(context);
		
	}
	
	public void onGlobalClose(){
		AudioCaptureThread audioCapture = AudioCaptureThread.getInstance();
		audioCapture.stopThread();
	}
	
	public static NetClient getClient(){
		return BaseApplication.getClient();
	}
}
