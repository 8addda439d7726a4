/*
 * Plays video in a surface view from one of three sources: a live camera resource, a file stored
 * on the server, or a local AVI file. Live and stored sources go through applyStreamParams and
 * startDecode. startDecode pairs a FrameDecoder with a fetch thread, and the fetch thread's data
 * callback hands each network frame to pushFrame. pushFrame reads the frame header, caches or
 * inserts SPS and PPS, serves a pending snapshot and writes to an active recording. It then either
 * queues the frame for the hardware decode loop or passes it to the base decoder. The view, the
 * decoder and the throttle strategy share the playback mode, timestamps and percent fields, and
 * stopRend must run before a new start.
 */
package com.selravia.sdk.mcuclient;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.SeekBar;

import com.selravia.libs.VideoDecoder;
import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.NetStatusCallback;
import com.selravia.sdk.callbacks.RenderCallback;
import com.selravia.sdk.common.ErrorCode;
import com.selravia.sdk.filemanager.AVIStreamRender;
import com.selravia.sdk.filemanager.FileConfig;
import com.selravia.sdk.filemanager.StreamRecorder;
import com.selravia.sdk.net.Dc7Client;
import com.selravia.sdk.net.FileFetchThread;
import com.selravia.sdk.net.StreamFetcher;
import com.selravia.sdk.net.utils.Frame;
import com.selravia.sdk.res.ClientRes;
import com.selravia.sdk.res.InputAudio;
import com.selravia.sdk.res.InputVideo;
import com.selravia.sdk.res.PTZ;
import com.selravia.sdk.res.StorageRes;
import com.selravia.sdk.res.StoredFileInfo;
import com.selravia.sdk.ui.MySurfaceView;
import com.selravia.sdk.ui.ThreadedVideoDecoder;
import com.selravia.sdk.utils.AudioPlayer;
import com.selravia.sdk.utils.NaluUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import junit.framework.Assert;

/**
 * Holds one playback at a time: decoder marks a network playback and localFilePath marks a local
 * one. startDecode asserts that decoder is null, so stopRend has to clear it before another rend
 * call.
 */
public class RenderView extends MySurfaceView {
    private static final String TAG = "RenderView";
    /**
     * 渲染成功
     */
    public static final int ERROR_REND_SUCCESS = 0;

    /**
     * In the layout editor the system-service lookup is skipped and activityManager stays null;
     * outside it, startDecode calls getMemoryClass on this manager when it builds the data
     * callback.
     */
    public RenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public RenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RenderView(Context context) {
        this(context, null);
    }

    private volatile String resName;//资源名称
    private Runnable ptzStopTask;
    private AudioPlayer audioPlayer;//语音播放器
    private String localFilePath;//本地文件路径
    private File snapshotFile;
    private StreamRecorder fileRecorder;//本地录像
    private InputVideo inputVideo;
    protected RenderView.FrameDecoder decoder;
    public StoredFileInfo storedFile;
    protected RenderCallback renderCallback;
    protected ProgressCallback progressCallback;
    protected boolean streamEnded;

    /**
     * True while a network decoder or a local AVI playback is active; record requires this before
     * it starts.
     */
    public boolean isRending() {
        return decoder != null || localFilePath != null;
    }

    @Override
    public void setScaleMode(byte scaleMode) {
        super.setScaleMode(scaleMode);
    }

    /**
     * Tears down in order: drops the render callback so no more progress reaches the caller,
     * closes any recording, stops the local AVI renderer, then stops the decoder, which shuts its
     * fetcher. lastFrameTimeStamp goes back to -1, so the next pushFrame treats its frame as the
     * first and resizes the surface.
     */
    @Override
    public void stopRend() {
        renderCallback = null;
        stopRecord();
        // Each field is copied to a local and cleared before stopping, so a repeated call finds
        // null and does nothing.
        String localPath = localFilePath;
        if (localPath != null) {
            localFilePath = null;
            AVIStreamRender.getInstance(localPath).stop();
        }
        ThreadedVideoDecoder d = decoder;
        if (d != null) {
            decoder = null;
            d.stop2();
        }
        lastFrameTimeStamp = -1;
        super.stopRend();
        System.gc();
    }

    /**
     * 渲染MCU的送视频
     *
     * @param puid
     * @param resIndex
     * @return
     */
    public int rendOneCamera(String puid, int resIndex) {
        playMode = modeLive;
        // A null puid or negative index returns ERROR_RES_EMPTY before any decoder state is
        // touched.
        if (null == puid || resIndex < 0) {
            return ErrorCode.ERROR_RES_EMPTY;
        }

        // ResInputVideo carries the puid and index and builds the ResPtz used by turnPtz.
        ResInputVideo iv = new ResInputVideo(puid, resIndex);
        applyStreamParams(iv);

        return rend(iv);
    }

    /**
     * 开始播放指定的输入资源InputVideo
     *
     * @param iv
     * @return
     */
    public int rend(InputVideo iv) {
        // Returns 0 whatever startDecode returns; a failed decoder start shows only as decoder
        // staying null.
        playMode = modeLive;
        // startDecode sets the profile of any InputVideo to high, so this baseline value does not
        // reach the fetcher.
        iv.setProfile(InputVideo.Profile.baseline);

        applyStreamParams(iv);
        // Kept for the PTZ calls and for the puid and index written into recording metadata.
        inputVideo = iv;
        startDecode(iv);
        return 0;
    }

