package com.evtevia.jysoft.powermonitor.base.choosefile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evtevia.jysoft.powermonitor.base.choosefile.activity.ChooseFolderActivity;
import com.evtevia.jysoft.powermonitor.base.choosefile.activity.ChooseGalleryActivity;
import com.evtevia.jysoft.powermonitor.base.choosefile.activity.ChoosePreviewActivity;
import com.evtevia.jysoft.powermonitor.base.choosefile.bean.ChooseFolderBean;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 功能：选择器各界面的跳转
 * 说明：相册列表界面 -> 相册文件界面 -> 预览界面，结果逐级通过onActivityResult返回，最后由ChooserManager回调给调用者
 */
public class ChooseIntentManager {

	/**
	 * 启动相册列表界面（不要求返回结果，结果经ChooserManager回调）
	 */
	public static void startChooseFolderActivity(Context context, int chooseType, int requestCode, int maxCount) {
		// requestCode and maxCount are carried on so later screens can cap the choice and report
		// back to the caller.
		Intent intent = new Intent(context, ChooseFolderActivity.class);
		intent.putExtra(ChooseConstant.KEY_CHOOSE_TYPE, chooseType);
		intent.putExtra(ChooseConstant.KEY_REQUEST_CODE, requestCode);
		intent.putExtra(ChooseConstant.KEY_MAX_COUNT, maxCount);
		// ChooserManager可能保存的是Application的Context
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 启动相册文件界面
	 */
	public static void startChooseGalleryActivityForResult(Activity activity, int requestCode, ChooseFolderBean bean, int maxCount) {
		Intent intent = new Intent(activity, ChooseGalleryActivity.class);
		intent.putExtra(ChooseConstant.KEY_CHOOSE_FOLDERBEAN, bean);
		intent.putExtra(ChooseConstant.KEY_REQUEST_CODE, requestCode);
		intent.putExtra(ChooseConstant.KEY_MAX_COUNT, maxCount);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 启动预览界面
	 */
	public static void startPreviewActivityForResult(Activity activity, int requestCode, ArrayList<String> paths, int chooseType) {
		Intent intent = new Intent(activity, ChoosePreviewActivity.class);
		intent.putStringArrayListExtra(ChooseConstant.KEY_PREVIEW_DATA, paths);
		// The choose type is passed through unchanged.
		intent.putExtra(ChooseConstant.KEY_CHOOSE_TYPE, chooseType);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 用系统播放器播放本地视频
	 */
	public static void playVideo(Context context, String path) {
		LogUtil.d("playVideo:" + path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
		// Always a new task, so any Context, including the Application, can start the player.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
