// Stand-in for the Pgyer update SDK (com.pgyersdk.update.PgyUpdateManager), an outside service: it
// asks no server. register() reports no update unless a test sets one with setUpdate; then it hands
// the listener that version, and downLoadApk fetches the given URL into the app's cache, reporting
// progress, success (the file's Uri) or failure to the download listener. Callbacks run on the main
// thread; installApk hands the file to the host's package installer.
package com.pgyersdk.update;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pgyersdk.update.javabean.AppBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PgyUpdateManager {

    private static final String TAG = "PgyUpdateManager";
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static AppBean sUpdate;
    private static DownloadFileListener sDownloadListener;

    /** For tests: the version the next check finds (null: none). */
    public static void setUpdate(AppBean update) {
        sUpdate = update;
    }

    public static class Builder {

        private boolean mForced;
        private boolean mUserCanRetry;
        private boolean mDeleteHistroyApk;
        private UpdateManagerListener mUpdateListener;
        private DownloadFileListener mDownloadListener;

        public Builder setForced(boolean forced) {
            mForced = forced;
            return this;
        }

        public Builder setUserCanRetry(boolean userCanRetry) {
            mUserCanRetry = userCanRetry;
            return this;
        }

        public Builder setDeleteHistroyApk(boolean deleteHistroyApk) {
            mDeleteHistroyApk = deleteHistroyApk;
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            mUpdateListener = listener;
            return this;
        }

        public Builder setDownloadFileListener(DownloadFileListener listener) {
            mDownloadListener = listener;
            return this;
        }

        /** Checks for an update; the answer reaches the update listener on the main thread. */
        public void register() {
            sDownloadListener = mDownloadListener;
            final UpdateManagerListener listener = mUpdateListener;
            final AppBean update = sUpdate;
            if (listener == null) {
                return;
            }
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // checkUpdateFailed is never called here, since a check that asks no server
                    // cannot fail; the Pgyer SDK reports a failed check through it.
                    if (update == null) {
                        listener.onNoUpdateAvailable();
                    } else {
                        listener.onUpdateAvailable(update);
                    }
                }
            });
        }
    }

    public static void downLoadApk(final String url) {
        final DownloadFileListener listener = sDownloadListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = ActivityThread.currentApplication();
                    File file = new File(context.getCacheDir(), "update.apk");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    int total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        long done = 0;
                        int lastPercent = -1;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != lastPercent && percent < 100) {
                                lastPercent = percent;
                                progress(listener, percent);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                        conn.disconnect();
                    }
                    progress(listener, 100);
                    final Uri uri = Uri.fromFile(file);
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.downloadSuccessful(uri);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "download failed: " + url, e);
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.downloadFailed();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private static void progress(final DownloadFileListener listener, final int percent) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgressUpdate(percent);
                }
            }
        });
    }

    public static void installApk(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ActivityThread.currentApplication().startActivity(intent);
    }
}
