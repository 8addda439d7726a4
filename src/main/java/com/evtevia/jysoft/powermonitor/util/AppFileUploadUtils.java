/*
 * Uploads one local file as a multipart POST and reports the result to an UpLoadListener on the
 * main thread. run compresses the file, sends it through a private Volley queue, and blocks on a
 * RequestFuture until the JSON reply arrives. The thread must therefore be started with start(),
 * which keeps that wait off the main thread.
 */
package com.evtevia.jysoft.powermonitor.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.evtevia.jysoft.powermonitor.base.volley.multipart.MultiPartJSONObjectRequest;
import com.evtevia.jysoft.powermonitor.base.volley.multipart.MultiPartStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class AppFileUploadUtils extends Thread {
    private Context mContext;
    private String mPath;
    private String mUrl;
    private UpLoadListener mListener;
    private Map<String, String> mParams;
    /**
     * Bound to the main looper, so listener callbacks posted by onFail and onSuccess run on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public AppFileUploadUtils(Context context, String path, String url, Map<String, String> params, UpLoadListener listener) {
        this.mContext = context;
        this.mPath = path;
        this.mListener = listener;
        this.mUrl = url;
        this.mParams = params;
    }


    @Override
    public void run() {

        RequestQueue mSingleQueue = null;
        try {
            File file = new File(mPath);
            // A missing path reports failure at once, before any compression or network work.
            if(!file.exists()){
                onFail("文件不存在");
                return;
            }

            //压缩文件
            file = new Compressor(mContext).setMaxWidth(1080).setMaxHeight(1920).setQuality(100).compressToFile(file);

            mSingleQueue = Volley.newRequestQueue(mContext, new MultiPartStack());
            RequestFuture<JSONObject> futureJSON = RequestFuture.newFuture();
            // The future serves as both response and error listener, so a Volley error makes get()
            // throw and reach the catch block.
            MultiPartJSONObjectRequest multiPartJSONObjectRequest = new MultiPartJSONObjectRequest(Request.Method.POST, mUrl,futureJSON,futureJSON, mParams);
            multiPartJSONObjectRequest.addFileUpload("files", file);
            multiPartJSONObjectRequest.setShouldCache(false);
            mSingleQueue.add(multiPartJSONObjectRequest);
            JSONObject valuesJsonObject = futureJSON.get();
            String status = valuesJsonObject.optString("status");
            String message = valuesJsonObject.optString("message");
            // Status "0" passes the whole reply to onSuccess. "-102" only sends the token-invalid
            // broadcast and calls neither listener method. Any other status passes the message
            // field to onFail, which gets an empty string when the field is absent.
            if("0".equals(status)){
                onSuccess(valuesJsonObject);
            }else if("-102".equals(status)){
                mContext.sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.token.invalid"));
            }else{
                onFail(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // onUploadFail receives null when the exception carries no message.
            onFail(e.getMessage());
        } finally {
            if (mSingleQueue != null) {
                // Each upload builds its own queue, so it is stopped here once the reply or the
                // error is in.
                mSingleQueue.stop();
            }
        }

    }

    private void onFail(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onUploadFail(message);
                }
            }
        });
    }

    private void onSuccess(final JSONObject valuesJsonObject) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onUploadSuccess(valuesJsonObject);
                }
            }
        });
    }
}
