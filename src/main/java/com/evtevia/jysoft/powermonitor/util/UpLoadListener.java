/*
 * Callbacks that receive an upload's parsed JSON reply on success, or a message on failure.
 */
package com.evtevia.jysoft.powermonitor.util;

import org.json.JSONObject;

public interface UpLoadListener {

    /**
     * 上传成功
     *
     */
    void onUploadSuccess(JSONObject result);

    /**
     * 上传失败
     *
     * @param msg
     */
    void onUploadFail(String msg);
}
