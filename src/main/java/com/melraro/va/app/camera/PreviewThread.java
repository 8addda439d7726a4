/*
 * Drives an Android camera from a handler-backed thread, encodes its NV21 preview frames to H.264
 * and hands each encoded frame, behind a 40-byte header, to a remote TSChannel, an Mp4Recorder, or
 * both. Work arrives as messages that PreviewHandler turns into calls such as openCamera,
 * startPreview, acqureEncoder and beginFrameLoop, and several public methods re-post themselves
 * when called off that thread. With a MediaCodec in mMediaCodec, onPreviewFrame feeds the codec
 * and FrameThread drains its output. Otherwise onPreviewFrame encodes with TSVideoEncoder and
 * passes frames to FrameThread through mEncoded264, recycling buffers through mCached264.
 * stopPreview must clear mCameraData before the next startPreview, and static helpers pick the
 * encoder, preview size, picture size and frame-rate range.
 */
package com.melraro.va.app.camera;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melraro.android.library.YUVTransfer2;
import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.TSChannel;
import com.melraro.log.SL;
import com.melraro.va.Mp4Recorder;
import com.melraro.va.app.MPUSDKManager;
import com.melraro.va.app.MPUSdk;
import com.melraro.va.libs.TSVideoEncoder;
import com.selravia.sdk.utils.VideoParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import junit.framework.Assert;

/**
 * Public methods such as requestKeyFrame, setRotation and beginFrameLoop compare the calling
 * looper with mHandler's and re-post themselves as messages, so their camera and codec work runs
 * on the handler's thread. FrameThread and the broadcast receiver run on other threads and share
 * state with it.
 */
public class PreviewThread extends CameraThread {
    private static final String TAG = "CameraP";
    public static final boolean DEBUG = true;

    public final static int RESULT_PREVIEW_SIZE_INVALID = 1;
    public final static int RESULT_TAKE_PICTURE_SIZE_INVALID = 2;
    public final static int RESULT_CONNECT_CAMERA_ERROR = 3;
    public final static int RESULT_RECORD_ERROR = 4;
    /**
     * Bit flags OR-ed into mLoopType. With both a channel and a recorder attached it holds 1 | 16
     * = 17, and setRecorder(null) clears only the 16 bit.
     */
    public static final int WRITE_FRAME_REMOTE_CHANNEL = 1; //write to remote channel
    public static final int WRITE_FRAME_LOCAL_PATH = 16; //write to mp4 file

    static final int PRIVATE_DATA_LENGTH = 12;
    static final int VIDEO_DATA_LENGTH = 16;

    public static final String EXTRA_WIDTH = "extra_width";
    public static final String EXTRA_HEIGHT = "extra_height";

    public static final String MIME_TYPE_VIDEO_AVC = "video/avc";
    private static final String MX2_AVC_ENCODER = "AVCEncoder";

    protected final Context mContext;
    protected final Camera.CameraInfo mCameraInfo;

    protected static final int MSG_PREVIEW_FRAME_FETCHED = 1000;
    protected static final int MSG_PREVIEW_FRAME_REQUESTED = 1001;

    /**
     * Holds a MediaCodec while the hardware encoder runs. While it is null, onPreviewFrame encodes
     * with the TSVideoEncoder in mEncoder, and FrameThread reads frames from mEncoded264 instead
     * of the codec output.
     */
    protected volatile Object mMediaCodec;
    /**
     * Input color format of the hardware encoder, set from getColorFormat in tryInitHWEncoder.
     * onPreviewFrame converts each NV21 frame to it and picks the yuvRotate layout from it.
     */
    protected int mColorFormat;

    private TSChannel mChannel;
    private int mLoopType;

    private Mp4Recorder mMp4Recoder;

    /**
     * Held weakly so that registering a callback does not keep its owner reachable. It is read
     * under the same lock as its setter.
     */
    private WeakReference<OnModifyCameraParameterCallback> mModifyCameraParameterCB;

    /**
     * for software encoder
     */
    private TSVideoEncoder mEncoder;

    /**
     * Milliseconds per frame, 50 by default (20 fps). FrameThread sleeps three quarters of it
     * after each successful channel write, and setFrameRate recomputes it.
     */
    protected int mTimePerFrame;

    /**
     * The running frame loop, or null. isStreaming tests it, and clearing it is what makes
     * FrameThread.run leave its loop.
     */
    protected FrameThread mReadThread;

    protected short mFrameIdx;
    protected long mLastRequestFrameTime;

    /**
     * The last buffer startPreview queued with the camera. onPreviewFrame processes only frames
     * delivered in this exact array, and null (after stopPreview) makes it drop every frame.
     */
    byte[] mCameraData = null;
    /**
     * Scratch copy of a frame for the hardware path, sized from the first frame after a preview
     * start. stopPreview clears it, so a new preview size gets a new array.
     */
    byte[] mBufferReuse = null;

    private OrientationEventListener mEventListener;
    private BroadcastReceiver mReceiver;
    private final AddVideoOverlay mOverlay;
    private boolean mWaitingForNextKeyFrame = false;

    public PreviewThread(Context context, String name, int priority) {
        super(name, priority);
        // Keeping the application context means this object never holds the caller's own context,
        // such as an activity.
        mContext = context.getApplicationContext();
        // CameraInfo needs GINGERBREAD. With null here, openCamera and getAdaptedRotateDegree fall
        // back to the screen rotation and the camera id alone.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mCameraInfo = new Camera.CameraInfo();
        } else {
            mCameraInfo = null;
        }

        // 50 ms per frame matches 20 fps, the rate tryInitHWEncoder configures and every frame
        // header carries.
        mTimePerFrame = 50;

