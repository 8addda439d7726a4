package com.selravia.sdk.mpu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.preference.PreferenceManager;

import com.selravia.sdk.common.CameraUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时触发抓拍，并按设置的分辨率和质量压缩抓拍图像。抓拍设置保存在SharedPreferences中，可通过loadSettings加载，通过setSnapshotSize、setInterval1、setInterval2、setTimes和setQuality修改。
 */
public class SnapshotScheduler {
	private ArrayList<Timer> timers = null;
	private Context context; // 上下文为Snapshot设置的存取提供了方便
	private static SnapshotScheduler instance;
	/**
	 * This flag is only set by the timers; whoever consumes the snapshot must clear it.
	 */
	public static volatile boolean snapshotDue = false;

	public static SnapshotScheduler getInstance(Context mContext) {
		if (instance == null) {
			instance = new SnapshotScheduler();
			instance.timers = new ArrayList<Timer>();
		}
		// The context is replaced on every call, so the latest caller's context is the one used to
		// load and save settings.
		instance.context = mContext;
		return instance;
	}

	/**
	 * 抓拍模式
	 */
	public static int snapshotMode = 1;

	/**
	 * 开始定时抓拍：启动times个定时器，依次延迟interval2毫秒启动，每个定时器每interval1秒置一次抓拍标志。
	 */
	public void scheduleSnapshots() {
		// The timers run on the times, interval1 and interval2 fields, which are zero until
		// loadSettings or the setters run. With interval1 at 0, Timer.schedule throws for a
		// non-positive period.
		cancelTimers(); // 先把以前的定时器停下来

		for (int i = 0; i < times; i++) {
			// Timer delays are in milliseconds, so despite the variable name this is i × interval2
			// ms. With the defaults, 2 timers start at 0 ms and 5000 ms, and each repeats every
			// 300 s.
			int afterSeconds = i * interval2; // 第一个定时器立即执行，之后依次延迟
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					snapshotDue = true;
				}
			}, afterSeconds, interval1 * 1000);
			timers.add(timer);
		}

	}

	/**
	 * 压缩抓拍图像，使抓拍图像满足分辨率和质量的要求。
	 * 
	 * @param data
	 *            原始图像数据
	 * @param imageWidth
	 *            图像宽度
	 * @param imageHeight
	 *            图像高度
	 * @param isRotated
	 *            是否交换宽高并旋转
	 * @param rotatedDegree
	 *            显示方向角度
	 * @return JPEG数据，失败时为null
	 */
	public static byte[] compressSnapshot(byte[] data, int imageWidth,
			int imageHeight, boolean isRotated, int rotatedDegree) {
		// The crop origin is always 0, so the whole frame is scaled.
		int topEdge = 0;
		// Width and height are swapped before conversion, so the YUV data is read with the rotated
		// dimensions.
		if (isRotated) {
			int tmp = imageWidth;
			imageWidth = imageHeight;
			imageHeight = tmp;
		}

		Bitmap bitmap = CameraUtils.yuvToBitmap(data, imageWidth, imageHeight, rotatedDegree);

		// 计算缩放比例
		float scaleWidth = (float) width / bitmap.getWidth();
		float scaleHeight = (float) height / bitmap.getHeight();
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.setScale(scaleWidth, scaleHeight);
		try {
			// 得到新的图片
			Bitmap scaled = Bitmap.createBitmap(bitmap, 0, topEdge, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			if (isRotated) {
				matrix = new Matrix();
				// The bitmap is rotated 270 degrees about its bottom-right corner; createBitmap
				// then fits the result into a new bitmap.
				matrix.setRotate(270, scaled.getWidth(), scaled.getHeight());
				scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(),
						scaled.getHeight(), matrix, true);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			// The source bitmap is recycled only on success; if createBitmap throws, it is not
			// recycled.
			bitmap.recycle();
			scaled.recycle();
			byte[] buf = baos.toByteArray();
			baos.close();
			return buf;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 取消抓拍设置
	 */
	public void cancelTimers() {
		if (timers != null) {

			for (Timer timer : timers) {
				timer.cancel();
			}
			timers.clear();
		}

	}

	// 抓拍设置的存储键
	public static final String KEY_WIDTH = "snapshot.width";
	public static final String KEY_HEIGHT = "snapshot.height";
	public static final String KEY_INTERVAL1 = "snapshot.interval1";
	public static final String KEY_INTERVAL2 = "snapshot.interval2";
	public static final String KEY_TIMES = "snapshot.times";
	public static final String KEY_QUALITY = "snapshot.quality";

	public static final int DEFAULT_INTERVAL1 = 300;
	public static final int DEFAULT_INTERVAL2 = 5000;// 单位毫秒
	public static final int DEFAULT_TIMES = 2;
	public static final int DEFAULT_QUALITY = 100;

	public static final String DEFAULT_SIZE = "720P";
	public static final int DEFAULT_WIDTH = 1280;
	public static final int DEFAULT_HEIGHT = 720;
	// 当前抓拍设置
	public static int width, height, interval1, interval2, times, quality;

	// 从磁盘加载设置
	public void loadSettings() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		width = sp.getInt(KEY_WIDTH, DEFAULT_WIDTH);
		height = sp.getInt(KEY_HEIGHT, DEFAULT_HEIGHT);
		interval1 = sp.getInt(KEY_INTERVAL1, DEFAULT_INTERVAL1);
		interval2 = sp.getInt(KEY_INTERVAL2, DEFAULT_INTERVAL2);
		times = sp.getInt(KEY_TIMES, DEFAULT_TIMES);
		quality = sp.getInt(KEY_QUALITY, DEFAULT_QUALITY);
	}

	/**
	 * 设置抓拍尺寸，取值为”CIF“、”VGA“和”720P“中的一个。
	 * 
	 * @param size
	 *            抓拍尺寸
	 */
	public void setSnapshotSize(String size) {
		// An unknown size, or one with different case, leaves width and height as they were but
		// still saves them. A null size throws.
		if (size.equals("CIF")) {
			width = 352;
			height = 288;
		} else if (size.equals("VGA")) {
			width = 640;
			height = 480;
		} else if (size.equals("720P")) {
			width = 1280;
			height = 720;
		}
		saveInt(KEY_WIDTH, width);
		saveInt(KEY_HEIGHT, height);
	}

	/**
	 * 设置每个抓拍定时器的重复周期，单位是秒。
	 * 
	 * @param interval1
	 *            重复周期
	 */
	public void setInterval1(int interval1) {
		SnapshotScheduler.interval1 = interval1;
		saveInt(KEY_INTERVAL1, interval1);
	}

	/**
	 * 设置相邻抓拍定时器之间的启动延迟，单位是毫秒。
	 * 
	 * @param interval2
	 *            启动延迟
	 */
	public void setInterval2(int interval2) {
		SnapshotScheduler.interval2 = interval2;
		saveInt(KEY_INTERVAL2, interval2);
	}

	/**
	 * 设置抓拍定时器的个数。
	 * 
	 * @param times
	 *            定时器个数
	 */
	public void setTimes(int times) {
		SnapshotScheduler.times = times;
		saveInt(KEY_TIMES, times);
	}

	/**
	 * 设置抓拍图像的JPEG编码质量，取值在1到100之间。
	 * 
	 * @param quality
	 *            编码质量
	 */
	public void setQuality(int quality) {
		SnapshotScheduler.quality = quality;
		saveInt(KEY_QUALITY, quality);
	}

	private void saveInt(String key, int value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}
}
