/*
 * Static helpers for an Android app: screen size, a click debounce, external-storage paths and a
 * free-space check, timestamped file paths, media-scanner and audio-player intents, the app's
 * version name, and hyphen-free UUIDs. The only shared state is lastClickTime, which only
 * isFastDoubleClick reads and writes. getRecordDir calls initRecordDir first and repeats the same
 * path string, so the two must change together. Storage helpers read the external-storage state
 * each time they run and cache nothing.
 */
package com.evtevia.jysoft.powermonitor.base.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.constant.Constants;

import java.io.File;
import java.util.UUID;

/**
 * 通用函数
 */
public class CommonUtil {
	
	private static final String TAG = "CommonUtil";
	/**
	 * Starts at 0, so the first isFastDoubleClick call always sees a large gap, returns false and
	 * records the time.
	 */
	private static long lastClickTime;

	/**
	 *【@return】 返回手机屏幕尺寸
	 */
	@SuppressWarnings("deprecation")
	public static Point getDeviceSize(Context context) {
		Point outSize = new Point(0, 0);
		// API 13 and later fill the Point through Display.getSize. Older releases read the
		// deprecated getWidth and getHeight. Both read the default display in pixels.
		if (Build.VERSION.SDK_INT >= 13) {
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getSize(outSize);
		} else {
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			outSize.x = display.getWidth();
			outSize.y = display.getHeight();
		}
		return outSize;
	}
	
	/**
	 * 【@return】返回判读是否为快速点击
	 */
	public static boolean isFastDoubleClick() {  
	    long time = System.currentTimeMillis();
	    boolean flag = false;
	    long timeD = time - lastClickTime;
	    // Example: the last accepted click was at 1000 ms. A tap at 1300 gives timeD = 300, so it
	    // returns true and lastClickTime stays 1000. A tap at 1700 gives 700, so it returns false
	    // and records 1700. A gap of 0 or less (same millisecond, or the clock moved back) also
	    // counts as not fast and resets the time.
	    if ( 0 < timeD && timeD < 600) {
	        flag = true;
	    } else {
            lastClickTime = time;
        }
	    return flag;
	}
	
	
	 /**
     * 【@return】 返回SD卡路径
     */
    public static String getSDPath() {  
        boolean sdCardExist = Environment.getExternalStorageState()  
                                 .equals(android.os.Environment.MEDIA_MOUNTED);//判断sd卡是否存在  
        Log.d(TAG, "getSDPath sdCardExist:"+sdCardExist);
        // Returns null, not an empty string, whenever the state is anything other than mounted.
        if (sdCardExist) {  
        	return Environment.getExternalStorageDirectory().toString();  //获取跟目录
        }  
        return null;  
    } 
    
    public static String[] getClassMethod(Exception ex, String defaultClass, String defaultMethod) {
        String methodName = "";
        String classNameOfException = "";
        try {
            // Element 0 is the method that built ex, so element 1 is its caller. A trace shorter
            // than two elements throws here and falls to the defaults below.
            StackTraceElement stackTraceElement  = ex.getStackTrace()[1];
            classNameOfException = stackTraceElement.getClassName();
            // Drops the package part, so "a.b.Foo" becomes "Foo". A name with no dot stays whole,
            // because lastIndexOf gives -1.
            classNameOfException = classNameOfException.substring(classNameOfException.lastIndexOf(".") + 1);
            methodName = stackTraceElement.getMethodName();
        } catch (Exception e) {
            Log.e(TAG, "getClassMethod Exception", e);
            // Defaults apply only when an exception was caught. Fields already filled before the
            // failure are kept.
            if (TextUtils.isEmpty(classNameOfException)) {
                classNameOfException = defaultClass;
            }
            
            if (TextUtils.isEmpty(methodName)) {
                methodName = defaultMethod;
            }
        }
        return new String[]{classNameOfException, methodName};
    }
    
