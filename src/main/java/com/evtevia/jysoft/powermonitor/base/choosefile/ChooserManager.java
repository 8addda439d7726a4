/*
 * Keeps one shared instance that starts the album-picking screen with a media type, request code
 * and maximum count, and later hands the chosen paths to every registered callback. Callers
 * register a callback before starting a pick, and the picking screens deliver their result through
 * StartCallback.
 */
package com.evtevia.jysoft.powermonitor.base.choosefile;

import android.content.Context;

import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.util.ArrayList;

/**
 * 功能：选择器管理者
 * 说明：对外提供公共方法
 */
public class ChooserManager {
	/**
	 * Holds the most recent non-null context given to getInstance; every start method launches
	 * from it.
	 */
	private static Context mContext = null;
	private static ChooserManager mChooserManager = null;
	private ArrayList<OnChooseCallBack> mCallBacks = new ArrayList<ChooserManager.OnChooseCallBack>() ;
	
	public interface OnChooseCallBack{
		void onChoosed(int requestCode, ArrayList<String> paths);
	}
	
	private ChooserManager(){}
	
	/**
	 * A null argument keeps the context stored earlier, so the first call needs a real one or the
	 * start methods have no context to launch from.
	 */
	public static  ChooserManager getInstance(Context _context){
		if(mChooserManager == null){
			mChooserManager = new ChooserManager();
		}
		if(_context != null){
			mContext = _context ;
		}
		
		return mChooserManager ;
	}
	
	public void addOnChooseCallBack(OnChooseCallBack callBack){
		mCallBacks.add(callBack);
	}
	
	/**
	 * Removes only the first matching entry if the same callback was added more than once.
	 */
	public void removeOnChooseCallBack(OnChooseCallBack callBack){
		if(mCallBacks.contains(callBack)){
			mCallBacks.remove(callBack);
		}
	}
	
	/**
	 * 启动选择图片界面
	 * @param requestCode
	 */
	public void startForChooseImageActivity(int requestCode, int maxCount) {
		// Clamps zero or negative counts, so a request for 0 items still allows 1.
		if(maxCount  < 1){
			maxCount = 1;
		}
		ChooseIntentManager.startChooseFolderActivity(mContext, 
				ChooseConstant.CHOOSE_TYPE_IMAGE, requestCode ,maxCount);
	}
	
	/**
	 * 启动选择视频界面
	 * @param requestCode
	 */
	public void startForChooseVideoActivity(int requestCode, int maxCount) {
		if(maxCount  < 1){
			maxCount = 1;
		}
		ChooseIntentManager.startChooseFolderActivity(mContext, 
				ChooseConstant.CHOOSE_TYPE_VIDEO, requestCode ,maxCount);
	}
	
	/**
	 * 启动选择图片界面
	 * @param requestCode
	 */
	public void startForChooseImageActivity(int requestCode) {
		// Defaults to at most 9 images; the video overload without a count allows only 1.
		ChooseIntentManager.startChooseFolderActivity(mContext, 
				ChooseConstant.CHOOSE_TYPE_IMAGE, requestCode, 9);
	}
	
	/**
	 * 选择单张图片界面
	 * @param requestCode
	 */
	public void startForChooseSingleImageActivity(int requestCode) {
		ChooseIntentManager.startChooseFolderActivity(mContext, 
				ChooseConstant.CHOOSE_TYPE_IMAGE, requestCode, 1);
	}
	
	/**
	 * 启动选择视频界面
	 * @param requestCode
	 */
	public void startForChooseVideoActivity(int requestCode) {
		ChooseIntentManager.startChooseFolderActivity(mContext, 
				ChooseConstant.CHOOSE_TYPE_VIDEO, requestCode, 1);
	}
	
	/**
	 * 调用回调函数
	 * @param requestCode
	 * @param data
	 */
	public void StartCallback(int requestCode, ArrayList<String> data) {
		LogUtil.d("requestCode=" + requestCode + "|data" + data); 
		// Null or empty selections reach no callback, so listeners only ever see non-empty lists.
		if(data == null || data.size() == 0){
			return;
		}
		// Every callback receives every result, so each one must check requestCode itself.
		for (OnChooseCallBack callback : mCallBacks) {
			callback.onChoosed(requestCode, data);
		}
		
	}
}
