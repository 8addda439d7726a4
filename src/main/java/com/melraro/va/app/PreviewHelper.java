/*
 * Drives a camera preview thread for an Activity's SurfaceView and decides whether it also
 * streams. The constructor builds the video parameters from intent extras and preferences, and it
 * creates a ResultReceiver that reacts to camera-thread errors. startPreview either takes over a
 * thread that is already streaming, possibly one parked in MPUSDKManager by an earlier
 * stopPreview, and re-attaches it to the surface, or it starts a new thread through
 * handleRequestVideo. stopPreview either parks a streaming thread with a background service or
 * tears the thread down fully. Every method shares mCameraThread, which may be null, so most of
 * them check it first.
 */
package com.melraro.va.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.SurfaceView;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.TSChannel;
import com.melraro.va.app.camera.CameraThread;
import com.melraro.va.app.camera.PreviewThread;
import com.selravia.sdk.utils.VideoParam;

public class PreviewHelper {

    /**
     * Boolean intent extra copied into mStreaming; when true, the first handleRequestVideo also
     * begins the frame loop if an MPUSDKManager channel exists.
     */
    public static final String EXTRA_AUTO_STREAMING = "auto-streaming";
    private static final String TAG = "SNAPSHOT";
    private final Activity mContext;

    private PreviewThread mCameraThread;
    private final VideoParam mVideoParam;
    /**
     * Whether the next handleRequestVideo call from startPreview starts streaming; set from the
     * intent, and set to true again when stopPreview ends a thread that was streaming.
     */
    private boolean mStreaming;
    private SurfaceView mPreviewView;
    /**
     * Camera id from the "camera-id" intent extra, or else from preferences; it seeds the
     * "camera_id" video parameter.
     */
    private int mCameraId;
    private ResultReceiver mCameraRR;
    /**
     * Cached Handler for the camera thread's looper, used by getCameraCallback.
     */
    private Handler mHandler;

