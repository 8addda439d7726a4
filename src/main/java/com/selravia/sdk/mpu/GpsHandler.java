package com.selravia.sdk.mpu;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.net.Dc7Client;
import com.selravia.sdk.net.DataChannel;
import com.selravia.sdk.net.Packet;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.FileOperation;
import com.selravia.sdk.net.utils.Frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 基于百度地图的GPS服务，可获取BD09坐标的GPS数据和GCJ坐标的GPS数据，并实现回调
 */
public class GpsHandler implements BDLocationListener {
	private static final String TAG = "GPSHandler";
	/**
	 * Two singletons share the static data channel, interval, restart counter and lock, and differ
	 * only in coordinate system; restartGps restarts whichever of them have been created.
	 */
	private static GpsHandler gcjInstance = null;
	private static GpsHandler bdInstance = null;
	private static Dc7Client dataChannel = null;
	public boolean enabled = true;

	public static final String PREF_GPS_INTERVAL = "GPS_INTERVAL";

	private static int gpsInterval = 5; // 默认情况下，GPS每5秒回调一次
	private boolean useGcj; // 是否使用国家测绘局要求的GCJ-02坐标系统
	private LocationClient locationClient;
	private static Object lock = new Object();

	/**
	 * GPS回调数据接口
	 */
	public interface LocationCallback {
		/**
		 * 接收到GPS数据后执行回调
		 * 
		 * @param loc
		 *            定位结果
		 */
		public void onLocation(BDLocation loc);
	}

	private LocationCallback callback;

	/**
	 * 获取GCJ02坐标系统GPS服务的单例
	 */
	public static GpsHandler getGcjInstance() {
		if (gcjInstance == null) {
			gcjInstance = new GpsHandler();
			gcjInstance.useGcj = true;
		}
		return gcjInstance;
	}

	/**
	 * 获取百度地图GPS服务的单例
	 */
	public static GpsHandler getBdInstance() {
		if (bdInstance == null) {
			bdInstance = new GpsHandler();
			bdInstance.useGcj = false;
		}
		return bdInstance;
	}

	/**
	 * 设置GPS回调接口
	 * 
	 * @param gpsDataCallback
	 *            GPS回调接口
	 */
	public void setCallback(LocationCallback gpsDataCallback) {
		synchronized (lock) {
			this.callback = gpsDataCallback;
		}
	}

	/**
	 * 获取GPS回调接口
	 */
	public LocationCallback getCallback() {
		return callback;
	}

