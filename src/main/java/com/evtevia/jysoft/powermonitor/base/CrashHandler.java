package com.evtevia.jysoft.powermonitor.base;

import android.content.Context;
import android.os.Build;

import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.FileService;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把崩溃信息写入日志目录下的 Log*.txt，再交给系统默认的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Call once. A second call would capture this handler as the previous default, and it would
     * then call itself in a loop.
     */
    public void init(Context context) {
        mContext = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Writes the log first, then passes on to the previous handler so the process still ends
        // as usual.
        saveCrashInfo(thread, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        FileOutputStream fos = null;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("versionName=" + CommonUtil.getVersion(mContext));
            pw.println("model=" + Build.MODEL + "|sdk=" + Build.VERSION.SDK_INT);
            pw.println("thread=" + thread.getName());
            ex.printStackTrace(pw);
            pw.flush();
            File dir = new File(FileService.getFilePath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The name is exact to the second, so two crashes within one second write to the same
            // file.
            String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date());
            fos = new FileOutputStream(new File(dir, "Log" + time + ".txt"));
            fos.write(sw.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // Failures while writing are only logged, so the previous handler still runs.
            LogUtil.e("saveCrashInfo Exception", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    LogUtil.e("", e);
                }
            }
        }
    }
}