    /**
     * 【@return】 返回UUID
     */
    public static String getUUID() {
        String uuid = UUID.randomUUID().toString();
        // Cuts out the four hyphens at indexes 8, 13, 18 and 23 of the 36-character form, leaving
        // 32 hex characters.
        uuid = uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18) + uuid.substring(19, 23) + uuid.substring(24);
        return uuid;
    }
    
    /**
     * 【@return】 返回当前程序版本名
     */
    public static String getVersion(Context context) {
        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("NameNotFoundException", e);
        }
        // Stays "" when the package lookup fails.
        return version;
    }
    

    /**
     * 检测扩展卡空间是否充足
     */
    public static boolean checkAndTipExStorage(Context context) {
        boolean isEnough = false;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            stat.getBlockCount();
            int availableBlocks = stat.getAvailableBlocks();
            // availableBlocks is widened to long before the multiply, so large volumes don't
            // overflow int.
            long left = availableBlocks * blockSize;
            // 至少需要20MB可用空间
            if (left > 20971520L) {
                isEnough = true;
            } else {
                Toast.makeText(context, R.string.sd_card_no_free, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.check_sd_card, Toast.LENGTH_SHORT).show();
        }
        
        return isEnough;
    }
    
    /**
     * 创建照片文件
     */
    public static File createTakePhotoFile() {
        //照片存放路径
        File picDir = new File(Constants.TAKE_PIC_DIC);
        // The result of mkdirs is ignored, and only a File path is returned: the image file itself
        // is not created here.
        if (!picDir.exists()) {
            picDir.mkdirs();
        }
        
        // Named by the current millisecond, so two calls within the same millisecond yield the
        // same file.
        File picFile = new File(picDir, "IMG_" + System.currentTimeMillis() + ".jpg");
        return picFile;
    }
    
    /**
     * 在pm文件夹创建以当前时间命名的文件路径
     */
    public static File createPmFile(String suffix) {
        File pmDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "pm");
        if (!pmDir.exists()) {
            pmDir.mkdirs();
        }
        // The suffix is appended as given, so it must carry its own dot: ".txt" gives a name such
        // as "123456789.txt".
        return new File(pmDir, System.currentTimeMillis() + suffix);
    }
    
    /**
     * 通知系统更新图库
     */
    public static void scanFileAsync(Context ctx, String filePath) {
    	LogUtil.d("filePath:"+filePath);
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        ctx.sendBroadcast(scanIntent);
    }
    
    public static boolean existFile(String path) {
        if(TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }
    

    /**
     *【@return】 初始化录音存放的目录
     */
    public static boolean initRecordDir() {
        boolean retFlag = false;
        boolean sdCardExist = "mounted".equals(Environment.getExternalStorageState());
        if (! sdCardExist) {
            return retFlag;
        }
        
        // Same path that getRecordDir returns.
        String dirpath = "" + Environment.getExternalStorageDirectory() + File.separator + "AhPowerMonitor" + File.separator + "record";
        File dir = new File(dirpath);
        if (dir.exists()) {
            retFlag = true;
        } else {
            // mkdirs returns false if the directory could not be created, and that false is
            // returned to the caller.
            retFlag = dir.mkdirs();
        }
        
        return retFlag;
    }
    
    /**
     * 【@return】 返回录音存放的目录
     */
    public static String getRecordDir() {
    	if(!initRecordDir()){
    		// Returns "" rather than null when storage is unmounted or the directory can't be
    		// made.
    		return "";
    	}
    	return "" + Environment.getExternalStorageDirectory() + File.separator + "AhPowerMonitor" + File.separator + "record";
    }
    
    
    /**
     * 播放本地音频
     */
    public static void playLocalAudio(Context context, String filePath) {
        LogUtil.d("播放本地音频："+filePath);
        Uri uri = Uri.fromFile(new File(filePath));
        LogUtil.d("uri："+uri.toString());
        Intent broadcastIntent = new Intent();   
        broadcastIntent.setAction(Intent.ACTION_VIEW);
        broadcastIntent.setDataAndType(uri, "audio/*");  
        context.startActivity(broadcastIntent);   
    }
	
}