    public PreviewHelper(Activity context, SurfaceView previewView){
        mContext = context;
        mPreviewView = previewView;
        // The Handler built here binds to the constructing thread's looper, so onReceiveResult and
        // its dialogs run on that thread, not on the camera thread.
        mCameraRR = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // RESULT_PREVIEW_SIZE_INVALID carries the new preview size; it is saved first so
                // later size lookups see the new width and height.
                if (resultCode == PreviewThread.RESULT_PREVIEW_SIZE_INVALID) {
                    //保存预览尺寸
                    PreviewThread.saveCameraPreviewSize(mContext, new int[]{
                            resultData.getInt("extra_width"),
                            resultData.getInt("extra_height")});

                    //用保存的尺寸去匹配，决定输出视频区域大小
                    int nH = resultData.getInt("extra_height");
                    int nW = resultData.getInt("extra_width");
                    fixOutputVideoWindowSize(new int[]{nW, nH});
                    android.util.Log.i(TAG, String.format("camera preview size changed to :%d*%d", nW, nH));

                }else if(resultCode == CameraThread.ERROR_CONNECT_CAMERA_FAILED){
                    // This tears the thread down fully, so the next startPreview or
                    // handleRequestVideo must start it again.
                    mCameraThread.endFrameLoop();
                    mCameraThread.stopCamera();
                    mCameraThread.stopThread();
                    AlertDialog.Builder ab = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.app_name)
                            .setMessage("抱歉！打开摄像头失败,请检查是否有摄像头权限？")
                            .setPositiveButton(android.R.string.ok, null);
                    ab.show();
                }else if(resultCode == CameraThread.ERROR_INIT_CODEC){
                    // The message is read from resultData only when resultData is present, with a
                    // fixed text as fallback.
                    mCameraThread.stopCamera();
                    mCameraThread.stopThread();
                    String detail = resultData != null ? resultData.getString("extra_message_detail") : null;
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.app_name)
                            .setMessage(detail != null ? detail : "初始化编码库失败")
                            .setPositiveButton("确定", null)
                            .setCancelable(false)
                            .show();
                }else if(resultCode == CameraThread.ERROR_TAKE_PICTURE){
                    // This restarts the camera with id -1 after the frame loop ends, so
                    // preview resumes and only the photo is lost.
                    mCameraThread.endFrameLoop();
                    mCameraThread.stopCamera();
                    mCameraThread.startCamera(mPreviewView, -1);
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.app_name)
                            .setMessage("拍照失败")
                            .setPositiveButton("确定", null)
                            .setCancelable(false)
                            .show();
                }
            }
        };
        // mVideoParam must exist before initVideoParam fills it, and mStreaming is read from the
        // same intent.
        mVideoParam = new VideoParam();
        mStreaming = mContext.getIntent().getBooleanExtra(PreviewHelper.EXTRA_AUTO_STREAMING, false);
        initVideoParam();
    }

    protected void handleRequestVideo(boolean streaming) {
        // Precondition: mCameraThread is non-null, which startPreview ensures before calling this.
        PreviewThread cam = mCameraThread;
        // Frame rate and bit rate are written back through getIntParam, with 10 and 500 passed
        // only as its defaults, so values set by initVideoParam or setParam are kept.
        mVideoParam.putParam("frame_rate", mVideoParam.getIntParam("frame_rate", 10));
        mVideoParam.putParam("bit_rate", mVideoParam.getIntParam("bit_rate", 500));
        cam.setVideoParam(mVideoParam);
        int id = mVideoParam.getIntParam("camera_id", 0);
        // A live thread only has its camera stopped and reopened; a thread not yet running is
        // started with mCameraRR, so errors reach this helper before the camera opens.
        if (cam.isAlive()) {
            cam.stopCamera();
        } else {
            cam.startThread(mCameraRR);
        }
        cam.startCamera(mPreviewView, id);
        // Streaming needs both the MPUSDKManager singleton and its channel; if either is null, the
        // preview runs without a frame loop.
        if (streaming) {
            MPUSDKManager inst = MPUSDKManager.__instance__;
            if (inst != null) {
                TSChannel mpu = inst.mMPU;
                if (mpu != null) {
                    cam.beginFrameLoop(mpu);
                }
            }
        }
    }

    private void fixOutputVideoWindowSize(int[] ints) {

    }

    @Nullable
    public PreviewThread getCameraThread(){
        return mCameraThread;
    }

    /**
     * Receives the Camera, which may be null, from getCameraCallback on the camera thread.
     */
    public abstract static class GetCameraCallback {
        protected abstract void onCamera(@Nullable Camera camera);
    }
    /**
     * Returns false when no camera thread exists. The callback runs on the camera thread's looper,
     * and the Handler is made again whenever mCameraThread's looper differs from the one it is
     * bound to.
     */
    public boolean getCameraCallback(final GetCameraCallback callback){
        if(mCameraThread==null)
            return false;

        Looper looper = mCameraThread.getLooper();
        if (looper == null)
            return false;
        if(mHandler == null || mHandler.getLooper() != looper)
            mHandler = new Handler(looper);

        // The result is Handler.post's, which is false if the looper is quitting; the camera is
        // read when the Runnable runs, not when it is posted.
        return mHandler.post(new Runnable() {
            @Override
            public void run() {
                Camera camera = mCameraThread.getCamera();
                callback.onCamera(camera);
            }
        });
    }
    public void startPreview() {
        com.melraro.log.Log.i(TAG, "out video' surfaceCreated, CameraThread:" + mCameraThread);
        // Reuses a thread parked by stopPreview(true) and clears the manager's slot so only this
        // helper holds it; if none is parked, a new thread is created.
        if (mCameraThread == null) {
            MPUSDKManager inst = MPUSDKManager.__instance__;
            PreviewThread temp = inst!=null?inst.mTeampThread:null;
            com.melraro.log.Log.i(TAG, "out video' surfaceCreated, TheApp's temp CameraThread:" + temp);
            mCameraThread = temp;
            if (mCameraThread == null) {
                com.melraro.log.Log.i(TAG, "out video' surfaceCreated, create new PreviewThread");
                mCameraThread = MPUSDKManager.createCameraThreadInstance(mContext);
            } else {
                inst.mTeampThread = null;
                com.melraro.log.Log.i(TAG, "out video' surfaceCreated, clear TheApp'temp");
            }
        }
        com.melraro.log.Log.i(TAG, "out video' surfaceCreated, CameraThread streaming:"
                + mCameraThread.isStreaming());
        // A streaming thread is only re-pointed at this helper's receiver and surface: pause and
        // then resume move the preview onto mPreviewView, and the background service that held the
        // thread is stopped.
        if (mCameraThread.isStreaming()) {
            mCameraThread.setResultReceiver(mCameraRR);
            mCameraThread.pauseCamera();
            mCameraThread.resumeCamera(mPreviewView);
            Context c = mContext;
            Intent i = new Intent(c, BackgroundCameraService.class);
            c.stopService(i);
            com.melraro.log.Log.i(TAG, "out video' surfaceCreated, background service stoped.");
        } else {
            handleRequestVideo(mStreaming);
            com.melraro.log.Log.i(TAG, "out video' surfaceCreated, new thread requested to start");
        }
    }

    public void stopPreview(boolean background) {
        com.melraro.log.Log.i(TAG, "out video' surfaceDestroyed, CameraThread:" + mCameraThread);
        if (mCameraThread != null) {
            boolean streaming = mCameraThread.isStreaming();
            com.melraro.log.Log.i(TAG, "out video' surfaceDestroyed, CameraThread streaming:" + streaming + " isRemoving");
            // Streaming survives only when going to the background while the manager exists; the
            // thread is then parked in mTeampThread for startPreview to pick up.
            if (streaming && background) {
                //如果正在编码的就不中断它
                MPUSDKManager inst = MPUSDKManager.__instance__;
                if (inst!=null) {
                    inst.mTeampThread = mCameraThread;
                    mCameraThread.pauseCamera();
                    Intent s = new Intent(mContext, BackgroundCameraService.class);
                    mContext.startService(s);
                }
                // Cleared here so this helper no longer touches a thread it has handed off.
                mCameraThread = null;
                com.melraro.log.Log.i(TAG, "out video' surfaceDestroyed, background service start");
            } else {
                //不是正在编码的就结束它
                mCameraThread.setRecorder(null, null);
                mCameraThread.stopCamera();
                mCameraThread.endFrameLoop();
                mCameraThread.stopThread();
                mCameraThread = null;
                com.melraro.log.Log.i(TAG, "out video' surfaceDestroyed, CameraThread quit normally");
                // Remembers that streaming was on, so the next startPreview restarts it through
                // handleRequestVideo.
                if (streaming)
                    mStreaming = true;
            }
        }
    }

    public void switchCamera(){
        if (mCameraThread != null) {
            int camera_id = mVideoParam.getIntParam("camera_id", 0);
            // Toggles between ids 0 and 1, so 0 becomes 1 and 1 becomes 0; the new id is stored in
            // mVideoParam so a later handleRequestVideo opens the same camera.
            int newId = 1 - camera_id;
            mVideoParam.putParam("camera_id", newId);
            mCameraThread.switchCamera(newId, mVideoParam);
        }
    }

    public void setParam(String key, Object val){
        mVideoParam.putParam(key, val);
    }

    @TargetApi(8) @SuppressWarnings("deprecation")
    private void initVideoParam() {
        Intent intent = mContext.getIntent();
        // -1 marks the extra as absent; the preference under the current_camera_id resource key is
        // then used, defaulting to 0.
        mCameraId = intent.getIntExtra("camera-id", -1);
        if (mCameraId == -1) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            mCameraId = preferences.getInt(mContext.getString(R.string
                    .current_camera_id), 0);
        }
        mVideoParam.putParam("camera_id", mCameraId);
        mVideoParam.putParam("frame_rotate_degree", -1);
        int rotation = mContext.getWindowManager().getDefaultDisplay().getRotation();
        // getRotation returns 0 to 3 for quarter turns, so 90 * rotation logs degrees; for
        // example, 1 logs 90.
        android.util.Log.i(TAG, "device rotation is : " + (90 * rotation));
        mVideoParam.putParam("screen_rotation", rotation);
        int[] size = {0, 0};
        int bitrate = 0;
        int frame_rate = 0;
        boolean getted = CameraThread.getCurrentCameraPreviewSize(mContext, mCameraId, size);
        // With a saved preview size, width and height come from it and the bitrate is two per
        // pixel, e.g. 1280*720*2 = 1843200; the frame-rate preference defaults to 15.
        if (getted) {
            mVideoParam.putParam("width", size[0]);
            mVideoParam.putParam("height", size[1]);
            bitrate = size[0] * size[1] * 2;
            frame_rate = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(mContext)
                            .getString("0_F_IV_FrameRate", "15")
            );
        } else {
            // Without a saved size the frame is 640*480, with preference defaults of 10 fps and a
            // bitrate of 500000; parseInt throws if a preference string is not a number.
            mVideoParam.putParam("width", 640);
            mVideoParam.putParam("height", 480);
            frame_rate = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(mContext)
                            .getString("0_F_IV_FrameRate", String.valueOf(10))
            );
            bitrate = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(mContext)
                            .getString("0_F_IV_BitRate", String.valueOf(500000))
            );

        }
        // The intent extras EXTRA_BITRATE and EXTRA_FRAMERATE override the values from either
        // branch.
        bitrate = mContext.getIntent().getIntExtra("EXTRA_BITRATE", bitrate);
        frame_rate = mContext.getIntent().getIntExtra("EXTRA_FRAMERATE", frame_rate);
        mVideoParam.putParam("bit_rate", bitrate);
        mVideoParam.putParam("frame_rate", frame_rate);
        //拍照时分辨率
        mVideoParam.putParam("take_picture_height", 1080);
        mVideoParam.putParam("take_picture_width", 1920);
    }

    /**
     * Begins the frame loop on a thread that is already running; does nothing if the manager, its
     * channel or the thread is missing.
     */
    public void startStream() {
        MPUSDKManager inst = MPUSDKManager.__instance__;
        if(inst!=null){
            TSChannel mpu = inst.mMPU;
            if(mpu!=null && mCameraThread!=null){
                mCameraThread.beginFrameLoop(mpu);
            }
        }
    }
}
