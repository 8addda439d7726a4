/*
 * Copies a database file from the app's internal databases folder to an AhPowerMonitor/db folder
 * under the external-storage path. copyDataFromRom2SDCard passes the fixed folder and file name to
 * copy. copy builds the target folder through getSDCardDBFolder, which builds on
 * CommonUtil.getSDPath, and makes sure it exists with checkouForder. It then replaces any earlier
 * copy with the full contents of the source.
 */
package com.evtevia.jysoft.powermonitor.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <pre>
 *      description: 将存储在ROM上的数据库文件拷贝到SD卡上
 * </pre>
 */
public class Data2SDCard {

    /**
     * Ends with "/" because copy joins it directly to the file name.
     */
    public static final String ROOM_DB_FOLDER = "/data/data/com.evtevia.jysoft.powermonitor/databases/";

    /**
     * <pre>
     *      description: 将数据库文件拷贝到SD卡
     * </pre>
     */
    public static void copyDataFromRom2SDCard() {
        LogUtil.begin("");
        copy(ROOM_DB_FOLDER, "database.db");
        LogUtil.end("");
    }

    public static void copy(String oldpath, String dbName) {
        FileInputStream fin = null;
        FileOutputStream fos = null;
        try {
            // 新的数据库文件存放目录
            String sdDataFoler = getSDCardDBFolder();

            // The folder must exist before createNewFile, or that call fails.
            checkouForder(sdDataFoler);

            File filedb = new File(sdDataFoler, dbName);
            // Plain concatenation works because getSDCardDBFolder ends with a separator. It is
            // only used for logging.
            String fullName = sdDataFoler + dbName;
            // An existing copy is deleted and recreated, so the target starts empty rather than
            // being appended to.
            if (filedb.exists()) {
                LogUtil.d("SD卡上存在数据库文件:" + fullName + ",首先删除");
                boolean mark = filedb.delete();
                LogUtil.d("删除【" + fullName + "】是否成功:" + mark);
            }

            LogUtil.d("将数据库文件从手机ROM复制到SD卡:" + fullName);
            filedb.createNewFile();

            fin = new FileInputStream(oldpath + dbName);
            // The whole file is read into one buffer sized from available(), then written in a
            // single call.
            byte[] buff = new byte[fin.available()];
            fin.read(buff);

            fos = new FileOutputStream(filedb);
            fos.write(buff);
        } catch (Exception ex) {
            LogUtil.e("exception", ex);
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ex) {
                    LogUtil.e("fin.close() ioexception", ex);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    LogUtil.e("fos.close() ioexception", ex);
                }
            }
        }
    }

    /**
     * <pre>
     *      description: 检测目录是否存在，不存在，则进行建立
     * </pre>
     */
    private static void checkouForder(String forderDir) {
        File forderSqlite = new File(forderDir);
        if (!forderSqlite.exists()) {
            boolean mark = forderSqlite.mkdirs();
            LogUtil.d("新建目录:" + forderDir + mark);
        }
    }

    public static String getSDCardDBFolder() {
        // The trailing separator lets callers append a file name directly.
        return CommonUtil.getSDPath() + File.separator + "AhPowerMonitor" +
                File.separator + "db" + File.separator;
    }
}
