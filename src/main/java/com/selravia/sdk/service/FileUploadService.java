/*
 * Runs background file uploads. Callers add files to a static pending queue, and one loop thread
 * started by onStartCommand moves them into a static uploading list, hands each to a
 * RemoteFileUploader and keeps at most five in that list. Both collections are shared by the loop,
 * the uploader callbacks and outside callers, and the synchronized static methods guard them with
 * the class monitor. A file goes back to the queue when there is no storage cell or the uploader
 * reports code 3; it leaves the uploading list on code 4, on code 5, or when it has no config.
 * Uploads start only while the client is logged in.
 */
package com.selravia.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.filemanager.FileConfig;
import com.selravia.sdk.filemanager.MyCustomFile;
import com.selravia.sdk.filemanager.ProgressThread;
import com.selravia.sdk.filemanager.RemoteFileUploader;
import com.selravia.sdk.res.DomainNode;
import com.selravia.sdk.res.StorageCell;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FileUploadService extends Service {
    private static final String LOG_TAG = "FilesUploadService";
    public static final int MAX_CONCURRENT_UPLOADS = 5;
    private static final int RETRY_DELAY_MS = 200;
    /**
     * A file is enqueued only if it is in neither collection, as judged by MyCustomFile equality,
     * so a file never waits twice and never waits while it is uploading.
     */
    private static Queue<MyCustomFile> pendingFiles = new LinkedList<MyCustomFile>();
    private static ArrayList<MyCustomFile> uploadingFiles = new ArrayList<MyCustomFile>();

    private boolean started = false;
    private volatile boolean stopped = false;

    UploadLoopThread uploadThread = null;
    public FileUploadService() {
    }

    public synchronized static void enqueue(MyCustomFile myCustomFile) {
        if (isUploading(myCustomFile) || pendingFiles.contains(myCustomFile)) {
            return;
        }
        pendingFiles.offer(myCustomFile);
    }

    /**
     * Each file is enqueued under its own lock, so other threads may dequeue between files; null
     * or empty input is ignored.
     */
    public static void enqueueAll(List<MyCustomFile> myCustomFiles) {
        if (myCustomFiles == null || myCustomFiles.isEmpty())
            return;
        for (MyCustomFile myCustomFile : myCustomFiles) {
            enqueue(myCustomFile);
        }
    }

    /**
     * Moves the head of the queue into the uploading list in one locked step, and returns null
     * when the queue is empty.
     */
    public static synchronized MyCustomFile dequeue() {
        MyCustomFile myCustomFile = pendingFiles.poll();
        if (myCustomFile != null) {
            addUploadingFile(myCustomFile);
        }
        return myCustomFile;
    }

    public static synchronized boolean isQueueEmpty() {
        return pendingFiles.isEmpty();
    }

    public static synchronized int pendingCount() {
        return pendingFiles.size();
    }

    public static synchronized void addUploading(File file) {
        uploadingFiles.add(new MyCustomFile(file));
    }

    /**
     * Removal builds a new wrapper, so it takes out an entry only when MyCustomFile.equals matches
     * a fresh wrapper of the same File.
     */
    public static synchronized void removeUploading(File file) {
        uploadingFiles.remove(new MyCustomFile(file));
    }

    public static synchronized void addUploadingFile(MyCustomFile myCustomFile) {
        uploadingFiles.add(myCustomFile);
    }

    public static synchronized void removeUploadingFile(MyCustomFile myCustomFile) {
        uploadingFiles.remove(myCustomFile);
    }

    public static synchronized int uploadingCount() {
        return uploadingFiles.size();
    }

    public static synchronized boolean isUploading(MyCustomFile myCustomFile) {
        return uploadingFiles.contains(myCustomFile);
    }

    public class UploadLoopThread extends Thread {
        public UploadLoopThread() {
            setName(UploadLoopThread.class.getName());
        }

        @Override
        public void run() {
            // stopped is set in onDestroy, so the loop runs until the service is destroyed; it
            // also polls every 200 ms while offline.
            while (!stopped) {
                if (BaseApplication.getClient().isLogined()) {
                    // Drains until uploadNext returns null. That happens when the queue is empty
                    // or five uploads are in flight, and both of those paths sleep 200 ms first.
                    while (uploadNext() != null) {
                    }
                } else {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            super.run();
        }
    }

    public String uploadNext() {
        String uploadingFile = null;
        // With 5 files uploading, this only sleeps 200 ms and returns null. With 4, it dequeues
        // one, and the returned name shows that a file was taken, not that its upload started.
        if (FileUploadService.uploadingCount() < FileUploadService.MAX_CONCURRENT_UPLOADS) {
            MyCustomFile myCustomFile = dequeue();
            // uploadFile is called even when dequeue returned null, and its 200 ms sleep then
            // paces the polling of an empty queue.
            FileUploadService.uploadFile(FileUploadService.this, myCustomFile);
            if (myCustomFile != null) {
                uploadingFile = myCustomFile.toString();
            }
        } else {
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return uploadingFile;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "on destroy");
        // stopped is volatile, so the loop thread sees this write and leaves its outer loop after
        // the current drain.
        stopped = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(LOG_TAG, "onStartCommand");
        // started prevents a second loop thread when the service receives more start commands.
        // START_STICKY asks the system to recreate the service after it is killed.
        if (started) {
            Log.v(LOG_TAG, "已经启动，不再启动");
        } else {
            uploadThread = new UploadLoopThread();
            uploadThread.start();
            started = true;
        }
        return START_STICKY;
    }

    private static boolean uploadFile(final Context context, final MyCustomFile myCustomFile) {
        boolean uploadStarted = false;
        if (myCustomFile == null) {
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            StorageCell storageCell = DomainNode.getStorageCell(BaseApplication.getDomainNode());
            if (storageCell == null) {
                // The removal must come before enqueue, because enqueue skips a file that is still
                // in the uploading list. The class lock keeps the pair atomic against the other
                // synchronized methods.
                synchronized (FileUploadService.class) {
                    removeUploadingFile(myCustomFile);
                    enqueue(myCustomFile);
                }
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                final FileConfig fileConfig;
                // Only .avi, .mp3 and .jpg files load the config stored for their path. Any other
                // name, or a null config, drops the file from the uploading list without
                // re-queuing it.
                if (myCustomFile.file.getName().endsWith(".avi") || myCustomFile.file.getName().endsWith(".mp3")) {
                    fileConfig = FileConfig.loadConfigFile(myCustomFile.file.getPath());
                } else if (myCustomFile.file.getName().endsWith(".jpg")) {
                    fileConfig = FileConfig.loadConfigFile(myCustomFile.file.getPath());
                } else {
                    fileConfig = null;
                }
                if (fileConfig == null) {
                    FileUploadService.removeUploadingFile(myCustomFile);
                } else {
                    // alreadyUpload is saved as 2 before the worker starts, and it is set to 1
                    // only on code 5.
                    fileConfig.alreadyUpload = 2;
                    fileConfig.saveConfig();
                    ProgressThread uploader = new RemoteFileUploader(BaseApplication.getClient(),
                            fileConfig, (StorageCell) storageCell.GetNoDcCopy()) {
                        @Override
                        public void onStateChanged(int code) {
                            super.onStateChanged(code);
                            // code = 3, upload failed
                            if (code == 3) {
                                synchronized (FileUploadService.class) {
                                    FileUploadService.removeUploadingFile(myCustomFile);
                                    FileUploadService.enqueue(myCustomFile);
                                }
                            } else if (code == 4) {
                                // Code 4 only clears the uploading entry; the file is not
                                // re-queued.
                                FileUploadService.removeUploadingFile(myCustomFile);
                            } else if (code == 5) { // code: 5, upload finished
                                fileConfig.alreadyUpload = 1;
                                fileConfig.saveConfig();
                                myCustomFile.percent = 100;
                                FileUploadService.removeUploadingFile(myCustomFile);
                            }
                            // The callback receives every state code, including codes not handled
                            // above.
                            if (myCustomFile.uploadFileStateCallback != null) {
                                myCustomFile.uploadFileStateCallback.onEndUpload(code);
                            }
                        }

                        @Override
                        public void onProgress(long size, int percentage) {
                            if (myCustomFile.uploadFileStateCallback != null) {
                                myCustomFile.uploadFileStateCallback.onUploadProgress(size, percentage);
                            }
                        }

                    };
                    uploader.startWorker();
                    uploadStarted = true;
                }
            }
        }
        return uploadStarted;

    }

    /**
     * Returns true even when enqueue ignored the file because it was already pending or uploading.
     */
    public static boolean queueUpload(Context context, MyCustomFile file) {
        FileUploadService.enqueue(file);
        return true;
    }
}
