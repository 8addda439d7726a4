/*
 * Starts one file download through the system DownloadManager and reports its outcome to a
 * listener. downloadFile checks the URL and storage, queues a request that writes to a ".tmp" file
 * in the record directory, and registers a content observer on the downloads provider. Each change
 * notification makes queryDownloadStatus look up the row for the stored downloadId and turn its
 * status into a progress, success or failure callback. The paused, successful and failed states
 * unregister the observer and remove the download entry; on success the ".tmp" suffix is dropped
 * first. Both paths share downloadId and the observer, so status queries only mean something after
 * downloadFile has queued a request.
 */
package com.evtevia.jysoft.powermonitor.service;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.PathUtil;

import java.io.File;

/**
 * One instance follows only its latest download, because each downloadFile call overwrites
 * downloadId and downloadObserver.
 */
public class DownloadTask {

    // 下载链接
    private String url;

    // 监听器
    private DownloadListener listener = null;

    // 下载ID
    private long downloadId = 0;

    // 下载管理器
    private DownloadManager dlMgr = null;

    // Context
    private Context mContext;

    // 下载内容URI
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    // 下载状态变化观察者
    private DownloadChangeObserver downloadObserver;

    public DownloadTask(Context context, DownloadListener listener) {
        mContext = context;
        this.listener = listener;
        // The same DownloadManager is used later to enqueue, query and remove the download.
        dlMgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * 下载文件方法
     * @param url
     * @return false 下载初始化失败
     */
    public boolean downloadFile(String url) {
        // Stays false unless the request is actually queued, so the caller can tell rejected input
        // from a started download.
        boolean status = false;
        LogUtil.d("download file:" + url);

        // Kept so the listener callbacks and the rename on success use the same URL, and so the
        // same file name.
        this.url = url;
        if (TextUtils.isEmpty(url)) {
            LogUtil.d("下载链接为空");
        } else if (!CommonUtil.checkAndTipExStorage(mContext)) {
            LogUtil.d("存储空间不足");
        } else {
            // The target name is the URL's file name plus ".tmp": a URL whose file name is "a.apk"
            // is written as "a.apk.tmp" in the record directory. The success branch rebuilds this
            // path to rename the file.
            File downLoadFile = new File(CommonUtil.getRecordDir() + File.separator + PathUtil.getUrlFileName(url) + ".tmp");

            Uri uri = Uri.parse(url);

            // The notification stays visible while the download runs, roaming is allowed, and the
            // entry is hidden from the system Downloads UI.
            DownloadManager.Request request = new DownloadManager.Request(uri).setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE).setAllowedOverRoaming(true)
                    .setDestinationUri(Uri.fromFile(downLoadFile)).setVisibleInDownloadsUi(false);

            //获取下载ID
            downloadId = dlMgr.enqueue(request);

            // 注册下载状态监听器
            downloadObserver = new DownloadChangeObserver(null);
            // notifyForDescendants is true, so a change to any download row under this URI
            // triggers onChange. The query then filters by this task's id.
            mContext.getContentResolver().registerContentObserver(CONTENT_URI, true, downloadObserver);

            status = true;
        }

        return status;
    }


    // 下载状态更新
    class DownloadChangeObserver extends ContentObserver {

