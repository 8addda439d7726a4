/*
 * Tracks running downloads by URL so that the same file is not fetched twice at once. downloadFile
 * creates a DownloadTask only for a URL not already in the map, and records it only if the task
 * reports that it started. The task's success or failure callback removes the entry, after which
 * isDownloading returns false and the URL can be downloaded again. Every read and write of the map
 * is synchronized on the map itself.
 */
package com.evtevia.jysoft.powermonitor.service;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * PM下载管理器
 */
public class PmDownloadManager {

    private static PmDownloadManager downloadManager = null;

    private Map<String, DownloadTask> downloadTaskMap = new HashMap<String, DownloadTask>();

    /**
     * Creates the single shared instance on the first call; its map is the only record of running
     * downloads.
     */
    public static PmDownloadManager getInstance() {
        if (downloadManager == null) {
            downloadManager = new PmDownloadManager();
        }
        return downloadManager;
    }

    /**
     * 检查文件是否正在下载
     * @param url
     * @return
     */
    public boolean isDownloading(String url) {
        synchronized(downloadTaskMap) {
            return downloadTaskMap.containsKey(url);
        }
    }

    /**
     * 下载文件
     * @param context
     * @param url
     */
    public void downloadFile(Context context, final String url) {
        synchronized(downloadTaskMap) {
            if(!downloadTaskMap.containsKey(url)) {
                DownloadTask task = new DownloadTask(context, new DownloadTask.DownloadListener() {
                    // Progress is ignored; only completion matters, because it frees the URL key.
                    @Override
                    public void onProgress(String url, int downSize, int size) {

                    }

                    @Override
                    public void onSuccess(String url) {
                        synchronized(downloadTaskMap) {
                            downloadTaskMap.remove(url);
                        }
                    }

                    @Override
                    public void onFailure(String url, int status, String statusDesc) {
                        synchronized(downloadTaskMap) {
                            downloadTaskMap.remove(url);
                        }
                    }
                });
                // The entry is added only when downloadFile returns true; on false nothing is
                // recorded, so a later call for the same URL tries again.
                if(task.downloadFile(url)) {
                    downloadTaskMap.put(url, task);
                }
            }
        }
    }
}
