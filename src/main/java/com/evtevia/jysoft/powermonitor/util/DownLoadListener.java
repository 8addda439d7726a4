/*
 * Callbacks for a download's start, progress, resulting file or failure message.
 */
package com.evtevia.jysoft.powermonitor.util;

import java.io.File;

public interface DownLoadListener {
    void onDownLoadStart();

    void onDownLoading(int progress);

    void onDownLoadSuccess(File file);

    void onDownLoadFailed(String msg);
}
