package com.selravia.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.selravia.sdk.base.BaseApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 设备信息、时间格式等公共方法
 */
public class ACommonMethod {
	public static final String MY_INTER_SDCARD = Environment.getExternalStorageDirectory().getPath();

	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances must not be used from two
	 * threads at once.
	 */
	public static final SimpleDateFormat sFileTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
	public static final SimpleDateFormat yyyy_mm_dd_hh_mm_ss_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	public static final SimpleDateFormat yyyy_mm_dd_hh_mm_ss_format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

	/**
	 * 本机PUID：偏好中的"puid"，没有时由设备号生成（151开头的18位数字）并保存
	 */
	public static String getPuid(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String puid = sp.getString(VideoParam.puid, null);
		if (puid == null) {
			// The cast to long comes before abs, so Integer.MIN_VALUE gives 2147483648 rather than
			// a negative number. With n = 42 the format gives 151000000000000042.
			long n = Math.abs((long) getDeviceId(context).hashCode()) % 1000000000000000L;
			puid = String.format(Locale.US, "151%015d", n);
			// Once stored, this value is returned on every later call, even if the device id
			// changes afterwards.
			sp.edit().putString(VideoParam.puid, puid).commit();
		}
		return puid;
	}

	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// With no ANDROID_ID, every device of one model gets the same id and therefore the same
		// PUID.
		return id != null ? id : Build.MODEL;
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "1.0";
	}

	public static String getVersion() {
		return getVersion(BaseApplication.appContext);
	}

	/**
	 * /proc/cpuinfo的内容，读取失败返回null
	 */
	public static String getCPUInfo() {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			reader.close();
		} catch (Exception e) {
			return null;
		}
		return sb.toString();
	}

	/**
	 * 本机所有非回环的IPv4地址
	 */
	public static List<String> getAllIpAddress() {
		List<String> ips = new ArrayList<String>();
		try {
			// Any failure, including a null interface enumeration, ends the scan and returns the
			// addresses gathered so far, possibly none.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						ips.add(addr.getHostAddress());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ips;
	}

	public static void vibrator(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(500);
		}
	}
}