    /**
     * MCU上的云端存储文件播放。
     *
     * @param sfi
     * @return
     */
    public int rendRemoteFile(StoredFileInfo sfi) {
        return rendRemoteFile(sfi, null);
    }

    /**
     * Percent of the stored file where playback starts; progress during remote playback is this
     * value plus the share of the duration played.
     */
    private int startPercent;
    private final int modeLive = 0;
    private final int modeLocal = 1;
    private final int modeRemote = 2;
    /**
     * Holds modeLive, modeLocal or modeRemote; -1 means no mode and is set again when a remote
     * stream ends or drains.
     */
    int playMode = -1;
    /**
     * durationMs and startTimeStamp are -1 while unknown; in remote mode startTimeStamp is the
     * stamp of the first frame after a start.
     */
    long durationMs = -1;
    long startTimeStamp = -1;
    int lastPercent = 0;
    /**
     * After the remote stream ends, this figure climbs toward 100 as the queued frames drain.
     */
    double fetchPercent = 0;
    ActivityManager activityManager;

    /**
     * beginTime and endTime are strings of seconds, so 1000 and 1600 give durationMs 600000.
     * Long.parseLong throws on text that is not a number.
     */
    public int rendRemoteFile(StoredFileInfo sfi, final SeekBar seekBar) {
        playMode = modeRemote;
        long beginTime = Long.parseLong(sfi.beginTime) * 1000L;
        long endTime = Long.parseLong(sfi.endTime) * 1000L;
        durationMs = endTime - beginTime;

        // The start percent comes from the seek bar when one is given, otherwise from sfi.offset.
        startPercent = seekBar != null ? seekBar.getProgress() : sfi.offset;
        long nRecordLenInSeconds = durationMs / 1000;
        // sfi.offset is read as a percent and becomes seconds: 25 over a 600-second record becomes
        // 150.
        sfi.offset = (int) (sfi.offset * nRecordLenInSeconds / 100);
        // A percent outside 0..99 makes progress count from 0.
        if (startPercent >= 100 || startPercent < 0) {
            startPercent = 0;
        }
        applyStreamParams(sfi.storageRes);
        rendRemoteFile(this, sfi, seekBar);
        return 0;
    }

    /**
     * 播放远端文件。
     *
     * @param sv
     * @param sfi
     * @param seekBar
     */
    public void rendRemoteFile(MySurfaceView sv, StoredFileInfo sfi, SeekBar seekBar) {
        // Wires the seek bar so that releasing it restarts playback at the chosen percent, then
        // starts decoding the file.
        final StoredFileInfo file = sfi;
        if (null != seekBar) {
            seekBar.setTag(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int pro = seekBar.getProgress();

                    // stopRend clears the render callback. The three callbacks are saved before it
                    // and restored after it, so the restarted playback keeps reporting to the same
                    // listeners.
                    NetStatusCallback statusCallback = netStatusCallback;
                    ProgressCallback savedProgressCallback = progressCallback;
                    RenderCallback savedRenderCallback = renderCallback;

                    stopRend();

                    netStatusCallback = statusCallback;
                    progressCallback = savedProgressCallback;
                    renderCallback = savedRenderCallback;

                    // The seek bar progress, a percent, becomes the new offset, which
                    // rendRemoteFile turns into seconds, so the restart begins at that point.
                    file.offset = pro;
                    rendRemoteFile(file, seekBar);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });
            seekBar.setEnabled(true);
        }

