package com.melraro.va.app.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.melraro.android.mymodule.app2.R;
import com.melraro.va.TSTextureView;
import com.selravia.sdk.utils.VideoParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

/**主要功能：
 * 打开/关闭，开始/结束预览，拍照
 * 对视频或图片做编码
 * 存储视频或图片
 * 上传视频或图片
 *
 */
public abstract class CameraThread extends HandlerThread {

    public static final String tag = "CameraThread";

    protected static final int WHAT_START_RECORD = 2;
    protected static final int WHAT_STOP_RECORD = 3;
    protected static final int WHAT_READ_RECORD_STREAM = 4;
    protected static final int WHAT_OPEN_CAMERA = 1;
    protected static final int WHAT_START_PREVIEW = 2;
    protected static final int WHAT_STOP_PREVIEW = -2;
    protected static final int WHAT_RELEASE_CAMERA = -1;
    protected static final int WHAT_FEED_CAMERA = 4;
    protected static final int WHAT_AUTO_FOCUS = 5;
    protected static final int WHAT_INIT_ENCODER = 6;
    protected static final int WHAT_RELEASE_ENCODER = 7;
    protected static final int WHAT_SET_CAMERA_PARAM = 8;
    protected static final int WHAT_UNLOCK_CAMERA = 9;
    protected static final int WHAT_LOCK_CAMERA = 10;
    protected static final int WHAT_TAKE_PICTURE = 12;
    private static final int WHAT_SET_SIZE_NO_BLOCK = 11;
    private static final int WHAT_QUIT = 13;
    public static final int WHAT_BEGIN_FRAME_LOOP = 15;
    public static final int WHAT_REQUEST_KEY_FRAME = 16;
    public static final int WHAT_SET_CAMERA_ROTATION = 17;
    public static final int WHAT_END_FRAME_LOOP = -15;
    public static final int WHAT_READ_264_FROM_OMX = 18;

    public static final String KEY_CAMERA_COUNT = "key-camera-count";
    public static final String KEY_RESOLUTION = "KEY_RESOLUTION";
    public static final int ERROR_CONNECT_CAMERA_FAILED = 0x111;
    public static final String EXTRA_ERROR_DETAIL = "extra_message_detail";
    public static final int ERROR_TAKE_PICTURE = 0x112;
    public static final int ERROR_INIT_CODEC = 0x114;
    public static final int RESULT_STREAM_TO_SERVER_BEGIN = 0x115;
    public static final int RESULT_STREAM_TO_SERVER_END = 0x116;
    protected int mFrameCount;
    final protected int[] mSize = new int[2];
    protected int[] mTakePictureSize = { 1920, 1080 };

    protected int mCameraId;

