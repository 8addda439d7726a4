/*
 * Decoded video frames are drawn onto this view's surface, either by a MediaCodec decoder that
 * renders straight to the surface or by a software H.264 decoder that fills a shared RGB_565
 * bitmap painted through a Canvas. feed is the entry point for each frame. It picks the path
 * through hwDecodeEnable, creates the decoders on the first frame, paces output against frame
 * timestamps and tears everything down on an empty frame. The bitmapBusy flag and this object's
 * monitor coordinate the decoder thread with snapshot and redraw readers. surfaceCreated and
 * surfaceDestroyed gate every draw.
 */
package com.selravia.sdk.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selravia.libs.H264Decoder;
import com.selravia.sdk.mcu.VideoCodecType;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.Frame;
import com.selravia.sdk.res.StoredFileInfo;
import com.selravia.sdk.utils.ACommonMethod;
import com.selravia.sdk.utils.VideoParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Handy extension of {@link SurfaceView} that help to render {@link Frame}s onto the surface.
 * <p/>
 * It will adjust its aspect ratio to fit with the stream's.
 * It supports live stream play from {@link NetClient}, and file play of {@link StoredFileInfo}.
 * <p/>
 * {@link #lazySnap(Frame, String...)} is provided to help snapshoot the live stream.
 * <p/>
 * It could be configured to use hard/soft decoder, based on the soft/hard pref. it's using the hard decoder
 * by default.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback, FrameSink, ThreadedVideoDecoder.BitmapCallback {

    /**
     * Receives the snapshot result; takeSnapshot stores it and saveSnapshot invokes it once and
     * then clears it.
     */
    public interface SnapshotCallback {
        /**
         * Indicating the snapshot saving tasks done.
         *
         * @param path File path of the just saved snapshot.
         */
        public void onSnapshotSaved(String path);
    }

    /**
     * Return code from decodeFrame that means a picture was produced and may be rendered.
     */
    public static final int ERROR_REND_SUCCESS = 0;
    private static final boolean DEBUG_ENABLED = false;
    /**
     * Is the surface's size fixed,
     */
    protected boolean fixedSize = false;
    /**
     * Directory for snapshots when takeSnapshot gets no explicit path; files are named by the
     * current time with a .jpg suffix.
     */
    protected String picturePath;
    protected String pictureConfigPath;
    /**
     * Compared against FrameSink.SCALE_FILL in onMeasure to decide whether the view fits the
     * video's aspect ratio.
     */
    protected byte scaleMode;
    protected SnapshotCallback snapshotCallback;
    /**
     * True while the decoder thread holds latestBitmap between acquireBitmap and releaseBitmap;
     * readers wait on this object's monitor until it clears.
     */
    protected volatile boolean bitmapBusy = false;
    /**
     * Software decoder, also used to snapshot the latest frame.
     */
    private LazyDecoder lazyDecoder;
    /**
     * Created by either start overload; nextStep, getStep, getFrameWidth, getFrameHeight and stop
     * all dereference it, so start must come first.
     */
    private RenderHelper player;
    /**
     * Source video size, updated by setFixedSize, that onMeasure uses for aspect fitting; zero
     * disables fitting.
     */
    protected int videoWidth;
    protected int videoHeight;
    protected int measuredWidth;
    protected int measuredHeight;
    /**
     * Single reusable bitmap that the software path decodes into; it is recreated when the frame
     * size changes and recycled by stopRend.
     */
    private Bitmap latestBitmap;
    /**
     * Built lazily on the first software-decoded frame and reused afterwards, so it reflects the
     * view width at that moment.
     */
    private Matrix scaleMatrix;
    /**
     * Volatile because releaseMediaCodec may null it from another thread while pumpVideoFrame
     * reads it into a local.
     */
    private volatile MediaCodec mediaCodec;
    private long lastRendTime = 0;
    private long frameCount;
    /**
     * Previous frame's timestamp used as the pacing baseline; -1 means no stream is active, which
     * feed uses to detect the first frame and to skip teardown.
     */
    private long firstTimeStamp = -1;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Only an initial value; hwDecodeEnable overwrites it from the preference on every call.
     */
    private boolean hwDecodeEnabled = Build.VERSION.SDK_INT >= 16;

    /**
     * Starts true so nothing draws before surfaceCreated; it is volatile because the decode thread
     * polls it.
     */
    private volatile boolean surfaceDestroyed = true;

    /**
     * @see SurfaceView#SurfaceView(Context, AttributeSet, int)
     */
    @TargetApi(14)
    public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
    }

    /**
     * @see SurfaceView#SurfaceView(Context, AttributeSet)
     */
    public MySurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @see SurfaceView#SurfaceView(Context)
     */
    public MySurfaceView(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Snapshot to the configured picturePath; see takeSnapshot.
     */
    public void snapshot(SnapshotCallback callback) {
        takeSnapshot(null, callback);
    }

    /**
     * Re-reads the "use_soft_decoder" preference each time, so a value set through
     * setHWDecodeEnable is replaced at the next check; hardware decoding also needs API 16 for
     * MediaCodec.
     */
    public boolean hwDecodeEnable() {
        // read soft/hard decoder preference
        final boolean useSoftPref =
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .getBoolean("use_soft_decoder", false);

        hwDecodeEnabled = !useSoftPref;

        return hwDecodeEnabled && Build.VERSION.SDK_INT >= 16;
    }

    /**
     * Take a snapshot of current displayed frame.
     *
     * @param path     null to use default path in config; present to use directly.
     * @param callback An instance of {@link SnapshotCallback}, which would be called after
     *                 all the snapshot tasks done, or null.
     */
    protected void takeSnapshot(String path, SnapshotCallback callback) {
        // An explicit path wins; otherwise the file goes under picturePath only if its directories
        // can be created (return 0). If neither applies, the callback is stored but not invoked
        // until a later save.
        File picture = null;
        if (path != null) {
            picture = new File(path);
        } else if (picturePath != null) {
            int nRet = ByteFileUtils.createDirectories(picturePath);
            if (0 == nRet) {
                String pic = ACommonMethod.sFileTimeFormat.format(new Date()) + ".jpg";
                picture = new File(picturePath, pic);
            }
        }

        snapshotCallback = callback;

        if (picture != null) {
            saveSnapshot(picture);
        }
    }

    /**
     * Scale mode setting.
     *
     * @param mode scale mode.
     */
    @Override
    public void setScaleMode(byte mode) {
        scaleMode = mode;
    }

    /**
     * Set path of camera snapshot file.
     *
     * @param pictruePath The path file uses to store pictures.
     */
    public void setPictruePath(String pictruePath) {
        picturePath = pictruePath;
    }

    /**
     * Set path of snapshot config file.
     *
     * @param snapShotCfgPath Path of snapshot config file.
     */
    public void setPictureConfigPath(String snapShotCfgPath) {
        pictureConfigPath = snapShotCfgPath;
    }

    /**
     * Get the latest local frame data.
     *
     * @return a cloned bitmap or null.
     */
    public Bitmap getLatestBitmap() {
        Bitmap b = null;
        if (latestBitmap != null) {
            synchronized (this) {
                // Blocks while the decoder thread is writing latestBitmap, so the copy never
                // captures a half-written frame; releaseBitmap's notify wakes this wait.
                while (bitmapBusy) {
                    try {
                        wait();
                    } catch (Exception e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                        return b;
                    }
                }

                // Returns an independent RGB_565 copy that the caller owns and may recycle, as
                // saveSnapshot and surfaceChanged do.
                b = latestBitmap.copy(Bitmap.Config.RGB_565, false);
            }
        }
        return b;
    }

    @Override
    public Bitmap acquireBitmap(ThreadedVideoDecoder decoder, int w, int h) {
        Bitmap bitmap = null;

        // Waits for any reader or writer to finish, then claims the bitmap; releaseBitmap must
        // always follow to clear the flag and wake waiters.
        synchronized (this) {
            while (bitmapBusy) {
                try {
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                    Thread.currentThread();
                }
            }
            bitmapBusy = true;
        }

        if (latestBitmap == null) {
            latestBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            bitmap = latestBitmap;
        } else {
            // A size change recycles the old bitmap and allocates a new one, e.g. a stream
            // switching from 640x480 to 1280x720.
            if (latestBitmap.getWidth() != w || latestBitmap.getHeight() != h) {
                latestBitmap.recycle();
                latestBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            }

            bitmap = latestBitmap;
        }

        return bitmap;
    }

    @Override
    public void releaseBitmap(ThreadedVideoDecoder decoder, Bitmap bitmap) {
        // The flag is cleared and waiters are woken before drawing, so the draw below reads the
        // bitmap while another acquireBitmap could begin.
        bitmapBusy = false;
        synchronized (this) {
            notify();
        }

        if (!surfaceDestroyed) {
            SurfaceHolder holder = getHolder();
            final Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                Rect r = holder.getSurfaceFrame();
                // The software path sets scaleMatrix on its first decoded frame, so the matrix
                // branch is the usual one; without a matrix the bitmap is stretched to the whole
                // surface.
                if (scaleMatrix != null)
                    canvas.drawBitmap(bitmap, scaleMatrix, null);
                else
                    canvas.drawBitmap(bitmap, null, r, null);

                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Save picture to file.
     *
     * @param file
     */
    protected void saveSnapshot(final File file) {
        // Takes a private copy so the decoder can keep writing latestBitmap while the JPEG at
        // quality 100 is encoded.
        final Bitmap bmp = getLatestBitmap();
        if (bmp != null) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                bmp.recycle();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The callback runs even when no bitmap was available, and it still receives the path in
        // that case.
        if (snapshotCallback != null) {
            snapshotCallback.onSnapshotSaved(file != null ? file.getPath() : null);
            snapshotCallback = null;
        }
    }

    /**
     * Release internal resources to prevent leaking.
     */
    @TargetApi(16)
    public void stopRend() {
        // Hardware mode releases the codec; software mode paints the surface black so the last
        // frame does not stay visible.
        if (hwDecodeEnable()) {
            releaseMediaCodec();
        } else {
            if (!surfaceDestroyed) {
                SurfaceHolder holder = getHolder();
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawARGB(0xff, 0, 0, 0);
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
        // Dropping the bitmap makes the next acquireBitmap allocate a fresh one.
        if (latestBitmap != null) {
            latestBitmap.recycle();
            latestBitmap = null;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // Fixed size reuses the dimensions last stored in measuredWidth and measuredHeight instead
        // of measuring.
        if (fixedSize) {
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

            final int isrcWidth = videoWidth;
            final int isrcHeight = videoHeight;

            // SCALE_FILL skips aspect fitting and uses the default measurement.
            if (isrcWidth != 0 && isrcHeight != 0 && scaleMode != FrameSink.SCALE_FILL) {
                // The axis with the larger source-to-view ratio is fitted fully and the other is
                // scaled. For example, with video 1280x720 in a 1080x1920 view, the ratios are
                // 1.185 and 0.375, so the width is 1080 and the height is 720*1080/1280 = 607.
                float widthRatio = (float) isrcWidth / width;
                float heightRatio = (float) isrcHeight / height;

                int videoW;
                int videoH;
                if (widthRatio > heightRatio) {
                    videoW = width;
                    videoH = isrcHeight * width / isrcWidth;
                } else {
                    videoH = height;
                    videoW = isrcWidth * height / isrcHeight;
                }
                measuredWidth = videoW;
                measuredHeight = videoH;
                setMeasuredDimension(videoW, videoH);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setFixedSize(int width, int height, boolean isChangeSize) {
        if (!surfaceDestroyed) {
            // With isChangeSize the given size only overrides the measured size. Otherwise it is
            // treated as a new video size, and a relayout happens only if it differs and the view
            // already has a non-zero size.
            if (isChangeSize) {
                measuredWidth = width;
                measuredHeight = height;
                requestLayout();
            } else {
                boolean sizeChanged = true;
                if (videoHeight == height && videoWidth == width) {
                    sizeChanged = false;
                }

                if (sizeChanged) {
                    measuredWidth = videoWidth = width;
                    measuredHeight = videoHeight = height;

                    if (0 != videoWidth && 0 != videoHeight) {
                        int w = getWidth();
                        int h = getHeight();
                        if (w != 0 && h != 0) {
                            requestLayout();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Software mode only: redraws the last frame stretched to the new surface size. It skips
        // the redraw while the surface is still being created or a decode holds the bitmap.
        if (!holder.isCreating() && !hwDecodeEnable() && !bitmapBusy) {
            final Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                Bitmap b = getLatestBitmap();
                if (b != null) {
                    Rect r = holder.getSurfaceFrame();
                    canvas.drawBitmap(b, null, r, null);
                    b.recycle();
                }

                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @TargetApi(16)
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceDestroyed = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceDestroyed = true;
    }

    /**
     * set to play live video by hard decoder.
     *
     * @param frame              frame data
     * @param timeIntervalInBuff time interval between all frames in the video buffer
     * @param timeIntervalOnline delay value; a negative value flushes the decoder
     * @throws InterruptedException
     */
    @TargetApi(16)
    public void pumpVideoFrame(Frame frame, long timeIntervalInBuff, long timeIntervalOnline) throws InterruptedException {
        frameCount += 1;

        final MediaCodec mc = mediaCodec;
        if (mc == null) {
            return;
        }
        // A negative online delay flushes pending codec buffers and resets the pacing baseline to
        // this frame.
        if (timeIntervalOnline < 0L) {
            mc.flush();
            updateTimestamps(frame.timeStamp);
        }
        final ByteBuffer[] inBuffers = mc.getInputBuffers();
        if (inBuffers == null) {
            return;
        }

        int inputIndex = -1;
        // Retries with 10 microsecond timeouts until the codec accepts the frame or the surface
        // goes away; each pass also drains at most one output buffer.
        while (inputIndex == -1 && !surfaceDestroyed) {
            // A zero-length frame is queued with the end-of-stream flag.
            final boolean readEnd = frame.length == 0;

            inputIndex = mc.dequeueInputBuffer(10);

            if (inputIndex >= 0) {
                ByteBuffer buffer = inBuffers[inputIndex];
                buffer.clear();

                // A frame larger than the input buffer is not copied; an empty buffer is queued in
                // its slot and the loop ends.
                if (frame.length > buffer.remaining()) {
                    mc.queueInputBuffer(inputIndex,
                            0,
                            0,
                            frame.timeStamp * 1000,
                            0);
                    break;
                }

                buffer.put(frame.data, frame.offset, frame.length);

                // Resets the position to 0 so the codec reads from the start of the buffer.
                buffer.clear();

                // Timestamps are multiplied by 1000 because MediaCodec presentation times are in
                // microseconds.
                mc.queueInputBuffer(inputIndex,
                        0,
                        frame.length,
                        frame.timeStamp * 1000,
                        readEnd ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }

            int outputIndex = mc.dequeueOutputBuffer(bufferInfo, 10);
            if (outputIndex >= 0) {
                // Sleep = (frame time since baseline) minus (wall time since baseline). For
                // example, baseline 1000 ms, frame 1040 ms and 15 ms elapsed give a 25 ms sleep. A
                // negative value means the frame is late and shows at once.
                final long timeElapsed = System.currentTimeMillis() - lastRendTime;
                final long endTime = frame.timeStamp - this.firstTimeStamp;
                long sleepTime = endTime - timeElapsed;
                if (sleepTime >= 0) {
                    if (timeIntervalInBuff > 0) {
                        sleepTime = RenderHelper.computeSleepTime((int) sleepTime, (int) timeIntervalInBuff, (int) timeIntervalOnline);
                    }
                    // Moving the baseline every 10 frames keeps drift from building up across the
                    // stream.
                    if (frameCount % 10 == 0)
                        updateTimestamps(frame.timeStamp);
                    if (sleepTime > 0) {
                        Thread.sleep(sleepTime);
                    }
                }

                // Checked after sleeping because the surface may have been destroyed during the
                // wait; rendering to it would then fail.
                if (surfaceDestroyed) {
                    break;
                }

                mc.releaseOutputBuffer(outputIndex, true); // That's it, PUMP!
            }
        }
    }

    @Override
    public boolean lazySnap(Frame frame, String... savePath) {
        // lazyDecoder exists only between a stream's first frame and its end, so snapshots outside
        // that window return false.
        final com.selravia.sdk.libs.FrameDecoder dec = lazyDecoder;
        if (dec != null) {
            // With no paths this only reports whether the frame is a key frame; otherwise only key
            // frames are saved.
            if (savePath.length == 0) {
                return frame.keyFrmFlg == 1;
            }
            return frame.keyFrmFlg == 1
                    ? RenderHelper.saveSnapshot(frame, dec, savePath)
                    : false
                    ;
        }
        return false;
    }

    private void updateTimestamps(long time) {
        lastRendTime = System.currentTimeMillis();
        firstTimeStamp = time;
    }

    @TargetApi(16)
    public void initMediaCodecs(Frame frame) {
        // The class-wide lock serialises codec creation and releaseMediaCodec across all
        // instances.
        synchronized (MySurfaceView.class) {
            // Flags 6, 9 or 0 select the H.264 format and 13 selects H.265; any other flag leaves
            // mediaCodec unchanged.
            if (frame.flags == 6 || frame.flags == 9 || frame.flags == 0)
                mediaCodec = initMediaCodec(frame, VideoParam.videoDecodeFmtH264);
            else if (frame.flags == 13)
                mediaCodec = initMediaCodec(frame, VideoParam.videoDecodeFmtH265);
            // Resets the output info, the pacing baseline and the counter used for the
            // every-10-frames baseline refresh.
            bufferInfo = new MediaCodec.BufferInfo();
            updateTimestamps(frame.timeStamp);
            frameCount = 0;
        }
    }

    /**
     * Tries each named decoder of the type in order and keeps the first that configures and
     * starts, releasing any that throw. It then falls back to the platform's default decoder for
     * the MIME type. It returns null if all fail, which makes pumpVideoFrame do nothing.
     */
    public MediaCodec initMediaCodec(Frame frame, VideoCodecType type) {
        MediaCodec mc = null;
        if (type.decoderNames != null) {
            for (int i = 0; i < type.decoderNames.length; i++) {
                try {
                    mc = MediaCodec.createByCodecName(type.decoderNames[i]);
                    if (mc == null) continue;
                    configureDecoder(frame, mc, getHolder().getSurface(), type.mimeType);
                    mc.start();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mc != null) {
                        mc.release();
                        mc = null;
                    }
                }
            }
        }
        if (mc == null) {
            try {
                mc = MediaCodec.createDecoderByType(type.mimeType);
                if (mc != null) {
                    configureDecoder(frame, mc, getHolder().getSurface(), type.mimeType);
                    mc.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mc != null) {
                    mc.release();
                    mc = null;
                }
            }
        }
        return mc;
    }

    @TargetApi(16)
    private void configureDecoder(Frame frame, MediaCodec decoder, Surface surface, String type) {
        final MediaFormat format =
                MediaFormat.createVideoFormat(type, frame.width, frame.height);
        // The maximum input size is width*height bytes, which bounds the frame.length >
        // buffer.remaining() check in pumpVideoFrame.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frame.width * frame.height);

        format.setInteger(MediaFormat.KEY_DURATION, 137137000);

        // NAL unit types: 7 SPS, 8 PPS, 5 IDR slice
        byte[] dataOut = new byte[128];
        // len passes the output capacity in and receives the extracted length out; a return of 0
        // means the unit was found.
        int[] len = {128};
        if (RenderHelper.extractNalUnit(frame.data, frame.offset, frame.length, dataOut, len, 7) == 0) {
            ByteBuffer csd0 = ByteBuffer.allocate(len[0]);

            csd0.put(dataOut, 0, len[0]);
            // Rewinds the position to 0 so the whole unit is visible to the codec.
            csd0.clear();
            format.setByteBuffer("csd-0", csd0);
        }
        // The capacity is reset because the previous call replaced len[0] with the extracted
        // length.
        len[0] = 128;
        if (RenderHelper.extractNalUnit(frame.data, frame.offset, frame.length, dataOut, len, 8) == 0) {
            ByteBuffer csd1 = ByteBuffer.allocate(len[0]);
            csd1.put(dataOut, 0, len[0]);
            csd1.clear();
            format.setByteBuffer("csd-1", csd1);
        }
        // The slice can be as long as the frame, so it gets a frame-sized buffer instead of the
        // 128-byte scratch.
        len[0] = frame.length;
        byte[] frameOut = new byte[frame.length];
        if (RenderHelper.extractNalUnit(frame.data, frame.offset, frame.length, frameOut, len, 5) == 0) {
            ByteBuffer csd2 = ByteBuffer.allocate(len[0]);
            csd2.put(frameOut, 0, len[0]);
            csd2.clear();
            format.setByteBuffer("csd-2", csd2);
        }

        decoder.configure(format, surface, null, 0);
    }

    @TargetApi(16)
    public void releaseMediaCodec() {
        // A local copy is read before locking, so the codec being stopped is the one seen on
        // entry.
        MediaCodec temp = mediaCodec;
        try {
            synchronized (MySurfaceView.class) {
                if (temp != null) {
                    temp.stop();
                    temp.release();
                    mediaCodec = null;
                }
            }
        } catch (IllegalStateException e) {
            // If stop throws IllegalStateException, the field is still cleared so later frames see
            // no codec, but release is not reached.
            temp = null;
            mediaCodec = null;
            e.printStackTrace();
        }
    }

    /**
     * be used to play local video
     *
     * @param frame frame data
     * @throws InterruptedException
     */
    @Override
    public void feed(Frame frame, long timeIntervalInBuffer, long timeIntervalOnline) throws InterruptedException {
        // An empty frame ends the stream. Teardown runs only if a stream started, so repeated
        // empty frames are harmless.
        if (frame.length <= 0) {
            //resource terminated
            if (firstTimeStamp != -1) {
                firstTimeStamp = -1;
                lazyDecoder.release2();
                lazyDecoder = null;
                if (hwDecodeEnable()) {
                    releaseMediaCodec();
                }
            }
        } else {//resource got
            // The hardware decoder is fed the frame without its 28-byte header; the offset and
            // length are restored after pumping so the caller's Frame is left as received.
            if (hwDecodeEnable()) {//if hard decode is enabled, we should drop the frame header
                frame.offset += 28;
                frame.length -= 28;
            }

            final boolean firstCome = firstTimeStamp == -1;
            if (firstCome) {
                // The software decoder is created in both modes because lazySnap relies on it.
                lazyDecoder = new LazyDecoder();
                lazyDecoder.allocate(frame.width, frame.height);
                if (hwDecodeEnable()) {
                    initMediaCodecs(frame);
                }
                firstTimeStamp = frame.timeStamp;
            }
            if (hwDecodeEnable()) {
                pumpVideoFrame(frame, timeIntervalInBuffer, timeIntervalOnline);
                frame.offset -= 28;
                frame.length += 28;
            } else {
                final long startTime = SystemClock.uptimeMillis();
                final int[] frameSize = {0, 0};
                // Decodes into LazyDecoder's pixel buffer and writes the picture width and height
                // into frameSize.
                final int rend = lazyDecoder.decodeFrame(frame, frameSize);
                if (rend == ERROR_REND_SUCCESS) {
                    if (scaleMatrix == null) {
                        final int w = frameSize[0];
                        final int h = frameSize[1];

                        scaleMatrix = new Matrix();
                        // Scales uniformly by view width divided by frame width on both axes.
                        scaleMatrix.preScale(getWidth() * 1.f / w, getWidth() * 1.f / w);

                        // header byte 17 set to 1 means the picture is upside down
                        if (frame.data[frame.offset + 17] == 1) {
                            scaleMatrix.preRotate(180, w / 2, h / 2);
                        }
                    }
                    // firstTimeStamp holds the previous frame's time here, so this is the gap
                    // between frames. For example, a gap of 40 ms with 12 ms of decoding gives a
                    // 28 ms sleep.
                    final long frameInterval = frame.timeStamp - firstTimeStamp;
                    final long decodeTime = SystemClock.uptimeMillis() - startTime;
                    long sleepTime = frameInterval - decodeTime;

                    if (sleepTime > 0) {
                        // With buffered frames, RenderHelper adjusts the sleep from the buffer
                        // span and the online delay.
                        if (timeIntervalInBuffer > 0) {
                            sleepTime = RenderHelper.computeSleepTime((int) sleepTime, (int) timeIntervalInBuffer, (int) timeIntervalOnline);
                        }

                        if (sleepTime > 0) {
                            Thread.sleep(sleepTime);
                        }
                    }
                    lazyDecoder.renderToBitmap(frameSize[0], frameSize[1]);
                }
                // Advances the baseline on every software frame, even when decoding failed.
                firstTimeStamp = frame.timeStamp;
            }
        }
    }

    @Override
    public void onFrame(Frame frame) {
        // we do nothing here

    }

    @Override
    public void start(String puid, int resIdx, NetClient client) {
        player = new RenderHelper(this, puid, resIdx, client);
    }

    @Override
    public void start(StoredFileInfo storedInfo, NetClient client) {
        player = new RenderHelper(this, storedInfo, client);
    }

    @Override
    public int nextStep() throws IOException, InterruptedException {
        return player.nextStep();
    }

    @Override
    public int getStep() {
        return player.getState();
    }

    @Override
    public void stop() {
        player.stop();
        player = null;
    }

    @Override
    public int getFrameWidth() {
        return player.getFrameWidth();
    }

    @Override
    public int getFrameHeight() {
        return player.getFrameHeight();
    }

    public void setHWDecodeEnable(boolean enable) {
        hwDecodeEnabled = enable;
    }

    class LazyDecoder extends H264Decoder {
        private byte[] pixelBuffer;
        private static final String TAG = "LazyDecoder";

        private void allocate(int width, int height) {
            final FrameSize buffer = new FrameSize();
            applyConfig(buffer);
            // Two bytes per pixel matches the RGB_565 bitmaps that renderToBitmap copies into.
            pixelBuffer = new byte[width * height * 2];
        }

        private void release2() {
            // release resources
            release();
        }

        protected int decodeFrame(Frame frame, int[] pFrameSize) {
            int ret = super.decode2(frame, pixelBuffer, pFrameSize);

            return ret;
        }

        public void renderToBitmap(int width, int height) {
            // Goes through acquireBitmap and releaseBitmap so the copy is coordinated with
            // snapshot readers, and then drawn to the surface.
            Bitmap bitmap = acquireBitmap(null, width, height);
            if (bitmap != null) {
                ByteBuffer bfPixels = ByteBuffer.wrap(pixelBuffer);
                bitmap.copyPixelsFromBuffer(bfPixels);

                releaseBitmap(null, bitmap);
            }
        }
    }

}
