/*
 * Drives one audio/video stream per VABundle from session setup through rendering, recording and
 * teardown. A caller creates a bundle with one of the start variants and then calls nextStep or
 * nextStepVodFile repeatedly. Each call handles one state, moving from STEP_BEGIN through getting
 * a token and creating the DTC to an established connection; after that, each call moves at most
 * one frame in or out. Received buffers cycle through the bundle's mFrameCache pool, reach
 * consumer threads through mVideoFrameQueue and mAudioFrameQueue, and can also go to a shared
 * Mp4Recorder, while talk and call sessions add an audio producer that fills mSendQueue. The
 * mThreads map is the shared control point: a worker runs only while it is registered there, and
 * stop clears it before interrupting and joining the workers.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.melraro.channel.DTC;
import com.melraro.channel.MC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.log.Log;
import com.melraro.log.SL;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;
import com.melraro.va.libs.VideoDecoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * All per-stream state lives in VABundle instances; the only static state is sRendingBundles, so
 * every method takes the bundle it works on.
 */
public class VAHelper {

    /**
     * Registry of live bundles, guarded by synchronizing on the list itself. The start variants
     * add to it and stop removes from it. The live start, startRecord and stopRecord use it to
     * share one Mp4Recorder between bundles that have the same puid and resIdx.
     */
    private static ArrayList<VABundle> sRendingBundles = new ArrayList<VABundle>();

    /**
     * Playback is on for flag values 2 and up. Together with the producer and doWrite checks,
     * which send on 1 or on anything above 2, the flag reads as follows: 0 means neither, 1 send
     * only, 2 play only, and 3 or more both.
     */
    public static boolean isAudioEnabled(VABundle b) {
        return b.mAudioEnableFlag >= 2;
    }

    /**
     * Holds the last focus result recorded by enableAudio or by the audio consumer's focus
     * listener; it starts true.
     */
    public static boolean isAudioFocused(VABundle b) {
        return b.mAudioFocused;
    }

    /**
     * Result codes passed as resultCode to mRR.send, sometimes with a Bundle of extras.
     */
    public static final int ERROR_START_RECORDING = 1;
    public static final int ERROR_START_AUDIO_TRACK = 2;
    public static final int ERROR_VIDEO_SIZE_CHANGED = 3;
    public static final int ERROR_LOST_AUDIO_FOCUS = 4;
    public static final int ERRRO_TAKE_PICTURE_DONE = 5;
    public static final int ERROR_AUDIO_ENERGY_ZERO = 6;
    public static final int ERROR_AUDIO_ENERGY_NOT_ZERO = 7;
    public static final int ERROR_GAIN_AUDIO_FOCUS = 8;
    public static final int ERROR_VIDEO_DISPLAYED = 9;
    public static final int ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR = 10;
    public static final int ERROR_PLAY_VIDEO_UNKNOWN_ERROR = 11;
    public static final int ERROR_UNKONW_DECODER = 12;

    /**
     * Sets a one-shot flag. The next doWrite sends an empty frame instead of queued audio and
     * clears the flag.
     */
    public static void postEmptyPackage(VABundle b) {
        b.mPostEmptyPackage = true;
    }

    /**
     * Extras keys: the saved picture path goes with ERRRO_TAKE_PICTURE_DONE, the associated-audio
     * marker with ERROR_AUDIO_INIT_SUCCESS, and the formatted trace with the two video error
     * codes.
     */
    public static final String EXTRA_PICTURE_PATH = "extra-picture-path";
    public static final String EXTRA_IS_ASSOCIATED_AUDIO = "extra-is-associated-audio";
    public static final String EXTRA_CRASH_MSG_DETAIL = "extra-crash-msg";

    /**
     * Reports a crash of the video consumer. mRR is cleared before anything else, so a bundle
     * reports at most one error until a new receiver is set, and a throwable with no stack frames
     * sends nothing. The top stack frame picks the code: a frame in android.media.MediaCodec gives
     * ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR, and anything else gives ERROR_PLAY_VIDEO_UNKNOWN_ERROR.
     */
    public static void reportVideoError(VABundle b, Throwable ex) {
        ResultReceiver rr = b.mRR;
        if (null != rr) {
            b.mRR = null;
            StackTraceElement[] trace = ex.getStackTrace();
            StackTraceElement ste;
            if (trace != null && trace.length > 0) {
                ste = trace[0];
            } else {
                return;
            }
            StringBuffer buffer = new StringBuffer();
            printStackTrace(ex, buffer, "");
            ex.printStackTrace();
            Bundle extra = new Bundle();
            extra.putString(EXTRA_CRASH_MSG_DETAIL, buffer.toString());
            if ("android.media.MediaCodec".equals(ste.getClassName())) {
                rr.send(ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR, extra);
            } else {
                rr.send(ERROR_PLAY_VIDEO_UNKNOWN_ERROR, extra);
            }
        }
    }

    /**
     * Writes the throwable's toString, then one indented tab-at line per stack frame, in the shape
     * Throwable.printStackTrace uses. An IOException from the Appendable is only printed.
     */
    private static void printStackTrace(Throwable ex, Appendable err, String indent) {
        try {

            err.append(String.valueOf(ex));
            err.append("\n");
            StackTraceElement[] stack = ex.getStackTrace();
            if (null != stack) {
                int duplicates = 0;
                for (int i = 0; i < stack.length - duplicates; i++) {
                    err.append(indent);
                    err.append("\tat ");
                    err.append(stack[i].toString());
                    err.append("\n");
                }
                if (duplicates > 0) {
                    err.append(indent);
                    err.append("\t... ");
                    err.append(Integer.toString(duplicates));
                    err.append(" more\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Combines the DTC channel counters as mTotalMByte * 1024 + mTotalKByte; for example, 3 and
     * 200 give 3272. It returns 0 when no DTC exists, which is before STEP_TOKEN_GOTTEN succeeds
     * or after stop, and also when getChnInfo returns nonzero.
     */
    public static long getReceivedBytes(VABundle b) {
        DTC dtc = b.mDTC;
        if (dtc != null) {
            DTC.ChannelInfo ci = new DTC.ChannelInfo();
            int r = dtc.getChnInfo(ci);
            if (r == 0) {
                return ci.mTotalMByte * 1024L + ci.mTotalKByte;
            }
        }
        return 0;
    }

    /**
     * Identity comparison: true only when the bundle exists and holds this exact receiver. After
     * reportVideoError detaches the receiver, this returns false.
     */
    public static boolean attachedTo(ResultReceiver rr, VABundle b) {
        return b != null && b.mRR == rr;
    }

    /**
     * Casts the video render, so it throws ClassCastException when mVideoRender holds something
     * other than a TSRenderView or null.
     */
    private static TSRenderView getSurface(VABundle b) {
        return (TSRenderView) b.mVideoRender;
    }

    /**
     * Null until the audio consumer adopts or creates a track, and null again once that thread
     * exits.
     */
    private static AudioTrack getAudioTrack(VABundle b) {
        return (AudioTrack) b.mAudioRender;
    }

    /**
     * When async-release-codec is set, this handler runs MediaCodec init and release, so it must
     * be set before the video consumer starts.
     */
    public static void setHandler(VABundle b, Handler handler) {
        b.mHandler = handler;
    }

    /**
     * Called from doCallback. seconds is the file's start offset (mBeginUTCSecond + mOffset, or 0
     * for live streams), progress is the position measured from that offset, max is the file
     * length in seconds or -1 when there is no file, and fromUser is always false.
     */
    public interface OnProgressChangedListener {
        public void onProgressChanged(long seconds, long progress, long max,
                boolean fromUser);
    }

    /**
     * Per-stream state shared by the thread that calls nextStep and the producer and consumer
     * threads. A start variant and setBundleParams fill it, nextStep advances mState, and stop
     * resets it.
     */
    public static class VABundle {
        private TSChannel mChannel;
        private String mPuid;
        private int mResIdx;
        private String mResType;
        private Context mContext;
        /**
         * Set only for stored-file playback. Many branches use its presence to tell file playback
         * from live streams: pull mode, pacing, progress and the ST play command.
         */
        private StoredFileInfo mSfi;
        /**
         * 0 for plain streams, 1 from startCall, 2 from startTalk. nextStep runs doRead for 0,
         * doWrite for 1 and doReadWrite for 2.
         */
        private byte mTalk;
        /**
         * Holds a TSRenderView, TSTextureView or SurfaceView for video. The software decoder picks
         * its output surface from the runtime type.
         */
        private Object mVideoRender;
        /**
         * An AudioTrack, either supplied through start with RES_IA or created by the audio
         * consumer.
         */
        private Object mAudioRender;
        /**
         * May be shared with other bundles of the same puid and resIdx. Only the bundle recorded
         * as the recorder's owner closes it.
         */
        private Mp4Recorder mMp4;
        /**
         * Target of every status report. It may be null, and every send site checks for that.
         */
        private ResultReceiver mRR;
        private String mPrivatePassword;
        private String mFixedIP;
        private String mFixedToken;
        /**
         * Cleared by forbid-hw-on-video. For H.264 it alone decides whether MediaCodec is tried.
         */
        private boolean mHWDecode = true;

        /**
         * Pool of reusable receive and send buffers, at most 20. Readers and the producer poll it
         * before allocating, and consumers offer arrays back after use; offer silently drops a
         * buffer when the pool is full.
         */
        private ArrayBlockingQueue<ByteBuffer> mFrameCache = new ArrayBlockingQueue<ByteBuffer>(
                10 * 2);
        /**
         * Frames waiting for the video consumer. put blocks once 40 are queued, which stalls
         * doRead, and with it the nextStep caller, until the consumer catches up.
         */
        private ArrayBlockingQueue<Frame> mVideoFrameQueue = new ArrayBlockingQueue<Frame>(
                10 * 4);
        /**
         * Frames waiting for the audio consumer. doRead only queues here while an audio consumer
         * is registered.
         */
        private ArrayBlockingQueue<Frame> mAudioFrameQueue = new ArrayBlockingQueue<Frame>(
                10 * 4);
        /**
         * Encoded microphone frames from the audio producer waiting for doWrite. The producer's
         * offer drops a frame when 10 are already waiting.
         */
        private ArrayBlockingQueue<ByteBuffer> mSendQueue = new ArrayBlockingQueue<ByteBuffer>(
                10);
        /**
         * Maps thread-type keys to the running worker of that type. Being in this map is the run
         * condition checked by shouldConsumerContinue, so removing an entry is how a worker is
         * told to stop.
         */
        private final SparseArray<Thread> mThreads = new SparseArray<Thread>();

        private volatile long mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        /**
         * Timestamp in microseconds of the last accepted video frame. The consumers subtract the
         * frame being shown from it to estimate how much video is buffered.
         */
        private volatile long mLastQueuedTimeUs = 0;
        /**
         * Frame number of the last received frame, or -1 before the first. It is used only to log
         * gaps.
         */
        private int mCurrentFrameNO = -1;
        /**
         * Audio codec names reported for the resource, with ADPCM as the fallback. The producer
         * uses the first entry.
         */
        private ArrayList<String> mSupportedAudioDecoders;
        /**
         * Holds one of the STEP_ values; nextStep dispatches on it.
         */
        private byte mState;
        /**
         * STREAM_TYPE_REALTIME or STREAM_TYPE_TRANSCODE. Transcoding is requested only on platform
         * channels.
         */
        private byte mStreamType;
        /**
         * Defaults to SCALE_MODE_FIX_HEIGHT. postNewScallMode and the stored-file start push it to
         * a TSRenderView.
         */
        private byte mScaleMode = SCALE_MODE_FIX_HEIGHT;
        private boolean mPostEmptyPackage;
        /**
         * Set when the DTC reports E_END. Both video consumer loops exit once they see it.
         */
        private boolean mEndFlagReceived;

        /**
         * Passed to MCHelper when starting a stream; cloud files force it off.
         */
        private boolean mStartStreamPullMode;
        /**
         * When true, silent audio frames are still played. When false, doRead reports them as
         * E_WOULDBLOCK and drops them.
         */
        private boolean mIgnoreEnergy = true;

        /**
         * Codec id the producer sets from the negotiated decoder name: 1 for the ADPCM variants, 3
         * for G711A and 4 for G711U.
         */
        private byte mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
        /**
         * Volatile because the producer, the audio consumer and doWrite read it while enableAudio
         * may write it.
         */
        private volatile int mAudioEnableFlag = 2;

        /**
         * Endpoint and token for the data channel. They are chosen in STEP_BEGIN or taken from the
         * fixed values in setBundleParams.
         */
        private String mIP;
        private String mToken;
        private int mPort;
        /**
         * Decided by isH265 from the first key frame. isMediaCodecAvailable and initCodec read it.
         */
        private boolean mIsH265;

        private DTC mDTC;

        /**
         * Elapsed-realtime of the last state change. STEP_DTC_CREATED measures its connect timeout
         * from this value.
         */
        private long mLastStatusTimeStampMills;

        private SurfaceHolder.Callback mSurfaceCallback;

        /**
         * Microseconds subtracted from each live frame interval in the MediaCodec consumer, taken
         * from video-fixed-time.
         */
        private volatile long mRTFixTimeUs = 0;
        /**
         * Last progress value reported to the listener, or -1 until doCallback first runs.
         */
        private long mLastProgressChange = -1;
        /**
         * Subtracted from frame seconds so that reported progress starts at the file offset; -1
         * until the first callback.
         */
        private long mTimeStampOffset = -1;

        /**
         * Receive descriptor that each recvFrame fills. It is created when the connection is
         * established.
         */
        private DTC.FrameInfo mFrameInfo;
        /**
         * Send descriptor for talk and call sessions, typed as audio. Its frame number is
         * incremented each time doWrite finds a queued buffer.
         */
        private DTC.FrameInfo mSendFrameInfo;

        private int mStreamId = 0;
        private int mFixedPort = 0;

        /**
         * Copied into the MediaCodec format as push-blank-buffers-on-shutdown.
         */
        private boolean mPushBlankBuffersOnStop;

        /**
         * The software decoder while the video consumer is using one. hwSnapshot decodes key
         * frames with it for renders other than TSTextureView.
         */
        private VideoDecoderLite mDecoder;

        /**
         * Target amount of buffered video in microseconds. fixSleepTime shortens waits when more
         * than this is buffered and lengthens them when less is.
         */
        private long mVideoDelayTimeUS = DEFAULT_DELAY_VALUE;

        /**
         * While true, nextStep only calls dtc.run, and the MediaCodec consumer releases output
         * buffers without rendering them.
         */
        protected boolean mPaused = false;

        /**
         * Playback rate. Video waits are divided by it, and audio is decoded only at exactly 1.0.
         */
        protected float mSpeed = 1.0f;

        /**
         * Holds STREAM_TRANSPORT_MODE_TCP or STREAM_TRANSPORT_MODE_UDP; any other value makes
         * STEP_TOKEN_GOTTEN throw IllegalStateException.
         */
        private int mTransportMode;

        /**
         * How long STEP_DTC_CREATED waits for getConnectStatus to return 0 before it throws
         * TimeoutException.
         */
        public long mDTCConnectTimeOutMills = 10000;

        /**
         * Last reported silence state, so that ERROR_AUDIO_ENERGY_ZERO and
         * ERROR_AUDIO_ENERGY_NOT_ZERO are sent only when it changes.
         */
        private boolean mPreviewEnergyZero = false;
        private boolean mAudioFocused = true;

        /**
         * Set by the audio consumer. enableAudio requests focus again with it.
         */
        private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
        /**
         * Scanner connection for the last saved picture. It is non-null while that scan is
         * pending.
         */
        private MediaScannerConnection mScanner;
        /**
         * Pending snapshot path. While it is set, each key frame in doRead goes through
         * hwSnapshot.
         */
        private String mSnapPath;

        /**
         * Video size from the frame descriptor; 0 until the first video frame.
         */
        private int mVideoWidth, mVideoHeight;
        private OnProgressChangedListener mProgressChangedListener;
        /**
         * When true, MediaCodec init and release run on mHandler's thread instead of the consumer
         * thread.
         */
        private boolean asyncReleaseCodec = false;
        /**
         * Exact codec name for createByCodecName. When empty, the decoder is chosen by MIME type.
         */
        private String mCodecName = null;
        private Handler mHandler;
        /**
         * Time of the last throttled progress callback; doCallback reads it.
         */
        private long mLastCallbackMillis = 0;

    }

    /**
     * Keys into mThreads, allowing one worker of each type per bundle.
     */
    private static final int THREAD_TYPE_PRODUCER_VIDIEO = 2;
    private static final int THREAD_TYPE_PRODUCER_AUDIO = 3;

    private static final int THREAD_TYPE_CONSUMER_VIDEO = 0;
    private static final int THREAD_TYPE_CONSUMER_AUDIO = 1;

    /**
     * 33333 µs is one frame at 30 frames per second. stop restores mLeastFrameIntervalUs to this
     * value.
     */
    public static final long LEAST_FRAME_INTERVAL = 33333;
    /**
     * Size of the header in front of audio and GPS payloads. The producer writes 12 bytes there,
     * and doRead skips 12 bytes before audio and GPS data.
     */
    private static final int FRAME_STORAGE_HEAD_LENGTH = 12;

    /**
     * Values stored in mAudioEncFlag; stop restores ADPCM.
     */
    private static final int AUDIO_FRAMEALG_ADPCM = 1;
    private static final int AUDIO_FRAMEALG_AMR = 5;

    private static final int ENC_DATA_LEN = 1024;

    private static final String TAG = "VAHelper";
    /**
     * 100 ms expressed in microseconds, the default for video-delay.
     */
    private static final int DEFAULT_DELAY_VALUE = 100 * 1000;

    /**
     * Key of the MCHelper.GPSDataInfo parcelable sent with ERROR_GPS_GOTTEN.
     */
    public static final String KEY_GPS_DATA_INFO = "key_gps_data_info";

    /**
     * Session states in order. nextStep moves from BEGIN to TOKEN_GOTTEN, DTC_CREATED and
     * DTC_ESTABLISHED. doRead then moves to 4 on the first key frame, or on the first audio frame
     * when there is no video render.
     */
    public static final int STEP_BEGIN = 0x0;
    public static final int STEP_TOKEN_GOTTEN = 0x01;
    public static final int STEP_DTC_CREATED = 0x02;
    public static final int STEP_DTC_ESTABLISHED = 0x03;
    /**
     * STEP_EOS and STEP_KEY_REND_BEGIN are both 4, so a test against either one also matches the
     * other.
     */
    public static final int STEP_EOS = 0x04;

    public static final int STEP_KEY_REND_BEGIN = 0x04;
    public static final int STEP_KEY_FRAME_GOTTEN = STEP_KEY_REND_BEGIN;

    /**
     * Values for stream-type; STEP_BEGIN uses them to choose between startStream and
     * startTranscodeStream.
     */
    public static final byte STREAM_TYPE_REALTIME = 0x00;
    public static final byte STREAM_TYPE_TRANSCODE = 0x01;

    /**
     * Passed to TSRenderView.setScaleMode.
     */
    public static final byte SCALE_MODE_FIX_WIDTH = 0x00;
    public static final byte SCALE_MODE_FIX_HEIGHT = 0x01;
    public static final byte SCALE_MODE_FILL_WINDOW = 0x02;

    /**
     * MIME types for creating MediaCodec decoders and for the HEVC capability scan.
     */
    private static final String MIME_TYPE_HEVC = "video/hevc";
    private static final String MIME_TYPE_AVC = "video/avc";

    /**
     * HEVC NAL unit types that getvps_sps_pps compares against (header byte >> 1) & 0x3f.
     */
    private static final int NAL_VPS = 32;
    private static final int NAL_SPS = 33;
    private static final int NAL_PPS = 34;

    /**
     * Resource types. start stores the render as video for RES_IV and as audio for RES_IA, and
     * doRead uses RES_IV to size new buffers.
     */
    public static final String RES_IV = "IV";
    public static final String RES_IA = "IA";
    public static final String RES_OA = "OA";
    public static final String RES_GPS = "GPS";

    /**
     * Both are 0, so receivers tell them apart by the extras; the GPS report carries
     * KEY_GPS_DATA_INFO.
     */
    public static final int ERROR_GPS_GOTTEN = 0;
    public static final int ERROR_AUDIO_INIT_SUCCESS = 0;

    /**
     * Values for start-stream-transport-mode. STEP_TOKEN_GOTTEN picks the DTC create call from
     * them.
     */
    public static final int STREAM_TRANSPORT_MODE_TCP = 0;
    public static final int STREAM_TRANSPORT_MODE_UDP = 1;

    /**
     * Stores the new mode. Only when the view's current mode differs does it apply the mode and
     * post requestLayout to the main looper, because view layout requests belong on the UI thread.
     * The posted task looks the view up again, so a bundle stopped in between, whose render has
     * been cleared, is skipped.
     */
    public static void postNewScallMode(final VABundle b, byte newMode) {
        b.mScaleMode = newMode;
        final TSRenderView surface = getSurface(b);
        if (null != surface) {
            if (surface.getScaleMode() != newMode) {
                surface.setScaleMode(b.mScaleMode);
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        TSRenderView surface = VAHelper.getSurface(b);
                        if (null != surface) {
                            surface.requestLayout();
                        }
                    }
                });
            }
        }
    }

    public static byte getState(VABundle b) {
        return b.mState;
    }

    /**
     * True while the calling thread is still registered in mThreads under any key. Worker loops
     * test this, so stop and the size-change path end a worker by removing its entry; an interrupt
     * alone does not end a loop that catches it.
     */
    private static boolean shouldConsumerContinue(VABundle bdl) {
        boolean ret = true;
        synchronized (bdl.mThreads) {
            ret = bdl.mThreads.indexOfValue(Thread.currentThread()) != -1;
        }
        return ret;
    }

    /**
     * Removes the caller's entry only if the caller is still the worker registered for that type.
     * This leaves a replacement consumer, started after a video size change, in place. The queue
     * is cleared only when an entry was actually removed.
     */
    private static void unregisterConsumer(VABundle bundle, int type,
            ArrayBlockingQueue<Frame> queue) {
        boolean removed = false;
        synchronized (bundle.mThreads) {
            if (bundle.mThreads.get(type) == Thread.currentThread()) {
                bundle.mThreads.remove(type);
                removed = true;
            }
        }
        if (removed) {
            queue.clear();
        }
    }

    /**
     * Creates a bundle for a live resource; nothing connects until nextStep runs. The render goes
     * into the video slot for RES_IV or the audio slot for RES_IA, and for any other type it is
     * not stored.
     */
    public static VABundle start(Context context, Object render, String puid,
            String resType, int resIdx, TSChannel mc, StreamParam param) {

        VABundle bundle = new VABundle();
        // Only the application context is kept, so the bundle does not hold on to an Activity.
        bundle.mContext = context.getApplicationContext();

        if (resType.equals(VAHelper.RES_IV)) {
            bundle.mVideoRender = render;
        } else if (resType.equals(VAHelper.RES_IA)) {
            bundle.mAudioRender = render;
        }

        bundle.mChannel = mc;
        bundle.mPuid = puid;
        bundle.mResType = resType;
        bundle.mResIdx = resIdx;

        if (param != null) {
            setBundleParams(bundle, param);
        }

        synchronized (sRendingBundles) {

            // If another live bundle of the same puid and resIdx is recording, this one writes
            // into the same Mp4Recorder; if several match, the last match wins.
            for (VABundle bdl : sRendingBundles) {
                if (puid.equals(bdl.mPuid) && (resIdx == bdl.mResIdx)
                        && null != bdl.mMp4) {
                    bundle.mMp4 = bdl.mMp4;
                }
            }
            // Added only after the lookup, so the new bundle never matches itself.
            sRendingBundles.add(bundle);
        }

        return bundle;
    }

    /**
     * Creates a bundle for a stored file, and the render is always treated as video. Unlike the
     * live start, a TSRenderView gets the scale mode right away, except SCALE_MODE_FIX_WIDTH,
     * which leaves the view's current mode untouched.
     */
    public static VABundle start(Context context, Object render,
            StoredFileInfo sfi, TSChannel mc, StreamParam param) {

        VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        bundle.mVideoRender = render;
        bundle.mChannel = mc;
        bundle.mSfi = sfi;

        if (param != null) {
            setBundleParams(bundle, param);
        }

        if (bundle.mScaleMode != SCALE_MODE_FIX_WIDTH
                && render instanceof TSRenderView) {
            TSRenderView renderView = (TSRenderView) render;
            renderView.setScaleMode(bundle.mScaleMode);
        }

        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
        }

        return bundle;
    }

    /**
     * Creates a bundle with mTalk 2. Once connected, each nextStep call both sends microphone
     * audio and receives frames. No render is stored, so the audio consumer creates its own
     * AudioTrack.
     */
    public static VABundle startTalk(Context context, String puid,
            String resType, int resIdx, TSChannel mc, StreamParam param) {
        VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        bundle.mChannel = mc;
        bundle.mPuid = puid;
        bundle.mResType = resType;
        bundle.mResIdx = resIdx;
        bundle.mTalk = 0x02;

        if (param != null) {
            setBundleParams(bundle, param);
        }

        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
        }

        return bundle;
    }

