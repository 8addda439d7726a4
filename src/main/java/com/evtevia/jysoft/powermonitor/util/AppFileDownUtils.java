package com.evtevia.jysoft.powermonitor.util;

import android.os.Handler;
import android.os.Looper;

import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.constant.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在单独线程中把文件下载到 Constants.DOWNLOAD_PDF 目录。onDownLoadStart 在下载线程中回调，
 * 进度、成功和失败回调在主线程中执行。
 */
public class AppFileDownUtils extends Thread {
    private String mUrl;
    private String mFileName;
    private DownLoadListener mListener;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public AppFileDownUtils(String url, String fileName, DownLoadListener listener) {
        this.mUrl = url;
        this.mFileName = fileName;
        this.mListener = listener;
    }

    @Override
    public void run() {
        if (mListener != null) {
            mListener.onDownLoadStart();
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File dir = new File(Constants.DOWNLOAD_PDF);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // 先写入临时文件，下载完成后再改名，避免不完整的文件被当作已下载
            File tmpFile = new File(dir, mFileName + ".tmp");
            final File file = new File(dir, mFileName);

            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            // Both timeouts are in milliseconds. One bounds the connect, the other any 15 s
            // silence between reads, not the whole download.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            // Any status other than 200, including an unfollowed redirect, is reported as a
            // failure carrying the code.
            if (code != HttpURLConnection.HTTP_OK) {
                onFailed("下载失败:" + code);
                return;
            }
            // This is -1 when the server sends no length. Progress is then never reported, only
            // success or failure.
            int length = conn.getContentLength();
            is = conn.getInputStream();
            fos = new FileOutputStream(tmpFile);
            byte[] buf = new byte[4096];
            int count = 0;
            int lastProgress = -1;
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                count += len;
                if (length > 0) {
                    // Multiplying as long keeps count * 100 from overflowing int past about 21 MB.
                    // For example, 50,000,000 of 100,000,000 bytes gives 50.
                    int progress = (int) (count * 100L / length);
                    // A post happens only when the whole percentage changes, so the main thread
                    // gets at most about 101 progress posts.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        onProgress(progress);
                    }
                }
            }
            // The stream is closed and nulled before the rename, so the file isn't held open and
            // the finally block doesn't close it again.
            fos.close();
            fos = null;
            // The old copy is removed first because renameTo can fail onto an existing file. If
            // the rename still fails, the old file is already gone.
            if (file.exists()) {
                file.delete();
            }
            if (!tmpFile.renameTo(file)) {
                onFailed("保存文件失败");
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onDownLoadSuccess(file);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e("download Exception", e);
            onFailed(e.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                LogUtil.e("", e);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * All callbacks go through the same main-looper handler, so progress always arrives before
     * success or failure.
     */
    private void onProgress(final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDownLoading(progress);
                }
            }
        });
    }

    private void onFailed(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDownLoadFailed(msg);
                }
            }
        });
    }
}