        /**
         * The observer is created with a null handler, so onChange need not run on the main
         * thread. For that reason the Toasts below are posted to the main looper.
         */
        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The provider also notifies for other downloads, so the status is read again on every
            // call rather than taken from the notification.
            queryDownloadStatus();
        }
    }

    /**
     * 查询下载状态
     */
    private void queryDownloadStatus() {

        //处理下载状态
        DownloadManager.Query query = new DownloadManager.Query();
        // If this task's row has already been removed, moveToFirst fails and nothing is reported.
        query.setFilterById(downloadId);
        Cursor c = dlMgr.query(query);

        if (c != null && c.moveToFirst()) {

            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
            int columnTitle = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int columnSizeImdex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int columnDownloadImdex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

            String title = c.getString(columnTitle);
            // Sizes are read as int. The total is -1 until DownloadManager knows it, so onProgress
            // can receive a negative total.
            int size = c.getInt(columnSizeImdex);
            int downSize = c.getInt(columnDownloadImdex);
            final int reason = c.getInt(columnReason);

            StringBuilder sb = new StringBuilder();
            sb.append("title:").append(title).append("\n");
            sb.append("Downloaded:").append(downSize).append(" / ").append(size);

            LogUtil.d(sb.toString());

            switch (status) {
                // A pause counts as a final failure: the observer is unregistered and the download
                // removed, so it is never resumed, and the listener gets code -10.
                case DownloadManager.STATUS_PAUSED:
                    LogUtil.d("暂停:" + reason);
                    mContext.getContentResolver().unregisterContentObserver(downloadObserver);
                    dlMgr.remove(downloadId);
                    // 在主线程中提示
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                    if (listener != null) {
                        listener.onFailure(this.url, -10, "暂停下载");
                    }
                    break;
                // There is no break here, so a pending download falls through and reports progress
                // just like a running one.
                case DownloadManager.STATUS_PENDING:
                    LogUtil.d("挂起");
                    // 挂起时同样回调进度
                case DownloadManager.STATUS_RUNNING:
                    LogUtil.d("正在下载");
                    // Listener callbacks run directly on the thread that called onChange; unlike
                    // the toasts, they are not posted to the main looper.
                    if (listener != null) {
                        listener.onProgress(this.url, downSize, size);
                    }
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    LogUtil.d("下载完成");
                    // Unregistering first means later provider changes, including the removal
                    // below, trigger no further queries for this id.
                    mContext.getContentResolver().unregisterContentObserver(downloadObserver);

                    //更新文件名
                    File downLoadFile = new File(CommonUtil.getRecordDir() + File.separator + PathUtil.getUrlFileName(url) + ".tmp");

                    if (downLoadFile.exists()) {
                        String oldPath = downLoadFile.getAbsolutePath();
                        // Dropping the last four characters removes ".tmp", so ".../a.apk.tmp"
                        // becomes ".../a.apk". The result is only logged, and onSuccess is called
                        // even when the rename fails or the file is missing.
                        boolean suc = downLoadFile.renameTo(new File(oldPath.substring(0, oldPath.length() - 4)));
                        LogUtil.d("更新文件名是否成功：" + suc);
                    }
                    // Removed only after the rename: removing a download deletes its file.
                    dlMgr.remove(downloadId);

                    //回调监听
                    if (listener != null) {
                        listener.onSuccess(this.url);
                    }

                    break;
                // Handled like the paused case, but the toast depends on the reason: insufficient
                // space and a missing storage device each get their own message, and any other
                // reason gets the generic one. The listener gets code -11.
                case DownloadManager.STATUS_FAILED:
                    LogUtil.d("下载失败:" + reason);
                    mContext.getContentResolver().unregisterContentObserver(downloadObserver);
                    dlMgr.remove(downloadId);
                    // 在主线程中提示
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                                Toast.makeText(mContext, R.string.sd_card_no_free, Toast.LENGTH_LONG).show();
                            } else if (reason == DownloadManager.ERROR_DEVICE_NOT_FOUND) {
                                Toast.makeText(mContext, R.string.check_sd_card, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mContext, "下载失败，请稍后重试", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    if (listener != null) {
                        listener.onFailure(this.url, -11, "下载失败");
                    }
                    break;
            }

        }

        // The cursor is closed whether or not it held a row.
        if (c != null) {
            c.close();
        }
    }

    /**
     * 下载回调接口
     */
    public interface DownloadListener {
        /**
         * 下载进度回调接口
         * @param url
         * @param downSize
         * @param size
         */
        void onProgress(String url, int downSize, int size);

        /**
         * 下载成功回调接口
         * @param url
         */
        void onSuccess(String url);

        /**
         * 下载失败回调接口
         * @param url
         * @param status
         * @param statusDesc
         */
        void onFailure(String url, int status, String statusDesc);
    }
}