    /**
     * Same as startTalk, but with mTalk 1: nextStep only sends, through doWrite, and never reads
     * frames.
     */
    public static VABundle startCall(Context context, String puid,
            String resType, int resIdx, TSChannel mc, StreamParam param) {

        VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        bundle.mChannel = mc;
        bundle.mPuid = puid;
        bundle.mResType = resType;
        bundle.mResIdx = resIdx;
        bundle.mTalk = 0x01;

        if (param != null) {
            setBundleParams(bundle, param);
        }

        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
        }

        return bundle;
    }

    /**
     * For an MC channel that is not a platform channel, fills fixed-address and fixed-port from
     * the channel's own info when the caller left them empty or 0. The casts run before the
     * instanceof test, so for any other channel the cast throws and the catch leaves param as it
     * was.
     */
    private static void fixP2PAddress(VABundle bundle, StreamParam param) {
        //在不指定地址和端口的情况下，给p2p的stream命令指定一个地址
        try {
            TSChannel me = bundle.mChannel;
            String fixIP = param.getString("fixed-address");
            int fixPort = param.getInteger("fixed-port", 0);

            boolean mc = me instanceof MC;
            String addr = ((MC) me).getInfo().mAddr;
            int port = ((MC) me).getInfo().mPort;

            if (mc && !me.isPlatform()) {
                if (TextUtils.isEmpty(fixIP)) {
                    param.setString("fixed-address", addr);
                }
                if (fixPort == 0) {
                    param.setInteger("fixed-port", port);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies StreamParam keys into the bundle, each with a default when the key is absent.
     * fixP2PAddress runs first, so the fixed address and port read below already include any
     * values it filled in.
     */
    public static void setBundleParams(VABundle bundle, StreamParam param) {

        fixP2PAddress(bundle, param);

        bundle.mRTFixTimeUs = param.getInteger("video-fixed-time", 0);
        bundle.mScaleMode = (byte) param.getInteger("scall-mode",
                SCALE_MODE_FIX_HEIGHT);
        bundle.mStreamType = (byte) param.getInteger("stream-type",
                STREAM_TYPE_REALTIME);
        bundle.mStreamId = (byte) param.getInteger("stream-id", 0);

        bundle.mFixedIP = param.getString("fixed-address");
        bundle.mFixedPort = param.getInteger("fixed-port", 0);
        bundle.mAudioEnableFlag = param.getInteger("audio-enable", 2);

        bundle.mVideoDelayTimeUS = param.getInteger("video-delay",
                DEFAULT_DELAY_VALUE);
        bundle.mStartStreamPullMode = param.getBoolean(
                "start-stream-pull-mode", false);
        bundle.mDTCConnectTimeOutMills = param.getLong("dtc-connect-timeout",
                bundle.mDTCConnectTimeOutMills);

        bundle.mPushBlankBuffersOnStop = param.getBoolean(
                "push-blank-buffers-on-stop", false);

        bundle.mPrivatePassword = param.getString("private-password");
        bundle.mFixedToken = param.getString("fixed-token");
        bundle.mRR = (ResultReceiver) param.getParcelable("result-receiver");
        bundle.mHWDecode = !param.getBoolean("forbid-hw-on-video", false);

        bundle.mIgnoreEnergy = param.getBoolean("ignore_energy", true);
        bundle.asyncReleaseCodec = param.getBoolean("async-release-codec",
                false);
        bundle.mCodecName = param.getString("key-codec-name");

        bundle.mTransportMode = param.getInteger(
                "start-stream-transport-mode",
                STREAM_TRANSPORT_MODE_TCP);

        // A fixed token means the session is already known. The bundle starts at
        // STEP_TOKEN_GOTTEN, and the first nextStep creates the data channel with the fixed
        // address, port and token.
        if (!TextUtils.isEmpty(bundle.mFixedToken)) {

            bundle.mIP = bundle.mFixedIP;
            bundle.mPort = bundle.mFixedPort;
            bundle.mToken = bundle.mFixedToken;
            bundle.mState = STEP_TOKEN_GOTTEN;
        }

    }

    /**
     * Opens an MP4 at path, with an audio track only if this bundle has an audio render at that
     * moment, and returns mp4.open's result. On 0 this bundle owns the recorder, and other bundles
     * of the same puid and resIdx that have no recorder share it. A C_IV_StartKeyFrame request is
     * then sent for the resource.
     */
    public static int startRecord(VABundle b, String path) {

        Mp4Recorder mp4 = new Mp4Recorder();
        boolean hasAudio = b.mAudioRender != null;
        int res = mp4.open(path, hasAudio);
        if (res == 0) {
            b.mMp4 = mp4;
            mp4.setOwner(b);

            synchronized (sRendingBundles) {
                // assign a recorder to all binded bundles
                for (VABundle bdl : sRendingBundles) {
                    if (bdl == b) {
                        continue;
                    }
                    if (b.mPuid != null && b.mPuid.equals(bdl.mPuid)
                            && (b.mResIdx == bdl.mResIdx)
                            && null == bdl.mMp4) {
                        bdl.mMp4 = mp4;
                    }
                }
            }

            TSChannel c = b.mChannel;
            // Stored-file bundles have no puid, so they skip the request.
            if ((null != c) && !TextUtils.isEmpty(b.mPuid)) {
                requestIFrame(c, new MCHelper.ResInfo(b.mPuid, b.mResType, b.mResIdx),
                        b.mStreamId);
            }
        }
        return res;
    }

    public static void setOnProgressChangedListener(VABundle b,
            OnProgressChangedListener listener) {
        b.mProgressChangedListener = listener;
    }

    /**
     * Both thresholds clear the receive-buffer pool, and lower levels only log. doRead and the
     * producer allocate new buffers when the pool is empty, so clearing it only costs later
     * allocations.
     */
    public static void trimMemery(VABundle bundle, int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            bundle.mFrameCache.clear();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            bundle.mFrameCache.clear();
        }
        Log.w(TAG, String.format("perform trim memory on level:" + level));
    }

    /**
     * Detaches the recorder from this bundle. Only the owner closes it and detaches it from every
     * bundle sharing it; a non-owner leaves it running for the others. The lock on the bundle
     * matches the synchronized(bundle) blocks around pumping, so this bundle's own writes finish
     * before the close.
     */
    public static void stopRecord(VABundle b) {
        synchronized (b) {
            Mp4Recorder mp4 = b.mMp4;
            if (mp4 != null) {
                b.mMp4 = null;
                if (mp4.getOwner() == b) {
                    mp4.close();
                    mp4.setOwner(null);
                    synchronized (sRendingBundles) {
                        for (VABundle bdl : sRendingBundles) {
                            if (bdl.mMp4 == mp4) {
                                bdl.mMp4 = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves a picture to path. A TextureView with a known size is read right away, saved as JPEG
     * and reported with ERRRO_TAKE_PICTURE_DONE. Otherwise, or when that attempt fails, the path
     * is parked in mSnapPath and a key frame is requested, and hwSnapshot takes the picture from
     * the next key frame doRead accepts. A call made while an earlier path is still pending is
     * ignored with a warning.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void postSnap(VABundle b, String path) {
        if (!TextUtils.isEmpty(b.mSnapPath)) {
            Log.w(TAG, String.format("old snapshot path is not null:%s", b.mSnapPath));
        } else if (null != b.mVideoRender) {
            if (b.mVideoRender instanceof TextureView && b.mVideoWidth > 0
                    && b.mVideoHeight > 0) {
                TextureView tv = (TextureView) b.mVideoRender;
                try {
                    Bitmap bitmap = Bitmap.createBitmap(b.mVideoWidth,
                            b.mVideoHeight, Bitmap.Config.ARGB_8888);
                    tv.getBitmap(bitmap);
                    saveBitmapInFile(b, path, bitmap);
                    bitmap.recycle();
                    ResultReceiver rr = b.mRR;
                    if (null != rr) {
                        Bundle data = new Bundle();
                        data.putString(EXTRA_PICTURE_PATH, path);
                        rr.send(ERRRO_TAKE_PICTURE_DONE, data);
                    }
                    return;
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                    Log.println(error);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.println(e);
                }
            }

            // take the snapshot from the next key frame
            b.mSnapPath = path;
            TSChannel c = b.mChannel;
            if (null != c) {
                requestIFrame(c, new MCHelper.ResInfo(b.mPuid, b.mResType, b.mResIdx),
                        b.mStreamId);
            }
        }
    }

    /**
     * Stores the flag and, if a track exists, starts or pauses it. For values of 2 or more with a
     * focus listener present, it requests focus again and plays only when focus is granted,
     * reporting ERROR_GAIN_AUDIO_FOCUS; without a listener it resumes a paused track. flush
     * discards stale samples before play. Values below 2 pause a playing track.
     */
    public static void enableAudio(VABundle b, int flag) {
        b.mAudioEnableFlag = flag;
        AudioTrack track = getAudioTrack(b);
        if (null != track) {
            if (flag >= 2) {

                AudioManager am = (AudioManager) b.mContext
                        .getSystemService(Context.AUDIO_SERVICE);
                AudioManager.OnAudioFocusChangeListener listener = b.mOnAudioFocusChangeListener;
                if (null != listener) {
                    int resule = am.requestAudioFocus(listener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                    if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == resule) {
                        track.flush();
                        track.play();
                        ResultReceiver rr = b.mRR;
                        if (null != rr) {
                            rr.send(ERROR_GAIN_AUDIO_FOCUS, null);
                        }
                        b.mAudioFocused = true;
                    } else {
                        b.mAudioFocused = false;
                    }
                } else {
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                        track.flush();
                        track.play();
                    }
                }
            } else {
                if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    track.pause();
                }
            }
        }
    }

    public static int getAudioEnableState(VABundle bundle) {
        return bundle.mAudioEnableFlag;
    }

    /**
     * Ends the session. It removes every worker from mThreads, interrupts and joins them, closes
     * the DTC, empties the queues and resets the fields, then unregisters the bundle and stops its
     * recording. mThreads must be cleared before the interrupts, because the worker loops test
     * membership rather than the interrupt flag.
     */
    public static void stop(VABundle bundle) throws InterruptedException {

        Log.i(TAG, String.format("stop stream : %s", bundle.mResType));

        ArrayList<Thread> threads = new ArrayList<Thread>();
        synchronized (bundle.mThreads) {
            // The workers are copied out under the lock, and interrupting and joining happen after
            // it is released. A worker that calls shouldConsumerContinue or unregisterConsumer
            // needs this lock, so joining while holding it would wait forever.
            for (int i = 0; i < bundle.mThreads.size(); i++) {
                threads.add(bundle.mThreads.valueAt(i));
            }
            bundle.mThreads.clear();
        }

        for (Thread t : threads) {
            if (t != null) {
                t.interrupt();
            }
        }

        // join is retried when this thread is interrupted, so stop does not return while a worker
        // is still running.
        for (Thread t : threads) {
            while (true) {
                try {
                    t.join();
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (null != bundle.mDTC) {
            bundle.mDTC.close();
            bundle.mDTC = null;
        }

        bundle.mFrameCache.clear();
        bundle.mVideoFrameQueue.clear();
        bundle.mAudioFrameQueue.clear();

        bundle.mPuid = null;
        bundle.mResType = null;
        bundle.mFrameInfo = null;
        bundle.mContext = null;
        bundle.mVideoRender = null;
        bundle.mAudioRender = null;
        bundle.mState = STEP_BEGIN;
        bundle.mIP = null;
        bundle.mToken = null;
        bundle.mCurrentFrameNO = -1;
        bundle.mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        bundle.mEndFlagReceived = false;
        bundle.mTalk = 0;
        bundle.mAudioEnableFlag = 2;
        bundle.mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;

        bundle.mVideoWidth = bundle.mVideoHeight = 0;

        bundle.mDecoder = null;
        bundle.mLastQueuedTimeUs = 0;

        bundle.mRTFixTimeUs = 0;

        bundle.mLastProgressChange = -1;
        bundle.mTimeStampOffset = -1;
        bundle.mProgressChangedListener = null;
        bundle.mVideoDelayTimeUS = 0;
        bundle.mLastCallbackMillis = 0;

        // check and assert removed
        boolean removed = false;
        synchronized (sRendingBundles) {
            removed = sRendingBundles.remove(bundle);
        }

        if (!removed) {
            Log.println(String.format("bundle not successfully removed!"));
        }
        // If this bundle owned the recorder, stopRecord closes it for every bundle that shared it.
        stopRecord(bundle);
    }

    /**
     * Advances the session by one state per call and returns that step's result, with 0 meaning
     * success; the caller has to keep calling it. A nonzero result from a setup step leaves mState
     * unchanged, so the next call retries the same step. Once connected, each call moves at most
     * one frame in or out.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int nextStep(VABundle bundle) throws InterruptedException,
            ParserConfigurationException, SAXException, IOException,
            TimeoutException {

        int result = 0;
        switch (bundle.mState) {
            case STEP_BEGIN: {
                MCHelper.StreamInfo si = new MCHelper.StreamInfo();
                si.mInPrivatePassword = bundle.mPrivatePassword;
                if (null != bundle.mSfi) {
                    // Cloud files use two tokens. Token1 authorizes the voidFile request, and
                    // Token2 replaces it as the data-channel token once that request succeeds.
                    // Pull mode is forced off for these files.
                    if (bundle.mSfi.mInCloud) {

                        bundle.mStartStreamPullMode = false;

                        Bundle bd = new Bundle();

                        result = MCHelper.requestTokenPair(bundle.mChannel, bd);

                        if (result == 0) {
                            si.mIP = bd.getString("IP");
                            si.mPort = bd.getInt("Port");

                            si.mToken = bd.getString("Token1");

                            result = MCHelper.voidFile(bundle.mChannel,
                                    bundle.mSfi, si, false);
                            if (result == 0) {

                                si.mToken = bd.getString("Token2");
                            }
                        }
                    } else {
                        result = MCHelper.voidFile(bundle.mChannel, bundle.mSfi,
                                si, bundle.mStartStreamPullMode);
                    }

                    // Progress restarts at 0 for each new file session.
                    if (result == 0) {
                        bundle.mSfi.mProgress = 0;
                    }
                } else if (bundle.mTalk == 0) {

                    int streamId = bundle.mStreamId;
                    int streamType = bundle.mStreamType;
                    // Realtime streams, and any stream on a non-platform channel, use startStream;
                    // transcoding is requested only from a platform channel. Any other stream type
                    // fails the assertion.
                    if (streamType == STREAM_TYPE_REALTIME
                            || !bundle.mChannel.isPlatform()) {
                        result = MCHelper.startStream(bundle.mChannel,
                                new MCHelper.ResInfo(bundle.mPuid, bundle.mResType,
                                        bundle.mResIdx), si,
                                bundle.mStartStreamPullMode, streamId);
                    } else if (streamType == STREAM_TYPE_TRANSCODE) {
                        result = MCHelper.startTranscodeStream(bundle.mChannel,
                                new MCHelper.ResInfo(bundle.mPuid, bundle.mResType,
                                        bundle.mResIdx), si, streamId);
                    } else {
                        Assert.assertTrue(false);
                    }

                } else if (bundle.mTalk == 1) {

                    // Audio decoders the device reports for the resource. If the query fails or
                    // the list is empty, ADPCM is assumed so the producer still has a codec.
                    ArrayList<String> decoders = new ArrayList<String>();

                    if (MCHelper.getAudioDecoders(bundle.mChannel,
                            bundle.mPuid, bundle.mResIdx, decoders) != 0
                            || decoders.isEmpty()) {
                        decoders.add("ADPCM");
                    }

                    bundle.mSupportedAudioDecoders = decoders;

                    result = MCHelper.startCall(bundle.mChannel, new MCHelper.ResInfo(
                            bundle.mPuid, bundle.mResType, bundle.mResIdx), si,
                            bundle.mStartStreamPullMode);

                } else {
                    ArrayList<String> decoders = new ArrayList<String>();

                    if (MCHelper.getAudioDecoders(bundle.mChannel,
                            bundle.mPuid, bundle.mResIdx, decoders) != 0
                            || decoders.isEmpty()) {
                        decoders.add("ADPCM");
                    }

                    bundle.mSupportedAudioDecoders = decoders;

                    result = MCHelper.startTalk(bundle.mChannel, new MCHelper.ResInfo(
                            bundle.mPuid, bundle.mResType, bundle.mResIdx), si,
                            bundle.mStartStreamPullMode);
                }

                // Fixed values from StreamParam override what the server returned; null, or 0 for
                // the port, means the server's value is used.
                if (result == 0) {

                    bundle.mIP = bundle.mFixedIP == null ? si.mIP
                            : bundle.mFixedIP;
                    bundle.mPort = bundle.mFixedPort == 0 ? si.mPort
                            : bundle.mFixedPort;
                    bundle.mToken = bundle.mFixedToken == null ? si.mToken
                            : bundle.mFixedToken;

                    if ((bundle.mFixedToken != null)
                            && ((si.mIP == null) || si.mPort == 0)) {
                        throw new NullPointerException(
                                "IP and port should be valid here!");
                    }

                    bundle.mState = STEP_TOKEN_GOTTEN;
                    bundle.mLastStatusTimeStampMills = SystemClock
                            .elapsedRealtime();
                    Log.i(TAG, "state changed, TOKEN_GOTTEN");
                }
                break;
            }
            // Creates the DTC for the chosen transport. UDP uses a different create call for
            // platform and device channels. The DTC is stored only on success; a failed one is
            // dropped and a new one is created on the next call.
            case STEP_TOKEN_GOTTEN:
                DTC dtc = new DTC();
                Log.i(TAG, "dtc.create " + bundle.mIP + " " + bundle.mPort);
                if (bundle.mTransportMode == STREAM_TRANSPORT_MODE_TCP) {
                    result = dtc.create(bundle.mIP, bundle.mPort,
                            bundle.mToken, "", "", "");
                } else if (bundle.mTransportMode == STREAM_TRANSPORT_MODE_UDP) {
                    if (bundle.mChannel.isPlatform()) {
                        result = dtc.createByUDP(bundle.mIP, bundle.mPort,
                                bundle.mToken, "", "");
                    } else {
                        result = dtc.createByUDP2Device(bundle.mIP,
                                bundle.mPort, bundle.mToken, "", "");
                    }
                } else {
                    throw new IllegalStateException("transport mode error:"
                            + bundle.mTransportMode);
                }

                if (result == 0) {
                    // The increment relies on the STEP_ values being consecutive: 1 becomes 2,
                    // DTC_CREATED.
                    bundle.mState++;
                    bundle.mLastStatusTimeStampMills = SystemClock
                            .elapsedRealtime();
                    bundle.mDTC = dtc;

                    Log.i(TAG, "state changed, DTC CREATE");
                }
                break;

            // Polls the connection. E_WOULDBLOCK means it is still connecting, and
            // TimeoutException is thrown once more than mDTCConnectTimeOutMills have passed since
            // the DTC was created. For example, with the default 10000 ms, a DTC created at 5000
            // and polled at 15001 gives 10001 and throws. Other nonzero results are returned, and
            // the next call polls again.
            case STEP_DTC_CREATED:
                dtc = bundle.mDTC;
                result = dtc.getConnectStatus();
                if (result == 0) {
                    bundle.mState++;
                    bundle.mLastStatusTimeStampMills = SystemClock
                            .elapsedRealtime();
                    Log.i(TAG, "state changed, DTC ESTABLISHED");

                    bundle.mDTC = dtc;
                    bundle.mFrameInfo = new DTC.FrameInfo();

                    // Talk and call sessions also send, so they get an audio-typed send
                    // descriptor.
                    if (bundle.mTalk != 0) {
                        bundle.mSendFrameInfo = new DTC.FrameInfo();
                        bundle.mSendFrameInfo.mFrameType = DTC.FrameInfo.FRAME_TYPE_AUDIO;
                    }
                } else if (result == DTC.E_WOULDBLOCK) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - bundle.mLastStatusTimeStampMills > bundle.mDTCConnectTimeOutMills) {
                        throw new TimeoutException("data channel connect timeout!");
                    }
                }
                break;
            case STEP_DTC_ESTABLISHED:
            case STEP_EOS:
                // The audio producer for talk and call is created at most once, on the first call
                // after the connection is established. The lookup and registration happen under
                // the mThreads lock, and start runs after the lock is released.
                if ((bundle.mState == STEP_DTC_ESTABLISHED)
                        && (bundle.mTalk != 0)) {

                    Thread producer;
                    boolean needStart = false;
                    synchronized (bundle.mThreads) {
                        producer = bundle.mThreads
                                .get(THREAD_TYPE_PRODUCER_AUDIO);
                        if (needStart = (null == producer)) {
                            producer = createProducer(bundle,
                                    THREAD_TYPE_PRODUCER_AUDIO);
                        }
                    }

                    if (needStart) {
                        producer.start();
                    }
                }

                // While paused, only dtc.run is called, so no frames are read or sent.
                if (bundle.mPaused) {
                    result = bundle.mDTC.run();
                } else {
                    // mTalk 0 reads only, 1 sends only, and 2 sends and then reads.
                    if (bundle.mTalk == 0)
                        result = doRead(bundle);
                    else if (bundle.mTalk == 1)
                        result = doWrite(bundle);
                    else
                        result = doReadWrite(bundle);
                }
        }

        return result;
    }

    /**
     * Session loop for a stored file without playback. It has the same setup steps as nextStep,
     * but it requires mSfi (returning -1 without it) and never uses the cloud token pair. Once
     * connected, each call runs doReadVod, which only records frames and tracks progress.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int nextStepVodFile(VABundle bundle)
            throws InterruptedException, ParserConfigurationException,
            SAXException, IOException, TimeoutException {

        int result = 0;
        switch (bundle.mState) {
            case STEP_BEGIN: {
                MCHelper.StreamInfo si = new MCHelper.StreamInfo();
                si.mInPrivatePassword = bundle.mPrivatePassword;
                if (null != bundle.mSfi) {

                    result = MCHelper.voidFile(bundle.mChannel, bundle.mSfi, si,
                            bundle.mStartStreamPullMode);

                    if (result == 0) {
                        bundle.mSfi.mProgress = 0;
                    }
                } else {
                    result = -1;
                }

                if (result == 0) {

                    bundle.mIP = bundle.mFixedIP == null ? si.mIP
                            : bundle.mFixedIP;
                    bundle.mPort = bundle.mFixedPort == 0 ? si.mPort
                            : bundle.mFixedPort;
                    bundle.mToken = bundle.mFixedToken == null ? si.mToken
                            : bundle.mFixedToken;

                    if ((bundle.mFixedToken != null)
                            && ((si.mIP == null) || si.mPort == 0)) {
                        throw new NullPointerException(
                                "IP and port should be valid here!");
                    }

                    bundle.mState = STEP_TOKEN_GOTTEN;
                    bundle.mLastStatusTimeStampMills = SystemClock
                            .elapsedRealtime();
                    Log.i(TAG, "state changed, TOKEN_GOTTEN");
                }
                break;
            }
            case STEP_TOKEN_GOTTEN:
                DTC dtc = new DTC();
                Log.i(TAG, "dtc.create " + bundle.mIP + " " + bundle.mPort);

                if (bundle.mTransportMode == STREAM_TRANSPORT_MODE_TCP) {
                    result = dtc.create(bundle.mIP, bundle.mPort,
                            bundle.mToken, "", "", "");
                } else if (bundle.mTransportMode == STREAM_TRANSPORT_MODE_UDP) {
                    if (bundle.mChannel.isPlatform()) {
                        result = dtc.createByUDP(bundle.mIP, bundle.mPort,
                                bundle.mToken, "", "");
                    } else {
                        result = dtc.createByUDP2Device(bundle.mIP,
                                bundle.mPort, bundle.mToken, "", "");
                    }
                } else {
                    throw new IllegalStateException("transport mode error:"
                            + bundle.mTransportMode);
                }

                if (result == 0) {
                    bundle.mState++;
                    bundle.mLastStatusTimeStampMills = SystemClock
                            .elapsedRealtime();
                    bundle.mDTC = dtc;

                    Log.i(TAG, "state changed, DTC CREATE");
                }
                break;

            case STEP_DTC_CREATED:
                dtc = bundle.mDTC;
                result = dtc.getConnectStatus();
                if (result == 0) {
                    bundle.mState++;
                    bundle.mLastStatusTimeStampMills = SystemClock
                            .elapsedRealtime();
                    Log.i(TAG, "state changed, DTC ESTABLISHED");

                    bundle.mDTC = dtc;
                    bundle.mFrameInfo = new DTC.FrameInfo();

                    if (bundle.mTalk != 0) {
                        bundle.mSendFrameInfo = new DTC.FrameInfo();
                        bundle.mSendFrameInfo.mFrameType = DTC.FrameInfo.FRAME_TYPE_AUDIO;
                    }
                } else if (result == DTC.E_WOULDBLOCK) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - bundle.mLastStatusTimeStampMills > bundle.mDTCConnectTimeOutMills) {
                        throw new TimeoutException("data channel connect timeout!");
                    }
                }
                break;
            case STEP_DTC_ESTABLISHED:
            case STEP_EOS:
                result = doReadVod(bundle);
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Sends a play control command for the stored file through MCHelper.setPlayCMD, addressed to
     * resource type ST of the file's source puid and index. mSfi must be set, and the MCHelper
     * result is returned.
     */
    public static int playCMD(VABundle mSBundle, String OptID) throws InterruptedException,
            ParserConfigurationException, SAXException, IOException,
            TimeoutException {


        int result = MCHelper.setPlayCMD(mSBundle.mChannel, mSBundle.mSfi.mID, OptID,
                new MCHelper.ResInfo(mSBundle.mSfi.mSrcPuid, "ST", mSBundle.mSfi.mSrcResIdx));

        return result;
    }

    /**
     * Takes effect on the next nextStep call and on the MediaCodec render flag; the channel stays
     * open.
     */
    public static void pause(VABundle bundle) {
        bundle.mPaused = true;
    }

    public static void resume(VABundle bundle) {
        bundle.mPaused = false;
    }

    /**
     * A speed of 0 or 1 leaves video waits unscaled, and any other value divides them, so 2.0
     * halves them. Audio stays silent unless speed is exactly 1.0.
     */
    public static void setSpeed(VABundle bundle, float speed) {
        bundle.mSpeed = speed;
    }

    public static float getSpeed(VABundle bundle) {
        return bundle.mSpeed;
    }

    /**
     * Used for talk sessions: one send attempt, then possibly one receive, per nextStep call.
     */
    private static int doReadWrite(VABundle bundle) throws InterruptedException, IOException {
        int result = doWrite(bundle);
        // Reading happens only after a send succeeded or returned E_WOULDBLOCK. Other send errors
        // skip the read.
        if (result == 0 || result == DTC.E_WOULDBLOCK) {
            result = doRead(bundle);
        }
        return result;
    }

    /**
     * doRead uses this both to start a consumer on the first audio frame and to decide whether to
     * queue audio at all.
     */
    private static boolean hasAudioConsumer(VABundle bundle) {
        boolean ret = false;
        synchronized (bundle.mThreads) {
            ret = bundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO) != null;
        }
        return ret;
    }

    /**
     * Builds and registers the producer for type but does not start it; the caller does. The audio
     * producer records 8 kHz mono 16-bit PCM, encodes it, puts a 12-byte header in front and
     * offers it to mSendQueue for doWrite.
     */
    private static Thread createProducer(final VABundle bundle, final int type) {

        Thread producer;
        if (type == THREAD_TYPE_PRODUCER_AUDIO) {
            producer = new Thread("AUDIO_PRODUCER") {
                @Override
                public void run() {
                    int Fr = 8000;
                    int CC = AudioFormat.CHANNEL_IN_MONO;
                    int BitNum = AudioFormat.ENCODING_PCM_16BIT;
                    int minBufSize = AudioRecord
                            .getMinBufferSize(Fr, CC, BitNum);

                    ArrayList<String> decoders = bundle.mSupportedAudioDecoders;

                    // The decoder list is filled only in STEP_BEGIN for talk and call sessions.
                    // Without it the producer reports ERROR_UNKONW_DECODER and ends.
                    if (null == decoders || decoders.isEmpty()) {
                        ResultReceiver rr = bundle.mRR;
                        if (null != rr) {
                            rr.send(ERROR_UNKONW_DECODER, null);
                        }
                        return;
                    }

                    // Only the first negotiated name is used. Names ending in 10 read 80-sample
                    // blocks and the others 480; at 8000 Hz that is 10 ms and 60 ms of audio per
                    // frame.
                    String decoder = decoders.get(0);

                    int pcmLen;
                    if ("ADPCM".equals(decoder)) {
                        bundle.mAudioEncFlag = 1;
                        pcmLen = 480;
                    } else if ("ADPCM10".equals(decoder)) {
                        bundle.mAudioEncFlag = 1;
                        pcmLen = 80;
                    } else if ("G711A".equals(decoder)) {
                        bundle.mAudioEncFlag = 3;
                        pcmLen = 480;
                    } else if ("G711A10".equals(decoder)) {
                        bundle.mAudioEncFlag = 3;
                        pcmLen = 80;
                    } else if ("G711U".equals(decoder)) {
                        bundle.mAudioEncFlag = 4;
                        pcmLen = 480;
                    } else if ("G711U10".equals(decoder)) {
                        bundle.mAudioEncFlag = 4;
                        pcmLen = 80;
                    } else {
                        ResultReceiver rr = bundle.mRR;
                        if (null != rr) {
                            rr.send(ERROR_UNKONW_DECODER, null);
                        }
                        return;
                    }

                    // VOICE_COMMUNICATION from API 11 onward, the default source before it.
                    int audioSource;
                    if (Build.VERSION.SDK_INT >= 11) {
                        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    } else {
                        audioSource = MediaRecorder.AudioSource.DEFAULT;
                    }
                    // The recorder buffer is twice the platform minimum and at least one block of
                    // 16-bit samples. For example, a minimum of 640 bytes with pcmLen 480 gives
                    // max(1280, 960) = 1280.
                    minBufSize *= 2;
                    if (minBufSize < pcmLen * 2) {
                        minBufSize = pcmLen * 2;
                    }

                    AudioRecord ar = null;
                    try {
                        // A failure to build or start the recorder is reported as
                        // ERROR_START_RECORDING. The outer finally still stops and releases the
                        // AudioRecord if it was created.
                        try {
                            ar = new AudioRecord(audioSource, Fr, CC, BitNum,
                                    minBufSize);
                            ar.startRecording();
                        } catch (Exception e) {
                            e.printStackTrace();

                            ResultReceiver rr = bundle.mRR;
                            if (null != rr) {
                                rr.send(ERROR_START_RECORDING, null);
                            }
                            return;
                        }

                        TSAudioEncoder encoder = new TSAudioEncoder();
                        encoder.create();

                        short[] pcm = new short[pcmLen];

                        int[] lenOut = new int[] {
                                0
                        };
                        // Success is announced with ERROR_AUDIO_INIT_SUCCESS before the first
                        // read.
                        ResultReceiver rr = bundle.mRR;
                        if (null != rr) {
                            rr.send(ERROR_AUDIO_INIT_SUCCESS, null);
                        }

                        while (shouldConsumerContinue(bundle)) {
                            int len = 0;
                            boolean readFailed = false;
                            // Fills exactly one block, and a short read continues at the offset
                            // already reached. A negative read result ends the producer.
                            while (len != pcmLen && shouldConsumerContinue(bundle)) {
                                int clen = ar.read(pcm, len, pcmLen - len);
                                if (clen < 0) {
                                    readFailed = true;
                                    break;
                                }
                                len += clen;
                            }
                            if (readFailed) {
                                break;
                            }

                            save2file(pcm);
                            // Capture never pauses, but a block is encoded only when the flag
                            // calls for sending (1, or above 2); with 0 or 2 the block is
                            // discarded.
                            if (bundle.mAudioEnableFlag != 1
                                    && bundle.mAudioEnableFlag <= 2) {
                                continue;
                            }

                            long timeMillis = SystemClock.elapsedRealtime();
                            // Reuses a pooled buffer when one is free. New buffers are 2048 bytes
                            // and little-endian, so the header writes below are little-endian.
                            ByteBuffer buffer = bundle.mFrameCache.poll();
                            if (null == buffer) {
                                try {
                                    buffer = ByteBuffer.allocate(2048);
                                } catch (OutOfMemoryError error) {
                                    error.printStackTrace();
                                    Log.println(error);
                                    break;
                                }
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                            } else {
                                buffer.clear();
                            }

                            // The encoder writes after the 12-byte header. lenOut carries the
                            // space left in and the encoded size out.
                            buffer.position(FRAME_STORAGE_HEAD_LENGTH);
                            lenOut[0] = buffer.remaining();

                            int result = encoder.encode(pcm, 0, pcmLen,
                                    buffer.array(), FRAME_STORAGE_HEAD_LENGTH,
                                    lenOut);

                            // An encoder error skips only this block, and capture continues.
                            if (result != 0) {
                                Log.e("VAHelper", "encoder error ,error code = "
                                        + result);
                                continue;
                            } else {
                                SL.i("VAHelper", "encoded audio buffer len:%d",
                                        lenOut[0]);
                            }

                            // The 12-byte header holds wall-clock seconds, elapsed-realtime
                            // milliseconds truncated to int, byte 1, byte 0 and short 0. The limit
                            // marks the end of header plus payload, and position returns to 0 so
                            // sendFrame sees the whole frame.
                            buffer.limit(buffer.position() + lenOut[0]);
                            buffer.position(0);
                            buffer.putInt((int) (System.currentTimeMillis() / 1000L));
                            buffer.putInt((int) timeMillis);
                            buffer.put((byte) 1);
                            buffer.put((byte) 0);
                            buffer.putShort((short) 0);

                            buffer.position(0);

                            // The flag is checked again because enableAudio may have changed it
                            // during encoding.
                            if (bundle.mAudioEnableFlag == 1
                                    || bundle.mAudioEnableFlag > 2) {
                                bundle.mSendQueue.offer(buffer);
                            }
                        }

                        encoder.close();
                    } finally {
                        if (null != ar) {
                            try {
                                ar.stop();
                                ar.release();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.i(TAG, String.format("thread : %s quit.", getName()));
                }
            };
        } else {
            producer = new Thread("VIDEO_PRODUCER") {
                @Override
                public void run() {

                }
            };
        }

        // Registration happens before start, so shouldConsumerContinue is already true when run
        // begins.
        synchronized (bundle.mThreads) {
            bundle.mThreads.put(type, producer);
        }

        return producer;
    }

    /**
     * Receives at most one frame and dispatches it by type. Video starts or restarts the video
     * consumer and serves pending snapshots, audio reports silence changes and starts the audio
     * consumer, and GPS is decoded and sent to mRR. The finally block logs frame gaps, feeds the
     * recorder and queues the frame for its consumer, or returns the buffer to the pool when
     * nothing took it. It returns the recvFrame result, E_WOULDBLOCK for a dropped silent frame,
     * or -5007 when memory is short.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int doRead(VABundle bundle) throws InterruptedException,
            IOException {

        DTC dtc = bundle.mDTC;

        ByteBuffer frame = null;

        // poll takes the buffer out of the pool; it comes back through a consumer or through the
        // finally block below.
        frame = bundle.mFrameCache.poll();

        if (null == frame) {
            try {
                // Live audio-only streams get 1 KB buffers and everything else gets 10000 bytes.
                // Bigger frames grow the buffer through the E_FRAMEBUF_LEN retry.
                if (null == bundle.mSfi
                        && !VAHelper.RES_IV.equals(bundle.mResType)) {
                    // must be audio, allocate 1k only
                    frame = ByteBuffer.allocate(1024);
                } else {
                    // video or av data
                    frame = ByteBuffer.allocate(10000);
                }
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                Log.println(error);
                return -5007; // TODO don't hard code!
            }
            frame.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            frame.clear();
        }

        // With 3,000,000 bytes or less of heap headroom, the pool is dropped and a GC requested;
        // with 1,000,000 or less, nothing is read this call. Both tests use the figures taken
        // before the GC. For example, a 64 MB heap with 62.5 MB used has 1.5 MB of headroom, so
        // the pool is cleared and reading still goes ahead.
        Runtime runtime = Runtime.getRuntime();
        long usedMem = runtime.totalMemory() - runtime.freeMemory();
        long maxHeapSize = runtime.maxMemory();
        final long minSize = 1000000;

        if ((maxHeapSize - usedMem) <= 3 * minSize) {
            Log.w(TAG, String.format("memery is low!!! free some"));
            bundle.mFrameCache.clear();
            System.gc();
        }

        if ((maxHeapSize - usedMem) <= minSize) {
            return -5007; // TODO: don't hard code!!!
        }

        int result;
        do {
            // An interrupted caller leaves with InterruptedException before each receive attempt.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            result = dtc.recvFrame(frame, bundle.mFrameInfo);

            // E_FRAMEBUF_LEN means the buffer is too small (per the log below). A larger buffer is
            // allocated and the receive is retried.
            if (result == DTC.E_FRAMEBUF_LEN) {
                Log.w(TAG,
                        String.format("the buffer size : %d is too small! need:%d",
                                frame.capacity(), bundle.mFrameInfo.mFrameLen));
                // Only a strictly larger size that also fits in the remaining heap is allocated;
                // otherwise -5007 is returned. The undersized buffer is not put back in the pool.
                if (!isFrameLenAcceptable(bundle.mFrameInfo.mFrameLen, frame.capacity())) {
                    return -5007; // TODO: don't hard code!!!
                }
                try {
                    frame = ByteBuffer.allocate(bundle.mFrameInfo.mFrameLen);
                    System.gc();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                    Log.println(error);
                    return -5007; // TODO: don't hard code!!!
                }
                frame.order(ByteOrder.LITTLE_ENDIAN);
            }
        } while (result == DTC.E_FRAMEBUF_LEN);

        try {

            switch (result) {
                case 0: {
                    switch (bundle.mFrameInfo.mFrameType) {
                        case DTC.FrameInfo.FRAME_TYPE_VIDEO: {

                            boolean firstFrame = false, videoSizeChanged = false;

                            // Until the first key frame moves the state past DTC_ESTABLISHED, each
                            // frame's size is simply taken. After that, a size change drops the
                            // queued frames and stops the current video consumer by removing,
                            // interrupting and joining it, so the check below finds no consumer
                            // and starts one for the new size.
                            if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
                                bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;
                            } else if (bundle.mVideoWidth != bundle.mFrameInfo.mVideoWidth
                                    || bundle.mVideoHeight != bundle.mFrameInfo.mVideoHeight) {
                                // video size changed!!
                                Log.i(TAG, "video size changed!!!");

                                bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
                                bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;

                                bundle.mVideoFrameQueue.clear();

                                Thread t;
                                synchronized (bundle.mThreads) {
                                    t = bundle.mThreads
                                            .get(THREAD_TYPE_CONSUMER_VIDEO);
                                    bundle.mThreads
                                            .remove(THREAD_TYPE_CONSUMER_VIDEO);
                                }

                                if (null != t) {

                                    t.interrupt();
                                    t.join();
                                }
                            }

                            // A missing entry means no video consumer is registered. It was never
                            // started, was removed for a size change, or unregistered itself after
                            // an async init failure.
                            synchronized (bundle.mThreads) {
                                firstFrame = bundle.mThreads
                                        .get(THREAD_TYPE_CONSUMER_VIDEO) == null;
                            }

                            // Frames are accepted only from the first key frame on. Until then
                            // they are logged, and the finally block returns their buffer to the
                            // pool.
                            if ((bundle.mFrameInfo.mKeyFrame == 1)
                                    || (bundle.mState == STEP_KEY_REND_BEGIN)) {

                                if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                    bundle.mState++;
                                    bundle.mLastStatusTimeStampMills = SystemClock
                                            .elapsedRealtime();
                                }

                                // For file playback, the first accepted frame's timestamp is the
                                // base for progress.
                                if (firstFrame && bundle.mSfi != null) {
                                    bundle.mSfi.mFirstFrameStamp = bundle.mFrameInfo.mTimestampMillis;
                                }
                                TSRenderView view = getSurface(bundle);

                                // flip sets limit to the current position and position to 0. The
                                // queueing in finally takes the frame length from the resulting
                                // remaining().
                                frame.flip();
                                Thread consumer;
                                if (firstFrame || videoSizeChanged) {

                                    // The codec kind is fixed from this frame: isH265 tests byte
                                    // 28 of the buffer.
                                    bundle.mIsH265 = isH265(frame);
                                    consumer = createConsumer(bundle,
                                            THREAD_TYPE_CONSUMER_VIDEO);

                                    // The view learns the new size before the consumer builds its
                                    // codec, and requestLayout is posted to the main thread.
                                    if (view != null) {
                                        view.setVideoSize(bundle.mVideoWidth,
                                                bundle.mVideoHeight);

                                        new Handler(Looper.getMainLooper())
                                                .post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // force the surface to
                                                        // change layout
                                                        view.requestLayout();
                                                    }
                                                });
                                    }

                                    // A crash in the consumer reaches reportVideoError, so the
                                    // caller hears about it through mRR.
                                    consumer.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                                        @Override
                                        public void uncaughtException(
                                                Thread thread, Throwable ex) {
                                            reportVideoError(bundle, ex);
                                            Log.println(ex);
                                        }
                                    });
                                    consumer.start();
                                    Log.i(TAG, "video consumer started!");
                                }

                                // A snapshot that postSnap could not take at once is taken from
                                // this key frame.
                                if (bundle.mFrameInfo.mKeyFrame == 1) {
                                    hwSnapshot(frame, bundle);
                                }

                                // Stored in microseconds to match the presentation times the
                                // consumers compare it with.
                                bundle.mLastQueuedTimeUs = bundle.mFrameInfo.mTimestampMillis * 1000L;
                            } else {
                                Log.w(TAG,
                                        "video key frame has not gotten yet!!");
                            }

                            break;
                        }

                        case DTC.FrameInfo.FRAME_TYPE_AUDIO: {

                            // Computed before anything is queued, so a consumer is started on the
                            // first audio frame that arrives while none is running.
                            boolean firstFrame = !hasAudioConsumer(bundle);
                            // Bundles without a video render move to state 4 on their first audio
                            // frame.
                            if ((bundle.mState == STEP_DTC_ESTABLISHED)
                                    && (bundle.mVideoRender == null)) {
                                // audio
                                bundle.mState++;
                                bundle.mLastStatusTimeStampMills = SystemClock
                                        .elapsedRealtime();
                            }
                            boolean zeros = false;
                            frame.flip();

                            // Byte 24 of the buffer decides silence. Reports go out only when the
                            // silence state changes.
                            zeros = frame.get(24) == 0;
                            if (bundle.mPreviewEnergyZero != zeros) {
                                ResultReceiver rr = bundle.mRR;
                                if (null != rr) {
                                    rr.send(zeros ? ERROR_AUDIO_ENERGY_ZERO
                                            : ERROR_AUDIO_ENERGY_NOT_ZERO,
                                            null);
                                }
                                bundle.mPreviewEnergyZero = zeros;
                            }

                            // When energy is not ignored, a silent frame is reported as
                            // E_WOULDBLOCK, the same code used for "nothing received", and is not
                            // played.
                            if (zeros && !bundle.mIgnoreEnergy) {
                                result = DTC.E_WOULDBLOCK;
                                break;
                            }

                            // No consumer starts while audio is disabled, so audio arriving then
                            // is not queued and its buffer is dropped.
                            if (firstFrame && isAudioEnabled(bundle)) {
                                Thread consumer = createConsumer(bundle,
                                        THREAD_TYPE_CONSUMER_AUDIO);
                                consumer.start();
                                Log.i(TAG, "audio consumer started!");
                            }

                            break;
                        }
                        case DTC.FrameInfo.FRAME_TYPE_GPS: {

                            // Decoded only when a receiver is attached. The payload after the
                            // 12-byte header holds an int UTC value; longitude and latitude as
                            // ints divided by 10,000,000; bearing and speed as shorts divided by
                            // 100; altitude; a two-byte state; one skipped byte; and then max and
                            // min speed. For example, a longitude field of 1213456789 becomes
                            // 121.3456789.
                            ResultReceiver rr = bundle.mRR;
                            if (rr != null) {
                                frame.flip();
                                MCHelper.GPSDataInfo data = new MCHelper.GPSDataInfo();
                                data.mPuid = bundle.mPuid;
                                frame.position(FRAME_STORAGE_HEAD_LENGTH);
                                data.mUTC = frame.getInt();
                                data.mLng = frame.getInt() / 10000000.0;
                                data.mLat = frame.getInt() / 10000000.0;
                                data.mBearing = frame.getShort() / 100.0f;
                                data.mSpeed = frame.getShort() / 100.0f;
                                data.mAlt = frame.getShort();
                                data.mState = (char) frame.getChar();
                                frame.get();
                                data.mMaxSpeed = frame.getShort();
                                data.mMinSpeed = frame.getShort();
                                final Bundle arg = new Bundle();
                                arg.putParcelable(KEY_GPS_DATA_INFO, data);
                                rr.send(ERROR_GPS_GOTTEN, arg);
                            }

                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // The end flag makes the video consumer leave its loop, and this call waits for
                // that thread to finish before returning.
                case DTC.E_END: {
                    Log.i(TAG, "DTC recvd end, block until video thread play done.");
                    bundle.mEndFlagReceived = true;
                    if (null != bundle.mThreads) {
                        Thread t = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
                        if (null == t) {
                            Log.w(TAG, "the video thread is null !!!");
                        } else {
                            t.join();
                        }
                    }
                    break;
                }
                case DTC.E_WOULDBLOCK:
                    break;
                default:
                    Log.i(TAG, String.format("DTC recv result : %d", result));
            }

        } finally {
            // Runs even when a branch above stopped early, and only result 0 hands the frame on. A
            // silent frame dropped above carries E_WOULDBLOCK and so goes back to the pool.
            if (result == 0) {
                // A gap is logged when the new number is neither the previous one plus 1 nor 0; 0
                // is accepted so a counter restart is not reported.
                if (-1 != bundle.mCurrentFrameNO
                        && bundle.mFrameInfo.mFrameNO != bundle.mCurrentFrameNO + 1
                        && bundle.mFrameInfo.mFrameNO != 0) {
                    Log.i(TAG,
                            String.format(
                                    "frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d",
                                    bundle.mFrameInfo.mFrameType,
                                    bundle.mCurrentFrameNO,
                                    bundle.mFrameInfo.mFrameNO,
                                    bundle.mFrameInfo.mKeyFrame));
                }
                bundle.mCurrentFrameNO = bundle.mFrameInfo.mFrameNO;
                switch (bundle.mFrameInfo.mFrameType) {
                    case DTC.FrameInfo.FRAME_TYPE_VIDEO: {
                        // Every received video frame goes to the recorder, whether or not it is
                        // accepted for playback, under the bundle lock that stopRecord also takes.
                        synchronized (bundle) {
                            Mp4Recorder mp4 = bundle.mMp4;
                            if (mp4 != null) {
                                mp4.pumpVideoFrame(frame.array(), 0,
                                        bundle.mFrameInfo.mFrameLen,
                                        bundle.mFrameInfo.mTimestampMillis);
                            }
                        }

                        // The video payload starts at byte 40 of the buffer. The Frame shares the
                        // buffer's array, so the consumer, not this code, returns it to the pool.
                        // put blocks while 40 frames are waiting.
                        if ((bundle.mFrameInfo.mKeyFrame == 1)
                                || bundle.mState == STEP_KEY_REND_BEGIN) {

                            Frame f = new Frame((byte) 1,
                                    frame.array(),
                                    40,
                                    frame.remaining() - 40,
                                    (byte) bundle.mFrameInfo.mKeyFrame,
                                    bundle.mFrameInfo.mTimestampMillis);
                            f.width = bundle.mVideoWidth;
                            f.height = bundle.mVideoHeight;
                            f.h265 = isH265(frame) ? (byte) 1 : 0;

                            bundle.mVideoFrameQueue.put(f);
                        } else {
                            // Frames received before the first key frame are not played, and their
                            // buffer returns to the pool.
                            bundle.mFrameCache.offer(frame);
                        }
                        break;
                    }
                    case DTC.FrameInfo.FRAME_TYPE_AUDIO: {

                        synchronized (bundle) {
                            Mp4Recorder mp4 = bundle.mMp4;
                            if (mp4 != null) {
                                mp4.pumpAudioFrame(frame.array(), 0,
                                        bundle.mFrameInfo.mFrameLen,
                                        bundle.mFrameInfo.mTimestampMillis);
                            }
                        }

                        // The audio payload starts after the 12-byte header. Without a consumer,
                        // the frame is recorded only and its buffer is dropped.
                        if (hasAudioConsumer(bundle)) {

                            Frame f = new Frame((byte) 2,
                                    frame.array(),
                                    12,
                                    frame.remaining() - 12,
                                    (byte) bundle.mFrameInfo.mKeyFrame,
                                    bundle.mFrameInfo.mTimestampMillis);

                            bundle.mAudioFrameQueue.put(f);
                        }
                        break;
                    }
                    default:
                        break;
                }

            } else {
                // Error, would-block and end results leave the buffer unused, so it goes back to
                // the pool.
                bundle.mFrameCache.offer(frame);
            }
        }

        return result;
    }

    /**
     * Receive step for nextStepVodFile. It keeps a single 1,000,000-byte buffer at the head of
     * mFrameCache, peeked and never removed, and reuses it for every frame, replacing it with a
     * larger one when a frame does not fit. Frames are not decoded or queued: video key frames
     * update mSfi.mProgress, and video and audio go to the recorder when one is attached.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int doReadVod(VABundle bundle) throws InterruptedException,
            IOException {

        int result;
        Runtime runtime = Runtime.getRuntime();
        long usedMem = runtime.totalMemory() - runtime.freeMemory();
        long maxHeapSize = runtime.maxMemory();
        final long minSize = 1000000;

        // Unlike doRead, only the 1,000,000-byte floor is checked, and the pool is not cleared.
        if ((maxHeapSize - usedMem) <= minSize) {
            return -5007; // TODO: don't hard code!!!
        }

        DTC dtc = bundle.mDTC;

        ByteBuffer frame = null;

        frame = bundle.mFrameCache.peek();

        if (null == frame) {

            frame = ByteBuffer.allocate(1000000);
            frame.order(ByteOrder.LITTLE_ENDIAN);
            bundle.mFrameCache.offer(frame);

        } else {
            frame.clear();
        }

        do {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            result = dtc.recvFrame(frame, bundle.mFrameInfo);

            if (result == DTC.E_FRAMEBUF_LEN) {
                Log.w(TAG,
                        String.format("the buffer size : %d is too small! need:%d",
                                frame.capacity(), bundle.mFrameInfo.mFrameLen));
                if (!isFrameLenAcceptable(bundle.mFrameInfo.mFrameLen, frame.capacity())) {
                    return -5007; // TODO: don't hard code!!!
                }
                try {
                    frame = ByteBuffer.allocate(bundle.mFrameInfo.mFrameLen);
                    System.gc();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                    Log.println(error);
                    return -5007; // TODO: don't hard code!!!
                }
                frame.order(ByteOrder.LITTLE_ENDIAN);

                // The pool is reset to hold only the new, larger buffer, so later calls peek it.
                bundle.mFrameCache.clear();
                bundle.mFrameCache.offer(frame);
            }
        } while (result == DTC.E_FRAMEBUF_LEN);

        try {

            switch (result) {
                case 0: {
                    switch (bundle.mFrameInfo.mFrameType) {
                        case DTC.FrameInfo.FRAME_TYPE_VIDEO: {

                            if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
                                bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;
                            }

                            if ((bundle.mFrameInfo.mKeyFrame == 1)
                                    || (bundle.mState == STEP_KEY_REND_BEGIN)) {

                                // The first key frame sets the progress base and moves the state
                                // to 4. mSfi is always set here, because nextStepVodFile only
                                // connects when it has one.
                                if (bundle.mState == STEP_DTC_ESTABLISHED) {

                                    bundle.mSfi.mFirstFrameStamp = bundle.mFrameInfo.mTimestampMillis;
                                    bundle.mState++;
                                    bundle.mLastStatusTimeStampMills = SystemClock
                                            .elapsedRealtime();
                                }

                                // Progress is whole seconds since the first key frame. For
                                // example, a first stamp of 5000 ms and a current stamp of 65000
                                // ms give 60.
                                bundle.mSfi.mProgress = (int) ((bundle.mFrameInfo.mTimestampMillis - bundle.mSfi.mFirstFrameStamp) / 1000);

                                Log.d(TAG,
                                        String.format(
                                                "download sfi.progress:%d, begin:%d, end:%d",
                                                bundle.mSfi.mProgress,
                                                bundle.mSfi.mBeginUTCSecond
                                                        + bundle.mSfi.mOffset,
                                                bundle.mSfi.mEndUTCSecond));

                            } else {
                                Log.w(TAG,
                                        "video key frame has not gotten yet!!");
                            }

                            break;
                        }

                        // Audio needs no handling beyond the recorder in finally.
                        case DTC.FrameInfo.FRAME_TYPE_AUDIO: {
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case DTC.E_END: {
                    Log.i(TAG, "DTC recvd end, block util video thread play done.");
                    bundle.mEndFlagReceived = true;

                    break;
                }
                case DTC.E_WOULDBLOCK:
                    break;
                default:
                    Log.i(TAG, String.format("DTC recv result : %d", result));
            }

        } finally {
            if (result == 0) {
                if (-1 != bundle.mCurrentFrameNO
                        && bundle.mFrameInfo.mFrameNO != bundle.mCurrentFrameNO + 1
                        && bundle.mFrameInfo.mFrameNO != 0) {
                    Log.i(TAG,
                            String.format(
                                    "frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d",
                                    bundle.mFrameInfo.mFrameType,
                                    bundle.mCurrentFrameNO,
                                    bundle.mFrameInfo.mFrameNO,
                                    bundle.mFrameInfo.mKeyFrame));
                }
                bundle.mCurrentFrameNO = bundle.mFrameInfo.mFrameNO;
                switch (bundle.mFrameInfo.mFrameType) {
                    case DTC.FrameInfo.FRAME_TYPE_VIDEO: {
                        // Every video frame is recorded, including those before the first key
                        // frame, starting at offset 0 of the reused buffer.
                        synchronized (bundle) {
                            Mp4Recorder mp4 = bundle.mMp4;
                            if (mp4 != null) {
                                mp4.pumpVideoFrame(frame.array(), 0,
                                        bundle.mFrameInfo.mFrameLen,
                                        bundle.mFrameInfo.mTimestampMillis);
                            }
                        }
                        break;
                    }
                    case DTC.FrameInfo.FRAME_TYPE_AUDIO: {
                        synchronized (bundle) {
                            Mp4Recorder mp4 = bundle.mMp4;
                            if (mp4 != null) {
                                mp4.pumpAudioFrame(frame.array(), 0,
                                        bundle.mFrameInfo.mFrameLen,
                                        bundle.mFrameInfo.mTimestampMillis);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

            }
        }
        return result;
    }

    /**
     * Allows a reallocation only when needed exceeds the current capacity and is smaller than the
     * free heap (max minus used). For example, with capacity 10000, a need of 150000 passes when
     * more than 150000 bytes are free, while a need of 8000 fails.
     */
    private static boolean isFrameLenAcceptable(long needed, int capacity) {
        Runtime runtime = Runtime.getRuntime();
        long freeHeap = runtime.maxMemory()
                - (runtime.totalMemory() - runtime.freeMemory());
        return needed > capacity && needed < freeHeap;
    }

    /**
     * Software decoder built on VideoDecoder's decoder_create, decoder_decode and decoder_close.
     * The video consumer uses it when MediaCodec is unavailable or fails, and hwSnapshot reuses
     * its decodeFrame.
     */
    static class VideoDecoderLite extends VideoDecoder {

        private byte[] mImageBufferReuse;
        private Object surface;
        private int[] mSize;

        /**
         * surface must be non-null. The reusable output buffer holds width * height * 2 bytes; for
         * example, 1280x720 gives 1843200.
         */
        private void create(int width, int height, Object surface) {
            if (null == surface) {
                throw new NullPointerException("surface is null!");
            }
            this.surface = surface;
            decoder_create(width, height, surface);
            mImageBufferReuse = new byte[width * height * 2];
            mSize = new int[2];
        }

        private void close() {
            decoder_close();
        }

        /**
         * Fills a reusable DecodeParam from the frame and the output buffer and returns
         * decoder_decode's result. The decoded size is written to size only when that result is 0
         * or more.
         */
        protected int decodeFrame(Frame aFrame, byte[] rgbBuffer, int[] size) {
            DecodeParam param = createReusableParam();
            param.buffer = aFrame.data;
            param.offset = aFrame.offset;
            param.length = aFrame.length;
            param.imgRGB = rgbBuffer;
            param.out_offset = 0;
            param.out_length = rgbBuffer.length;
            param.width = aFrame.width;
            param.height = aFrame.height;
            param.h265 = aFrame.h265;
            int nRet;
            if ((nRet = decoder_decode(param)) >= 0) {
                size[0] = param.width;
                size[1] = param.height;
            }
            return nRet;
        }

        /**
         * Decodes into the reusable buffer. A failure is logged together with which of the two
         * inputs was null and then rethrown; the consumer loop does not catch it, so it ends in
         * the uncaught-exception handler and reportVideoError.
         */
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        protected void decodeAndSnapAndDisplay(Frame frame, VABundle bundle) {
            try {

                decodeFrame(frame, mImageBufferReuse, mSize);
            } catch (Exception e) {
                Log.println(e);
                Log.w(TAG,
                        String.format("frame:%s,nImageBufferReuse:%s",
                                String.valueOf(frame == null),
                                String.valueOf(mImageBufferReuse == null)));
                throw e;
            }
        }
    }

    /**
     * Scales a frame interval by e^((delay - ahead) / 1,000,000), with all values in microseconds,
     * and rounds to the nearest integer. More buffered video than the target shortens the wait,
     * and less lengthens it. For example, interval 40000, ahead 300000 and delay 100000 give 40000
     * * e^-0.2 ≈ 32749, while nothing buffered gives 40000 * e^0.1 ≈ 44207.
     */
    private static final long fixSleepTime(long intervalUs, long aheadUs, long delay) {
        long ret = 0;
        try {
        	ret = (long) (intervalUs *Math.exp((delay-aheadUs)/1000000.0)+0.5);
        } finally {
            SL.i(TAG, String.format("fixSleepTime:%d,%d,%d->%d", intervalUs, aheadUs, delay,
                    ret));
        }
        return ret;
    }

    /**
     * Creates, configures and starts a MediaCodec decoder on the view's surface using the first
     * queued frame. H.264 takes csd-0 and csd-1 from the frame when getXPS finds them, while H.265
     * requires parameter sets within the first 200 bytes. Any failure releases the codec and is
     * rethrown as IOException; the synchronous consumer path then switches to the software
     * decoder.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static MediaCodec initCodec(VABundle bundle, Frame frame)
            throws IOException {
        MediaCodec codec = null;
        try {
            TSRenderView view = getSurface(bundle);
            Surface surface = null;
            if (null != view) {
                surface = view.getSurface();
            }
            final int width = bundle.mVideoWidth;
            final int height = bundle.mVideoHeight;
            final boolean pushBlank = bundle.mPushBlankBuffersOnStop;

            MediaFormat format = new MediaFormat();
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
            format.setInteger(MediaFormat.KEY_WIDTH, width);
            format.setInteger(MediaFormat.KEY_HEIGHT, height);

            format.setInteger("push-blank-buffers-on-shutdown", pushBlank ? 1 : 0);

            if (!bundle.mIsH265) {
                // Each parameter set may take up to 128 bytes. A set that is not found or does not
                // fit is simply left out of the format.
                byte[] dataOut = new byte[128];
                int[] outLen = new int[] {
                        128
                };

                int result = getXPS(frame.data, frame.offset,
                        frame.length, dataOut, outLen, 7);

                if (result == 0) {
                    ByteBuffer csd0 = ByteBuffer.allocate(outLen[0]);
                    csd0.put(dataOut, 0, outLen[0]);
                    csd0.clear();
                    format.setByteBuffer("csd-0", csd0);
                }

                // outLen now holds the first set's size, so it is reset before the second search.
                outLen[0] = 128;

                if (0 == getXPS(frame.data, frame.offset, frame.length,
                        dataOut, outLen, 8)) {
                    ByteBuffer csd1 = ByteBuffer.allocate(outLen[0]);
                    csd1.put(dataOut, 0, outLen[0]);
                    csd1.clear();
                    format.setByteBuffer("csd-1", csd1);
                }

                format.setString("mime", "video/avc");
                Log.i(TAG, String.format("config mediacodec:%s",
                        format.toString()));

                if (TextUtils.isEmpty(bundle.mCodecName)) {
                    codec = MediaCodec.createDecoderByType(MIME_TYPE_AVC);
                } else {
                    codec = MediaCodec.createByCodecName(bundle.mCodecName);
                }

            } else {//h265 vps sps pps

                // Only the first 200 bytes, or the whole frame if it is shorter, are searched. If
                // they lack VPS, SPS and PPS, the codec is not created.
                int len = 200;
                len = Math.min(frame.length, len);
                byte[] data = getvps_sps_pps(frame.data, frame.offset, len);
                if (data != null) {
                    ByteBuffer csd0 = ByteBuffer.allocate(data.length);
                    csd0.put(data);
                    csd0.clear();

                    format.setByteBuffer("csd-0", csd0);
                } else {
                    throw new IOException("parse vps sps pps error...switch to swcodec");
                }
                format.setString("mime", MIME_TYPE_HEVC);
                if (TextUtils.isEmpty(bundle.mCodecName)) {
                    codec = MediaCodec.createDecoderByType(MIME_TYPE_HEVC);
                } else {
                    codec = MediaCodec.createByCodecName(bundle.mCodecName);
                }

            }

            // Without a TSRenderView the surface is null, and the codec is configured without an
            // output surface.
            codec.configure(format, surface, null, 0);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            codec.start();

        } catch (Exception e) {
            e.printStackTrace();
            if (null != codec) {
                try {
                    codec.release();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                codec = null;
            }
            throw new IOException(e.getMessage());
        } finally {
            // getName and getCodecInfo are called only from API 18, the level where both exist.
            if (null != codec && Build.VERSION.SDK_INT >= 18) {
                Log.i(TAG, String.format("codec name:%s,info:%s", codec.getName(), codec.getCodecInfo()));
            }
        }

        return codec;
    }

    /**
     * Sends at most one thing per call: an empty frame when postEmptyPackage requested one,
     * otherwise the head of mSendQueue, otherwise just dtc.run. It returns 0 on success and the
     * DTC result otherwise, which for an empty queue is whatever run returns.
     */
    private static int doWrite(VABundle bundle) throws InterruptedException {
        int result = -1;

        DTC dtc = bundle.mDTC;
        if (bundle.mPostEmptyPackage) {
            bundle.mPostEmptyPackage = false;
            // The empty frame is retried every 10 ms while the channel returns E_WOULDBLOCK. Any
            // other error returns at once with the flag already cleared.
            do {
                result = dtc.sendEmptyFrame();
                if (result == DTC.E_WOULDBLOCK) {
                    Thread.sleep(10);
                } else if (result != 0) {
                    return result;
                }
            } while (result == DTC.E_WOULDBLOCK);
        } else {

            // peek, not poll: the buffer stays queued until sendFrame succeeds, so an E_WOULDBLOCK
            // result retries the same buffer next time.
            ByteBuffer buffer = bundle.mSendQueue.peek();

            if (null != buffer) {
                ++bundle.mSendFrameInfo.mFrameNO;

                // With a flag of 0 or 2, the buffer counts as sent without going to the DTC, so it
                // still leaves the queue and returns to the pool.
                if (bundle.mSendFrameInfo.mFrameType == DTC.FrameInfo.FRAME_TYPE_AUDIO
                        && bundle.mAudioEnableFlag != 1 && bundle.mAudioEnableFlag <= 2) {
                    result = 0;// we don't send audio, just let the buffer pool
                               // peek it.
                } else {
                    result = dtc.sendFrame(buffer, bundle.mSendFrameInfo);
                }

                // Only success removes the buffer; it then returns to the pool that doRead and the
                // producer draw from.
                if (result == 0) {
                    bundle.mSendQueue.poll();
                    bundle.mFrameCache.offer(buffer);
                }
            } else {
                result = dtc.run();
            }
        }
        return result;
    }

    /**
     * Turns the current key frame into the picture pending at mSnapPath. A TSTextureView is read
     * on the main thread while this thread waits; any other render is decoded with the running
     * software decoder into an RGB_565 bitmap. On success the JPEG is saved,
     * ERRRO_TAKE_PICTURE_DONE sent and mSnapPath cleared. Without a software decoder, or when
     * decoding returns nonzero, the path stays set and the next key frame tries again.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void hwSnapshot(ByteBuffer frame, VABundle bundle) {

        final String path = bundle.mSnapPath;
        if (null != path) {
            Object render = bundle.mVideoRender;
            if (null != render) {
                final VABundle b = bundle;
                Bitmap bitmap = null;
                if (render instanceof TSTextureView) {
                    final TSTextureView tv = (TSTextureView) render;

                    try {
                        final Bitmap fbitmap = bitmap = Bitmap
                                .createBitmap(b.mVideoWidth, b.mVideoHeight,
                                        Bitmap.Config.ARGB_8888);
                        // call getBitmap on UI thread!!!
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            tv.getBitmap(fbitmap);
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                        synchronized (fbitmap) {
                                            fbitmap.notify();
                                        }
                                    }
                                });

                        // This thread waits on the bitmap's monitor until the posted task calls
                        // notify. An interrupt abandons the picture and clears the path.
                        synchronized (fbitmap) {
                            try {
                                fbitmap.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                b.mSnapPath = null;
                                return;
                            }
                        }
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        return;
                    }
                }

                if (null == bitmap) {
                    VideoDecoderLite decoder = b.mDecoder;
                    if (null == decoder) {
                        return;
                    }

                    // The same view of the buffer that doRead queues, with the payload from byte
                    // 40.
                    Frame f = new Frame((byte) 1,
                            frame.array(),
                            40,
                            frame.remaining() - 40,
                            (byte) b.mFrameInfo.mKeyFrame,
                            b.mFrameInfo.mTimestampMillis);
                    f.width = b.mVideoWidth;
                    f.height = b.mVideoHeight;

                    try {
                        Log.i(TAG, String.format("hwSnapshot decode frame start "));
                        // Two bytes per pixel to match RGB_565; for example, 640x480 needs 614400
                        // bytes.
                        byte[] mImageBufferReuse = new byte[f.width * f.height * 2];
                        int[] mSize = new int[] {
                                0, 0
                        };
                        int result = decoder.decodeFrame(f, mImageBufferReuse,
                                mSize);
                        if (result != 0) {
                            Log.w("VAHelper", String.format("decode frame result %d !", result));
                        } else {
                            bitmap = Bitmap.createBitmap(mSize[0], mSize[1],
                                    Bitmap.Config.RGB_565);

                            ByteBuffer bfPixels = ByteBuffer.wrap(
                                    mImageBufferReuse, 0, mSize[0] * mSize[1]
                                            * 2);
                            bitmap.copyPixelsFromBuffer(bfPixels);
                        }
                    } catch (RuntimeException re) {
                        re.printStackTrace();
                        b.mSnapPath = null;
                        Log.println(re);
                        return;
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }
                }

                if (null != bitmap) {
                    saveBitmapInFile(b, path, bitmap);
                    bitmap.recycle();
                    ResultReceiver rr = b.mRR;
                    if (null != rr) {
                        Bundle data = new Bundle();
                        data.putString(EXTRA_PICTURE_PATH, path);
                        rr.send(ERRRO_TAKE_PICTURE_DONE, data);
                    }
                    b.mSnapPath = null;
                }
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to path, then has the media scanner index it. A
     * bundle keeps one MediaScannerConnection: it scans the path once connected, and disconnects
     * and clears mScanner when that path's scan completes. Errors are only printed, and the stream
     * is closed in every case.
     */
    private static void saveBitmapInFile(final VABundle b, final String path,
            Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            {
                // A save made while a scan is still pending does not open a second connection.
                if (b.mScanner == null) {

                    MediaScannerConnection connection = new MediaScannerConnection(
                            b.mContext,
                            new MediaScannerConnection.MediaScannerConnectionClient() {

                                @Override
                                public void onMediaScannerConnected() {
                                    b.mScanner.scanFile(path, null);
                                }

                                @Override
                                public void onScanCompleted(String scannedPath, Uri uri) {
                                    if (scannedPath.equals(path)) {
                                        b.mScanner.disconnect();
                                        b.mScanner = null;
                                    }
                                }
                            });
                    b.mScanner = connection;
                    try {
                        connection.connect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds and registers the video or audio consumer for the bundle without starting it. The
     * video consumer decodes with MediaCodec when it can and otherwise with VideoDecoderLite,
     * pacing output by frame timestamps. The audio consumer takes audio focus, plays decoded PCM
     * on an AudioTrack and feeds PCM to the recorder. Thread names extend the creating thread's
     * name with _VC or _AC.
     */
    private static Thread createConsumer(final VABundle bundle, int type) {
        Thread consumer;
        if (type == THREAD_TYPE_CONSUMER_VIDEO) {
            consumer = new Thread(Thread.currentThread().getName() + "_VC") {

                @TargetApi(16)
                @Override
                public void run() {

                    // Android thread priorities are more urgent the lower they go, so -16 ranks
                    // well above the default of 0.
                    android.os.Process.setThreadPriority(-16);// videodequeue thread priority
                    boolean useVideoDecoder = false;
                    Frame frame = null;
                    Object codecObj = null;
                    try {
                        // Blocks for the first queued frame, which configures the codec and is
                        // then also the first one decoded.
                        frame = bundle.mVideoFrameQueue.take();
                        if (isMediaCodecAvailable(bundle)) {

                            // Async mode runs initCodec on mHandler's thread. An init failure
                            // there is swallowed, and the task returns a null codec.
                            if (bundle.asyncReleaseCodec) {
                                final Frame fframe = frame;
                                FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {

                                    @Override
                                    public Object call() throws Exception {
                                        MediaCodec codec = null;
                                        long begin = System.currentTimeMillis();
                                        Log.w(TAG, String.format("post init codec."));
                                        try {
                                            codec = VAHelper.initCodec(bundle,
                                                    fframe);

                                            Log.w(TAG, String.format("codec init spend:%d", System.currentTimeMillis() - begin));
                                        } catch (Throwable e) {
                                            if (null != codec) {
                                                codec.release();
                                            }
                                        }
                                        return codec;
                                    }
                                });
                                // get waits until the handler thread has run the task. An
                                // interrupt from stop ends that wait with InterruptedException,
                                // and the thread returns.
                                bundle.mHandler.post(task);
                                codecObj = task.get();
                            } else {
                                codecObj = VAHelper.initCodec(bundle, frame);
                            }

                        } else {
                            useVideoDecoder = true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        // initCodec failed synchronously, so the software decoder takes over with
                        // the same first frame.
                        e.printStackTrace();
                        useVideoDecoder = true;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        return;
                    }

                    if (!useVideoDecoder) {

                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        MediaCodec codec = (MediaCodec) codecObj;
                        long lastFrameStampUs = 0;
                        try {
                            boolean firstFrame = true;
                            // Loops until the thread is unregistered or the stream ends. Each pass
                            // drains at most one output buffer, waiting up to 1000 µs, and then
                            // feeds at most one input frame.
                            while (shouldConsumerContinue(bundle) && !bundle.mEndFlagReceived) {
                                try {
                                    if (Thread.interrupted()) {
                                        throw new InterruptedException();
                                    }

                                    int index = codec.dequeueOutputBuffer(info, 1000);
                                    switch (index) {
                                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                            Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                            break;
                                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                            Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                                            break;
                                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                                            break;
                                        default:
                                            // The first output only sets the reference time. After
                                            // that, the wait is the gap to the previous output's
                                            // timestamp, reduced by mRTFixTimeUs for live streams
                                            // and capped at 500000 µs. File playback waits the raw
                                            // gap, while live playback passes it through
                                            // fixSleepTime with how far mLastQueuedTimeUs is ahead
                                            // of this frame.
                                            if (lastFrameStampUs == 0) {
                                                lastFrameStampUs = info.presentationTimeUs;
                                            } else {
                                                long frameIntervalUS = (info.presentationTimeUs - lastFrameStampUs);

                                                long timeIntervalInCache = bundle.mLastQueuedTimeUs
                                                        - info.presentationTimeUs;
                                                // A frame newer than the last queued one would give
                                                // a negative lead, which is clamped to 0.
                                                if (timeIntervalInCache < 0) {
                                                    Log.e(TAG,
                                                          String.format("see timestamp error!!! i'll fix the interval."));
                                                    timeIntervalInCache = 0;
                                                }
                                                lastFrameStampUs = info.presentationTimeUs;

                                                if (bundle.mSfi == null) {
                                                    frameIntervalUS -= bundle.mRTFixTimeUs;
                                                }
                                                if (frameIntervalUS > 0) {
                                                    if (frameIntervalUS > 500000L)
                                                        frameIntervalUS = 500000L;
                                                    long sleepUS = bundle.mSfi != null ? frameIntervalUS
                                                            : VAHelper.fixSleepTime(
                                                                    frameIntervalUS, timeIntervalInCache,
                                                                    bundle.mVideoDelayTimeUS);
                                                    long sleepMillis = sleepUS / 1000;

                                                    // The wait is divided by speed and rounded; for
                                                    // example, 40 ms at 2.0 gives 20.
                                                    if (bundle.mSpeed != 1.0f && bundle.mSpeed != 0f) {
                                                        sleepMillis = (long) (sleepMillis / bundle.mSpeed + 0.5f);
                                                    }

                                                    Thread.sleep(sleepMillis);

                                                }
                                            }

                                            // Progress uses the output's presentation time in
                                            // whole seconds.
                                            final OnProgressChangedListener listener = bundle.mProgressChangedListener;
                                            long current = info.presentationTimeUs / 1000000;

                                            if (listener != null) {
                                                doCallback(listener, current, bundle);
                                            }
                                            // mTimeStampOffset is set only by doCallback, so file
                                            // progress here updates only while a listener is
                                            // attached.
                                            if (bundle.mTimeStampOffset != -1 && bundle.mSfi != null) {
                                                bundle.mSfi.mProgress = (int) (current - bundle.mSfi.mFirstFrameStamp
                                                        / 1000);
                                            }
                                            // Output is drawn to the surface only when not paused,
                                            // but it is always released so the codec can keep
                                            // producing.
                                            codec.releaseOutputBuffer(index, !bundle.mPaused);
                                            // ERROR_VIDEO_DISPLAYED is sent once, after the first
                                            // output buffer is released.
                                            if (firstFrame) {
                                                firstFrame = false;
                                                ResultReceiver rr = bundle.mRR;
                                                if (null != rr) {
                                                    rr.send(ERROR_VIDEO_DISPLAYED, null);
                                                }
                                            }
                                    }

                                    // A frame that did not get an input buffer is kept and offered
                                    // again; otherwise the next frame is waited for up to 10 ms.
                                    if (frame == null) {
                                        frame = bundle.mVideoFrameQueue.poll(10, TimeUnit.MILLISECONDS);
                                        if (frame == null) {
                                            continue;
                                        }
                                    }

                                    int inDataIndex = codec.dequeueInputBuffer(0);
                                    if (inDataIndex >= 0) {
                                        ByteBuffer buffer = codec.getInputBuffers()[inDataIndex];
                                        buffer.clear();
                                        // A frame larger than the input buffer is queued as a
                                        // zero-length input carrying its timestamp, so its data is
                                        // dropped.
                                        if (frame.length > buffer.remaining()) {
                                            codec.queueInputBuffer(inDataIndex, 0, 0, frame.timeStamp * 1000L,
                                                                   0);
                                        } else {
                                            buffer.put(frame.data, frame.offset, frame.length);
                                            // Frame timestamps are milliseconds, converted to
                                            // microseconds for the codec.
                                            codec.queueInputBuffer(inDataIndex, 0, buffer.position(),
                                                                   frame.timeStamp * 1000L, 0);
                                        }

                                        // recycle data
                                        buffer = ByteBuffer.wrap(frame.data);
                                        // The array goes back to the pool only after its bytes
                                        // have been copied into the codec's input buffer.
                                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                                        bundle.mFrameCache.offer(buffer);
                                        frame = null;
                                    }
                                } catch (InterruptedException e) {
                                    throw e;
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                    // fall back to the software decoder
                                    useVideoDecoder = true;
                                    break;
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {

                            // On every exit the codec is stopped and released here, on mHandler's
                            // thread in async mode.
                            if (null != codec) {
                                if (bundle.asyncReleaseCodec) {
                                    Log.w(TAG, String.format("post release codec!"));
                                    final MediaCodec codec1 = codec;
                                    bundle.mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            long begin = System.currentTimeMillis();
                                            codec1.stop();
                                            codec1.release();
                                            Log.w(TAG, String.format("codec release spend:%d", System.currentTimeMillis() - begin));
                                        }
                                    });
                                } else {
                                    long begin = System.currentTimeMillis();
                                    codec.stop();
                                    codec.release();
                                    Log.d(TAG, String.format("codec release spend:%d", System.currentTimeMillis() - begin));
                                }
                                codec = null;
                            } else if (bundle.asyncReleaseCodec) {
                                // In async mode a failed init leaves the codec null, so the thread
                                // unregisters and ends here without trying the software decoder.
                                Log.w(TAG, String.format("codec init failed in async mode.just return....."));
                                unregisterConsumer(bundle, THREAD_TYPE_CONSUMER_VIDEO,
                                        bundle.mVideoFrameQueue);
                                return;
                            } else {
                                Log.w(TAG, String.format("codec init failed in sync mode.."));
                            }
                        }

                    }

                    // Software path: decodes the frame still held from MediaCodec init if there is
                    // one, otherwise takes the next one from the queue.
                    if (useVideoDecoder) {
                        VideoDecoderLite decoder = new VideoDecoderLite();
                        // The output surface comes from the TSTextureView or, for any other
                        // render, from a SurfaceView's holder; other types fail the cast.
                        if (bundle.mVideoRender instanceof TSTextureView) {
                            decoder.create(bundle.mVideoWidth,
                                           bundle.mVideoHeight,
                                           ((TSTextureView) bundle.mVideoRender).getSurface());
                        } else {
                            decoder.create(bundle.mVideoWidth,
                                           bundle.mVideoHeight,
                                           ((SurfaceView) bundle.mVideoRender)
                                                   .getHolder().getSurface());
                        }

                        // Published so hwSnapshot can decode key frames with it, and cleared
                        // before close.
                        bundle.mDecoder = decoder;
                        boolean firstFrame = true;
                        long previewTimeStamp = 0;
                        while (shouldConsumerContinue(bundle) && !bundle.mEndFlagReceived) {
                            try {
                                if (null == frame) {
                                    frame = bundle.mVideoFrameQueue.take();
                                }

                                final long decodeBegin = System.currentTimeMillis();
                                decoder.decodeAndSnapAndDisplay(frame, bundle);
                                final long decodeSpend = System.currentTimeMillis() - decodeBegin;

                                if (firstFrame) {
                                    firstFrame = false;
                                    ResultReceiver rr = bundle.mRR;
                                    if (null != rr) {
                                        rr.send(VAHelper.ERROR_VIDEO_DISPLAYED, null);
                                    }
                                }

                                final OnProgressChangedListener listener = bundle.mProgressChangedListener;

                                // Frame timestamps are milliseconds, so current is in seconds.
                                long current = frame.timeStamp / 1000;

                                if (null != listener) {
                                    doCallback(listener, current, bundle);
                                }
                                if ((bundle.mTimeStampOffset != -1) && (bundle.mSfi != null)) {
                                    bundle.mSfi.mProgress = (int) (current - bundle.mSfi.mFirstFrameStamp / 1000);
                                }
                                // The wait is the timestamp gap minus decode time in ms, scaled by
                                // fixSleepTime in µs and then converted back to ms. For example, a
                                // 40 ms gap with 10 ms of decoding, nothing buffered and the 100
                                // ms default delay gives 30000 µs × e^0.1 ≈ 33155 µs, a 33 ms
                                // sleep.
                                if (previewTimeStamp != 0) {

                                    long sleepTime = frame.timeStamp - previewTimeStamp - decodeSpend;
                                    if (sleepTime > 0) {
                                        long timeIntervalInCache = bundle.mLastQueuedTimeUs
                                                - frame.timeStamp * 1000L;
                                        if (timeIntervalInCache < 0) {
                                            Log.e(TAG, String.format("see timestamp error!!! i'll fix the interval."));
                                            timeIntervalInCache = 0;
                                        }
                                        sleepTime = VAHelper.fixSleepTime(sleepTime * 1000, timeIntervalInCache,
                                                bundle.mVideoDelayTimeUS);
                                        if (sleepTime > 0) {
                                            Thread.sleep(sleepTime / 1000);
                                        }
                                    }
                                }
                                previewTimeStamp = frame.timeStamp;

                                // recycle data
                                ByteBuffer buffer = ByteBuffer.wrap(frame.data);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                bundle.mFrameCache.offer(buffer);
                                frame = null;
                            } catch (InterruptedException e) {
                                // The interrupt is swallowed here. Once stop has removed this
                                // thread from mThreads, the loop condition ends it.
                                e.printStackTrace();
                            }
                        }
                        // Cleared before close so a later hwSnapshot finds no decoder.
                        bundle.mDecoder = null;
                        decoder.close();
                    }

                    if (bundle.mEndFlagReceived) {
                        Log.i(TAG, String.format("see end flag, i(%s)'ll quite gently", getName()));
                    }

                    Log.i(TAG, String.format("thread : %s quit.", getName()));
                }

            };
        } else {
            consumer = new Thread(Thread.currentThread().getName() + "_AC") {

                @TargetApi(16)
                @Override
                public void run() {

                    AudioTrack at = null;
                    AudioManager am = (AudioManager) bundle.mContext
                            .getSystemService(Context.AUDIO_SERVICE);

                    // On focus gain the listener restores full volume, resumes a paused track and
                    // reports ERROR_GAIN_AUDIO_FOCUS. On permanent loss it pauses the track and
                    // reports ERROR_LOST_AUDIO_FOCUS, and a transient loss that allows ducking
                    // halves the volume; other changes are ignored. It is stored on the bundle so
                    // enableAudio can request focus with it later.
                    AudioManager.OnAudioFocusChangeListener l = new AudioManager.OnAudioFocusChangeListener() {

                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            try {
                                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

                                    AudioTrack audioTrack = getAudioTrack(bundle);
                                    if (null != audioTrack) {
                                        audioTrack.setStereoVolume(1.0f, 1.0f);
                                        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                                            audioTrack.flush();
                                            audioTrack.play();
                                        }
                                    }
                                    if (null != bundle.mRR) {

                                        bundle.mRR.send(ERROR_GAIN_AUDIO_FOCUS, null);
                                    }
                                    bundle.mAudioFocused = true;

                                } else {
                                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                        AudioTrack audioTrack = getAudioTrack(bundle);
                                        if (null != audioTrack) {
                                            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                                audioTrack.pause();
                                            }
                                        }
                                        if (null != bundle.mRR) {
                                            bundle.mRR.send(ERROR_LOST_AUDIO_FOCUS, null);
                                        }
                                        bundle.mAudioFocused = false;
                                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                        AudioTrack audioTrack = getAudioTrack(bundle);
                                        if (null != audioTrack) {
                                            audioTrack.setStereoVolume(0.5f, 0.5f);
                                        }
                                    }
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    bundle.mOnAudioFocusChangeListener = l;

                    try {
                        int requestCode;
                        // Focus is requested only when playback is enabled. A disabled bundle
                        // proceeds as if focus were granted and starts paused.
                        if (isAudioEnabled(bundle)) {
                            requestCode = am.requestAudioFocus(l, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        } else {
                            requestCode = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                        }

                        if (requestCode == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            bundle.mAudioFocused = true;

                            TSAudioDecoder decoder = null;

                            AudioEffect[] aes = new AudioEffect[10];

                            try {
                                AudioTrack audioTrack;
                                // A track supplied through start with RES_IA is used as it is.
                                // Otherwise an 8 kHz mono 16-bit streaming track is created and
                                // also kept in at, so that only a track this thread created is
                                // released at the end.
                                if (bundle.mAudioRender != null) {
                                    audioTrack = getAudioTrack(bundle);
                                } else {
                                    final int sampleRateInHz = 8000;
                                    final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                                    final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                                    final int streamType = AudioManager.STREAM_MUSIC;
                                    final int bufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig,
                                            audioFormat);

                                    // An error from getMinBufferSize is only logged. The
                                    // AudioTrack constructor then rejects the size with
                                    // IllegalArgumentException, which the handler below reports as
                                    // ERROR_START_AUDIO_TRACK.
                                    if (bufSize == AudioTrack.ERROR_BAD_VALUE || bufSize == AudioTrack.ERROR) {
                                        Log.e(TAG, "bufSize unsuport:" + bufSize);
                                    }

                                    audioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat,
                                            bufSize, AudioTrack.MODE_STREAM);
                                    bundle.mAudioRender = audioTrack;
                                    at = audioTrack;
                                }

                                // Playing and then pausing leaves a disabled track ready for
                                // enableAudio to resume with play.
                                audioTrack.play();
                                if (!VAHelper.isAudioEnabled(bundle)) {
                                    audioTrack.pause();
                                }
                                ResultReceiver rr = bundle.mRR;
                                if (null != rr) {
                                    // Audio that belongs to a video resource is flagged with
                                    // EXTRA_IS_ASSOCIATED_AUDIO.
                                    if (RES_IV.equals(bundle.mResType)) {
                                        Bundle extra = new Bundle();
                                        extra.putBoolean(
                                                EXTRA_IS_ASSOCIATED_AUDIO, true);
                                        rr.send(ERROR_AUDIO_INIT_SUCCESS,
                                                extra);
                                    } else {
                                        rr.send(ERROR_AUDIO_INIT_SUCCESS, null);
                                    }
                                }

                                decoder = new TSAudioDecoder();
                                decoder.create();

                                // Room for 2000 decoded samples per frame. bf is the 4000-byte
                                // little-endian view used for the recorder.
                                short[] mBufferReuse = new short[2000];
                                ByteBuffer bf = ByteBuffer.allocate(
                                        mBufferReuse.length * 2).order(
                                        ByteOrder.LITTLE_ENDIAN);

                                int[] outLen = new int[1];

                                // take blocks until a frame arrives. Stop's interrupt breaks that
                                // wait, and the outer catch prints it after the inner finally has
                                // cleaned up.
                                while (shouldConsumerContinue(bundle)) {
                                    Frame data = bundle.mAudioFrameQueue.take();

                                    // Frames are decoded only at normal speed with playback
                                    // enabled; otherwise they are dropped and their buffer returns
                                    // to the pool.
                                    if (bundle.mSpeed == 1.0f && bundle.mAudioEnableFlag >= 2) {

                                        // decode & play
                                        outLen[0] = mBufferReuse.length;
                                        int nRet = decoder.decode(data.data,
                                                data.offset, data.length,
                                                mBufferReuse, 0, outLen);
                                        if (nRet == 0) {

                                            SL.i(TAG,
                                                    "decoded audio buffer len:%d",
                                                    outLen[0]);
                                            if (bundle.mAudioEnableFlag >= 2) {
                                                nRet = audioTrack.write(
                                                        mBufferReuse, 0,
                                                        outLen[0]);
                                                // These two write errors end playback, and any other
                                                // result lets it continue.
                                                if (nRet == AudioTrack.ERROR_INVALID_OPERATION
                                                        || nRet == AudioTrack.ERROR_BAD_VALUE) {
                                                    Log.e(TAG,
                                                            String.format(
                                                                    "audioTrack.write return :%d.break!",
                                                                    nRet));
                                                    break;
                                                }
                                            }

                                            synchronized (bundle) {
                                                Mp4Recorder mp4 = bundle.mMp4;
                                                if (mp4 != null) {
                                                    bf.clear();
                                                    bf.asShortBuffer().put(
                                                            mBufferReuse,
                                                            0, outLen[0]);
                                                    // The recorder gets the decoded PCM as 8000 Hz mono,
                                                    // outLen samples times 2 bytes, stamped with the
                                                    // frame timestamp, under the bundle lock that
                                                    // stopRecord also takes.
                                                    mp4.setPCMFormat(8000,
                                                            1);
                                                    mp4.pumpPCMFrame(
                                                            bf.array(),
                                                            outLen[0] * 2,
                                                            data.timeStamp);
                                                }
                                            }
                                        } else {
                                            Log.e(TAG,
                                                    "decoder decode error! code:"
                                                            + nRet);
                                        }
                                    }
                                    // recycle data
                                    ByteBuffer buffer = ByteBuffer
                                            .wrap(data.data);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    bundle.mFrameCache.offer(buffer);
                                }

                            } catch (IllegalArgumentException e) {
                                // An IllegalArgumentException, for example from the AudioTrack
                                // constructor, ends playback and is reported as
                                // ERROR_START_AUDIO_TRACK.
                                ResultReceiver rr = bundle.mRR;
                                if (null != rr) {
                                    rr.send(ERROR_START_AUDIO_TRACK, null);
                                }
                            } finally {
                                if (null != decoder) {
                                    decoder.close();
                                }

                                for (AudioEffect ae : aes) {
                                    if (null != ae) {
                                        ae.release();
                                    }
                                }
                                // Only a track this thread created is released; a supplied one is
                                // left to whoever supplied it.
                                if (null != at) {
                                    at.release();
                                    at = null;
                                }
                            }
                        } else {
                            // Focus was refused, so the thread reports ERROR_START_AUDIO_TRACK and
                            // exits without playing.
                            ResultReceiver rr = bundle.mRR;
                            if (null != rr) {
                                rr.send(ERROR_START_AUDIO_TRACK, null);
                            }
                            bundle.mAudioFocused = false;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Focus is abandoned on every exit, whether or not it was granted.
                        am.abandonAudioFocus(l);
                        // mAudioRender is cleared on every exit, including a caller-supplied track,
                        // so getAudioTrack returns null afterwards.
                        bundle.mAudioRender = null;
                        unregisterConsumer(bundle, THREAD_TYPE_CONSUMER_AUDIO,
                                bundle.mAudioFrameQueue);

                        Log.i(TAG, String.format("thread : %s quit.", getName()));
                    }
                }

            };
        }

        // Registered before start, so the new thread passes shouldConsumerContinue from its first
        // check.
        synchronized (bundle.mThreads) {
            bundle.mThreads.put(type, consumer);
        }

        return consumer;
    }

    /**
     * Turns a timestamp in seconds into progress measured from the file start and notifies the
     * listener only when the value changes. The first call fixes mTimeStampOffset so that the
     * first position equals offset, records it and does not notify. For example, with offset 100
     * and a first frame at second 5000, the timestamp offset is 4900, so frame second 5030 reports
     * progress 130. max is the file length in seconds, or -1 without a file.
     */
    private static void doCallback(OnProgressChangedListener listener,
            long current, VABundle bundle) {
        final long offset = (bundle.mSfi != null) ? bundle.mSfi.mBeginUTCSecond
                + bundle.mSfi.mOffset : 0;
        long total = -1;

        // Throttling applies only once mLastCallbackMillis is nonzero: calls within 800 ms of it
        // return early.
        if (bundle.mLastCallbackMillis != 0) {
            if ((System.currentTimeMillis() - bundle.mLastCallbackMillis) < 800) {
                return;
            } else {
                bundle.mLastCallbackMillis = System.currentTimeMillis();
            }
        }

        StoredFileInfo sfi = bundle.mSfi;

        if (bundle.mLastProgressChange == -1) {
            bundle.mTimeStampOffset = current - offset;
        }

        current = (current - bundle.mTimeStampOffset);

        if (bundle.mLastProgressChange == -1) {
            bundle.mLastProgressChange = current;
        }

        if (current != bundle.mLastProgressChange) {
            bundle.mLastProgressChange = current;
            if (null != sfi) {
                total = sfi.mEndUTCSecond - sfi.mBeginUTCSecond;
            }

            listener.onProgressChanged(offset, current, total, false);
        }
    }

    /**
     * Decides whether the video consumer tries MediaCodec. H.264 follows mHWDecode. H.265 needs
     * API 16 and a non-encoder listing video/hevc, found through the REGULAR_CODECS list from
     * Lollipop and the older static API below it. Any exception, including a missing MediaCodec
     * class, counts as unavailable, and mCodecName is not consulted.
     */
    public static boolean isMediaCodecAvailable(VABundle bundle) {
        try {
            Class.forName("android.media.MediaCodec");
            if (!bundle.mIsH265) {
                return bundle.mHWDecode;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return false;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                    for (MediaCodecInfo mci : list.getCodecInfos()) {
                        if (!mci.isEncoder()) {
                            List<String> types = Arrays.asList(mci.getSupportedTypes());
                            Log.d(TAG, String.format("decoder %s support:%s", mci.getName(), types));
                            if (types.contains(MIME_TYPE_HEVC)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
                int codecCount = MediaCodecList.getCodecCount();
                for (int i = 0; i < codecCount; i++) {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    if (!codecInfo.isEncoder()) {
                        List<String> types = Arrays.asList(codecInfo.getSupportedTypes());
                        Log.d(TAG, String.format("decoder %s support:%s", codecInfo.getName(), types));
                        if (types.contains(MIME_TYPE_HEVC)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private static void save2file(short[] value) {

    }

    private static void save2file(byte[] value, int offset, int length) {

    }

    /**
     * Sends a C_IV_StartKeyFrame control message for the resource and stream id without waiting
     * for a reply. Errors while building or sending it are only printed.
     */
    private static void requestIFrame(TSChannel channel, MCHelper.ResInfo ri,
            int streamId) {
        // request I frame

        try {
            Element element = MCHelper.generateCommonCTLRoot(channel,
                    "C_IV_StartKeyFrame", ri, streamId);

            MCHelper.requestNoResp(element, (byte) 201, ri.getPuid(), channel);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one parameter set out of a frame. It finds the first 00 00 01 start code whose next
     * byte has low four bits equal to type, then copies up to the next 00 00 00 run, prefixed with
     * one extra 0 byte. So input 00 00 01 67 … becomes 00 00 00 01 67 …, and outLen is set to the
     * copied span plus 1. It returns -1 without a matching start code, -2 without an end marker
     * and -3 when outLen is too small.
     */
    private static int getXPS(byte[] data, int offset, int length,
            byte[] dataOut, int[] outLen, int type) {

        int pos0 = -1, pos1 = -1;
        for (int i = offset; i < length - 4; i++) {
            // 00 00 01
            if (data[i] == 0 && data[i + 1] == 0 && 01 == data[i + 2]) {

                byte b3 = (byte) (data[i + 3] & 0xf);

                if (type == b3) {
                    pos0 = i;
                    break;
                }
            }
        }
        if (-1 != pos0) {
            for (int i = pos0 + 4; i < length - 4; i++) {
                // 00 00 00
                if (data[i] == 0 && data[i + 1] == 0 && (0 == data[i + 2])) {
                    pos1 = i;
                    break;
                }
            }

            if (-1 == pos1) {

                return -2;// could not find xps
            }
            // Needs room for the span plus the leading zero; for example, a 20-byte span needs an
            // outLen[0] of at least 21.
            if (pos1 - pos0 + 1 > outLen[0]) {
                return -3;// buffer too small
            }

            dataOut[0] = 0;
            System.arraycopy(data, pos0, dataOut, 1, pos1 - pos0);
            outLen[0] = pos1 - pos0 + 1;
            return 0;
        }
        return -1;// could not even find head
    }

    /**
     * Extracts the HEVC parameter sets as one blob. It finds the VPS, then the SPS searching from
     * the VPS, then the PPS searching from the SPS, each by (header byte >> 1) & 0x3f after 00 00
     * 01; a header byte of 0x40 gives 32. The blob runs from the VPS up to the next start code
     * after the PPS. It returns null if any set is missing or nothing follows the PPS.
     */
    private static byte[] getvps_sps_pps(byte[] data, int offset, int length) {
        int index = -1, vps = -1, sps = -1, pps = -1;
        byte[] buf = null;
        // The do/while(false) runs the three searches exactly once.
        do {
            if (-1 == vps) {
                for (int i = offset; i < length - 4; i++) {
                    if (data[i] == 0 && data[i + 1] == 0
                            && 1 == data[i + 2]) {
                        byte nal_spec = data[i + 3];
                        int nal_type = (nal_spec >> 1) & 0x3f;
                        if (nal_type == NAL_VPS) {
                            // A zero byte before 00 00 01 is included, so a 4-byte start code
                            // stays whole.
                            if (data[i - 1] == 0) {
                                vps = i - 1;
                            } else {
                                vps = i;
                            }
                            break;
                        }
                    }
                }
            }
            if (-1 == sps) {
                for (int i = vps; i < length - 4; i++) {
                    if (data[i] == 0 && data[i + 1] == 0
                            && 1 == data[i + 2]) {
                        byte nal_spec = data[i + 3];
                        int nal_type = (nal_spec >> 1) & 0x3f;
                        if (nal_type == NAL_SPS) {
                            if (data[i - 1] == 0) {
                                sps = i - 1;
                            } else {
                                sps = i;
                            }
                            break;
                        }
                    }
                }
            }
            if (-1 == pps) {
                for (int i = sps; i < length - 4; i++) {
                    if (data[i] == 0 && data[i + 1] == 0
                            && 1 == data[i + 2]) {
                        byte nal_spec = data[i + 3];
                        int nal_type = (nal_spec >> 1) & 0x3f;
                        if (nal_type == NAL_PPS) {
                            if (data[i - 1] == 0) {
                                pps = i - 1;
                            } else {
                                pps = i;
                            }
                            break;
                        }
                    }
                }
            }
        } while (false);
        if (-1 == vps || -1 == sps || -1 == pps)
            return buf;
        else {
            // The end search starts 4 bytes past the PPS start, so the PPS's own start code is
            // skipped.
            index = pps + 4;
        }
        int end = -1;
        for (int i = index; i < length - 4; i++) {
            if (data[i] == 0 && data[i + 1] == 0
                    && 01 == data[i + 2]) {
                if (data[i - 1] == 0) {
                    end = i - 1;
                } else {
                    end = i;
                }
                break;
            }
        }
        // The blob holds end - vps bytes, taken from the VPS onward.
        if (-1 != end && end >= vps) {
            buf = new byte[end - vps];
            System.arraycopy(data, vps, buf, 0, buf.length);
        }
        return buf;
    }

    /**
     * Reads absolute byte 28 of the buffer, ignoring its position. A value of 6 or 7 there marks
     * the stream as H.265, both for codec selection and for each queued Frame's h265 flag.
     */
    private static boolean isH265(ByteBuffer frame) {
        byte nal_Type = frame.get(28);
        if (nal_Type == 6 || nal_Type == 7)
            return true;
        else
            return false;
    }
}