        startDecode(file);
    }

    /**
     * 播放本地AVI
     *
     * @param surfaceCallback
     * @param path
     * @return
     */
    public int rendLocalFile(SurfaceHolder.Callback surfaceCallback, String path) {
        return rendLocalFile(surfaceCallback, path, null);
    }

    /**
     * Returns -1 when the file does not exist. Otherwise playback goes to the AVIStreamRender
     * instance for that path and no FrameDecoder is made; localFilePath alone marks the view as
     * rendering, which lets stopRend stop that renderer.
     */
    public int rendLocalFile(SurfaceHolder.Callback surfaceCallback, String path, final SeekBar seekBar) {
        playMode = modeLocal;
        File f = new File(path);
        if (!f.exists()) {
            return -1;
        }

        localFilePath = path;
        AVIStreamRender asm = AVIStreamRender.getInstance(path);
        asm.start(getContext(), this, surfaceCallback, seekBar, null, null);
        return 0;
    }

    /**
     * 启动解码。
     *
     * @param obj
     */
    private int startDecode(final Object obj) {
        // Throws AssertionError while a decoder is still set, so callers must call stopRend first.
        Assert.assertNull(decoder);

        boolean isffmpegSupported = ThreadedVideoDecoder.isFfmpegSupported(BaseApplication.appContext);

        if (obj instanceof InputVideo) {
            InputVideo iv = (InputVideo) obj;
            iv.setProfile(InputVideo.Profile.high);
        }

        // The decoder type is 1 when ffmpeg is supported and 0 otherwise; delayMillis comes from
        // the last applyStreamParams.
        FrameDecoder frameDecoder = new FrameDecoder(isffmpegSupported ? 1 : 0, 0);
        frameDecoder.setDelayMillis((int) delayMillis);

        StreamFetcher sf = null;

        // Live resources get a StreamFetcher running at default priority with no-op listeners. obj
        // must be a ClientRes or a StoredFileInfo; otherwise sf stays null and setDataCallback
        // throws NullPointerException.
        if (obj instanceof ClientRes) {
            sf = new StreamFetcher(GlobalHelper.getClient(), (ClientRes) obj) {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                    super.run();
                }
            };
            frameDecoder.setDecodeListener(new NoopFrameCallback());
            frameDecoder.setFrameDropListener(new NoopFrameListener());
        } else {
            if (obj instanceof StoredFileInfo) {
                storedFile = (StoredFileInfo) obj;
                // Stored files get a FileFetchThread and a throttle strategy that reports progress
                // and pauses the fetch.
                sf = new FileFetchThread(GlobalHelper.getClient(), ((StoredFileInfo) obj));

                // The decoder calls this after a frame with the number still queued. While the
                // stream runs, progress is (stamp minus startTimeStamp) times 100 over durationMs,
                // plus startPercent. Stamps 150000 apart over 600000 give 25; with a start of 20
                // that makes 45. It is reported only when it rises and stays within 1..100.
                frameDecoder.setThrottleStrategy(new ThreadedVideoDecoder.ThrottleStrategy() {
                    @Override
                    public int computeThrottle(ThreadedVideoDecoder decoder, int queueSize) {
                        RenderView.FrameDecoder rd = (RenderView.FrameDecoder) decoder;
                        if (streamEnded) {
                            RenderCallback rc = renderCallback;
                            if (queueSize > 0) {
                                // After the stream ends, each call splits the remaining gap over
                                // the queued frames. At 60 with 8 queued, fetchPercent rises by 5
                                // to 65. An empty queue resets the remote state and reports 100.
                                double nInterval = 100 - fetchPercent;
                                double fPerFrame = nInterval / queueSize;
                                fetchPercent += fPerFrame;
                                if (rc != null) {
                                    rc.onProcessFetched((int) fetchPercent);
                                }
                            } else if (queueSize == 0) {
                                playMode = -1;
                                durationMs = -1;
                                startTimeStamp = -1;
                                if (rc != null) {
                                    rc.onProcessFetched(100);
                                }
                            }
                        } else {
                            long tmStamp = rd.getLastFrameTimestamp();
                            long interval = (tmStamp - startTimeStamp) * 100;
                            int newPlayPercent = (int) (interval / durationMs) + startPercent;
                            if (interval > 0 && newPlayPercent > 0 && newPlayPercent <= 100) {
                                if (newPlayPercent > lastPercent) {
                                    lastPercent = newPlayPercent;
                                    if (renderCallback != null) {
                                        renderCallback.onProcessFetched(lastPercent);
                                    }
                                }
                            }
                        }
                        // Applies only to software decoding. Fetching pauses when more than
                        // maxFrameCount frames wait and resumes below a third of that limit. At
                        // width 1280 the limit is 10, so it pauses above 10 and resumes below 3;
                        // at width 600 the limit is 20 and it resumes below 6.
                        if (!hwDecodeEnable()) {
                            FileFetchThread nrsf = (FileFetchThread) rd.streamFetcher;
                            if (nrsf != null) {
                                //按待解码帧数暂停或恢复网络拉取
                                int maxFrameCount = 50;
                                if (videoWidth > 1000) {
                                    maxFrameCount = 10;
                                } else if (videoWidth > 512) {
                                    maxFrameCount = 20;
                                }
                                if (queueSize > maxFrameCount) {
                                    nrsf.setPaused(true);
                                } else if (queueSize < maxFrameCount / 3) {
                                    nrsf.setPaused(false);
                                }
                            }
                        }
                        return 1;
                    }
                });

                frameDecoder.setDecodeListener(new FileFrameCallback());
            }
        }

        // Receives every frame from the fetch thread; a null frame marks the end of the stream.
        sf.setDataCallback(sf.new FrameCallback() {
            // Calling getMemoryClass here needs the activityManager set by the constructor.
            final int frameCapacity = activityManager.getMemoryClass() * 820;

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public Dc7Client.FrameBuffer expandFrame(Dc7Client client, Dc7Client.FrameBuffer frame, int capacity) throws InterruptedException {
                //新建指定容量的帧，并拷贝已有数据
                Dc7Client.FrameBuffer newDC7Frame = new Dc7Client.FrameBuffer(capacity);
                if (frame != null) {
                    newDC7Frame.buffer.put(frame.buffer);
                }
                return newDC7Frame;
            }

            /**
             * frame为null时新建帧，否则重建更大的ByteBuffer并拷贝原数据。
             */
            private Dc7Client.FrameBuffer ensureCapacity(Dc7Client client, Dc7Client.FrameBuffer frame, int capacity) {
                Dc7Client.FrameBuffer newDC7Frame;
                if (frame == null) {
                    newDC7Frame = new Dc7Client.FrameBuffer(capacity);
                } else {
                    ByteBuffer src = frame.buffer;
                    ByteBuffer dst = ByteBuffer.allocate(capacity);
                    dst.put(src);
                    frame.buffer = dst;
                    newDC7Frame = frame;
                }
                return newDC7Frame;
            }

            @Override
            public void onFrameReady(Dc7Client client, Dc7Client.FrameBuffer frame) {
                super.onFrameReady(client, frame);
                if (frame == null) {//流结束
                    streamEnded = true;
                    //文件下载结束
                    if (playMode == modeRemote) {
                        fetchPercent = lastPercent;
                        playMode = -1;
                        durationMs = -1;
                        startTimeStamp = -1;
                        if (lastPercent >= 100) {
                            lastPercent = 0;
                        } else {
                            lastPercent = 0;
                        }
                    }
                } else {
                    streamEnded = false;
                    // If stopRend has already cleared the decoder, the frame is simply dropped.
                    FrameDecoder d = decoder;
                    if (d != null) {
                        try {
                            d.pushFrame(frame);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restores the interrupt flag so the fetch thread can see that it was
                            // interrupted.
                            Thread.currentThread().interrupt();
                        }
                    }//else 可能是快进、停止、播放结束
                }
            }
        });
        // The fetcher gets the render callback held at this moment.
        sf.setStatusCallback(renderCallback);

        frameDecoder.setStreamFetcher(sf);

        // The decoder starts the fetcher only after its own start succeeds. decoder is set only on
        // success, so a failed start leaves both threads stopped and the view not rendering.
        int result = frameDecoder.start();
        if (result == 0) {
            frameDecoder.setBitmapCallback(this);
            decoder = frameDecoder;//启动frameDecoder成功。
        }
        return result;
    }

    /**
     * 转动PTZ
     *
     * @param dir
     * @param duration 单位：毫秒
     * @return
     */
    public int turnPtz(final int dir, long duration) {
        // Returns -2 while a timed turn is pending, -1 without a video resource or PTZ, -3 for an
        // unknown direction, and 0 otherwise. With a duration of 0 or less the caller must call
        // stopTurnPtz itself.
        if (ptzStopTask != null) {
            return -2;
        }
        if (null == inputVideo) {
            return -1;
        }
        PTZ ptz = inputVideo.getPtz();
        if (ptz == null) {
            return -1;
        }

        switch (dir) {
            case CODE_UP:
                ptz.turnUp();
                break;
            case CODE_DOWN:
                ptz.turnDown();
                break;
            case CODE_LEFT:
                ptz.turnLeft();
                break;
            case CODE_RIGHT:
                ptz.turnRight();
                break;
            case CODE_ZOOM_IN:
                ptz.zoomIn();
                break;
            case CODE_ZOOM_OUT:
                ptz.zoomOut();
                break;
            default:
                return -3;
        }

        //如果duration>0，duration毫秒后执行stop
        if (duration > 0) {
            // The delayed task clears ptzStopTask before it calls stopTurnPtz, because stopTurnPtz
            // does nothing while a task is pending.
            ptzStopTask = new Runnable() {
                @Override
                public void run() {
                    ptzStopTask = null;
                    stopTurnPtz(dir);
                }
            };
            postDelayed(ptzStopTask, duration);
        }

        return 0;
    }

    public static final int CODE_UP = 0;
    public static final int CODE_DOWN = 1;
    public static final int CODE_LEFT = 2;
    public static final int CODE_RIGHT = 3;
    public static final int CODE_ZOOM_IN = 4;
    public static final int CODE_ZOOM_OUT = 5;

    /**
     * 停止转动
     *
     * @param dir
     */
    public void stopTurnPtz(int dir) {
        // Ignored while a timed turn is pending, so a timed turn ends only through its own task.
        // The directions share stopTurn and the zoom codes share stopZoom.
        if (ptzStopTask != null) {
            return;
        }
        if (null == inputVideo) {
            return;
        }
        PTZ ptz = inputVideo.getPtz();

        switch (dir) {
            case CODE_UP:
            case CODE_DOWN:
            case CODE_LEFT:
            case CODE_RIGHT:
                ptz.stopTurn();
                break;
            case CODE_ZOOM_IN:
            case CODE_ZOOM_OUT:
                ptz.stopZoom();
                break;
            default:
        }
    }

    /**
     * 设置PTZ Speed Level
     *
     * @return
     */
    public int setPtzSpeed(int value) {
        // Requires an earlier rend call: inputVideo is used without a null check.
        PTZ ptz = inputVideo.getPtz();
        return ptz == null ? -1 : ptz.setPtzSpeed(value);
    }

    /**
     * 获取PTZ Speed Level
     *
     * @return
     */
    public int getPtzSpeed() {
        PTZ ptz = inputVideo.getPtz();
        return ptz == null ? -1 : ptz.getPtzSpeed();
    }

    public interface TakePictureCallback {
        void onTakePicture(String path);
    }

    /**
     * 截屏
     *
     * @param path 路径
     */
    public void snapshot(String path, final TakePictureCallback callback) {
        // With hardware decoding only the path is recorded; pushFrame turns the next key frame
        // into a JPEG there and fires the callback once. Otherwise the base view takes the
        // snapshot.
        snapshotCallback = new SnapshotCallback() {
            TakePictureCallback pictureCallback = callback;

            @Override
            public void onSnapshotSaved(String path) {
                TakePictureCallback cb = pictureCallback;
                if (cb != null) {
                    cb.onTakePicture(path);
                }
            }
        };
        if (hwDecodeEnable()) {
            snapshotFile = new File(path);
        } else {
            super.takeSnapshot(path, snapshotCallback);
        }
    }

    /**
     * 开始录像，写入.avi文件
     *
     * @param path 路径
     * @return 0成功，负数为错误码
     */
    public int record(String path, long time) {
        // Error codes: -1 already recording, -2 null path, -3 not .avi, -4 nothing rendering, -5
        // no video resource, -6 time not positive. Otherwise the result of StreamRecorder.start is
        // returned.
        if (fileRecorder != null) {
            return -1;
        }
        if (path == null) {
            return -2;
        }

        if (!path.endsWith(".avi")) {
            return -3;
        }

        if (!isRending()) {
            return -4;
        }
        if (null == inputVideo) {
            return -5;
        }
        if (time <= 0) {
            return -6;
        }

        //录像相关配置，xml路径由avi路径得出
        String xmlPath = path.substring(0, path.indexOf(".avi"));
        // For rec/a.avi the config path becomes rec/a.xml.
        xmlPath += ".xml";
        FileConfig fc = new FileConfig();
        fc.configPath = xmlPath;
        fc.filePath = path;
        fc.reasons.add("MCU录像");
        fc.puid = inputVideo.puid();
        fc.fileType = FileConfig.FileType.MCU_RECORD;
        fc.beginTime = System.currentTimeMillis();
        fc.resIdx = inputVideo.resIdx();
        fc.resType = "IV";

        // time is in seconds and becomes milliseconds: 30 gives 30000.
        int maxTime = (int) time * 1000;
        if (time <= 0) {
            maxTime = Integer.MAX_VALUE;
        }

        // fileRecorder is set only when start succeeds, and pushFrame writes to it for as long as
        // it is set.
        StreamRecorder sw = StreamRecorder.getInstance();
        int result = sw.start(fc.filePath, maxTime);

        if (result == 0) {
            fileRecorder = sw;
        }
        return result;
    }

    /**
     * Does nothing when not recording; stopRend calls it.
     */
    public void stopRecord() {
        if (fileRecorder != null) {
            fileRecorder.close();
            fileRecorder = null;
        }
    }

    /**
     * 按MCU配置设置请求流参数
     */
    private void applyStreamParams(ClientRes resource) {
        // Returns before changing anything when there is no MCUEntity instance, which leaves the
        // resource's params, delayMillis and the hardware flag as they were. Audio is requested
        // off with the H264 codec, and storage resources get the STORAGE stream type.
        ClientRes.RequestStreamParam rsp = resource.new RequestStreamParam();
        MCUEntity c = MCUEntity.getInstance(null);
        if (c == null) return;

        rsp.resolution = InputVideo.Resolution.fromLabel(c.mResolution);
        rsp.bitrate = c.mBps;
        rsp.frameRate = c.mFps;
        rsp.codec = "H264";
        rsp.audioEnabled = false;
        rsp.streamType = c.mStreamType;

        if (resource instanceof StorageRes) {
            rsp.streamType = "STORAGE";
        }
        resource.setReqestStreamParam(rsp);

        delayMillis = c.mDelayMillis;
        setHWDecodeEnable(c.mHWAccelerationEnable);
    }

    /**
     * The timestamp is the 32-bit value 12 bytes past the position, read as unsigned, so a stored
     * -1 becomes 4294967295. Byte order is the buffer's own, which pushFrame sets to
     * little-endian.
     */
    private Frame buildFrame(Dc7Client.FrameBuffer dcFrame) {
        ByteBuffer buffer = dcFrame.buffer;

        int position = buffer.position();
        long tmStamp = buffer.getInt(position + 8 + 4);
        if (tmStamp < 0) {
            tmStamp += 0x100000000L;
        }
        return ThreadedVideoDecoder.createFrameWithAlg(1,
                tmStamp, buffer.array(), position, buffer.remaining());
    }

    /**
     * Reads the same timestamp without the unsigned correction and uses createFrame instead of
     * createFrameWithAlg.
     */
    private Frame buildRawFrame(Dc7Client.FrameBuffer dcFrame) {
        ByteBuffer buffer = dcFrame.buffer;

        int position = buffer.position();
        long tmStamp = buffer.getInt(position + 8 + 4);
        return ThreadedVideoDecoder.createFrame(1,
                tmStamp, buffer.array(), position, buffer.remaining());
    }

    public void setCallback(RenderCallback callback) {
        this.renderCallback = callback;
    }

    public static final byte SCALE_MODE_FIT_RATIO = 0;
    public static final byte SCALE_MODE_FILL_WINDOW = 1;

    /**
     * 启动音频播放
     *
     * @param iaRes    音频资源
     * @param callback 监听state
     */
    public void openInputAudio(InputAudio iaRes, AudioPlayer.AudioPlayerCallback callback) {
        // Only the first call starts a player; later calls, callback included, are ignored until
        // closeInputAudio.
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer();
            audioPlayer.setCallback(callback);

            applyStreamParams(iaRes);
            audioPlayer.play(GlobalHelper.getClient(), iaRes);
        }
    }

    /**
     * 停止音频播放
     */
    public void closeInputAudio() {
        // The callback is cleared before stopping, so no state change from the stop reaches the
        // listener.
        if (audioPlayer != null) {
            audioPlayer.setCallback(null);
            audioPlayer.stop();
            audioPlayer = null;
        }

    }

    /**
     * The name is also the key under which pushFrame caches SPS and PPS and addSpsPps2KeyFrm reads
     * them back.
     */
    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public void setResName(String puid, String resIndex, int videoWidth, int videoHeight) {
        this.resName = puid + "-" + resIndex + "width" + videoWidth + "x" + "height";
    }

    /**
     * Acts only when the algorithm byte at offset 36 is 6, 8 or 9 and byte 0x34 is 0x65, and when
     * both SPS and PPS are cached for resName.
     */
    public void addSpsPps2KeyFrm(Dc7Client.FrameBuffer dcFrame) {
        int position = dcFrame.buffer.position();
        int length = dcFrame.buffer.remaining();
        byte[] srcBuf = dcFrame.buffer.array();

        byte algId = dcFrame.buffer.get(position + 36);
        if (algId != 6 && algId != 8 && algId != 9) {
            return;
        }
        if (dcFrame.buffer.get(position + 0x34) != 0x65) {
            return;
        }

        byte[] pps = NaluUtils.getPps(resName);
        byte[] sps = NaluUtils.getSps(resName);
        if (pps == null || sps == null) {
            return;
        }

        // The new frame is the 48-byte header, then SPS, then PPS, then the payload after the
        // header. A 1000-byte frame with a 10-byte SPS and a 4-byte PPS becomes 1014 bytes.
        // Copying starts at array index 0, so this assumes the frame begins at position 0.
        int newEncodeBufLength = pps.length + length + sps.length;
        byte[] newEncodeBuf = new byte[newEncodeBufLength];
        int newEncodeBufPos;
        int newEncodeBufLen = 0;

        newEncodeBufPos = newEncodeBufLen;
        int rtpLen = 48;//帧头长度
        System.arraycopy(srcBuf, 0, newEncodeBuf, newEncodeBufPos, rtpLen);
        newEncodeBufLen += rtpLen;

        newEncodeBufPos = newEncodeBufLen;
        System.arraycopy(sps, 0, newEncodeBuf, newEncodeBufPos, sps.length);
        newEncodeBufLen += sps.length;

        newEncodeBufPos = newEncodeBufLen;
        System.arraycopy(pps, 0, newEncodeBuf, newEncodeBufPos, pps.length);
        newEncodeBufLen += pps.length;

        newEncodeBufPos = newEncodeBufLen;
        System.arraycopy(srcBuf, rtpLen, newEncodeBuf, newEncodeBufPos, length - rtpLen);

        ByteBuffer newDcFrameByteBuffer = ByteBuffer.wrap(newEncodeBuf);
        newDcFrameByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The frame now holds the new little-endian buffer, and pushFrame's later reads use it.
        dcFrame.buffer = newDcFrameByteBuffer;
    }

    /**
     * Decoder bound to one fetcher. With hardware decoding on at construction, it keeps its own
     * queue of up to 80 frames, which run feeds to the codec. Otherwise frames go to the base
     * class through onFrame.
     */
    class FrameDecoder extends ThreadedVideoDecoder {
        private StreamFetcher streamFetcher;
        private static final int QUEUE_CAPACITY = 80;
        private BlockingQueue<Frame> hwFrameQueue = null;
        private long lastFrameTs = 0;
        private int[] snapshotSize = new int[2];

        public FrameDecoder(int decoderType, int decoderId) {
            super(decoderType, decoderId);

            // hwDecodeEnable is read once here, so a later change does not move this decoder to
            // the other path.
            if (hwDecodeEnable()) {
                hwFrameQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
            }
        }

        /**
         * The fetcher starts only after the decode thread has started, so frames have a consumer.
         */
        @Override
        public int start() {
            int result = super.start();
            if (result == 0) {
                StreamFetcher sf = streamFetcher;
                if (sf != null) {
                    sf.start();
                }
                Thread.yield();
            }
            return result;
        }

        @Override
        public void run() {
            // Hardware path: blocks until a frame arrives, then feeds it along with the gap
            // between the newest pushed stamp and this frame's stamp. throttleListener always
            // receives 0, while the throttle strategy receives the queue size after the take. The
            // loop ends once decodeThread is null.
            BlockingQueue<Frame> frames = hwFrameQueue;
            if (frames == null) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                super.run();
                return;
            }

            while (decodeThread != null) {
                try {
                    Frame frame = frames.take();

                    int size = 0;
                    ThrottleListener throttleCb = throttleListener;

                    lastFrameTs = frame.timeStamp;

                    pumpVideoFrame(frame, (lastFrameTimeStamp - frame.timeStamp), delayMillis);

                    DecodeResultListener decodeCb = decodeListener;
                    if (decodeCb != null) {
                        decodeCb.onDecodeResult(0, frame);
                    }
                    if (throttleCb != null) {
                        throttleCb.computeThrottle(this, size);
                    }
                    if (throttleStrategy != null) {
                        size = frames.size();
                        throttleStrategy.computeThrottle(this, size);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void setStreamFetcher(StreamFetcher fether) {
            streamFetcher = fether;
        }

        public long getLastFrameTimestamp() {
            return lastFrameTs;
        }

        /**
         * The fetcher is shut first so no more frames are pushed. Then the base decoder stops, and
         * the queue and the SPS/PPS flags are cleared so the state reads as never started.
         */
        @Override
        public void stop2() {
            StreamFetcher sf = streamFetcher;
            if (sf != null) {
                streamFetcher = null;
                sf.shutdown();
            }
            super.stop2();
            BlockingQueue<Frame> fq = hwFrameQueue;
            if (fq != null) {
                hwFrameQueue = null;
                fq.clear();
            }
            decoderStarted = false;
            spsSaved = false;
            ppsSaved = false;

            lastFrameTs = 0;
        }

        private boolean decoderStarted = false;
        private boolean spsSaved = false;
        private boolean ppsSaved = false;

        public void pushFrame(Dc7Client.FrameBuffer dcFrame) throws InterruptedException {
            // Frames with 4 or fewer bytes after the position are dropped before the type byte at
            // offset 4 is read; only type 1, video, goes on.
            if (dcFrame.buffer.limit() <= dcFrame.buffer.position() + 4) {
                return;//帧数据小于4个字节
            }

            byte frmType = dcFrame.buffer.get(dcFrame.buffer.position() + 4);//帧数据 or 命令
            if (frmType != 1) {
                return;//只处理视频帧
            }
            // Little-endian order must be set before the header reads below, and buildFrame relies
            // on it as well.
            dcFrame.buffer.order(ByteOrder.LITTLE_ENDIAN);
            long tmStamp = dcFrame.buffer.getInt(dcFrame.buffer.position() + 8 + 4);
            // Only the first frame after stopRend sees -1. It fixes the remote start stamp and
            // percent, and it sets the surface size on the UI thread from the shorts at 20 and 22,
            // passing whether the size changed.
            if (lastFrameTimeStamp == -1) {
                if (playMode == modeRemote) {
                    startTimeStamp = tmStamp;
                    lastPercent = startPercent;//从进度条指定处开始
                }
                final short width = dcFrame.buffer.getShort(dcFrame.buffer.position() + 20);
                final short height = dcFrame.buffer.getShort(dcFrame.buffer.position() + 22);

                post(new Runnable() {
                    @Override
                    public void run() {
                        boolean isSame = videoHeight == height && videoWidth == width;
                        setFixedSize(width, height, !isSame);
                    }
                });
            } else {
                if (playMode == modeRemote) {
                }
            }
            // An int read with its top bit set is negative, and the wall clock in milliseconds
            // replaces it.
            if (tmStamp < 0) {
                tmStamp = System.currentTimeMillis();
            }
            lastFrameTimeStamp = tmStamp;

            byte keyFrmFlg = dcFrame.buffer.get(dcFrame.buffer.position() + 16);
            if (keyFrmFlg == 1) {
                // The first key frame initialises the hardware codec. Until the codec is ready,
                // key frames get the cached SPS and PPS put in front of their payload.
                if (!decoderStarted) {
                    if (hwDecodeEnable()) {
                        Frame af = buildFrame(dcFrame);
                        initMediaCodecs(af);
                    }
                    decoderStarted = true;
                }
                if (!decoderReady) {
                    addSpsPps2KeyFrm(dcFrame);
                }
            } else if (!decoderReady && (!spsSaved || !ppsSaved)) {
                //提取sps和pps并按资源名缓存
                byte[] sps;
                byte[] pps;
                // Non-key frames seen before the codec is ready are scanned for SPS and PPS within
                // their first 200 bytes, or the whole rest of the array if that is shorter.
                if (dcFrame.buffer.array().length - dcFrame.buffer.position() < 200) {
                    sps = NaluUtils.findSpsNalu(dcFrame.buffer.array(), dcFrame.buffer.position());
                    pps = NaluUtils.findPpsNalu(dcFrame.buffer.array(), dcFrame.buffer.position());
                } else {
                    byte[] bufferFirst200 = Arrays.copyOfRange(dcFrame.buffer.array(), dcFrame.buffer.position(), dcFrame.buffer.position() + 200);
                    sps = NaluUtils.findSpsNalu(bufferFirst200, 0);
                    pps = NaluUtils.findPpsNalu(bufferFirst200, 0);
                }
                // Before any key frame, a frame carrying neither SPS nor PPS is dropped and so
                // never reaches the recorder or the decoder.
                if (sps == null && pps == null && (!decoderStarted)) {
                    Log.w(TAG, "frm drop: key帧还未来过，sps、pps帧也全没提取到，此视频帧丢弃");
                    return;
                }
                String resName = getResName();
                // Each flag is set once the NAL unit is found, even when resName is null and
                // nothing is cached.
                if (!spsSaved && (sps != null)) {
                    spsSaved = true;
                    if (resName != null) {
                        NaluUtils.putSpsByName(resName, sps);
                    }
                }
                if (!ppsSaved && (pps != null)) {
                    ppsSaved = true;
                    if (resName != null) {
                        NaluUtils.putPpsByName(resName, pps);
                    }
                }
            }

            // Serves a hardware-mode snapshot from the first key frame after the request.
            // snapshotFile is cleared first, so a failed decode drops the request.
            File file = snapshotFile;
            if (keyFrmFlg == 1 && file != null) {
                snapshotFile = null;
                Frame frame;
                if (decoder instanceof VideoDecoder) {
                    frame = buildRawFrame(dcFrame);
                } else {
                    frame = buildFrame(dcFrame);
                }
                // RGB565 uses 2 bytes a pixel, so a 640x480 frame needs 614400 bytes.
                byte[] imgRGB = new byte[frame.width * frame.height * 2];
                int result = decoder.decode2(frame, imgRGB, snapshotSize);
                if (result == 0) {
                    Bitmap bmp = Bitmap.createBitmap(snapshotSize[0], snapshotSize[1], Bitmap.Config.RGB_565);//每像素占2B
                    if (bmp != null) {
                        ByteBuffer bfPixels = ByteBuffer.wrap(imgRGB);
                        bmp.copyPixelsFromBuffer(bfPixels);
                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            boolean bSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            bmp.recycle();
                            fos.close();
                            if (bSuccess) {
                                String filePath = file.getPath();
                                if (filePath != null) {
                                    Log.v(RenderView.TAG, "snapshot file=" + filePath);
                                    SnapshotCallback callback = snapshotCallback;
                                    if (callback != null) {
                                        snapshotCallback = null;//回调只会触发一次
                                        callback.onSnapshotSaved(filePath);
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        Runtime.getRuntime().gc();
                    }
                }
            }
            // Each frame that got this far goes to the active recording.
            writeToRecorder(1, dcFrame.buffer.array(), dcFrame.buffer.position(), dcFrame.buffer.remaining());
            // Hardware path: put blocks the caller while 80 frames wait. Software path: the frame
            // goes through onFrame to the base decoder.
            BlockingQueue<Frame> fq = hwFrameQueue;
            if (fq != null) {
                Frame frame = buildFrame(dcFrame);
                fq.put(frame);
            } else {
                onFrame(this, 1, lastFrameTimeStamp, dcFrame.buffer.array(), dcFrame.buffer.position(), dcFrame.buffer.remaining());
            }
        }

        @Override
        public int onFrame(Object obj, int type, long tmStamp, byte[] frmData, int offset, int length) {
            return super.onFrame(obj, type, tmStamp, frmData, offset, length);
        }

        /**
         * @param type 帧类型，1为视频
         */
        private void writeToRecorder(int type, byte[] frmData, int offset, int length) {
            StreamRecorder sw = fileRecorder;
            if (sw != null) {
                int errorCode = sw.writeFrame((byte) type, frmData, offset + 8, length - 8);
                if (errorCode != 0) {
                    Log.i("VideoDecodeShell", "return pumpframe=" + errorCode);
                }
            }
        }
    }

    /**
     * Empty listeners attached for live streams.
     */
    class NoopFrameListener implements ThreadedVideoDecoder.FrameDropListener {
        @Override
        public void onFrameDropped(Frame frame) {
        }
    }

    class NoopFrameCallback implements ThreadedVideoDecoder.DecodeResultListener {

        @Override
        public void onDecodeResult(int result, Frame frame) {
        }
    }

    /**
     * For stored files, the first decoded stamp is stored in the file info once, with 0 meaning
     * unset. Later frames update lastFrameTimeStamp through updateTimestamps while a render
     * callback is set.
     */
    class FileFrameCallback extends NoopFrameCallback {
        @Override
        public void onDecodeResult(int result, Frame frame) {
            super.onDecodeResult(result, frame);
            StoredFileInfo sfi = storedFile;
            if (sfi != null) {
                if (sfi.firstFrameTimeStamp == 0) {
                    sfi.firstFrameTimeStamp = frame.timeStamp;
                } else {
                    RenderCallback rc = renderCallback;
                    if (rc != null) {
                        updateTimestamps(frame.timeStamp);
                    }
                }
            }
        }
    }

    /**
     * -1 means no frame since the last stopRend. pushFrame overwrites it with each frame's stamp,
     * and the hardware loop compares it with queued stamps.
     */
    private long lastFrameTimeStamp = -1;

    /**
     * Returns false when the new stamp is not after the previous one, for example 5000 after 5000.
     * A previous value of 0 only seeds the field.
     */
    private boolean updateTimestamps(long frmTimestamp) {
        boolean r = true;
        if (lastFrameTimeStamp == 0) {
            lastFrameTimeStamp = frmTimestamp;
        } else {
            long ts = lastFrameTimeStamp;
            lastFrameTimeStamp = frmTimestamp;
            if (frmTimestamp <= ts) {
                r = false;
            }
        }
        return r;
    }

    /**
     * Saved and restored around the seek-bar restart.
     */
    private NetStatusCallback netStatusCallback = null;

    /**
     * Minimal InputVideo built from a puid and index, with an empty domain road; every getPtz call
     * returns a new ResPtz.
     */
    class ResInputVideo extends InputVideo {

        public ResInputVideo(String puid, int resIndex) {
            mPuid = puid;
            this.resIndex = String.valueOf(resIndex);
        }

        @Override
        public String puid() {
            return mPuid;
        }

        @Override
        public PTZ getPtz() {
            return new ResPtz(puid(), resIdx());
        }

        @Override
        public String getDomainRoad() {
            return "";
        }
    }

    /**
     * PTZ target for the resource, identified only by puid and index with an empty domain road.
     */
    class ResPtz extends PTZ {
        private static final long serialVersionUID = 1L;

        public ResPtz(String puid, int resIdx) {
            mPuid = puid;
            this.resIndex = String.valueOf(resIdx);
        }

        @Override
        public String puid() {
            return mPuid;
        }

        @Override
        public String getDomainRoad() {
            return "";
        }
    }

    /**
     * Taken from MCUEntity in applyStreamParams and passed to each new FrameDecoder.
     */
    private long delayMillis = 0;

    /**
     * Listener kept across the seek-bar restart, together with the render callback.
     */
    public interface ProgressCallback {
        public void onProgress(int progress, int duration);
    }

}
