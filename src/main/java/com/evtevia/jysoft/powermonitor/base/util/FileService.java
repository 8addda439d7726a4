package com.evtevia.jysoft.powermonitor.base.util;

import android.os.Environment;

import java.io.File;

/**
 * 日志文件目录
 */
public class FileService {

    /**
     * 返回存放 Log*.txt 日志文件的目录
     */
    public static String getFilePath() {
        // The directory is created on the first call; the path is returned whatever mkdirs()
        // reports.
        String path = Environment.getExternalStorageDirectory() + File.separator + "AhPowerMonitor" + File.separator + "log";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }
}
