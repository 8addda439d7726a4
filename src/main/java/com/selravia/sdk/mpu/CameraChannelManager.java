package com.selravia.sdk.mpu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.net.Dc7Client;
import com.selravia.sdk.utils.VideoParam;

import java.util.ArrayList;

/**
 * 此类主要作用是管理拍照和实时视频流通道的工具类
 */
public class CameraChannelManager {
	private CameraChannelManager() {
	}

	public static final String CAMERA_ID_KEY = "current_user_camera_id"; // 下次打开用户时的相机ID
	public static final String TYPE_CAMERA = "camera";
	public static final String TYPE_PICTURE = "picture";

	private static volatile CameraChannelManager instance;

	/**
	 * 获取CameraChannelManager单例
	 */
	public static CameraChannelManager getInstance() {
		if (instance == null) {
			synchronized (CameraChannelManager.class) {
				if (instance == null) {
					instance = new CameraChannelManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 设置当前用户打开的摄像头ID。
	 * 
	 * @param context
	 *            该参数不能为空。
	 * @param cameraID
	 *            摄像头ID。
	 */
	public static void setCurrentCameraId(Context context, int cameraID) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt(CAMERA_ID_KEY, cameraID).commit();
	}

	/**
	 * 返回当前用户摄像头ID。
	 * 
	 * @param context
	 *            该参数不能为空。
	 * @return 摄像头ID
	 */
	public static int getCurrentCameraId(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt(CAMERA_ID_KEY, 0);
	}

	private ArrayList<Dc7Client> channels = new ArrayList<Dc7Client>();

	/**
	 * 关闭并移除第一个类型为type的通道。
	 * 
	 * @param type
	 *            为CameraChannelManager的静态成员TYPE_CAMERA值或者TYPE_PICTURE。
	 * @return null
	 */
	public synchronized Dc7Client removeChannelByType(String type) {
		if (type != null) {
			int i = 0;
			for (; i < channels.size(); i++) {
				Dc7Client candidate = channels.get(i);
				if (candidate != null) {
					// Only the first match is closed and removed; later channels of the same type
					// stay open.
					if (candidate.getThreadName().equals(type)) {
						channels.remove(candidate);

						candidate.stop();
						break;
					} else {
						candidate = null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 打开用户通道，并绑定到记录List中。
	 * 
	 * @param dataChannel
	 *            用户通道
	 */
	public synchronized void addChannel(Dc7Client dataChannel) {
		if (dataChannel != null) {
			this.channels.add(dataChannel);
			// The first camera or picture channel starts capture with the parameters for the saved
			// camera ID. Later channels only replace the consumer, so an earlier consumer of the
			// same role is dropped without being closed.
			if (dataChannel.getThreadName().equals(TYPE_CAMERA)
					|| dataChannel.getThreadName().equals(TYPE_PICTURE)) {
				CameraThread cameraThread = CameraThread.getInstance();
				VideoParam cameraParam = VideoParam.getCameraParam(
						BaseApplication.appContext,
						CameraChannelManager.getCurrentCameraId(BaseApplication.appContext));
				if (!cameraThread.isAlive()) {
					cameraThread.startCapture(cameraParam);
				}
				if (dataChannel.getThreadName().equals(TYPE_CAMERA)) {
					cameraThread.setPrimaryConsumer(dataChannel);
				} else {
					cameraThread.setSecondaryConsumer(dataChannel);
				}
			}
		}
	}

	public synchronized void removeChannel(Dc7Client client) {
		// With an empty list, the client is neither detached nor closed. With a non-empty list, it
		// is closed even if it was never added.
		if (!channels.isEmpty()) {

			// Only camera channels detach the primary consumer; a picture channel leaves the
			// secondary consumer set.
			if (client.getThreadName().equals(TYPE_CAMERA)) {
				CameraThread cameraThread = CameraThread.getInstance();
				cameraThread.setPrimaryConsumer(null);
				if (!cameraThread.isRunning()) {
					cameraThread.releaseAsync();
				}
			}
			channels.remove(client);
			client.stop();
		}
	}

	/**
	 * 关闭所有通道。
	 */
	public synchronized void closeAllChannels() {
		// Camera consumers are not detached here; only the channels themselves are closed.
		for (Dc7Client channel : channels) {
			channel.stop();
		}
		channels.clear();
	}

	public interface ResultCallback {
		void onResult(String type, boolean flag);
	}
}