        mOverlay = new AddVideoOverlay(mContext);

    }

    public PreviewThread(Context context) {
        this(context, "PreviewThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
    }

    /**
     * Routes each message to the PreviewThread method of the same purpose, all on the handler's
     * looper.
     */
    static class PreviewHandler extends NoLeakHandler {

        public PreviewHandler(CameraThread videoRunnable) {
            super(videoRunnable);
        }

        /**
         * The thread is reached through mRef. If get returns null, the message is dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            PreviewThread pt = (PreviewThread) mRef.get();
            if (pt == null)
                return;

            switch (msg.what) {
                case WHAT_OPEN_CAMERA:
                    try {
                        // obj optionally carries a VideoParam applied before opening, and arg1 is
                        // the camera id, where -1 makes openCamera reuse mCameraId. A failure to
                        // open is reported as ERROR_CONNECT_CAMERA_FAILED with the exception text
                        // under extra_message_detail.
                        if (msg.obj != null) {
                            pt.setVideoParam((VideoParam) msg.obj);
                        }
                        int cameraId = msg.arg1;
                        pt.openCamera(cameraId);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_message_detail", e.getMessage());
                        pt.reportError(ERROR_CONNECT_CAMERA_FAILED, bundle);
                    }
                    break;
                // Focus is posted one second after the preview starts. Stopping the preview removes
                // this pending focus so it cannot fire on a stopped camera.
                case WHAT_START_PREVIEW: // start preview, then focus a second later
                    pt.startPreview();
                    sendEmptyMessageDelayed(WHAT_AUTO_FOCUS, 1 * 1000);
                    break;
                case WHAT_AUTO_FOCUS:
                    pt.focusCamera(msg.arg1, msg.arg2);
                    break;
                case WHAT_FEED_CAMERA:
                    pt.feedCamera();
                    break;
                case WHAT_RELEASE_CAMERA:
                    pt.releaseCamera();
                    break;
                case WHAT_STOP_PREVIEW:
                    removeMessages(WHAT_AUTO_FOCUS);
                    pt.stopPreview();
                    break;
                case WHAT_INIT_ENCODER:
                    // When the encoder cannot be created, ERROR_INIT_CODEC is reported and the
                    // camera is released as well, so a later preview start needs the camera opened
                    // again.
                    try {
                        pt.acqureEncoder();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Bundle b = new Bundle();
                        b.putString("extra_message_detail", e.getMessage());
                        pt.reportError(ERROR_INIT_CODEC, b);
                        pt.releaseCamera();
                    }
                    break;
                case WHAT_RELEASE_ENCODER:
                    pt.releaseEncoder();
                    break;
                case WHAT_SET_CAMERA_PARAM:
                    // msg.obj carries a complete Camera.Parameters that replaces the camera's
                    // current ones. With no camera open, the handler returns before
                    // super.handleMessage.
                    Camera c = pt.mCamera;
                    if (c != null) {
                        Camera.Parameters param = (Camera.Parameters) msg.obj;
                        c.setParameters(param);
                        break;

                    } else {
                        return;
                    }

                case WHAT_BEGIN_FRAME_LOOP:
                    pt.beginFrameLoop();
                    break;
                case WHAT_END_FRAME_LOOP:
                    pt.endFrameLoop();
                    break;
                case WHAT_READ_264_FROM_OMX: // preview frame fetched
                    pt.onRead264FromOmx();
                    break;
                case WHAT_TAKE_PICTURE:
                    Camera.PictureCallback jpegCB = (Camera.PictureCallback) msg.obj;
                    pt.takePicture(jpegCB);
                    break;

                case WHAT_REQUEST_KEY_FRAME:
                    pt.requestKeyFrame();
                    break;
                case WHAT_SET_CAMERA_ROTATION:
                    pt.setRotation(msg.arg1);
                    break;
                default:
                    break;
            }
            // Every handled message also reaches the base handler here, apart from the early
            // returns above.
            super.handleMessage(msg);
        }
    }

    /**
     * startPreview installs this callback with setPreviewCallbackWithBuffer, so the camera
     * delivers frames only into arrays queued with addCallbackBuffer, and each array has to be
     * queued again to be reused.
     */
    protected Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

        // Rotation scratch, kept across frames and reallocated only when the frame length changes.
        // yuvRotate works in place, so the frame is copied here first, which in the software path
        // keeps the camera's own array unrotated.
        byte[] buffer;

        // Called on the camera's callback thread. The buffer is handed back to the camera only
        // after the frame has been copied or encoded; the hardware path copies it into
        // mBufferReuse before the format conversion overwrites it in place.
        @TargetApi(16)
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A null mCameraData means stopPreview has run, so late frames are dropped without
            // being re-queued.
            if (mCameraData == null)
                return;
            // Only the array held in mCameraData is processed and re-queued. A frame delivered in
            // any other array returns here without addCallbackBuffer.
            if (mCameraData != data)
                return;
            final byte[] frame = data;
            if (camera != null && data != null) {
                // The take-shot callback is cleared before it runs, so it fires for one frame
                // only. It receives nv21ToBitmap's result for this frame at the preview size and
                // mJpegQuality.
                TakeShotCallback cb = mTakeShotCallback;
                if (cb != null) {
                    mTakeShotCallback = null;
                    cb.onOneShot(nv21ToBitmap(data, mSize[0], mSize[1], mJpegQuality));
                }
            } else {
                return;
            }
            // Allocated lazily to the first frame's length and kept until stopPreview, so a steady
            // preview makes no per-frame allocation here.
            if (mBufferReuse == null) {
                mBufferReuse = new byte[data.length];
            }

            // Without a running FrameThread nothing consumes encoded frames, so only the one-shot
            // callback and the buffer re-queue happen.
            if (isStreaming()) {
                long timestamp = System.currentTimeMillis();

                // The codec is used under its own monitor while an input buffer is filled and
                // queued.
                if (mMediaCodec != null) {
                    final MediaCodec mediaCodec = getMediaCodec();
                    synchronized (mediaCodec) {
                        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                        long now = System.currentTimeMillis();
                        // A timeout of 0 makes the dequeue non-blocking. When the encoder has no
                        // free input buffer the frame is simply not encoded, and the camera buffer
                        // is still re-queued at the end.
                        int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
                        if (inputBufferIndex >= 0) {
                            System.arraycopy(data, 0, mBufferReuse, 0, data.length);
                            data = mBufferReuse;

                            // Planar frames become I420 and semi-planar ones go through
                            // nV21To420SP. For the other two formats getColorFormat can return,
                            // the NV21 bytes are passed on unconverted.
                            if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                                YUVTransfer2.yuvConvert(data, mSize[0], mSize[1], YUVTransfer2.NV21_TO_I420);
                            } else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                                YUVTransfer2.nV21To420SP(data, mSize[0], mSize[1]);
                            }
                            // A 90 or 270 degree rotation swaps the encoded dimensions, so a
                            // 640x480 preview rotated by 90 is queued as 480x640, matching the
                            // size tryInitHWEncoder configured. Rotations of 0 and 180 leave the
                            // frame as it is here.
                            int degree = getAdaptedRotateDegree();
                            int width = mSize[0];
                            int height = mSize[1];
                            if (degree % 180 != 0) {
                                if (buffer == null || buffer.length != data.length) {
                                    buffer = new byte[data.length];
                                }
                                System.arraycopy(data, 0, buffer, 0, buffer.length);
                                data = buffer;
                                // The layout flag is 0 for planar and 1 otherwise, so the chroma
                                // planes are rotated the way yuvRotate expects for the converted
                                // data.
                                PreviewThread.yuvRotate(data, mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ? 0 : 1, mSize[0], mSize[1], degree);
                                width = mSize[1];
                                height = mSize[0];
                            }
                            // The overlay is drawn after rotation, at the width and height the
                            // encoder receives.
                            addOverlay2YUV(data, width, height);
                            //request key frame
                            boolean requestKeyFrm = mKeyFrmCount > 0;

                            if (requestKeyFrm) {
                                mKeyFrmCount--;
                                if (DEBUG) {
                                    Log.e("CameraThread", "request key frame!");
                                }
                            }
                            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                            inputBuffer.clear();
                            // Copies at most the input buffer's capacity, so an input buffer
                            // smaller than the frame receives a truncated frame rather than
                            // overflowing. The presentation time is System.nanoTime in
                            // microseconds.
                            int length = Math.min(inputBuffer.capacity(), data.length);
                            inputBuffer.put(data, 0, length);
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, length, System.nanoTime() / 1000, 0);
                        }
                    }

                } else {
                    // Software path: TSVideoEncoder encodes synchronously on this thread, and the
                    // result travels to FrameThread through mEncoded264.
                    FrameThread thread = mReadThread;
                    TSVideoEncoder enc = mEncoder;
                    if (enc != null) {

                        // A one-element array carries the key-frame request into encode. Its value
                        // after encode becomes the key flag that swcodec writes.
                        byte[] requestKeyFrm = new byte[1];
                        if (mKeyFrmCount > 0) {
                            Log.e("CameraThread", "request key frame!");
                            mKeyFrmCount--;
                            requestKeyFrm[0] = 1;
                        }

                        // encode reports the encoded byte count in outlen[0].
                        int[] outlen = new int[]{0};
                        int[] size = new int[]{mSize[0], mSize[1]};
                        int degree = getAdaptedRotateDegree();

                        if (degree % 180 != 0) {
                            if (buffer == null || buffer.length != data.length) {
                                buffer = new byte[data.length];
                            }
                            System.arraycopy(data, 0, buffer, 0, buffer.length);
                            data = buffer;
                            PreviewThread.yuvRotate(data, 1, mSize[0], mSize[1], degree);
                            size[0] = mSize[1];
                            size[1] = mSize[0];
                        }
                        addOverlay2YUV(data, size[0], size[1]);

                        // Reuses a buffer that FrameThread handed back through offerCache. A fresh
                        // one holds width*height bytes (307200 for 640x480) and is little-endian,
                        // the byte order swcodec's header fields are written in.
                        ByteBuffer h264 = pollCache();
                        if (h264 == null) {
                            h264 = ByteBuffer.allocate(mSize[0] * mSize[1]);
                            h264.order(ByteOrder.LITTLE_ENDIAN);
                        } else {
                            if (h264.capacity() < outlen[0] + 40) {
                                h264 = ByteBuffer.allocate(h264.capacity() * 2);
                                h264.order(ByteOrder.LITTLE_ENDIAN);
                            } else {
                                h264.clear();
                            }
                        }
                        long before = System.currentTimeMillis();
                        // the encoded data goes after the 40-byte frame header
                        int r = enc.encode(data, 0, h264.array(), 40, outlen, requestKeyFrm);


                        // Only a positive result produces a frame. The payload window becomes [40,
                        // 40 + outlen), then swcodec fills the header and rewinds to 0, so the
                        // queued buffer spans header plus payload.
                        if (r > 0) {
                            h264.position(40);
                            h264.limit(40 + outlen[0]);
                            swcodec(h264, requestKeyFrm[0], timestamp);
                            try {
                                // offerFrameToBuffer pumps the recorder and then blocks on
                                // mEncoded264.put while ten frames are already queued, which
                                // stalls this callback until FrameThread takes one.
                                offerFrameToBuffer(h264);
                            } catch (InterruptedException e) {
                                e.printStackTrace();

                            }
                        }
                    }
                }
            }
            // Reached on every path past the null checks, including a dropped or failed encode, so
            // the camera gets its buffer back.
            camera.addCallbackBuffer(frame);
        }
    };

    /**
     * Writes one NV21 preview frame as a JPEG at quality 80 into MPUSDKManager.sPictureRoot, named
     * after the current time in the MM-dd HH.mm.ss pattern. Any exception is only logged, and
     * nothing tells the caller the path.
     */
    @TargetApi(8)
    private static void takePicture(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小
        final int w = size.width;  //宽度
        final int h = size.height;
        final int imageFormat = ImageFormat.NV21;
        YuvImage image = null;
        try {
            image = new YuvImage(data, imageFormat, w, h, null);

            if (image != null) {
                File dir = new File(MPUSDKManager.sPictureRoot);
                if (!dir.exists()) {
                    if (dir.mkdirs()) {

                    }
                }
                String sformat = "MM-dd HH.mm.ss";
                SimpleDateFormat sdf = new SimpleDateFormat(sformat);
                String path = String.format("%s/%s.jpg", MPUSDKManager.sPictureRoot, sdf.format(new Date()));

                FileOutputStream fileOutStream = new FileOutputStream(path);
                image.compressToJpeg(new Rect(0, 0, w, h), 80, fileOutStream);
                fileOutStream.flush();
                fileOutStream.close();
            }
        } catch (Exception ex) {
            Log.e("Sys", "Error:" + ex.getMessage());
        }
    }


    /**
     * True for characters in the CJK ideograph, CJK symbol and punctuation, halfwidth/fullwidth
     * form and general punctuation blocks. An em dash (U+2014) therefore counts as well as a Han
     * character, while ASCII letters do not.
     */
    private static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }

    /**
     * Draws the overlay into the YUV bytes in place. Callers pass the post-rotation width and
     * height.
     */
    private void addOverlay2YUV(byte[] data, int w, int h) {
        mOverlay.onVideo(data, w, h);
    }

    /**
     * pollCache and offerCache form the software path's buffer pool: FrameThread returns sent
     * buffers, and onPreviewFrame takes them back. poll returns null when the pool is empty, and
     * offer drops a buffer when ten are already pooled.
     */
    protected ByteBuffer pollCache() {
        return mCached264.poll();
    }

    protected void offerCache(ByteBuffer buffer) {
        mCached264.offer(buffer);
    }

    /**
     * Encoded software frames waiting for FrameThread. Both queues hold at most ten buffers and
     * are cleared when the frame loop ends.
     */
    protected ArrayBlockingQueue<ByteBuffer> mEncoded264 = new ArrayBlockingQueue<ByteBuffer>(10);
    private ArrayBlockingQueue<ByteBuffer> mCached264 = new ArrayBlockingQueue<ByteBuffer>(10);

    /**
     * The recorder receives each software frame on the camera callback's thread, while FrameThread
     * pumps hardware frames. Both use the lock on this object that setRecorder takes.
     */
    protected void offerFrameToBuffer(ByteBuffer buffer) throws InterruptedException {
        synchronized (PreviewThread.this) {
            if (mMp4Recoder != null) {
                int r;
                // The offset and length include the 40-byte header. The timestamp passed is the
                // little-endian int at byte 4, which swcodec filled with the millisecond clock
                // cast to int.
                r = mMp4Recoder.pumpVideoFrame(buffer.array(), buffer.position(), buffer.remaining(), buffer.getInt(4));
                // A result of -5 counts as success. Any other non-zero result sends
                // RESULT_RECORD_ERROR once and drops mRecordResultRR, so further failures of the
                // same recording stay silent.
                if (r == -5) {
                    r = 0;
                }
                if (r != 0) {
                    if (mRecordResultRR != null) {
                        mRecordResultRR.send(RESULT_RECORD_ERROR, null);
                        mRecordResultRR = null;
                    }
                }
            }
        }
        // Queued after leaving the lock, so a full queue blocks without holding the monitor that
        // FrameThread needs before its take.
        mEncoded264.put(buffer);
    }

    /**
     * Copy of the codec's configuration output from hwcodec, inserted after the header of every
     * hardware key frame.
     */
    private ByteBuffer mSpspps;

    /**
     * Writes the 40-byte little-endian header in front of a software frame. Bytes 0-3 hold the
     * seconds and bytes 4-7 the milliseconds of timeStamp cast to int, and byte 8 holds the key
     * flag. Bytes 12-15 hold width and height, 16-17 the value 1, 18 the frame rate 20, 19 zero,
     * 20-27 zero, 28 the format code 4 and 29 the 180-degree flag. hwcodec writes the same layout.
     */
    private void swcodec(ByteBuffer x264, byte keyFrame, long timeStamp) {
        x264.position(0);
        x264.putInt((int) (timeStamp / 1000));
        x264.putInt((int) (timeStamp));
        x264.put(keyFrame);//get key frm info
        // These relative reads skip bytes 9 to 11 without writing them.
        x264.get();
        x264.getShort();
        int degree = getAdaptedRotateDegree();
        boolean swap_width_height = degree % 180 != 0;
        // Width and height are those after rotation, so 640x480 at 90 degrees becomes 480 wide and
        // 640 high, matching what initSWEncoder created the encoder with.
        short width = (short) (swap_width_height ? mSize[1] : mSize[0]);
        short height = (short) (swap_width_height ? mSize[0] : mSize[1]);
        x264.putShort(width);
        x264.putShort(height);
        x264.putShort((short) 1);
        x264.put((byte) 20);//frame rate
        x264.put((byte) 0);//reserved
        x264.putInt(0);//lng: for audio
        x264.putInt(0);//for audio
        x264.put((byte) 4);//video format 0x04:h264
        // Only 180 sets the flag, because 90 and 270 are rotated into the pixels by yuvRotate,
        // while 180 leaves the pixels unrotated.
        x264.put((byte) (degree == 180 ? 1 : 0));//the video angle if current video frame need rotate.

        // Rewinds so the consumer reads from the header. The limit set by the caller stays at the
        // payload end.
        x264.position(0);
    }

    /**
     * Along with the base start, listens on the local broadcast bus for key-frame requests,
     * quality changes, channel logout and the plugin insert state. stopThread unregisters the
     * receiver.
     */
    @Override
    public void startThread(ResultReceiver rr) {
        super.startThread(rr);
        IntentFilter inf = new IntentFilter("ACTION_REQUEST_KEYFRAME");
        inf.addAction("ACTION_VIDEO_QUALITY_CHANGED");
        inf.addAction("com.melraro.android.mpu.ACTION_CHENNEL_LOGOUT");
        inf.addAction("action-F-plugin-insert-state-changed");
        // LocalBroadcastManager delivers on the main thread, so these calls, including the join
        // inside endFrameLoop, run there rather than on the camera thread.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("ACTION_REQUEST_KEYFRAME")) {
                    PreviewThread.this.requestKeyFrame();
                } else if (intent.getAction().equals("ACTION_VIDEO_QUALITY_CHANGED")) { //adjust flux

                    // A missing EXTRA_BITRATE defaults to 500000 bps. resetEncoder receives 20 fps
                    // in every case.
                    int newFluxBps = intent.getIntExtra("EXTRA_BITRATE", 500000);

                    int fps = intent.getIntExtra("EXTRA_FRAMERATE", 10);
                    fps = 20;
                    try {
                        PreviewThread.this.resetEncoder(newFluxBps, fps);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals("com.melraro.android.mpu.ACTION_CHENNEL_LOGOUT")) {
                    // Logout tears down in order: camera stopped, frame loop joined, then the
                    // thread stopped, which also unregisters this receiver.
                    PreviewThread.this.stopCamera();
                    endFrameLoop();
                    stopThread();
                } else if (intent.getAction().equals("action-F-plugin-insert-state-changed")) {
                    // The camera switches when its id disagrees with the plugin state: camera 0
                    // with the plugin inserted, or any other id with it removed, triggers
                    // switchCamera. The other two combinations leave it alone.
                    boolean inserted = intent.getBooleanExtra("extra-F-plugin-inserted", false);
                    boolean changeCamera = false;
                    if (mCameraId == 0 && inserted) {
                        changeCamera = true;
                    } else if (mCameraId != 0 && !inserted) {
                        changeCamera = true;
                    }
                    if (changeCamera) {
                        switchCamera();
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, inf);
    }

    /**
     * Casts the untyped field. Callers check mMediaCodec for null first.
     */
    public MediaCodec getMediaCodec() {
        return (MediaCodec) mMediaCodec;
    }

    @Override
    public void stopThread() {
        // Unregistered before the base stop, so no broadcast reaches the receiver while the thread
        // shuts down.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.stopThread();
    }

    /**
     * When called off the camera looper, it re-posts itself as WHAT_REQUEST_KEY_FRAME. With the
     * hardware codec on KITKAT+ it only logs; otherwise it arms a single key-frame request through
     * mKeyFrmCount.
     */
    public void requestKeyFrame() {
        // On the handler's own looper the request acts at once. From any other thread it is posted
        // as WHAT_REQUEST_KEY_FRAME.
        if (Looper.myLooper() == mHandler.getLooper()) {
            // tryInitHWEncoder configures a one-second I-frame interval, so on KITKAT+ the next
            // key frame is expected from the codec within about a second.
            if (mMediaCodec != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (DEBUG) Log.i(TAG, "key frame will come soon.");
            } else {
                // Set to 1, not incremented, so several requests before the next encoded frame
                // collapse into one.
                mKeyFrmCount = 1;
            }
        } else {
            Message msg = mHandler.obtainMessage(WHAT_REQUEST_KEY_FRAME);
            msg.sendToTarget();
        }
    }

    /**
     * Only updates rate settings: setFrameRate recomputes mTimePerFrame, and setBitRate pushes the
     * new bitrate to a running hardware codec on KITKAT+.
     */
    public void resetEncoder(int fluxBps, int fps) throws IOException {
        // set video param
        setFrameRate(fps);
        setBitRate(fluxBps);
    }

    /**
     * True while a FrameThread is registered in mReadThread. onPreviewFrame encodes only then.
     */
    public boolean isStreaming() {
        return mReadThread != null;
    }

    public boolean takePicture(String path, int quality) {
        return false;
    }

    /**
     * Attaching a recorder starts the frame loop and asks for a key frame, so the MP4 can begin on
     * one. Detaching clears mMp4Recoder and only stops the loop when no channel is attached.
     */
    public void setRecorder(Mp4Recorder recorder, ResultReceiver rr) {
        if (recorder != null) {
            // The recorder fields share this lock with offerFrameToBuffer and FrameThread, so
            // frames are pumped either to the old recorder or to the new one together with its
            // matching result receiver.
            synchronized (PreviewThread.this) {
                mMp4Recoder = recorder;
                mFirstKeyfrmFethced = false;
                mRecordResultRR = rr;
            }
            // beginFrameLoop does nothing when a loop already runs for a channel, so recording
            // joins an existing stream.
            beginFrameLoop();
            tryFeedCamera();
            requestKeyFrame();
            mLoopType |= WRITE_FRAME_LOCAL_PATH;
        } else {
            synchronized (PreviewThread.this) {
                Log.i("CameraThread", "setRecorder2");
                mMp4Recoder = null;
                mRecordResultRR = null;
            }
            // With a channel still attached, the loop keeps running for it. Otherwise the loop is
            // ended and joined here.
            if (mChannel == null) {
                endFrameLoop();
            }
            mLoopType &= ~WRITE_FRAME_LOCAL_PATH;
        }
    }

    protected void onRead264FromOmx() {

    }

    @Override
    protected void initHandler() {
        mHandler = new PreviewHandler(this);
    }

    /**
     * Camera.unlock lets another process or a MediaRecorder use the camera, and lockCamera
     * reclaims it with reconnect. Failures are only printed.
     */
    protected void unLockCamera() {
        Camera c = mCamera;
        if (c != null) {
            try {
                c.unlock();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts a one-time auto focus reporting to mAutoFocusCB. The handler posts this one second
     * after WHAT_START_PREVIEW, and any exception is printed and ignored.
     */
    protected void focusCamera(int x, int y) {
        Camera c = mCamera;
        if (c != null) {
            try {
                c.autoFocus(mAutoFocusCB);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(8)
    protected void feedCamera() {
        Camera c = mCamera;
        byte[] data = mCameraData;
        if (c != null && data != null) {
            c.addCallbackBuffer(data);
        }
    }

    @TargetApi(8)
    protected void lockCamera() {
        Camera c = mCamera;
        if (c != null) {
            try {
                c.reconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(8)
    protected void startPreview() {
        SurfaceView surfaceView = mSurfaceView;
        Camera c = mCamera;
        // Both a surface and an opened camera are needed. A missing one only logs, so callers get
        // no result code.
        if (surfaceView == null || c == null) {
            if (c == null) {
                Log.e("CameraThread", "start preview failed, camera is null");
            } else {
                Log.e("CameraThread", "start preview failed, surface is null");
            }
            return;
        }
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        Camera.Parameters param = c.getParameters();

        try {
            // mSize is snapped to a supported preview size first. If it changed, the new size goes
            // to mRR as RESULT_PREVIEW_SIZE_INVALID with EXTRA_WIDTH and EXTRA_HEIGHT.
            boolean modified = determineClosestSupportedResolution(param, mSize);
            if (modified && mRR != null) {
                Bundle b = new Bundle();
                b.putInt(EXTRA_WIDTH, mSize[0]);
                b.putInt(EXTRA_HEIGHT, mSize[1]);
                mRR.send(RESULT_PREVIEW_SIZE_INVALID, b);
            }


            param.setPreviewSize(mSize[0], mSize[1]);
            param.setPictureFormat(ImageFormat.JPEG);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Uses the supported range with the highest maximum, in the camera's thousandths
                // of a frame per second, for example 30000-30000.
                int[] fpsRange = determineMaximumSupportedFramerate(param);
                param.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            }
            c.setParameters(param);
            // The picture settings have their own catch, so a RuntimeException from them is
            // printed while the preview, already committed above, still starts.
            try {
                modified = determineClosestSupportedPictureResolution(param, mTakePictureSize);
                if (modified && mRR != null) {
                    Bundle b = new Bundle();
                    b.putInt(EXTRA_WIDTH, mTakePictureSize[0]);
                    b.putInt(EXTRA_HEIGHT, mTakePictureSize[1]);
                    mRR.send(RESULT_TAKE_PICTURE_SIZE_INVALID, b);
                }

                param.setPictureSize(mTakePictureSize[0], mTakePictureSize[1]);
                final int previewFormat = ImageFormat.NV21;
                param.setPreviewFormat(previewFormat);
                param.setJpegQuality(mJpegQuality);
                c.setParameters(param);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }

            // The registered callback may rewrite the parameters. If it changed the preview size,
            // that size is snapped again to a supported one and reported like the first
            // correction.
            if (modifiedCameraParameter(param)) {
                int w = param.getPreviewSize().width;
                int h = param.getPreviewSize().height;
                modified = (mSize[0] != w || mSize[1] != h);
                if (modified) {
                    mSize[0] = w;
                    mSize[1] = h;
                    determineClosestSupportedResolution(param, mSize);
                    if (mRR != null) {
                        Bundle b = new Bundle();
                        b.putInt(EXTRA_WIDTH, mSize[0]);
                        b.putInt(EXTRA_HEIGHT, mSize[1]);
                        mRR.send(RESULT_PREVIEW_SIZE_INVALID, b);
                    }
                    param.setPreviewSize(mSize[0], mSize[1]);
                }
                try {
                    c.setParameters(param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The buffer callback is installed before startPreview, and the buffers are queued
            // right after it.
            c.setPreviewDisplay(surfaceHolder);
            c.setPreviewCallbackWithBuffer(mPreviewCallback);
            c.startPreview();
            if (DEBUG) {
                Log.i("CameraThread", "size : " + mSize[0] + ", " + mSize[1]);
            }

            // A buffer left from the last preview means stopPreview did not run. The assertion
            // error is not an Exception, so the catch below does not absorb it.
            Assert.assertNull(mCameraData);
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            int format = mCamera.getParameters().getPreviewFormat();
            int bpp = ImageFormat.getBitsPerPixel(format);

            // Four arrays of width*height*bitsPerPixel/8 bytes are queued. NV21 has 12 bits per
            // pixel, so 640x480 gives 460800 bytes each, and mCameraData is left pointing at the
            // last of them.
            for (int i = 0; i < 4; i++) {
                mCameraData = new byte[size.width * size.height * bpp / 8];
                c.addCallbackBuffer(mCameraData);
            }
        } catch (Exception e) {
            c.release();
            mCamera = null;
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a live callback reports that it changed param. With none registered,
     * or one already collected, the parameters stay as they are.
     */
    protected synchronized boolean modifiedCameraParameter(Camera.Parameters param) {
        if (mModifyCameraParameterCB != null) {
            OnModifyCameraParameterCallback cb = mModifyCameraParameterCB.get();
            if (cb != null) {
                return cb.onModifyCameraParameter(param);
            }
        }
        return false;
    }

    /**
     * Replaces any earlier callback. A null cb leaves an empty reference, which
     * modifiedCameraParameter treats as no callback.
     */
    public synchronized void setOnModifyCameraParameterCallback(OnModifyCameraParameterCallback cb) {
        mModifyCameraParameterCB = new WeakReference<OnModifyCameraParameterCallback>(cb);
    }

    protected void stopPreview() {
        Camera c = mCamera;
        if (c != null) {
            try {
                c.stopPreview();
                Log.e("CameraThread", "stopPreview");

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("CameraThread", "stopPreview failed:camera is null!");
        }

        // Clearing mCameraData makes onPreviewFrame drop late frames and lets the next
        // startPreview pass its assertion. Clearing mBufferReuse forces a new scratch array at the
        // next size.
        mCameraData = null;
        mBufferReuse = null;
    }

    protected void releaseCamera() {
        // The orientation listener goes off first, then mCamera is cleared before release, so code
        // reading the field afterwards finds null rather than a released camera.
        if (mEventListener != null) {
            mEventListener.disable();
            mEventListener = null;
        }
        Camera c = mCamera;
        if (c != null) {
            mCamera = null;
            c.release();
        }
    }

    /**
     * determine the camera will be opened
     *
     * @param camIndex
     * @throws IOException
     */
    @TargetApi(9)
    protected void openCamera(int camIndex) throws IOException {
        // -1 selects the camera stored in mCameraId.
        if (camIndex == -1) {
            camIndex = this.mCameraId;
        }
        Camera c = openCameraOf(camIndex);
        if (c != null) {
            if (mCameraInfo != null) {
                Camera.getCameraInfo(camIndex, mCameraInfo);
            }
            // A stored display orientation of 0 is treated as unset and recomputed from the screen
            // rotation, so a computed 0 is recomputed on each open. Any other stored value is
            // reapplied unchanged.
            if (mDisplayOrientationDegree == 0) {
                int degrees = 0;
                switch (mScreenRotation) {
                    case Surface.ROTATION_0: degrees = 0; break;
                    case Surface.ROTATION_90: degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                }

                int result;
                if (mCameraInfo != null) {
                    if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // Front cameras add the screen rotation and then mirror: sensor
                        // orientation 270 with ROTATION_0 gives 270, and (360 - 270) % 360 = 90.
                        result = (mCameraInfo.orientation + degrees) % 360;
                        result = (360 - result) % 360;  // compensate the mirror
                    } else {  // back-facing
                        // Back cameras subtract: sensor orientation 90 with ROTATION_0 gives (90 -
                        // 0 + 360) % 360 = 90, and with ROTATION_90 it gives 0.
                        result = (mCameraInfo.orientation - degrees + 360) % 360;
                    }
                } else {
                    // Without CameraInfo only the screen rotation counts, so ROTATION_90 gives
                    // (360 - 90) % 360 = 270.
                    result = (360 - degrees) % 360;
                }
                mDisplayOrientationDegree = result;
                if (!"".equals("tsp4430"))
                    c.setDisplayOrientation(result);
            } else {
                if (!"".equals("tsp4430"))
                    c.setDisplayOrientation(mDisplayOrientationDegree);
            }
            Camera.Parameters param = c.getParameters();

            // The requested size is snapped here too, so mSize already holds a supported preview
            // size before startPreview runs.
            boolean modified = determineClosestSupportedResolution(param, mSize);
            if (modified && mRR != null) {
                Bundle b = new Bundle();
                b.putInt(EXTRA_WIDTH, mSize[0]);
                b.putInt(EXTRA_HEIGHT, mSize[1]);
                mRR.send(RESULT_PREVIEW_SIZE_INVALID, b);
            }

            // The listener is created but not enabled here. releaseCamera disables and drops it.
            mEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;

                    // Adding 45 before the integer division rounds to the nearest multiple of 90:
                    // 50 becomes 90, 30 becomes 0 and 350 becomes 360.
                    orientation = (orientation + 45) / 90 * 90;

                    if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        orientation = (mCameraInfo.orientation + orientation) % 360;
                    } else { // 前置摄像头，顺时针计算orientation
                        orientation = (mCameraInfo.orientation - orientation + 360) % 360;
                    }
                }
            };

            // Camera state is committed last, with mCamera set after everything else, so other
            // methods see the camera only once it is configured.
            mCameraId = camIndex;
            mFrameCount = 0;
            mIsWaitingKeyFrm = false;
            mCamera = c;
        }
    }

    /**
     * Sets the JPEG rotation through Camera.Parameters.setRotation. Called from another looper, it
     * posts WHAT_SET_CAMERA_ROTATION with the degree in arg1.
     */
    private void setRotation(int rotationDegree) {
        if (Looper.myLooper() != mHandler.getLooper()) {
            Message msg = mHandler.obtainMessage(WHAT_SET_CAMERA_ROTATION, rotationDegree, 0);
            msg.sendToTarget();
        } else {
            Camera c = mCamera;
            if (c != null) {
                Camera.Parameters p = c.getParameters();
                p.setRotation(rotationDegree);
                c.setParameters(p);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void releaseEncoder() {
        // The frame loop is ended and joined first, so FrameThread is no longer reading the
        // codec's output when the codec is released.
        endFrameLoop();
        if (mMediaCodec != null) {
            // Released under the lock on this object, the same lock setBitRate holds while pushing
            // a bitrate to the codec.
            synchronized (PreviewThread.this) {
                MediaCodec codec = getMediaCodec();
                codec.release();
                mMediaCodec = null;
            }
        } else {
            TSVideoEncoder encoder = mEncoder;
            if (encoder != null) {
                encoder.close();
                mEncoder = null;
            }
        }
    }

    /**
     * The hardware encoder is chosen when the key_use_hw_encode preference (defaulting to the
     * hw_encode_enable resource) is set and the system is JELLY_BEAN or newer. Otherwise the
     * software encoder is created.
     */
    protected void acqureEncoder() throws IOException {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean useHW = p.getBoolean(mContext.getString(R.string.key_use_hw_encode), mContext.getResources().getBoolean(R.bool.hw_encode_enable));
        if (useHW && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tryInitHWEncoder();
        } else {
            initSWEncoder();
        }
    }

    /**
     * Off the handler's looper it posts WHAT_BEGIN_FRAME_LOOP. On that looper it starts a
     * FrameThread, with mFrameIdx reset to 0, unless one already runs.
     */
    protected void beginFrameLoop() {
        if (Looper.myLooper() != mHandler.getLooper()) {
            Message msg = mHandler.obtainMessage(WHAT_BEGIN_FRAME_LOOP);
            msg.sendToTarget();
        } else {
            if (!isStreaming()) {
                mFrameIdx = 0;
                mReadThread = new FrameThread();
                mReadThread.start();
            }
        }
    }

    /**
     * If already streaming, RESULT_STREAM_TO_SERVER_BEGIN is sent at once instead of being sent
     * from FrameThread.run.
     */
    public void beginFrameLoop(TSChannel channel) {
        if (channel == null)
            throw new NullPointerException("channel is null!");
        // The channel is stored before the loop starts, so FrameThread.run reads it on entry.
        PreviewThread.this.mChannel = channel;
        PreviewThread.this.mLoopType |= WRITE_FRAME_REMOTE_CHANNEL;//remote
        if (isStreaming()) {
            if (mRR != null) {
                mRR.send(RESULT_STREAM_TO_SERVER_BEGIN, null);
            }
        } else {
            beginFrameLoop();
        }
    }

    /**
     * mReadThread is cleared first so the loop condition in run fails, then interrupt wakes a
     * blocked take or sleep, and join waits for the finally block. Called from FrameThread itself,
     * the join would never return.
     */
    public void endFrameLoop() {
        final FrameThread readThread = this.mReadThread;
        if (readThread != null) {
            this.mReadThread = null;
            readThread.interrupt();
            try {
                readThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivers encoded frames, taken from mEncoded264 for the software encoder or drained from
     * MediaCodec output for the hardware one. It writes each frame to the channel and pumps
     * hardware frames to the recorder.
     */
    class FrameThread extends Thread {

        /**
         * Typed as Object like mMediaCodec. It holds the MediaCodec.BufferInfo reused for every
         * dequeue.
         */
        Object mBufferInfo = null;
        /**
         * Backing array for hardware frames, reused and grown in hwcodec. Each returned frame is
         * valid only until the next hwcodec call.
         */
        byte mHwBufferReuse[];

        public FrameThread() {
            super("READ_264_LOOPER");
        }

        @Override
        @TargetApi(16)
        public void run() {
            boolean closedByException = false;
            TSChannel channel = mChannel;
            // The begin result is sent once per loop start, and only when a channel is attached at
            // that moment.
            if (mRR != null && channel != null) {
                mRR.send(RESULT_STREAM_TO_SERVER_BEGIN, null);
            }
            // Hardware state is prepared when a codec exists at start, with the backing array
            // first sized to width*height bytes.
            if (mMediaCodec != null) {
                mBufferInfo = new MediaCodec.BufferInfo();
                mHwBufferReuse = new byte[mSize[0] * mSize[1]];
            }

            try {
                // The loop runs until endFrameLoop clears mReadThread, the loop breaks, or an
                // exception leaves it.
                while (PreviewThread.this.mReadThread != null) {
                    // The channel is re-read for each frame, so beginFrameLoop(channel) can attach
                    // one to a loop started for recording.
                    channel = mChannel;
                    Object codec = mMediaCodec;
                    ByteBuffer h264frame;
                    boolean writeFrameToLocal;
                    // Whether to record is decided before the frame is fetched, under the recorder
                    // lock.
                    synchronized (PreviewThread.this) {
                        writeFrameToLocal = mMp4Recoder != null;
                    }
                    if (codec == null) {
                        // Blocks until onPreviewFrame queues a software frame. endFrameLoop's
                        // interrupt ends the wait.
                        h264frame = mEncoded264.take();
                    } else {
                        // hwcodec returns null for a timeout, a format change or codec
                        // configuration output, none of which yields a frame.
                        h264frame = hwcodec(getMediaCodec());
                        if (h264frame == null) {
                            continue;
                        }
                        synchronized (PreviewThread.this) {
                            if (mMp4Recoder != null) {
                                // Hardware frames are pumped here, header included, with the
                                // current clock as the timestamp and under the lock setRecorder
                                // uses.
                                int r = mMp4Recoder.pumpVideoFrame(h264frame.array(), h264frame.position(), h264frame.remaining(), System.currentTimeMillis());
                                if (r == -5) {
                                    r = 0;
                                }
                                if (r != 0 && mRecordResultRR != null) {
                                    mRecordResultRR.send(RESULT_RECORD_ERROR, null);
                                    mRecordResultRR = null;
                                }
                            }
                        }
                    }
                    if (channel != null) {
                        // retry until the frame has been written
                        while (true) {
                            boolean r;
                            // Without a recorder, an IOException from writeVideoFrame escapes to
                            // the outer catch and ends the loop.
                            if (writeFrameToLocal) {
                                try {
                                    r = MPUSdk.writeVideoFrame(channel, h264frame);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    // While recording, a channel I/O failure only drops the
                                    // channel (reporting RESULT_STREAM_TO_SERVER_END), so local
                                    // recording continues.
                                    r = true;
                                    channel = null;
                                    mChannel = null;
                                    if (mRR != null) {
                                        mRR.send(RESULT_STREAM_TO_SERVER_END, null);
                                    }
                                }
                            } else {
                                r = MPUSdk.writeVideoFrame(channel, h264frame);
                            }
                            // A frame the channel does not accept is retried after 1 ms, with no
                            // limit on attempts.
                            if (!r) {
                                Thread.sleep(1);
                            }
                            if (r) {
                                // After a write the loop paces itself: at 20 fps mTimePerFrame is
                                // 50 and the sleep is 150 / 4 = 37 ms. A non-positive
                                // mTimePerFrame skips the pause.
                                if (mTimePerFrame > 0) {
                                    Thread.sleep((mTimePerFrame * 3) / 4);
                                    if (DEBUG) {
                                        SL.i(TAG, String.format("write video sleep:%s ms", mTimePerFrame * 0.75));
                                    }
                                }
                                break;
                            }
                        }
                    } else if (!writeFrameToLocal) {
                        break;//quit loop
                    }
                    // Software buffers go back to the pool for onPreviewFrame. Hardware frames
                    // share mHwBufferReuse and are not pooled.
                    if (codec == null) {
                        offerCache(h264frame);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                if (mRR != null) {
                    mRR.send(RESULT_STREAM_TO_SERVER_END, null);
                }
            } finally {
                if (DEBUG)
                    Log.i(TAG, "im finally");
                // A still-set mReadThread means the loop ended on its own rather than through
                // endFrameLoop, which is announced with ACTION_VIDEO_STOPED.
                closedByException = PreviewThread.this.mReadThread != null;
                PreviewThread.this.mReadThread = null;
                if (closedByException) {
                    Intent intent = new Intent("ACTION_VIDEO_STOPED");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }

                // Queued frames and pooled buffers are dropped so the next loop starts empty.
                // stopVideo is given the channel as last seen, which may be null.
                mEncoded264.clear();
                mCached264.clear();
                try {
                    MPUSdk.stopVideo(channel);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @TargetApi(16)
        private ByteBuffer hwcodec(MediaCodec codec) throws IOException, InterruptedException {
            ByteBuffer h264frame = null;
            MediaCodec.BufferInfo info = (MediaCodec.BufferInfo) mBufferInfo;
            // Waits at most 30000 microseconds, that is 30 ms.
            int idx = codec.dequeueOutputBuffer(info, 30000l);
            // Negative indices are status codes. Only a format change is logged, and every status
            // code returns null.
            if (idx < 0) {
                switch (idx) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // Subsequent data will conform to new format.
                        MediaFormat format = codec.getOutputFormat();
                        Log.i(TAG, "OUTPUT FORMAT CHANGED TO : " + format);
                        break;
                    default:
                        break;
                }
            } else {
                ByteBuffer[] outputBuffers = codec.getOutputBuffers();
                ByteBuffer buffer = outputBuffers[idx];
                // Codec configuration data is copied into mSpspps for later key frames and
                // released without producing a frame.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    byte[] temp = new byte[info.size];
                    buffer.get(temp);
                    mSpspps = ByteBuffer.wrap(temp);
                    Log.e("CameraThread", "sps pps ! ");
                    codec.releaseOutputBuffer(idx, false);
                } else {
                    boolean isKeyFrm = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    int spspps_len = 0;
                    if (isKeyFrm) {
                        Log.e("CameraThread", "key frm !");
                        // A key frame carries the stored configuration bytes between header and
                        // payload. With 30 configuration bytes and a 5000-byte payload the frame
                        // is 40 + 30 + 5000 = 5070 bytes; other frames are 40 + payload.
                        spspps_len = mSpspps != null ? mSpspps.capacity() : 0;
                    }
                    int h264_len = (40 + spspps_len + info.size);

                    // The backing array only grows, so after a large key frame, later frames fit
                    // without reallocation.
                    if (mHwBufferReuse.length < h264_len) {
                        mHwBufferReuse = new byte[h264_len];
                    }
                    int degree = getAdaptedRotateDegree();
                    // The wrap sets the limit to h264_len, so the consumer sees exactly header,
                    // configuration and payload.
                    h264frame = ByteBuffer.wrap(mHwBufferReuse, 0, h264_len);
                    h264frame.order(ByteOrder.LITTLE_ENDIAN);
                    h264frame.putInt((int) (System.currentTimeMillis() / 1000));
                    h264frame.putInt((int) (System.currentTimeMillis()));

                    h264frame.put((byte) (isKeyFrm ? 1 : 0));
                    // Unlike swcodec, this writes bytes 9 to 11 as zero. The rest of the header
                    // matches its layout.
                    h264frame.put((byte) (0));
                    h264frame.putShort((short) 0);
                    boolean swap_width_height = degree % 180 != 0;
                    short width = (short) (swap_width_height ? mSize[1] : mSize[0]);
                    short height = (short) (swap_width_height ? mSize[0] : mSize[1]);
                    h264frame.putShort(width);
                    h264frame.putShort(height);
                    h264frame.putShort((short) 1);
                    h264frame.put((byte) 20);//frame rate
                    h264frame.put((byte) 0);//reserved
                    h264frame.putInt(0);//lng: for audio
                    h264frame.putInt(0);//for audio
                    h264frame.put((byte) 4);//video format 0x04:h264
                    h264frame.put((byte) (degree == 180 ? 1 : 0));//the video angle if current video frame need rotate.
                    if (spspps_len != 0) {
                        // clear resets mSpspps' position, so the whole configuration is copied
                        // again for every key frame.
                        mSpspps.clear();
                        mSpspps.get(mHwBufferReuse, 40, spspps_len);
                    }
                    buffer.get(mHwBufferReuse, 40 + spspps_len, info.size);
                    buffer.clear();
                    // The output buffer goes back to the codec only after its bytes are copied
                    // into mHwBufferReuse.
                    codec.releaseOutputBuffer(idx, false);
                    h264frame.position(0);
                }
            }
            return h264frame;
        }
    }


    /**
     * An mFrameRotateDegree other than -1 overrides everything. Otherwise the result is 0 when the
     * display orientation is 0, and 270 for a front camera or, without CameraInfo, any camera id
     * other than 0. Every other case gives 90.
     */
    protected int getAdaptedRotateDegree() {
        if (mFrameRotateDegree != -1) {
            return mFrameRotateDegree;
        }
        int degree = 90;
        if (mDisplayOrientationDegree == 0) {
            degree = 0;
        } else {
            if (mCameraInfo == null) {
                if (mCameraId != 0) {
                    degree = 270;
                }
            } else if (mCameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                degree = 270;
            }
        }
        return degree;
    }

    /**
     * @param inputData
     * @param colorFormat 0 : COLOR_FormatYUV420Planar,1 : COLOR_FormatYUV420SemiPlanar
     * @param width
     * @param height
     */
    private static void yuvRotate(byte[] inputData, int colorFormat, int width, int height, int angle) {
        // Planar data holds three planes. For 640x480 the Y plane is 307200 bytes, U starts at
        // 307200 with 320x240 = 76800 bytes, and V starts at 384000.
        int position = 0;
        if (colorFormat == 0) {
            YUVTransfer2.rotateMatrix(inputData, position, width, height, angle);
            position += width * height;
            YUVTransfer2.rotateMatrix(inputData, position, width / 2, height / 2, angle);
            position += width * height / 4;
            YUVTransfer2.rotateMatrix(inputData, position, width / 2, height / 2, angle);
        } else if (colorFormat == 1) {
            // Semi-planar data has one interleaved chroma plane, so each chroma sample pair is
            // rotated as a 16-bit unit over a (width/2)x(height/2) grid.
            YUVTransfer2.rotateMatrix(inputData, position, width, height, angle);
            position += width * height;
            YUVTransfer2.rotateShortMatrix(inputData, position, width / 2, height / 2, angle);
        }
    }

    @Override
    public void takePicture(final Camera.PictureCallback jpegCB) {
        // On this thread the capture starts directly. From any other thread the call is handed to
        // the base class.
        if (Thread.currentThread() == this) {
            final Camera c = mCamera;
            if (c != null) {
                Camera.ShutterCallback shutterCB = new Camera.ShutterCallback() {

                    @Override
                    public void onShutter() {
                        Log.i("CameraThread", "shutter!");
                    }
                };
                // The camera stops its preview after a capture, so once the caller's callback
                // returns, the preview is restarted and fed a buffer again.
                final Camera.PictureCallback cb = new Camera.PictureCallback() {

                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        jpegCB.onPictureTaken(data, camera);
                        c.startPreview();
                        PreviewThread.this.tryFeedCamera();

                    }
                };
                try {
                    // Only shutter and JPEG callbacks are passed. A RuntimeException is reported
                    // to mRR as ERROR_TAKE_PICTURE with its message.
                    c.takePicture(shutterCB, null, null, cb);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                    if (mRR != null) {
                        Bundle b = new Bundle();
                        b.putString("extra_message_detail", ex.getMessage());
                        mRR.send(ERROR_TAKE_PICTURE, b);
                    }
                }
            }
        } else {
            super.takePicture(jpegCB);
        }
    }

    @Override
    public void setFrameRate(int fps) {
        super.setFrameRate(fps);
        // mTimePerFrame = 1000 / fps, with 0 treated as 20. So 15 fps gives 66 ms, 0 gives 50 ms,
        // and -1 gives -1000, which turns off the pacing sleep in FrameThread.
        this.mTimePerFrame = 1000 / (fps == 0 ? 20 : fps);
        if (mMediaCodec == null) {
            if (fps != -1) {
            }
        }
    }

    @Override
    public void setBitRate(int bps) {
        super.setBitRate(bps);
        synchronized (PreviewThread.this) {
            if (mMediaCodec != null && bps > 0) {
                // Changing the rate of a running hardware codec needs KITKAT's setParameters. On
                // older systems only the log line follows, and a non-positive bps leaves the codec
                // alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps);
                    MediaCodec codec = (MediaCodec) mMediaCodec;
                    codec.setParameters(params);
                }
                Log.i("CameraP", String.format("bitrate changed to :%d", bps));
            }
        }
    }

    /**
     * Lets a client adjust camera parameters during startPreview. Returning true makes
     * startPreview re-read the preview size and commit the parameters again.
     */
    public interface OnModifyCameraParameterCallback {
        boolean onModifyCameraParameter(Camera.Parameters param);
    }


    /**
     * One encoder candidate: the codec name, its chosen input color format and a sort weight.
     */
    static class CodecInfo {
        String mName;
        int mColorFormat;
        /**
         * listEncoders gives every candidate weight 1, and Collections.sort is stable, so the
         * sorted list keeps MediaCodecList order.
         */
        int mWeight = 0;
    }

    private void initSWEncoder() {
        // Created once. The encoder uses post-rotation dimensions (480x640 for a 640x480 preview
        // at 90 degrees) and mBitRate in kbps, so 500000 bps becomes 500.
        if (mEncoder == null) {
            mEncoder = new TSVideoEncoder();
            int degree = getAdaptedRotateDegree();

            int[] size = new int[]{mSize[0], mSize[1]};
            if (degree % 180 != 0) {
                size[0] = mSize[1];
                size[1] = mSize[0];

            }
            mEncoder.create(size[0], size[1], mBitRate / 1000);//in kbps
        }
    }

    /**
     * Selects the encoder named in the preferences, or the first listed one.
     *
     * @param context
     * @return
     */
    public static CodecInfo selectCodec(Context context, String mimeType) throws IOException {
        ArrayList<CodecInfo> codecInfos = listEncoders(mimeType);
        if (codecInfos.isEmpty()) {
            throw new IOException("no encoder!");
        }
        // A key-encoder-name preference that names a listed encoder wins. An empty name or one not
        // in the list falls back to the first entry.
        String codecName = PreferenceManager.getDefaultSharedPreferences(context).getString("key-encoder-name", null);
        if (!TextUtils.isEmpty(codecName)) {
            for (CodecInfo codecInfo : codecInfos) {
                if (codecName.equals(codecInfo.mName)) {
                    return codecInfo;
                }
            }
        }
        return codecInfos.get(0);
    }

    /**
     * Lists the encoders of the given type that support a usable color format.
     *
     * @param mimeType
     * @return
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static ArrayList<CodecInfo> listEncoders(String mimeType) {
        ArrayList<PreviewThread.CodecInfo> codecInfos = new ArrayList<PreviewThread.CodecInfo>();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                if (codecMatch(mimeType, codecInfo)) {
                    String name = codecInfo.getName();
                    int colorFormat = getColorFormat(codecInfo);
                    // Encoders offering none of the four accepted color formats are left out.
                    if (colorFormat != 0) {
                        CodecInfo c = new CodecInfo();
                        c.mName = name;
                        c.mColorFormat = colorFormat;
                        c.mWeight = 1;
                        codecInfos.add(c);
                    }
                }
            }
        }

        Collections.sort(codecInfos, new Comparator<CodecInfo>() {

            @Override
            public int compare(CodecInfo lhs, CodecInfo rhs) {
                return rhs.mWeight - lhs.mWeight;
            }
        });
        return codecInfos;
    }

    @TargetApi(16)
    public static boolean codecMatch(String mimeType, MediaCodecInfo codecInfo) {
        // True when any supported type equals mimeType, ignoring case.
        String[] types = codecInfo.getSupportedTypes();
        for (String type :
                types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(16)
    public static int getColorFormat(MediaCodecInfo codecInfo) {
        // Prefers planar, then semi-planar, then packed planar, then the TI packed semi-planar
        // format, and returns 0 when none is offered. Capabilities are read for video/avc whatever
        // type the caller listed.
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE_VIDEO_AVC);
        int[] cf = new int[capabilities.colorFormats.length];
        System.arraycopy(
                capabilities.colorFormats,
                0, cf, 0, cf.length);

        List<Integer> sets = new ArrayList<Integer>();
        for (int i = 0; i < cf.length; i++) {
            sets.add(cf[i]);
        }
        if (sets.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        if (sets.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        if (sets.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar))
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
        if (sets.contains(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar))
            return MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
        return 0;
    }

    @TargetApi(16)
    protected void tryInitHWEncoder() throws IOException {
        // Does nothing when a codec already exists. A missing encoder, or one named AVCEncoder,
        // raises IOException, which the handler reports as ERROR_INIT_CODEC.
        if (mMediaCodec == null) {
            CodecInfo codecInfo = null;
            try {
                codecInfo = selectCodec(mContext, MIME_TYPE_VIDEO_AVC);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (codecInfo == null) {
                throw new IOException("初始化编码库失败，未找到编码库...");
            } else if (codecInfo.mName.equals(MX2_AVC_ENCODER)) {
                throw new IOException("初始化编码库失败...");
            }

            MediaCodec mediaCodec = MediaCodec.createByCodecName(codecInfo.mName);

            // Rotation by 90 or 270 swaps the configured size, so it matches the rotated frames
            // onPreviewFrame queues.
            int degree = getAdaptedRotateDegree();
            boolean swap_width_height = degree % 180 != 0;
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE_VIDEO_AVC,
                    swap_width_height ? mSize[1] : mSize[0], swap_width_height ? mSize[0] : mSize[1]);

            // Bitrate = width*height*20*2*0.07, so 640x480 gives 860160 bps. setBitRate can change
            // it later on KITKAT+.
            int bitrate = (int) (mSize[0] * mSize[1] * 20 * 2 * 0.07);

            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 20);

            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, codecInfo.mColorFormat);
            // A one-second key-frame interval, which requestKeyFrame relies on for the hardware
            // path.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            Log.e(TAG, "before config codec.format:=" + mediaFormat.toString());
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            mediaCodec.start();
            // The field is published only after start, so onPreviewFrame and FrameThread never see
            // an unstarted codec.
            mMediaCodec = mediaCodec;
            mColorFormat = codecInfo.mColorFormat;

        }
    }

    /**
     * determine maximum supported frame rate
     *
     * @param parameters
     * @return
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static int[] determineMaximumSupportedFramerate(Camera.Parameters parameters) {
        // Picks the range with the highest maximum and breaks ties by the higher minimum, so from
        // 15000-30000, 30000-30000 and 7000-24000 it returns 30000-30000. An empty list returns
        // 0,0.
        int[] maxFps = new int[]{0, 0};
        String supportedFpsRangesStr = "Supported frame rates: ";
        List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();
        for (Iterator<int[]> it = supportedFpsRanges.iterator(); it.hasNext(); ) {
            int[] interval = it.next();
            supportedFpsRangesStr += (interval[0] / 1000) + "-" + (interval[1] / 1000) + "fps" + (it.hasNext() ? ", " : "");
            if (interval[1] > maxFps[1] || (interval[0] > maxFps[0] && interval[1] == maxFps[1])) {
                maxFps = interval;
            }
        }
        Log.v(TAG, supportedFpsRangesStr);
        return maxFps;
    }

    public static boolean determineClosestSupportedResolution(Camera.Parameters parameters, int[] size) {
        int minDist = Integer.MAX_VALUE;
        int backupWidth = 0;
        int backupHeight = 0;
        String supportedSizesStr = "Supported resolutions: ";
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        for (Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext(); ) {
            Camera.Size size1 = it.next();
            // An exact supported match leaves size untouched and returns false before any search.
            if (size1.width == size[0] && size1.height == size[1]) {
                return false;
            }
        }
        for (Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext(); ) {
            Camera.Size size1 = it.next();
            supportedSizesStr += size1.width + "x" + size1.height + (it.hasNext() ? ", " : "");
            // Only width distance counts, and the first closest entry wins, bringing its height
            // along. So 800x600 against 640x480 and 1280x720 becomes 640x480 (distance 160 against
            // 480).
            int dist = Math.abs(size[0] - size1.width);
            if (dist < minDist) {
                minDist = dist;
                backupWidth = size1.width;
                backupHeight = size1.height;
            }
        }
        Log.v(TAG, supportedSizesStr);
        boolean modified = false;
        // An empty list leaves 0x0 as the result, which is written back unless the request already
        // was 0x0.
        if (size[0] != backupWidth || size[1] != backupHeight) {
            modified = true;
            Log.v(TAG, "Resolution modified: " + size[0] + "x" + size[1] + "->" + backupWidth + "x" + backupHeight);
            size[0] = backupWidth;
            size[1] = backupHeight;
        }
        return modified;
    }

    /**
     * Same search as determineClosestSupportedResolution but without the exact-match pass. With
     * 1280x720 listed before 1280x960, a 1280x960 request becomes 1280x720 and returns true.
     */
    public static boolean determineClosestSupportedPictureResolution(Camera.Parameters parameters, int[] size) {
        int minDist = Integer.MAX_VALUE;
        int backupWidth = 0;
        int backupHeight = 0;
        String supportedSizesStr = "Supported resolutions: ";
        List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
        for (Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext(); ) {
            Camera.Size size1 = it.next();
            supportedSizesStr += size1.width + "x" + size1.height + (it.hasNext() ? ", " : "");
            int dist = Math.abs(size[0] - size1.width);
            if (dist < minDist) {
                minDist = dist;
                backupWidth = size1.width;
                backupHeight = size1.height;
            }
        }
        Log.v(TAG, supportedSizesStr);
        boolean modified = false;
        if (size[0] != backupWidth || size[1] != backupHeight) {
            modified = true;
            Log.v(TAG, "Resolution modified: " + size[0] + "x" + size[1] + "->" + backupWidth + "x" + backupHeight);
            size[0] = backupWidth;
            size[1] = backupHeight;
        }
        return modified;
    }
}