    protected final int mFrameRate = 20;//Camera max frames per second
    protected int mBitRate = 150 * 1024;
    protected int mQuality = 0x05;
    protected int mDisplayOrientationDegree = 0;
    protected int mScreenRotation = 0;
    protected int mFrameRotateDegree = 0;
    protected int mJpegQuality = 80;
    protected boolean mForceSWEncode = false;
    protected Camera.AutoFocusCallback mAutoFocusCB = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // refocus again after 10 seconds
            NoLeakHandler handler = mHandler;
            if (handler != null) {
                handler.sendEmptyMessageDelayed(WHAT_AUTO_FOCUS, 10000L);
            }
        }

    };

    protected boolean mIsWaitingKeyFrm;

    protected Camera mCamera;
    protected SurfaceView mSurfaceView;//TODO: 可以用SurfaceTexture来替换
    protected NoLeakHandler mHandler;
    protected ResultReceiver mRR;
    protected ResultReceiver mRecordResultRR;

    protected volatile int mKeyFrmCount;
    protected boolean mFirstKeyfrmFethced;

    public CameraThread(String tag) {
        super(tag);
    }

    public CameraThread(String tag, int priority) {
        super(tag, priority);
    }

    public static final int getCameraCount(Context context) {
        int localCount = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt(
                CameraThread.KEY_CAMERA_COUNT, -1);
        if (localCount < 0) {
            localCount = Camera.getNumberOfCameras();
        }
        return localCount;
    }

    public void setAutoFocusCallback(Camera.AutoFocusCallback cb) {
        mAutoFocusCB = cb;
    }

    public void startThread(ResultReceiver rr) {
        Assert.assertTrue("call setCameraSize before!", mSize[0] != 0 && mSize[1] != 0);
        setResultReceiver(rr);
        start();
        Thread.yield();

        // wait until the handler has been created on the looper thread
        synchronized (this) {
            while (mHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setResultReceiver(ResultReceiver rr) {
        mRR = rr;
    }

    protected void reportError(int resultCode, Bundle resultData) {
        if (mRR != null) {
            mRR.send(resultCode, resultData);
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        initHandler();
        Assert.assertNotNull(mHandler);

        synchronized (this) {
            notify();
        }
    }

    public void stopThread() {
        Handler handle = mHandler;
        if (handle != null) {
            Message msg = handle.obtainMessage(WHAT_QUIT);
            msg.sendToTarget();
        }

        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean needHandleStream() {
        return true;
    }

    public void setCameraSize(int width, int height) {
        mSize[0] = width;
        mSize[1] = height;
    }

    public void setFrameRate(int frameRate) {
    }

    public void setBitRate(int bitRate) {
        if (bitRate == -1) {
            mBitRate = 150 * 1024;
        } else {
            mBitRate = bitRate;
        }
    }

    public void setDisplayRotationDegree(int degree) {
        mDisplayOrientationDegree = degree;
    }

    public void setVideoQuality(int quality) {
        mQuality = quality;
    }

    protected abstract void initHandler();

    public void talkOneShot(TakeShotCallback cb) {
        mTakeShotCallback = cb;
    }

    /** 开始打开摄像头，随后执行resume */
    public void startCamera(SurfaceView sf, int cameraId) {
        Handler handle = mHandler;
        if (handle != null) {
            Message msg = handle.obtainMessage(WHAT_OPEN_CAMERA, cameraId, 0);
            msg.sendToTarget();
            resumeCamera(sf);
        }
    }

    public void startCamera(TSTextureView sf, int cameraId) {
        Handler handle = mHandler;
        if (handle != null) {
            Message msg = handle.obtainMessage(WHAT_OPEN_CAMERA, cameraId, 0);
            msg.sendToTarget();
            resumeCamera(sf);
        }
    }

    public void resumeCamera(SurfaceView sf) {
        Handler handle = mHandler;
        if (handle != null) {
            mSurfaceView = sf;
            if (this instanceof PreviewThread) {
                Message msg = handle.obtainMessage(WHAT_LOCK_CAMERA);
                msg.sendToTarget();
                handle.obtainMessage(WHAT_START_PREVIEW).sendToTarget();
                handle.obtainMessage(WHAT_INIT_ENCODER).sendToTarget();
            }
            else {
                Message msg = handle.obtainMessage(WHAT_START_RECORD);
                msg.sendToTarget();
            }
        }
    }

    public void resumeCamera(TSTextureView sf) {
        Handler handle = mHandler;
        if (handle != null) {

            if (this instanceof PreviewThread) {
                Message msg = handle.obtainMessage(WHAT_LOCK_CAMERA);
                msg.sendToTarget();
                handle.obtainMessage(WHAT_START_PREVIEW).sendToTarget();
                handle.obtainMessage(WHAT_INIT_ENCODER).sendToTarget();
            }
            else {
                Message msg = handle.obtainMessage(WHAT_START_RECORD);
                msg.sendToTarget();
            }
        }
    }

    /** stops the preview (or the recording) */
    public void pauseCamera() {
        Handler handle = mHandler;
        if (handle != null) {
            if (this instanceof PreviewThread) {
                Message msg = handle.obtainMessage(WHAT_STOP_PREVIEW);
                msg.sendToTarget();

                handle.obtainMessage(WHAT_RELEASE_ENCODER).sendToTarget();
                handle.obtainMessage(WHAT_UNLOCK_CAMERA).sendToTarget();
            } else {
                Message msg = handle.obtainMessage(WHAT_STOP_RECORD);
                msg.sendToTarget();

            }

        }
    }

    public void stopCamera() {
        Handler handle = mHandler;
        if (handle != null) {
            pauseCamera();
            Message msg = handle.obtainMessage(WHAT_RELEASE_CAMERA);
            msg.sendToTarget();
        }
    }

    public void switchCamera(int newId, VideoParam param) {
        if (newId == mCameraId) {
            return;
        }

        if (newId == -1) {
            newId = 1 - mCameraId;
        }

        Handler handle = mHandler;
        if (handle != null) {
            if (this instanceof PreviewThread) {
                Message msg = handle.obtainMessage(WHAT_STOP_PREVIEW);
                msg.sendToTarget();

                msg = handle.obtainMessage(WHAT_RELEASE_CAMERA);
                msg.sendToTarget();

                msg = handle.obtainMessage(WHAT_OPEN_CAMERA, newId, 0, param);
                msg.sendToTarget();

                msg = handle.obtainMessage(WHAT_START_PREVIEW);
                msg.sendToTarget();
            } else {

                Message msg = handle.obtainMessage(WHAT_STOP_RECORD);
                msg.sendToTarget();
                msg = handle.obtainMessage(WHAT_RELEASE_CAMERA);
                msg.sendToTarget();
                msg = handle.obtainMessage(WHAT_RELEASE_ENCODER);
                msg.sendToTarget();
                msg = handle.obtainMessage(WHAT_INIT_ENCODER);
                msg.sendToTarget();

                msg = handle.obtainMessage(WHAT_OPEN_CAMERA, newId, 0, param);
                msg.sendToTarget();

                msg = handle.obtainMessage(WHAT_START_RECORD);
                msg.sendToTarget();
            }
        }
    }

    protected void switchCamera(int newId) {
        switchCamera(newId, null);
    }

    public void switchCamera() {
        switchCamera(-1);
    }

    /** take one shot be called in Preview status */
    public void takePicture(Camera.PictureCallback cb) {
        Handler handle = mHandler;
        if (handle != null) {
            if (this instanceof PreviewThread) {
                Message msg = handle.obtainMessage(WHAT_TAKE_PICTURE, cb);
                msg.sendToTarget();
            }
        }
    }

    protected void setParameters(Camera.Parameters param) {
        Handler handle = mHandler;
        if (handle != null) {
            Message msg = handle.obtainMessage(WHAT_SET_CAMERA_PARAM, param);
            msg.sendToTarget();
        }
    }

    protected Camera.Parameters getParameters() {
        Camera c = mCamera;
        return c != null ? c.getParameters() : null;
    }

    public Camera getCamera() {
        return mCamera;
    }

    protected void autoFocus() {
        autoFocus(0, 0);
    }

    protected void autoFocus(int x, int y) {
        Message msg = mHandler.obtainMessage(WHAT_AUTO_FOCUS, x, y);
        msg.sendToTarget();
    }

    public void tryFeedCamera() {
        tryFeedCamera(0L);
    }

    public void tryFeedCamera(long delay) {
        if (delay < 0L) {
            delay = 0L;
        }
        Handler handle = mHandler;
        if (handle != null && needHandleStream()) {
            if (this instanceof PreviewThread) {
                handle.removeMessages(WHAT_FEED_CAMERA);
                Message msg = handle.obtainMessage(WHAT_FEED_CAMERA);
                handle.sendMessageDelayed(msg, delay);
            } else {
                handle.removeMessages(WHAT_READ_RECORD_STREAM);
                Message msg = handle.obtainMessage(WHAT_READ_RECORD_STREAM);
                handle.sendMessageDelayed(msg, delay);
            }
        }
    }

    public static interface TakeShotCallback {
        public void onOneShot(Bitmap b);
    }

    protected TakeShotCallback mTakeShotCallback;

    static class NoLeakHandler extends Handler {

        WeakReference<CameraThread> mRef;

        public NoLeakHandler(CameraThread videoRunnable) {
            mRef = new WeakReference<CameraThread>(videoRunnable);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_RELEASE_ENCODER) {
                CameraThread ct = mRef.get();
                if (ct != null) {
                    synchronized (ct) {
                        ct.notify();
                    }
                }
            } else if (msg.what == WHAT_SET_SIZE_NO_BLOCK) {
                CameraThread ct = mRef.get();
                if (ct != null) {
                    int width = msg.arg1;
                    int height = msg.arg2;

                    ct.setCameraSize(width, height);
                }
            } else if (msg.what == WHAT_QUIT) {
                CameraThread ct = mRef.get();
                if (ct != null) {
                    ct.quit();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static final Camera openCameraOf(int cameraId) throws IOException {
        Camera camera;
        try {
            if (Build.VERSION.SDK_INT > 8) {
                int cameraNum = Camera.getNumberOfCameras();
                if (cameraNum < cameraId + 1) {
                    return null;
                } else {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    camera = Camera.open(cameraId);
                }
            } else {
                camera = Camera.open();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

        return camera;
    }

    public static final String MULTIP = "\u00D7";

    public static final boolean getCurrentCameraPreviewSize(Context context, int camera, int[] size) {

        String resolution = PreferenceManager.getDefaultSharedPreferences(context).getString(
                camera == 0 ? context.getString(R.string.key_resolution_inner_camera)
                        : context.getString(R.string.key_resolution_outter_camera), null);
        if (!TextUtils.isEmpty(resolution)) {
            if ("720P".equals(resolution)) {
                size[0] = 1280;
                size[1] = 720;
            } else if ("VGA".equals(resolution)) {
                size[0] = 640;
                size[1] = 480;
            } else if ("D1".equals(resolution)) {
                size[0] = 720;
                size[1] = 576;
            } else if ("CIF".equals(resolution)) {
                size[0] = 352;
                size[1] = 288;
            } else {
                return false;
            }
        } else {
            String value = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(
                    CameraThread.KEY_RESOLUTION, null);
            if (value != null) {
                String[] s = value.split(MULTIP);
                if (s.length != 2) {
                    return false;
                }

                try {
                    size[0] = Integer.parseInt(s[0]);
                    size[1] = Integer.parseInt(s[1]);

                    return true;
                } catch (Exception e) {
                }
            }

            return false;

        }

        return true;
    }

    public static final void saveCameraPreviewSize(Context context, int[] size) {
        SharedPreferences p = android.preference.PreferenceManager.getDefaultSharedPreferences(context);

        p.edit().putString(KEY_RESOLUTION, new StringBuffer().append(size[0]).append(MULTIP).append(size[1]).toString())
                .commit();

    }

    public static final String KEY_SUPPORTED_PREVIEW_SIZE = "key_supported_sizes";

    public static final String formatSupportedPreviewSize(Camera c, List<Camera.Size> outSizes) {
        Camera.Parameters param = c.getParameters();
        List<Camera.Size> s = param.getSupportedPreviewSizes();

        if (outSizes != null) {
            outSizes.addAll(s);
        }

        StringBuffer sb = new StringBuffer();
        for(Iterator<Camera.Size> iter = s.iterator();iter.hasNext();){
            Camera.Size size = iter.next();
            sb.append(size.width).append(MULTIP).append(size.height);
            if(iter.hasNext()){
                sb.append(";");
            }
        }

        return sb.toString();
    }

    public static final String[] parseSupportedPreviewSize(String formatSize) {
        return formatSize.split(";");
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height, int jpegQuality) {
        YuvImage yuvimage = new YuvImage(
                nv21,
                ImageFormat.NV21,
                width,
                height,
                null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, width, height), jpegQuality, baos);
        byte[] jdata = baos.toByteArray();
        BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
        bitmapFatoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length, bitmapFatoryOptions);

        return bmp;
    }

    public void setTakePictureSize(int w, int h) {
        mTakePictureSize[0] = w;
        mTakePictureSize[1] = h;
    }

    public void setFrameRotateDegree(int degree) {
        mFrameRotateDegree = degree;
    }

    public void setTakePictureQuality(int quality) {
        mJpegQuality = quality;
    }

    protected void maySave2AVI(ByteBuffer bb) {
    }

    private void setScreenRotation(int rotation) {
        mScreenRotation = rotation;
    }

    public void setVideoParam(VideoParam param) {
        int width = param.getIntParam("width", -1);
        int height = param.getIntParam("height", -1);
        setCameraSize(width, height);

        int w = param.getIntParam("take_picture_width", -1);
        int h = param.getIntParam("take_picture_height", -1);
        if (w != -1 && h != -1) {
            setTakePictureSize(w, h);
        }

        int q = param.getIntParam("quality", -1);
        if (q != -1) {
            this.setVideoQuality(q);
        }

        q = param.getIntParam("jpeg_quality", -1);
        if (q != -1) {
            this.setTakePictureQuality(q);
        }

        int f = param.getIntParam("frame_rate", -1);
        if (f != -1) {
            setFrameRate(f);
        }

        int b = param.getIntParam("bit_rate", -1);
        if (b != -1) {
            setBitRate(b);
        }

        int d = param.getIntParam("display_rotate_degree", -1);
        if (d != -1) {
            setDisplayRotationDegree(d);
        }

        int frameRotateDegree = param.getIntParam("frame_rotate_degree", 0);
        if (frameRotateDegree != 0) {
            setFrameRotateDegree(frameRotateDegree);
        }

        int screenRotation = param.getIntParam("screen_rotation", -1);
        if (screenRotation != -1) {
            setScreenRotation(screenRotation);
        }

        Boolean compatibility = (Boolean) param.getParam("encode_compatibility");
        if (compatibility != null) {
            setEncodeCompatibility(compatibility);
        } else {
            setEncodeCompatibility(false);
        }
    }

    private void setEncodeCompatibility(boolean b) {
        this.mForceSWEncode = b;
    }
}