	/**
	 * 启动GPS定位服务
	 */
	public void startLocation() {
		try {
			if (locationClient == null) {
				if (useGcj) {
					locationClient = new LocationClient(BaseApplication.appContext);
				} else {
					locationClient = new LocationClient(BaseApplication.appContext);
				}
				locationClient.registerLocationListener(this);

				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
				option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
				option.setNeedDeviceDirect(true);// 返回的定位结果包含手机机头的方向
				option.setIgnoreKillProcess(false);// 杀掉进程时是否停止定位
				option.setOpenGps(true);// 使用GPS
				option.setScanSpan(getGpsInterval() * 1000);// 采样时间间隔
				if (useGcj) {
					option.setCoorType("gcj02");// GPS坐标系统
				} else {
					option.setCoorType("bd09ll");// GPS坐标系统
				}
				locationClient.setLocOption(option);
				locationClient.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected List<DataChannel> channels = new ArrayList<DataChannel>();
	private int frameSequence = 1;

	/**
	 * Frames are built and sent only when the data channel is connected; otherwise a disconnected
	 * channel is closed and dropped. The result is always true, even on failure.
	 */
	private boolean sendFrame(BDLocation loc) {
		try {
			byte[] gpsData = new byte[FRAME_LENGTH];
			if (fillGpsFrame(gpsData, loc)) {
				Frame aFrame = new Frame((byte) 4, gpsData, 0,
						gpsData.length, (byte) 1);
				// The sequence goes up for every filled frame, including frames that are never
				// sent because the channel is down.
				aFrame.channels = frameSequence++;
				if (dataChannel != null && dataChannel.isRunning()) {
					Packet wp = Dc7Client.packFrame(aFrame, dataChannel);
					ByteBuffer buf = wp.buffer;
					synchronized (lock) {
						// The packed buffer is shared by every channel, so its limit and position
						// are restored after each send; without this, the second channel would get
						// an empty buffer.
						int limit = buf.limit();
						int pos = buf.position();
						for (DataChannel channel : channels) {
							channel.sendPayload(buf);
							buf.limit(limit);
							buf.position(pos);
						}
						return true;
					}
				} else {
					if (dataChannel != null && !dataChannel.isRunning()) {
						dataChannel.stop();
						dataChannel = null;
					}
					if (debugLog) {
						String rs = "DC通道不存在\n";
						if (useGcj) {
							FileOperation.writeLog(logDir + "gcjlog.txt", rs);
						} else {
							FileOperation.writeLog(logDir + "bdlog.txt", rs);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 设置数据通道
	 * 
	 * @param dc
	 *            数据通道
	 */
	public void setDataChannel(Dc7Client dc) {
		GpsHandler.dataChannel = dc;
		// The requestLocation call is made again inside the log message, so one call to this
		// method can request a location twice.
		if (locationClient != null
				&& (locationClient.isStarted() || locationClient
						.requestLocation() == 1)) {
			Log.e(TAG,
					"setDC() locationClient isStarted()="
							+ locationClient.isStarted() + " requestLocation()="
							+ locationClient.requestLocation());
		}

	}

	public Dc7Client getDataChannel() {
		return GpsHandler.dataChannel;
	}

	public void addChannel(DataChannel channel) {
		synchronized (lock) {
			this.channels.add(channel);
		}

	}

	public void removeChannel(DataChannel channel) {
		synchronized (lock) {
			this.channels.remove(channel);
		}

	}

	/**
	 * 收到GPS数据后记录日志并发送数据帧
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		// Only GPS, network and offline results count as fixes; everything else is logged with a
		// reason. A null result is ignored.
		if (location == null) {
			return;
		}
		if (location == null || location.getLatitude() == Double.MIN_VALUE
				|| location.getLocType() != BDLocation.TypeGpsLocation
				&& location.getLocType() != BDLocation.TypeNetWorkLocation
				&& location.getLocType() != BDLocation.TypeOffLineLocation) {
			String msg = "";
			int errorCode = location.getLocType();
			switch (errorCode) {
			case BDLocation.TypeCacheLocation:
				msg = "定位缓存的结果。";
				break;
			case BDLocation.TypeCriteriaException:
				msg = "无法获取有效定位依据，定位失败，请检查运营商网络或者WiFi网络是否正常开启，尝试重新请求定位。";
				break;
			case BDLocation.TypeNetWorkException:
				msg = "网络异常，没有成功向服务器发起请求，请确认当前测试手机网络是否通畅，尝试重新请求定位。";
				break;
			case BDLocation.TypeOffLineLocationFail:
				msg = "离线定位失败。通过requestOfflineLocaiton调用时对应的返回结果。";
				break;
			case BDLocation.TypeOffLineLocationNetworkFail:
				msg = "网络连接失败时，查找本地离线定位时对应的返回结果。";
				break;
			case BDLocation.TypeServerError:
				msg = "服务端定位失败，请您检查是否禁用获取位置信息权限，尝试重新请求定位。";
				break;
			case 162:
				msg = "请求串密文解析失败，一般是由于客户端SO文件加载失败造成，请严格参照开发指南或demo开发，放入对应SO文件。";
				break;
			case 502:
				msg = "AK参数错误，请按照说明文档重新申请AK。";
				break;
			case 505:
				msg = "AK不存在或者非法，请按照说明文档重新申请AK。";
				break;
			case 601:
				msg = "AK服务被开发者自己禁用，请按照说明文档重新申请AK。";
				break;
			case 602:
				msg = "key mcode不匹配，您的AK配置过程中安全码设置有问题，请确保：SHA1正确，“;”分号是英文状态；且包名是您当前运行应用的包名，请按照说明文档重新申请AK。";
				break;
			default:
				msg = "AK验证失败，请按照说明文档重新申请AK。";
				break;
			}
			Log.e(TAG, "onReceiveLocation " + (useGcj ? "高德" : "百度") + " "
					+ location.getLatitude() + "," + location.getLongitude()
					+ " locType=" + location.getLocType() + " reason="
					+ msg);
			// For codes 501 to 700, restartGps(false) is called, which actually restarts only on
			// every 20th call.
			if (location.getLocType() > 500
					&& location.getLocType() <= 700) {
				restartGps(false);
			}
		}
		if (debugLog && location != null
				&& location.getLocType() != BDLocation.TypeServerError) {
			StringBuffer sb = new StringBuffer(256);
			sb.append("[" + location.getLocType() + "][");
			sb.append(location.getLongitude() + ",");
			sb.append(location.getLatitude() + "][");
			sb.append(location.getTime() + "][");
			sb.append(location.getLocTypeDescription() + "][");
			sb.append(location.getAddrStr() + "][");
			if (location.getLocType() == BDLocation.TypeGpsLocation) { // GPS定位结果
				sb.append("GPS");
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) { // 网络定位定位结果
				sb.append("NET");
			} else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
				sb.append("OFFLINE");
			} else if (location.getLocType() == BDLocation.TypeServerError) {
				sb.append("SERROR");
			} else if (location.getLocType() == BDLocation.TypeNetWorkException) {
				sb.append("NERROR");
			} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
				sb.append("CERROR");
			}
			writeLog(sb.toString() + "]\n");
		}
		try {
			// Frames are sent before the callback runs, so a callback that throws cannot stop the
			// send. Any exception is printed and swallowed.
			if (location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation
					|| location.getLocType() == BDLocation.TypeOffLineLocation) {
				sendFrame(location);
				if (callback != null) {
					callback.onLocation(location);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 终止百度GPS服务
	 */
	private void stopClient() {
		// Nothing is done if the client was never started or was already stopped.
		if (locationClient == null) {
			return;
		}
		locationClient.stop();
		locationClient.unRegisterLocationListener(this);
		locationClient = null;
	}

	/**
	 * Frame layout: byte 0 = 1, byte 2 = 1 for BD09, then five big-endian floats at offsets 4 to
	 * 20 (latitude, longitude, bearing, speed, altitude), an int of Unix seconds at 24, and the
	 * coordinate type at 31 (3 = GCJ, 4 = BD09).
	 */
	public static final int FRAME_LENGTH = 40;

	/**
	 * 生成GPS数据帧
	 * 
	 * @param gpsData
	 *            待填充的数据帧
	 * @param loc
	 *            定位结果
	 * @return 是否生成成功
	 */
	private boolean fillGpsFrame(byte[] gpsData, BDLocation loc) {
		if (loc == null) {
			return false;
		}
		gpsData[0] = 1;
		if (!useGcj) {
			gpsData[2] = 1; // 使用百度坐标系统
		}
		float lat = (float) loc.getLatitude();
		float lon = (float) loc.getLongitude();
		// A zero latitude or longitude is treated as no fix and no frame is sent.
		if (lat == 0 || lon == 0) {
			return false;
		}
		// Bearing is always sent as 0.
		float bea = 0;
		// The speed is multiplied by 3.6, for example 10 becomes 36.0; this is the m/s to km/h
		// factor.
		float spe = (float) (loc.getSpeed() * 3.6);
		float alt = (float) loc.getAltitude();
		// Seconds since the epoch in an int overflow in 2038.
		int tim = (int) (System.currentTimeMillis() / 1000);
		System.arraycopy(ByteFileUtils.intToBytes(Float.floatToIntBits(lat),
				true), 0, gpsData, 4, 4);
		System.arraycopy(ByteFileUtils.intToBytes(Float.floatToIntBits(lon),
				true), 0, gpsData, 8, 4);
		System.arraycopy(ByteFileUtils.intToBytes(Float.floatToIntBits(bea),
				true), 0, gpsData, 12, 4);
		System.arraycopy(ByteFileUtils.intToBytes(Float.floatToIntBits(spe),
				true), 0, gpsData, 16, 4);
		System.arraycopy(ByteFileUtils.intToBytes(Float.floatToIntBits(alt),
				true), 0, gpsData, 20, 4);
		System.arraycopy(ByteFileUtils.intToBytes(tim, true), 0, gpsData, 24, 4);
		gpsData[31] = useGcj ? (byte) 3 : (byte) 4;
		return true;
	}

	private boolean debugLog = false;
	private static int restartCounter = 0;

	private static final String logDir = BaseApplication.rootDir + "/";

	private void writeLog(String msg) {
		try {
			if (useGcj) {
				FileOperation.writeLog(logDir + "gcjlog.txt", msg);
			} else {
				FileOperation.writeLog(logDir + "bdlog.txt", msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void closeDataChannel() {
		if (dataChannel != null) {
			dataChannel.stop();
			dataChannel = null;
		}
	}

	/**
	 * 设置GPS回调数据产生的时间间隔，单位为秒。
	 * 
	 * @param gpsInterval
	 *            时间间隔
	 */
	public static void setGpsInterval(int gpsInterval) {
		// The value is saved before the restart because startLocation reads the interval back from
		// preferences, not from this field.
		GpsHandler.gpsInterval = gpsInterval;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BaseApplication.appContext);
		sp.edit().putInt(PREF_GPS_INTERVAL, gpsInterval).commit();
		restartGps(true); // 重新启动GPS
	}

	public static int getGpsInterval() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BaseApplication.appContext);
		// This overwrites the static field with the stored value, defaulting to 5 seconds. The
		// scan span becomes interval × 1000 ms, for example 5 gives 5000.
		gpsInterval = sp.getInt(PREF_GPS_INTERVAL, 5);
		return gpsInterval;
	}

	public static void restartGps(boolean force) {
		// The counter is shared by both instances and is never reset; a forced restart does not
		// advance it.
		if (force || ++restartCounter % 20 == 0) { // 非强制时每20次调用才重启一次
			// Both clients are stopped before either is started, under the same lock used for the
			// channel list and the callback.
			synchronized (lock) {
				Log.e(TAG, "正在重启GPS服务...");
				if (bdInstance != null) {
					bdInstance.stopClient();
				}
				if (gcjInstance != null) {
					gcjInstance.stopClient();
				}

				if (bdInstance != null) {
					bdInstance.startLocation();
				}
				if (gcjInstance != null) {
					gcjInstance.startLocation();
				}
			}
		}
	}
}
