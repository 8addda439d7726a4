/*
 * Runs a live camera video screen for LiveVideoActivity. It moves the toolbar, video bar and
 * bottom panel between a portrait layout and a landscape overlay, and shows or hides them on taps.
 * Playback runs on a PlayVideoAsyncTask thread that creates a VAHelper bundle, steps it in a loop
 * and rebuilds it after errors. Press-to-talk runs a similar thread for an "OA" talk bundle.
 * Bundle results come back through ResultReceiver objects that update buttons, show errors and
 * show taken pictures. The activity's shared mBundle, mCallBundle and mAudioBundle fields are read
 * and replaced inside synchronized (mLiveVideo) blocks.
 */
package com.melraro.va.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.TSNode;
import com.melraro.client.TSXMLHelper;
import com.melraro.common.DisplayFilter;
import com.melraro.log.Log;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.fragment.PTZCtrlPaneFragment;
import com.melraro.va.app.view.AngleView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Also acts as the tap listener for a PhotoViewAttacher. Those taps and single taps seen by mGD
 * both end in handleTap, so the overlays react the same way whichever view takes the touch.
 */
@TargetApi(11)
public class LiveVideoHelper implements PhotoViewAttacher.OnPhotoTapListener {

    private static final String TAG = LiveVideoHelper.class.getSimpleName();

    /**
     * The owning activity. Besides supplying views and preferences, its monitor is the lock around
     * every read and replacement of its bundle fields, and the play thread waits on it after a
     * mobile network warning.
     */
    private final LiveVideoActivity mLiveVideo;
    /**
     * Non-null while playback is wanted. The play loop keeps stepping only while this is set, so
     * doStopVideo and cancel clear it before they interrupt the thread. The result receivers also
     * test it to drop video results that arrive after a stop.
     */
    PlayVideoAsyncTask mVideoThread;
    /**
     * Key prefix for the chosen stream id. Keys are built as "%s-%s-%s" from this prefix, the puid
     * and the resource index, and are stored in the activity's private preferences.
     */
    static final String STREAM_ID_PREFIX = "STREA_ID_PREFIX_";
    /**
     * Key prefix for the cached number of streams, built the same way as the stream id key. A
     * stored value of 0, or no value, means the device still has to be asked.
     */
    private static final String STREAM_NUM_PREFIX = "STREA_NUMB_PREFIX_";
    /**
     * Starts at 3 and is replaced on the play thread once the device is queried. Values below 2
     * hide the stream label. It also limits how many entries the stream switch popup lists.
     */
    public int mSupportedStreamNumber = 3;
    /**
     * Is 0 when the device has no permanent menu key, because the toolbar then overlays the video
     * and window insets supply the top margin. Otherwise it holds the toolbar height. It is used
     * as the container's portrait top margin, and while it is non-zero a portrait tap leaves the
     * toolbar in place.
     */
    public final int mRenderContainerMargin;
    private PopupWindow mStreamTypePopUpWnd;
    /**
     * Puid, "IV" type and index of the video resource being shown. doStartVideo rebuilds it from
     * the activity's input video. It can be null when neither source supplied it, which
     * helperShowQuality checks for.
     */
    MCHelper.ResInfo mResInfo;
    protected final ViewConfiguration mViewConfiguration;
    public final ViewGroup mRenderContainer;
    public final ViewGroup mBottomOperationContainer;
    public final TSRenderView mRenderView;
    public final Toolbar mToolbar;
    public final View mLiveVideoBar;
    public final TextView mStreamTypeTV;
    public final ImageButton mPlayAudio;
    /**
     * Optional landscape copy of the audio button. It is left null unless assigned from outside,
     * and setAudioImageState mirrors state onto it only when it is set.
     */
    public ImageButton mPlayAudioLand;
    public final ImageButton mTakePicture;
    public final ImageButton mRecord;
    public ImageButton mRecordLand;
    public final ImageView mRenderCover;
    public final ImageView mTakePictureThumb;
    final AngleView mAngleView;

    protected String mRecordFilePath;

    /**
     * Label with the elapsed recording time in HH:mm:ss. mRecordRunnable reads it back and
     * advances it, so the text doubles as the timer's state.
     */
    private final TextView mRecordSesond;
    private PopupWindow mVideoPinchPopup;
    /**
     * Static, so it is bound to the looper of the thread that first loads this class. The record
     * timer, the talk tasks and AudioResultReceiver all run through it.
     */
    private static final Handler sHandler = new Handler();
    /**
     * 录像时长
     */
    private Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            String str = mRecordSesond.getText().toString().trim();
            Calendar c = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            boolean sec = false;
            try {
                Date d = dateFormat.parse(str);
                c.setTime(d);
                c.add(Calendar.SECOND, 1);
                // Even seconds pick the plain left icon and odd seconds pick the highlight icon,
                // so the icon blinks once per tick.
                if( c.get(Calendar.SECOND)%2 == 0 ) {
                    sec = true;
                }else {
                    sec = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparsable label, such as the empty text left by doStopRecord, resets the
                // time of day to midnight. The label then shows "00:00:00" and the blink flag
                // stays false.
                c.set(0,0,0,0,0,0);
            }
            mRecordSesond.setText(dateFormat.format(c.getTime()));
            // Reposts before the icon update. Only a removeCallbacks on sHandler ends the loop.
            sHandler.postDelayed(this, 1000);
            mRecordSesond.setCompoundDrawablesWithIntrinsicBounds(sec?R.drawable.recording_text_left_shape:R.drawable.recording_text_left_shape_highlight, 0, 0, 0);
        }
    };

    /**
     * Added by prepareForConfigChange. It removes itself after the first layout that follows, so
     * each config change animates the bar only once.
     */
    private final View.OnLayoutChangeListener mVideoBarOnLayoutChangedListener;
    private final View.OnClickListener mOnStreamTypeChangedListener;
    /**
     * Set true when the talk receiver gets ERROR_AUDIO_INIT_SUCCESS. It is set false whenever the
     * talk bundle is created, restarted after an error or stopped.
     */
    public boolean mCallBundleEstablished;
    private ResultReceiver mCallResultReceiver;
    /**
     * Hides the spinner started by mStartTalkTask, shows the speaking text and sets the call bit
     * on the talk bundle through enableCall. It runs when the talk bundle becomes ready while a
     * talk button is still held, or right away on a press when a bundle already exists.
     */
    private final Runnable mResumeCallTask = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, String.format("mResumeCallTask entry"));
            if (null != mPressTalkPanel) {
                View pg = mPressTalkPanel.findViewById(R
                        .id.press_talk_progress);
                pg.clearAnimation();
                pg.setVisibility(View.GONE);
                TextView btnDesc = (TextView) mPressTalkPanel.findViewById(R
                        .id.press_talk_status_text);
                btnDesc.setVisibility(View.VISIBLE);
                btnDesc.setText(R.string.speaking);
            }
            synchronized (mLiveVideo) {
                if (null != mLiveVideo.mCallBundle) {
                    enableCall(mLiveVideo.mCallBundle, true);
                }
            }
        }
    };
    /**
     * Shrinks the thumbnail to zero scale and then hides it. The thumbnail animation posts it 4 s
     * after the thumbnail has grown in.
     */
    private final Runnable mAnimationHiddenTakepictureThumbTask = new Runnable() {
        @Override
        public void run() {
            ViewCompat.animate(mTakePictureThumb).scaleX(0.0f).scaleY(0.0f).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    super.onAnimationEnd(view);
                    view.setVisibility(View.GONE);
                }
            });
        }
    };
    /**
     * Thumbnail decode task still in flight. A newer picture cancels it so that only the latest
     * result is shown.
     */
    private AsyncTask mLoadingPictureThumbTask = null;

    /**
     * Finds every view once and picks the resource to play, either from the activity's input video
     * or from the "extra-res-info" intent extra. It sets up inset handling and builds the
     * listeners and result receivers used later. No playback starts here; doStartVideo does that.
     * The sound pool is not created here either, so initSoundPool must run before any picture or
     * record sound is played.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveVideoHelper(final LiveVideoActivity thiz) {
        mLiveVideo = thiz;

        mViewConfiguration = ViewConfiguration.get(thiz.getApplicationContext());

        if (null != thiz.mInputVideo) {
            mResInfo = new MCHelper.ResInfo(thiz.mInputVideo.getPuid(), "IV", thiz.mInputVideo.getResIdx());
        } else {
            mResInfo = thiz.getIntent().getParcelableExtra("extra-res-info");
        }

        mRenderContainer = (ViewGroup) thiz.findViewById(R.id.live_video_render_container);
        mAngleView = (AngleView) mRenderContainer.findViewById(R.id.render_angle_view);
        mBottomOperationContainer = (ViewGroup) thiz.findViewById(R.id.live_video_bottom_panel_container);
        mRenderView = (TSRenderView) mRenderContainer.findViewById(R.id.live_video_render);

        mToolbar = (Toolbar) thiz.findViewById(R.id.live_video_toolbar);

        mLiveVideoBar = thiz.findViewById(R.id.live_video_bar);

        mStreamTypeTV = (TextView) mLiveVideoBar.findViewById(R.id.live_video_bar_current_stream_type);

        mPlayAudio = (ImageButton) mLiveVideoBar.findViewById(R.id.live_video_bar_enable_audio);
        // The audio button is hidden only when the intent extra "extra_audio_available" is false.
        // If the extra is missing, it defaults to visible.
        mPlayAudio.setVisibility(thiz.getIntent().getBooleanExtra("extra_audio_available", true) ? View.VISIBLE : View.GONE);
        mTakePicture = (ImageButton) mLiveVideoBar.findViewById(R.id.live_video_bar_take_picture);
        mRecord = (ImageButton) mLiveVideoBar.findViewById(R.id.live_video_bar_record);

        mRenderCover = (ImageView) thiz.findViewById(R.id.live_video_render_cover);
        mTakePictureThumb = (ImageView) thiz.findViewById(R.id.live_video_snap_thumb);
        mRecordSesond = (TextView) mRenderContainer.findViewById(R.id.text_record_duration);

        // Sets easing on each view's animator. Later translations of the bar, bottom panel and
        // toolbar go through that same animator and ease in and out.
        ViewCompat.animate(mLiveVideoBar).setInterpolator(new AccelerateDecelerateInterpolator());
        ViewCompat.animate(mBottomOperationContainer).setInterpolator(new AccelerateDecelerateInterpolator());
        ViewCompat.animate(mToolbar).setInterpolator(new AccelerateDecelerateInterpolator());

        // Devices without a permanent menu key get inset listeners and an overlay toolbar with a
        // container margin of 0. Devices with the key get an opaque toolbar whose height becomes
        // the container's top margin.
        if (!ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(mLiveVideo))) {
            final View root = thiz.findViewById(R.id.live_video_root);

            //liveVideoBar 右边距填补系统导航栏
            ViewCompat.setOnApplyWindowInsetsListener(mLiveVideoBar, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLiveVideoBar.findViewById(R.id.live_video_bar_quit_fullscreen).getLayoutParams();
                    // Pushes the quit-fullscreen button left of the system bar by the right inset.
                    // This only matters when the navigation bar sits on the right in landscape.
                    lp.rightMargin = windowInsets.getSystemWindowInsetRight();
                    return windowInsets;
                }
            });

            //renderCOntainer 上边距
            ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mRenderContainer.getLayoutParams();
                    // In fullscreen the video starts at the top edge. In portrait it starts below
                    // the status bar by the top inset.
                    lp.topMargin = isFullscreen() ? 0 : windowInsets.getSystemWindowInsetTop();
                    return windowInsets;
                }
            });

            mRenderContainerMargin = 0;
            mToolbar.setBackgroundResource(R.color.live_video_toolbar_overlay_background);
        }else {
            mRenderContainerMargin = thiz.getResources().getDimensionPixelSize(R.dimen.live_video_toolbar_height);
            mToolbar.setBackgroundResource(R.color.live_video_toolbar_background);
        }

        // Slides the video bar in after an orientation change. It first offsets the bar by the
        // parent height minus the bar height, then animates translationY back to 0. Example: with
        // a parent of 400 and a bar of 48, the bar starts at 352 in landscape, or at -352 in
        // portrait, and moves to 0.
        mVideoBarOnLayoutChangedListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Cancels any running bar animation so the fresh offset is not overwritten by an
                // older target.
                ViewCompat.animate(mLiveVideoBar).cancel();
                ViewGroup parent = (ViewGroup) mLiveVideoBar.getParent();
                boolean fullscreenRend = mLiveVideo.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (fullscreenRend) {
                    ViewCompat.setTranslationY(mLiveVideoBar, parent.getHeight() - mLiveVideoBar.getHeight());
                    ViewCompat.animate(mLiveVideoBar).translationY(0);
                } else {
                    ViewCompat.setTranslationY(mLiveVideoBar, mLiveVideoBar.getHeight() - parent.getHeight());
                    ViewCompat.animate(mLiveVideoBar).translationY(0);
                }
                mLiveVideoBar.removeOnLayoutChangeListener(this);
            }
        };

        // Maps the clicked popup item to a stream id of 0–2. Any other id keeps 0. If the
        // activity's onVideoStreamChanged does not handle the change, the choice is saved for this
        // puid and index, the label is updated and playback restarts.
        mOnStreamTypeChangedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStreamTypePopUpWnd.dismiss();
                int id = v.getId();
                int streamId = 0;
                if (id == R.id.stream_0) {
                    streamId = 0;
                } else if (id == R.id.stream_1) {
                    streamId = 1;
                } else if (id == R.id.stream_2) {
                    streamId = 2;
                }
                if (!mLiveVideo.onVideoStreamChanged(streamId)) {
                    helperSaveCurrentStream(mResInfo.getPuid(), mResInfo.getIdx(), streamId);
                    helperInitStreamSwicherTV(streamId);
                    // A running player is stopped first. doStopVideo joins its thread, so by the
                    // time the delayed start runs 100 ms later, mVideoThread is null and
                    // doStartVideo creates a fresh thread. An idle player starts at once.
                    if (null != mVideoThread) {
                        doStopVideo();
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doStartVideo();
                            }
                        }, 100);
                    } else {
                        doStartVideo();
                    }
                }
            }
        };

        // The call receiver posts to the main looper so that its view updates run on the UI
        // thread.
        final Handler h = new Handler(Looper.getMainLooper());

        // Receives talk bundle results, since doStartTalk passes it as "result-receiver". It also
        // receives the final result the talk thread sends when it ends by itself. Every result
        // hides the spinner and shows the status text. The two error codes then replace that text
        // and show a toast.
        mCallResultReceiver = new ResultReceiver(h) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                TextView btnDesc = null;
                if (null != mPressTalkPanel) {
                    View pg = mPressTalkPanel.findViewById(R.id.press_talk_progress);
                    pg.clearAnimation();
                    pg.setVisibility(View.GONE);
                    btnDesc = (TextView) mPressTalkPanel.findViewById(R.id.press_talk_status_text);
                    btnDesc.setVisibility(View.VISIBLE);
                }

                if (resultCode == VAHelper.ERROR_START_RECORDING) {
                    Toast.makeText(mLiveVideo, mLiveVideo.getString(R.string.init_recorder_err_desc), Toast.LENGTH_LONG).show();
                    if (null != btnDesc) {
                        btnDesc.setText(mLiveVideo.getString(R.string.init_recorder_err_desc));
                    }
                } else if (resultCode == 1) {
                    Toast.makeText(mLiveVideo, mLiveVideo.getString(R.string.unkown_decoder), Toast.LENGTH_LONG).show();
                    if (null != btnDesc) {
                        btnDesc.setText(mLiveVideo.getString(R.string.unkown_decoder));
                    }
                } else if (resultCode == VAHelper.ERROR_AUDIO_INIT_SUCCESS) {
                    Log.i(TAG, String.format("talk established."));
                    // 对讲按钮仍被按下时恢复通话
                    mCallBundleEstablished = true;
                    // Drops any queued resume first, so the resume task is queued at most once per
                    // success.
                    sHandler.removeCallbacks(mResumeCallTask);
                    // Resumes only while a talk button, on the panel or the one set through
                    // setOtherPressTalk, is still pressed. If the user let go before the bundle
                    // was ready, the call stays off.
                    if ((null != mPressTalk && mPressTalk.isPressed()) || (null != mOtherPressTalk && mOtherPressTalk.isPressed())) {
                        sHandler.post(mResumeCallTask);
                    }

                }
            }
        };
        // Applies the shared audio handling only while playback is running. Results that arrive
        // after doStopVideo has cleared mVideoThread are dropped.
        mAudioResultReceiver = new AudioResultReceiver() {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (null != mVideoThread) {
                    super.onReceiveResult(resultCode, resultData);
                }
            }
        };
        // A single dialog is reused for play errors. The isShowing checks below keep a second
        // error from stacking another dialog.
        mPlayErrorAlertDialog = new AlertDialog.Builder(mLiveVideo)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_occurs_during_play)
                .setPositiveButton(R.string.ok, null)
                .create();


        // Handles video bundle results, since PlayVideoAsyncTask.init passes this receiver. The
        // video codes are acted on only while mVideoThread is set.
        mVideoResultReceiver = new AudioResultReceiver() {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The base class first checks that the result belongs to the current audio bundle
                // and applies the audio codes. The video codes follow.
                super.onReceiveResult(resultCode, resultData);
                if (null != mVideoThread) {
                    if (resultCode == VAHelper.ERRRO_TAKE_PICTURE_DONE) {
                        final String path = resultData.getString("extra-picture-path");
                        // The activity's onPictureTaken may handle the picture itself. If it does
                        // not, this plays the shutter sound, flashes a white cover that fades to
                        // 0.3 alpha before hiding, and decodes a thumbnail off the main thread.
                        if (!mLiveVideo.onPictureTaken(path)) {
                            mSoundPool.play(mTalkPictureSound, mAudioVolumn, mAudioVolumn, 1, 0, 1);
                            mRenderCover.setImageDrawable(new ColorDrawable(mLiveVideo.getResources().getColor(android.R.color.white)));
                            mRenderCover.setVisibility(View.VISIBLE);
                            mRenderCover.setAlpha(1.0f);
                            ViewCompat.animate(mRenderCover).cancel();
                            ViewCompat.animate(mRenderCover).alpha(0.3f).setListener(new ViewPropertyAnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(View view) {
                                    super.onAnimationEnd(view);
                                    mRenderCover.setVisibility(View.GONE);
                                }
                            });

                            // Cancels the previous decode task, so a burst of snapshots ends with
                            // the latest thumbnail.
                            if (null != mLoadingPictureThumbTask) {
                                mLoadingPictureThumbTask.cancel(true);
                            }

                            mLoadingPictureThumbTask = new AsyncTask<Void, Void, Bitmap>() {

                                // Holds the image view only weakly. If the view has been collected
                                // by the time decoding ends, the bitmap is not shown.
                                final WeakReference<ImageView> mImageViewRef = new WeakReference<ImageView>(mTakePictureThumb);
                                final String mPath = path;

                                @Override
                                protected Bitmap doInBackground(Void... params) {

                                    // Builds the target size by running the thumbnail dimensions
                                    // through applyDimension as dip. The target only chooses a
                                    // power-of-two sample size, so the decoded bitmap can be
                                    // larger than it.
                                    DisplayMetrics dm = mLiveVideo.getResources().getDisplayMetrics();
                                    int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLiveVideo.getResources().getDimension(R.dimen.live_video_snap_thumb_width), dm);
                                    int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLiveVideo.getResources().getDimension(R.dimen.live_video_snap_thumb_height), dm);

                                    Bitmap result = decodeSampledBitmapFromResource(mPath, w, h);


                                    return result;
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    super.onPostExecute(bitmap);
                                    // Results of a cancelled task are not put on the view.
                                    if (isCancelled()) {
                                        bitmap.recycle();
                                    } else {
                                        ImageView iv = mImageViewRef.get();
                                        if (null != iv) {
                                            iv.setImageBitmap(bitmap);
                                            iv.setVisibility(View.VISIBLE);

                                            // 动画结束4s后隐藏掉该缩略图
                                            iv.removeCallbacks(mAnimationHiddenTakepictureThumbTask);
                                            iv.clearAnimation();
                                            // Grows the thumbnail from its current scale, which is
                                            // zero after an earlier hide, up to full size, and
                                            // then schedules the hide. The pending hide is removed
                                            // first, so an older 4 s timer cannot shrink the new
                                            // picture early.
                                            ViewCompat.animate(iv).scaleX(1.0f).scaleY(1.0f).setListener(new ViewPropertyAnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(View view) {
                                                    super.onAnimationEnd(view);
                                                    view.postOnAnimationDelayed(mAnimationHiddenTakepictureThumbTask, 4000);
                                                }
                                            });

                                        }
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else if (resultCode == VAHelper.ERROR_VIDEO_DISPLAYED) {
                        // The first displayed frame hides the progress view, enables the controls
                        // tied to the input video and notifies the activity.
                        mLiveVideo.findViewById(android.R.id.progress).setVisibility(View.GONE);
                        mLiveVideo.onEnableIVRelatedViews(true);

                        mLiveVideo.onVideoDisplayed();
                    } else if (resultCode == VAHelper.ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR) {

                        // The activity first gets the chance to handle a codec failure, with true
                        // passed. If it does not handle it, the dialog shows the generic message,
                        // plus any "extra-crash-msg" on a second line, and playback stops.
                        if (!mLiveVideo.onRenderTerminated(true, resultData)) {
                            if (!mPlayErrorAlertDialog.isShowing()) {
                                String crashMsg = resultData != null ? resultData.getString("extra-crash-msg") : null;
                                if(crashMsg!=null){
                                    crashMsg = String.format("%s\n%s",mLiveVideo.getString(R.string.error_occurs_during_play),crashMsg);
                                }else{
                                    crashMsg = mLiveVideo.getString(R.string.error_occurs_during_play);
                                }
                                mPlayErrorAlertDialog.setMessage(crashMsg);
                                mPlayErrorAlertDialog.show();
                            }
                            doStopVideo();
                        }
                    } else if (resultCode == VAHelper.ERROR_PLAY_VIDEO_UNKNOWN_ERROR) {
                        // Same handling as the codec error, but onRenderTerminated is passed
                        // false, so the activity can tell the two causes apart.
                        if (!mLiveVideo.onRenderTerminated(false, resultData)) {
                            if (!mPlayErrorAlertDialog.isShowing()) {
                                String crashMsg = resultData != null ? resultData.getString("extra-crash-msg") : null;
                                if(crashMsg!=null){
                                    crashMsg = String.format("%s\n%s",mLiveVideo.getString(R.string.error_occurs_during_play),crashMsg);
                                }else{
                                    crashMsg = mLiveVideo.getString(R.string.error_occurs_during_play);
                                }
                                mPlayErrorAlertDialog.setMessage(crashMsg);
                                mPlayErrorAlertDialog.show();
                            }
                            doStopVideo();
                        }
                    }
                }
            }
        };
    }

    private SoundPool mSoundPool;
    /**
     * The raw music stream volume index read in initSoundPool. It is passed as both the left and
     * the right volume to every SoundPool.play call here.
     */
    private float mAudioVolumn;
    private int mTalkPictureSound;
    private ResultReceiver mAudioResultReceiver;
    private AlertDialog mPlayErrorAlertDialog;
    private ResultReceiver mVideoResultReceiver;

    /**
     * Used when the audio arrives inside the video bundle. The video bundle becomes the audio
     * bundle, its enable state is set to 0 so neither bit stays on, the audio button is reset and
     * the activity is told.
     */
    protected void onCompositeAudioInited(VAHelper.VABundle bundle) {
        mLiveVideo.mAudioBundle = mLiveVideo.mBundle;
        VAHelper.enableAudio(bundle, 0); // 音视频合成的情况下，需默认关闭speaker
        setAudioImageState(new int[]{}, true);
        mLiveVideo.onCompositeAudioInited(mLiveVideo.mAudioBundle);
    }

    private AudioManager mAudioManager;
    private float mMaxVolume;
    private int mActionStartSound;
    private int mActionStopSound;

    /**
     * Reads the music stream volume and maximum, and routes the volume keys to the music stream.
     * It then builds a 10-stream pool, using notification/sonification attributes on API 21 and
     * above and STREAM_NOTIFICATION below. It loads three sounds whose ids the play calls use
     * later.
     */
    protected void initSoundPool() {
        mAudioManager = (AudioManager) mLiveVideo.getSystemService(Context.AUDIO_SERVICE);
        mAudioVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mLiveVideo.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if( Build.VERSION.SDK_INT>=21 ) {
            AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            mSoundPool = new SoundPool.Builder().setMaxStreams(10).setAudioAttributes(aa).build();
        }else {
            mSoundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
        }
        // The shutter sound is loaded from a fixed system media path rather than from the app's
        // raw resources.
        mTalkPictureSound = mSoundPool.load("/system/media/audio/ui/camera_click.ogg", 1);
        mActionStartSound = mSoundPool.load(mLiveVideo, R.raw.action_start, 1);
        mActionStopSound = mSoundPool.load(mLiveVideo, R.raw.action_stop, 1);
    }


    /**
     * After this call, any play call, such as from recording or taking a picture, needs
     * initSoundPool to run again first.
     */
    protected void releaseSoundPool() {
        mSoundPool.release();
        mSoundPool = null;
    }


    /**
     * Shows the stream label only when the device offers at least two streams and a resource is
     * known. The return value tells the caller whether the label is shown.
     */
    public boolean helperShowQuality() {
        boolean result;
        if (mSupportedStreamNumber >= 2 && null != mResInfo) {
            mStreamTypeTV.setVisibility(View.VISIBLE);
            result = true;
        } else {
            mStreamTypeTV.setVisibility(View.GONE);
            result = false;
        }

        return result;
    }

    /**
     * Shows the pinch hint over the render view until the user presses its button1, which stores
     * false under KEY_SHOUND_TIP_GESTURE_HINT. The popup takes the render view's current size and
     * is shifted up by its height so that it covers the view. The render view therefore needs to
     * be laid out first.
     */
    public void helperGuestureHint() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mLiveVideo);
        if (pref.getBoolean(KEY_SHOUND_TIP_GESTURE_HINT, true)) {


            View v = mLiveVideo.getLayoutInflater().inflate(R.layout.video_pinch_hinter, null);
            View anchor = (View) mRenderView;
            mVideoPinchPopup = new PopupWindow(v, anchor.getWidth(), anchor.getHeight());
            mVideoPinchPopup.setAnimationStyle(R.style.popUpAnimation);
            mVideoPinchPopup.setFocusable(true);
            mVideoPinchPopup.showAsDropDown(anchor, 0, -anchor.getHeight());

            v.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pref.edit().putBoolean(KEY_SHOUND_TIP_GESTURE_HINT, false).apply();
                    if (null != mVideoPinchPopup) {
                        mVideoPinchPopup.dismiss();
                        mVideoPinchPopup = null;
                    }
                }
            });

        }
    }

    /**
     * Only ids 0 and 1 have their own text. Any other id, including out-of-range ones, shows the
     * stream 2 text.
     */
    public void helperInitStreamSwicherTV(int streamId) {
        if (mSupportedStreamNumber < 2) {
            mStreamTypeTV.setVisibility(View.GONE);
        } else {
            mStreamTypeTV.setVisibility(View.VISIBLE);
            if (streamId == 0) {
                mStreamTypeTV.setText(R.string.stream0_desc);
            } else if (streamId == 1) {
                mStreamTypeTV.setText(R.string.stream1_desc);
            } else {
                mStreamTypeTV.setText(R.string.stream2_desc);
            }
        }
    }

    /**
     * A stream type preference of 1 short-circuits to 3. Otherwise the cached count is used. If
     * there is none, the device is asked over the channel and every returned count is cached. The
     * call blocks on the network, so it belongs on a worker thread like the play thread.
     */
    public int helperGetSupportedStreamNumber(String puid, int idx, ArrayList<TSNode> cameras) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        int result = 1;
        int streamType = helperGetStreamType();
        if (streamType == 1) {
            result = 3;
        } else {
            SharedPreferences pref = mLiveVideo.getPreferences(Context.MODE_PRIVATE);
            result = pref.getInt(String.format("%s-%s-%s", STREAM_NUM_PREFIX, puid, idx), 0);
            // Nothing cached yet. The result defaults to 1, and a failed request returns 1 without
            // caching anything, so the next call asks again.
            if (result == 0) {
                result = 1;
                Element cmd = MCHelper.generateCommonGETRoot(mLiveVideo.mMC, "F_IV_SupportedStreamNum", new MCHelper.ResInfo(puid, "IV", idx));
                // Steps up to the parent element, so the extra Res queries below are added
                // alongside the first one in the same request.
                cmd = (Element) cmd.getParentNode();
                // 同时查询其他IV设备的码流数，结果一并缓存
                if (null != cameras) {
                    for (TSNode n : cameras) {
                        if (n instanceof InputVideo && ((InputVideo) n).getResIdx() != idx) {
                            TSXMLHelper.createElement(cmd, "Res", "Type", "IV", "Idx", ((InputVideo) n).getResIdx(), "OptID", "F_IV_SupportedStreamNum");
                        }
                    }
                }
                Element[] z = new Element[]{cmd};
                int code = MCHelper.requestCommonResp(z, (byte) -55, puid, null, mLiveVideo.mMC);
                SharedPreferences.Editor editor = pref.edit();
                if (code == 0) {
                    // Walks the response elements as siblings, starting from the parent of z[0]
                    // after the request, one per queried index. An element with a non-zero Error
                    // counts as 1 stream. Example: replies for idx 0 with Value 3 and idx 1 with
                    // Value 2 return 3 and cache both.
                    Element e = (Element) z[0].getParentNode();

                    while (null != e) {
                        int cidx = Integer.parseInt(e.getAttribute("Idx"));
                        int err = Integer.parseInt(e.getAttribute("Error"));
                        int cresult = 1; // default 1
                        if (err == 0) {
                            Element e1 = TSXMLHelper.getFirstChildElement(e);
                            cresult = Integer.parseInt(e1.getAttribute("Value"));
                        }
                        if (cidx == idx) {
                            result = cresult;
                        }
                        editor.putInt(String.format("%s-%s-%s", STREAM_NUM_PREFIX, puid, cidx), cresult);
                        e = TSXMLHelper.getNextSibling(e);
                    }

                    // commit writes synchronously, which is acceptable here because this already
                    // runs off the main thread.
                    editor.commit();
                }
            }
        }
        return result;
    }



    /**
     * Picks a turn direction from the total displacement between the two events. The dominant axis
     * wins, and its size must exceed distanceY; the same threshold applies to both axes. Example:
     * moving from (100,100) to (110,40) gives dx 10 and dy -60, which turns up if 60 is greater
     * than distanceY. Equal axes, or a move that is too small, send nothing and return false.
     */
    public boolean helperScrollTurnPTZ(TSChannel mc, MotionEvent e1, MotionEvent e2, float distanceY) {
        boolean result = false;

        float deltax = (e2.getX() - e1.getX());
        float deltay = (e2.getY() - e1.getY());
        float absdx = Math.abs(deltax);
        float absdy = Math.abs(deltay);

        String turn = null;
        View hint = null;
        ViewGroup c = (ViewGroup) mLiveVideo.findViewById(R.id.live_video_render_container);
        if (deltay < 0 && absdy > absdx && absdy > distanceY) {
            turn = "C_PTZ_StartTurnUp";
            hint = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_up, c, false);
        } else if (deltay > 0 && absdy > absdx && absdy > distanceY) {
            turn = "C_PTZ_StartTurnDown";
            hint = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_down, c, false);
        } else if (deltax < 0 && absdx > absdy && absdx > distanceY) {
            turn = "C_PTZ_StartTurnLeft";
            hint = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_left, c, false);
        } else if (deltax > 0 && absdx > absdy && absdx > distanceY) {
            turn = "C_PTZ_StartTurnRight";
            hint = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_right, c, false);
        }

        if (null != turn) {
            // The hint view is added to the render container and also stored as the container's
            // tag, so the container can later find the hint for the turn in progress.
            c.addView(hint);
            c.setTag(hint);

            MCHelper.turnPTZ(mc, mResInfo.getPuid(), mResInfo.getIdx(), turn);
            result = true;
        }

        return result;
    }

    /**
     * The stream type is stored as a string in the default preferences, with "0" when unset. Text
     * that does not parse as an integer throws NumberFormatException.
     */
    public int helperGetStreamType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mLiveVideo);
        int streamType = Integer.parseInt(pref.getString(mLiveVideo.getString(R.string.key_stream_type), "0"));
        return streamType;
    }

    /**
     * A missing id (-1) or one outside the supported count is replaced by the activity's default
     * and saved. Example: a saved 2 with only 2 streams becomes the default for 2 streams.
     */
    public int helperGetStreamId(String puid, int resIdx, int streamNum) {
        SharedPreferences pref = mLiveVideo.getPreferences(Context.MODE_PRIVATE);
        String key = String.format("%s-%s-%s", STREAM_ID_PREFIX, puid, resIdx);
        int streamId = pref.getInt(key, -1);
        if (streamId == -1 || streamId >= streamNum) {
            streamId = mLiveVideo.getDefaultStreamId(streamNum);
            pref.edit().putInt(key, streamId).commit();
        }
        return streamId;
    }

    public void helperSaveCurrentStream(String puid, int resIdx, int streamId) {
        SharedPreferences p = mLiveVideo.getPreferences(Context.MODE_PRIVATE);
        String key = String.format("%s-%s-%s", STREAM_ID_PREFIX, puid, resIdx);
        p.edit().putInt(key, streamId).commit();
    }

    /**
     * mGD starts as null, so initOnTouchEventListener must have run before touches are forwarded
     * here.
     */
    protected boolean onTouchEvent(MotionEvent event) {
        return mGD.onTouchEvent(event);
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        handleTap();
    }

    public GestureDetector mGD = null;
    public void initOnTouchEventListener(){
        mGD = new GestureDetector(mLiveVideo, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleTap();
                return true;
            }
        });
    }
    /**
     * In fullscreen, a tap slides the video bar up and the bottom panel down by their own heights,
     * or brings both back. Whether the bar sits at translation 0 decides which. In portrait, only
     * the toolbar toggles, and only when it overlays the video (margin 0). Every path returns
     * true.
     */
    protected boolean handleTap() {
        boolean result;
        boolean fullscreenRend = isFullscreen();
        if (fullscreenRend) {
            // Below Ice Cream Sandwich there is no animate(), so visibility is flipped instead,
            // keyed on the bar's current visibility.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                int lvb = mLiveVideoBar.getVisibility();
                if (lvb == View.VISIBLE) {
                    mLiveVideoBar.setVisibility(View.GONE);
                    mBottomOperationContainer.setVisibility(View.GONE);
                } else {
                    mLiveVideoBar.setVisibility(View.VISIBLE);
                    mBottomOperationContainer.setVisibility(View.VISIBLE);
                }
            } else {


                // Hides the navigation bar on every fullscreen tap, so it stays hidden even while
                // the overlays are shown.
                setNavVisibility(false);

                mLiveVideoBar.animate().cancel();
                mBottomOperationContainer.animate().cancel();
                if (mLiveVideoBar.getTranslationY() == 0) {
                    mLiveVideoBar.animate().translationY(-mLiveVideoBar.getHeight());
                    mBottomOperationContainer.animate().translationY(mBottomOperationContainer.getHeight());
                } else {
                    mLiveVideoBar.animate().translationY(0);
                    mBottomOperationContainer.animate().translationY(0);
                }
            }
            // The activity decides whether landscape taps also toggle the toolbar.
            if( mLiveVideo.doHandleOnLand() ) {
                handleToolbar();
            }
            result = true;
        } else {
            if (mRenderContainerMargin != 0) {
                result = true;
            } else {
                handleToolbar();
                result = true;
            }
        }
        return result;
    }

    /**
     * Toggles the toolbar by sliding it above its own top edge, or back to 0. Older platforms
     * switch between GONE and VISIBLE instead.
     */
    private void handleToolbar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mToolbar.getVisibility() == View.GONE) {
                mToolbar.setVisibility(View.VISIBLE);
            } else {
                mToolbar.setVisibility(View.GONE);
            }
        } else {
            mToolbar.animate().cancel();
            if (mToolbar.getTranslationY() == 0) {
                mToolbar.animate().translationY(-mToolbar.getHeight());
            } else {
                mToolbar.animate().translationY(0);
            }
        }
    }

    /**
     * Acts only on devices without a permanent menu key. Visible keeps just LAYOUT_STABLE, which
     * clears the hide flags. Hidden adds immersive hide-navigation, so the bar stays away across
     * touches until it is swiped in.
     */
    public void setNavVisibility(boolean visible) {
        if (!ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(mLiveVideo))) {
            int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            // 隐藏导航栏
            if (!visible) {
                newVis |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            mLiveVideo.getWindow().getDecorView().setSystemUiVisibility(newVis);
        }
    }

    /**
     * Decides from the requested orientation. Landscape and sensor landscape count as fullscreen.
     * Portrait and reverse portrait do not. Unspecified falls back to the current configuration,
     * where anything but portrait counts. Every other requested value counts as fullscreen.
     */
    public boolean isFullscreen() {
        boolean fullscreenRend;
        final int orientation = mLiveVideo.getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            fullscreenRend = true;
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            fullscreenRend = false;
        } else if (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED == orientation) {
            final int currentOrientation = mLiveVideo.getResources().getConfiguration().orientation;
            if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                fullscreenRend = true;
            } else {
                fullscreenRend = false;
            }
        } else {
            fullscreenRend = true;
        }
        return fullscreenRend;
    }
    /**
     * Does nothing while a play thread exists. Otherwise it shows progress, refreshes mResInfo
     * from the input video when there is one, and starts a new play thread.
     */
    public void doStartVideo(){
        if (null == mVideoThread) {
            mLiveVideo.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            if (null != mLiveVideo.mInputVideo) {
                mResInfo = new MCHelper.ResInfo(mLiveVideo.mInputVideo.getPuid(), "IV", mLiveVideo.mInputVideo.getResIdx());
            }
            mVideoThread = new PlayVideoAsyncTask();
            mVideoThread.start();
        }
    }

    /**
     * Call this before a configuration change is applied, so the next layout of the video bar
     * slides it into place.
     */
    public void prepareForConfigChange() {
        mLiveVideoBar.addOnLayoutChangeListener(mVideoBarOnLayoutChangedListener);
    }

    /**
     * Landscape sets the fullscreen window flag, hides the toolbar, lets the render view fill its
     * parent and moves the bar and bottom panel into the render container as overlays. Portrait
     * reverses each step. Any other orientation leaves the window flag alone but gets the portrait
     * layout. The views are reparented only when they are not already in place, so repeated calls
     * make no further moves.
     */
    public void changeWithConfig(android.content.res.Configuration newConfig) {

        boolean fullscreenRend = newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        if (fullscreenRend) {
            mLiveVideo.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLiveVideo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mToolbar.setVisibility(fullscreenRend ? View.GONE : View.VISIBLE);
        } else {
            mToolbar.animate().cancel();
            mToolbar.animate().translationY(fullscreenRend ? -mToolbar.getHeight() : 0);
        }
        final FrameLayout.LayoutParams rendLP = (FrameLayout.LayoutParams) mRenderView.getLayoutParams();
        final FrameLayout.LayoutParams render2LP = (FrameLayout.LayoutParams) mRenderContainer.getLayoutParams();
        if (fullscreenRend) {
            rendLP.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            render2LP.topMargin = 0;
        } else {
            rendLP.height = mLiveVideo.getResources().getDimensionPixelSize(R.dimen.render_wnd_height);
            render2LP.topMargin = mRenderContainerMargin;
        }

        mLiveVideoBar.findViewById(R.id.live_video_bar_back).setVisibility(fullscreenRend ? View.VISIBLE : View.GONE);
        mLiveVideoBar.findViewById(R.id.live_video_bar_quit_fullscreen).setVisibility(fullscreenRend ? View.VISIBLE : View.GONE);

        mLiveVideoBar.setBackgroundResource(fullscreenRend ? R.color.live_video_bar_background_fullscreen : R.color.live_video_bar_background);

        if (fullscreenRend) {
            ViewGroup parent = mRenderContainer;
            // The bottom panel's parent stands for where both views currently live, because they
            // are always moved together.
            ViewGroup current = (ViewGroup) mBottomOperationContainer.getParent();
            if (parent != current) {
                current.removeView(mBottomOperationContainer);

                current.removeView(mLiveVideoBar);
                android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_view_pager_landscape_height));
                // In the overlay layout the panel sits at the bottom centre with the landscape
                // pager height, and the bar sits at the top.
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                mBottomOperationContainer.setLayoutParams(lp);

                lp = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_bar_height));
                lp.gravity = Gravity.TOP;
                mLiveVideoBar.setLayoutParams(lp);

                // The bar is added before the panel, so the panel is drawn above it wherever the
                // two overlap.
                parent.addView(mLiveVideoBar);
                parent.addView(mBottomOperationContainer);
            }
        } else {
            ViewGroup parent = (ViewGroup) mLiveVideo.findViewById(R.id.live_video_root);
            ViewGroup current = (ViewGroup) mBottomOperationContainer.getParent();
            if (parent != current) {
                current.removeView(mBottomOperationContainer);
                current.removeView(mLiveVideoBar);

                // Portrait params are LinearLayout ones, so the root is expected to be a
                // LinearLayout. The bar is added before the panel, which fills the remaining space
                // below it.
                android.widget.LinearLayout.LayoutParams llp = new android.widget.LinearLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_bar_height));
                mLiveVideoBar.setLayoutParams(llp);
                parent.addView(mLiveVideoBar);

                llp = new android.widget.LinearLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
                mBottomOperationContainer.setLayoutParams(llp);
                parent.addView(mBottomOperationContainer);
            }
        }

        // Indents the bar's action buttons only in fullscreen, where the back button is also
        // shown.
        android.widget.LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams) mLiveVideoBar.findViewById(R.id.live_video_bar_action_container).getLayoutParams();
        if (fullscreenRend) {
            llp.leftMargin = mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_bar_container_left_margin);
        } else {
            llp.leftMargin = 0;
        }

        if (fullscreenRend) {
            setNavVisibility(false);
        } else {
            setNavVisibility(true);
        }

        // Re-applies the stream label visibility after the layout changes.
        helperShowQuality();
    }

    /**
     * Needs running playback and a record directory. The file name is the current time in the
     * "yy-MM-dd HH.mm.ss" pattern, with no extension. Returns true when recording was attempted,
     * even if the directory could not be made, and false when permission still has to be asked or
     * preconditions fail.
     */
    public boolean doStartRecord() {
        boolean result = false;
        if (null != mVideoThread && !TextUtils.isEmpty(mLiveVideo.mRecordDirectoryPath)) {

            File f = new File(mLiveVideo.mRecordDirectoryPath);

            SimpleDateFormat sf = new SimpleDateFormat("yy-MM-dd HH.mm.ss", Locale.CHINA);
            String fileName = sf.format(new Date());

            final String recordPath = f.getPath() + "/" + fileName;

            // The indexOf check is a prefix test. Paths inside the app's external files directory
            // need no storage permission; other paths need WRITE_EXTERNAL_STORAGE.
            if (!(recordPath.indexOf(mLiveVideo.getExternalFilesDir(null).getPath()) == 0
                    || PackageManager.PERMISSION_GRANTED == (ContextCompat.checkSelfPermission(mLiveVideo,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)))) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(mLiveVideo,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    new AlertDialog.Builder(mLiveVideo)
                            .setMessage(mLiveVideo.getString(R.string.app_name) + "需要开启写文件权限来录像")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(mLiveVideo, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                    // After the rationale dialog, the path is kept only if the
                                    // user presses OK. onRequestPermissionsResult picks it up if
                                    // permission is granted.
                                    mRecordPathTemp = recordPath;
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    ActivityCompat.requestPermissions(mLiveVideo,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    mRecordPathTemp = recordPath;
                }
            } else {
                // mkdirs is false when the directory already exists, so isDirectory covers that
                // case.
                if (f.mkdirs() || f.isDirectory()) {
                    recordAndPlaySound(recordPath);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Needs the video bundle. Setting mRecordFilePath marks recording as active for
     * doStartOrStopRecord. The timer is removed and reposted so that only one copy runs, the
     * record button shows as checked and the start sound plays.
     */
    private void recordAndPlaySound(String recordPath) {
        VAHelper.VABundle bundle = mLiveVideo.mBundle;
        if (null != bundle) {
            VAHelper.startRecord(bundle, recordPath);
            mRecordFilePath = recordPath;
            sHandler.removeCallbacks(mRecordRunnable);
            sHandler.post(mRecordRunnable);
            mRecordSesond.setVisibility(View.VISIBLE);
            setRecordImageState(new int[]{android.R.attr.state_checked}, true);
            mSoundPool.play(mActionStartSound, mAudioVolumn, mAudioVolumn, 1, 0, 1);
        }
    }

    /**
     * Toggles recording based on mRecordFilePath. If a start is held up by a permission request,
     * the path stays null and the next press tries to start again.
     */
    public void doStartOrStopRecord() {
        if (TextUtils.isEmpty(mRecordFilePath)) {
            doStartRecord();
        } else {
            doStopRecord();
            mSoundPool.play(mActionStopSound, mAudioVolumn, mAudioVolumn, 1, 0, 1);
        }
    }

    /**
     * Clears the path and stops the timer before taking the lock. The bundle is stopped only if it
     * still exists, but the button is reset either way.
     */
    public void doStopRecord() {
        mRecordFilePath = null;
        mRecordSesond.setVisibility(View.GONE);
        mRecordSesond.setText("");
        sHandler.removeCallbacks(mRecordRunnable);
        synchronized (mLiveVideo) {
            VAHelper.VABundle bundle = mLiveVideo.mBundle;

            setRecordImageState(new int[]{}, true);
            if (null != bundle) {
                VAHelper.stopRecord(bundle);
            }
        }
    }

    /**
     * Closes the activity's streams tied to the input video, clears mVideoThread so the loop ends,
     * then interrupts and joins. The caller blocks until the play thread's finally block has
     * stopped the bundle. The gesture popup is dismissed last.
     */
    public void doStopVideo() {
        mLiveVideo.doCloseIVRelatedStream();
        if (null != mVideoThread) {
            Thread t = mVideoThread;
            mVideoThread = null;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        if (null != mVideoPinchPopup) {
            mVideoPinchPopup.dismiss();
            mVideoPinchPopup = null;
        }
    }

    /**
     * Pending snapshot and record paths, held while a storage permission request is open.
     */
    private String mPicturePathTemp;
    private String mRecordPathTemp;

    /**
     * An empty fileName takes the activity's generated name. The same permission rule as recording
     * applies. On success the snapshot is requested from the video bundle, and the finished
     * picture comes back as ERRRO_TAKE_PICTURE_DONE through mVideoResultReceiver.
     */
    public void doSnapshot(String fileName) {
        if (!TextUtils.isEmpty(mLiveVideo.mSnapShotDirectoryPath)) {
            File f = new File(mLiveVideo.mSnapShotDirectoryPath);

            if( TextUtils.isEmpty(fileName) ) {
                fileName = mLiveVideo.getSnapshotFileName();
            }

            final String result = f.getPath() + "/" + fileName;

            if (result.indexOf(mLiveVideo.getExternalFilesDir(null).getPath()) == 0
                    || PackageManager.PERMISSION_GRANTED == (ContextCompat.checkSelfPermission(mLiveVideo,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))) {

                if (f.mkdirs() || f.isDirectory()) {
                    synchronized (mLiveVideo) {
                        VAHelper.VABundle bundle = mLiveVideo.mBundle;
                        if (null != bundle) {
                            VAHelper.postSnap(bundle, result);
                        }
                    }
                }
            } else {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(mLiveVideo,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    new AlertDialog.Builder(mLiveVideo)
                            .setMessage(mLiveVideo.getString(R.string.app_name) + "需要开启写文件权限来抓拍当前视频画面")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(mLiveVideo, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                    mPicturePathTemp = result;
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    ActivityCompat.requestPermissions(mLiveVideo,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    mPicturePathTemp = result;
                }
            }
        }
    }

    /**
     * Handles only the storage request code. On a grant, a pending snapshot wins, and a pending
     * recording runs only when no snapshot is waiting. Each pending path is cleared before it is
     * used. A denial clears nothing, so a later grant still acts on the old paths.
     */
    void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (!TextUtils.isEmpty(mPicturePathTemp)) {
                        final String picturePath = mPicturePathTemp;
                        mPicturePathTemp = null;
                        if (!TextUtils.isEmpty(mLiveVideo.mSnapShotDirectoryPath)) {
                            File f = new File(mLiveVideo.mSnapShotDirectoryPath);
                            if (f.mkdirs() || f.isDirectory()) {
                                synchronized (mLiveVideo) {
                                    VAHelper.VABundle bundle = mLiveVideo.mBundle;
                                    if (null != bundle) {
                                        VAHelper.postSnap(bundle, picturePath);
                                    }
                                }
                            }
                        }
                    }else {
                        if ( !TextUtils.isEmpty(mRecordPathTemp) ) {
                            final String result = mRecordPathTemp;
                            mRecordPathTemp = null;
                            if (!TextUtils.isEmpty(mLiveVideo.mRecordDirectoryPath)) {
                                File f = new File(mLiveVideo.mRecordDirectoryPath);
                                if (f.mkdirs() || f.isDirectory()) {
                                    recordAndPlaySound(result);
                                }
                            }
                        }
                    }

                }
                return;
            }
        }
    }

    /**
     * Clears the play bit and keeps the call bit, so an ongoing talk stays open.
     */
    protected void doStopAudio() {
        enableAudio(mLiveVideo.mAudioBundle, false);
    }

    /**
     * Preference flag for the one-time pinch hint. It is true or unset until the user dismisses
     * the hint.
     */
    public static final String KEY_SHOUND_TIP_GESTURE_HINT = "key-shound-tip-gesture-hint";
    /**
     * Preference key for the playback delay. PlayVideoAsyncTask reads it as an int with a default
     * of 100 and multiplies it by 1000.
     */
    public static final String KEY_LIVE_VIDEO_DELAY = "fix_delay";

    /**
     * Request code that onRequestPermissionsResult matches for both the snapshot and the record
     * permission.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;

    /**
     * 切换摄像头方向（翻转画面）
     *
     * @param puid
     * @param mc
     * @return -3501 无法正确解析返回指令，否则为请求的返回码
     */
    public static int switchCameraDirection(String puid, TSChannel mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        // Reads the current flip value of IV index 0, then writes its opposite back with a SET
        // request.
        Element hd = MCHelper.generateCommonGETRoot(mc, "F_IV_Flip", new MCHelper.ResInfo(puid, "IV", 0));
        Element[] z = new Element[]{hd};
        int result = MCHelper.requestCommonResp(z, (byte) -55, puid, null, mc);
        if (result == 0) {
            try {
                int value = Integer.parseInt(z[0].getAttribute("Value"));
                hd = MCHelper.generateCommonSETRoot(mc, "F_IV_Flip", new MCHelper.ResInfo(puid, "IV", 0));
                // Stores 1 minus the read value, so 0 becomes 1 and 1 becomes 0.
                TSXMLHelper.createElement(hd, "Param", "Value", 1 - value);

                z = new Element[]{hd};
                result = MCHelper.requestCommonResp(z, (byte) -55, puid, null, mc);

            } catch (Exception e) {
                e.printStackTrace();
                result = -3501;
            }

        }
        return result;
    }

    /**
     * Builds one popup entry per supported stream, up to three, each sized like the stream label.
     * It then drops the entry for the current stream, measures the list and shows it next to the
     * label's parent.
     */
    void doSwitchVideoStream() {
        LinearLayout v = (LinearLayout) mLiveVideo.getLayoutInflater().inflate(R.layout.stream_type_switch_pop, null, false);
        v.removeAllViews();
        int streamId = helperGetStreamId(mResInfo.getPuid(), mResInfo.getIdx(), mSupportedStreamNumber);

        TextView tv1 = new TextView(mLiveVideo);
        int finalWidth = mStreamTypeTV.getWidth();
        int finalheight = mStreamTypeTV.getHeight();
        tv1.setLayoutParams(new android.widget.LinearLayout.LayoutParams(finalWidth, finalheight));
        tv1.setText(R.string.stream0_desc);
        tv1.setBackgroundResource(R.drawable.stream_pop_item_bg);
        tv1.setId(R.id.stream_0);
        tv1.setGravity(Gravity.CENTER);
        v.addView(tv1);
        tv1.setOnClickListener(mOnStreamTypeChangedListener);

        if (mSupportedStreamNumber > 1) {
            TextView tv2 = new TextView(mLiveVideo);
            tv2.setLayoutParams(new android.widget.LinearLayout.LayoutParams(finalWidth, finalheight));
            tv2.setText(R.string.stream1_desc);
            tv2.setBackgroundResource(R.drawable.stream_pop_item_bg);
            tv2.setId(R.id.stream_1);
            tv2.setGravity(Gravity.CENTER);
            v.addView(tv2);
            tv2.setOnClickListener(mOnStreamTypeChangedListener);
        }

        if (mSupportedStreamNumber > 2) {
            TextView tv3 = new TextView(mLiveVideo);
            tv3.setLayoutParams(new android.widget.LinearLayout.LayoutParams(finalWidth, finalheight));
            tv3.setText(R.string.stream2_desc);
            tv3.setGravity(Gravity.CENTER);
            tv3.setId(R.id.stream_2);
            tv3.setBackgroundResource(R.drawable.stream_pop_item_bg);
            v.addView(tv3);
            tv3.setOnClickListener(mOnStreamTypeChangedListener);
        }

        // Children are added in stream order 0, 1, 2, so the index equals the stream id. Example:
        // with 3 streams and stream 1 current, the popup lists stream 0 and stream 2.
        v.removeViewAt(streamId);

        int measureWSpec = View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY);
        // The width is fixed to the label width. The height may grow up to the screen height, so
        // every entry is measured.
        int measureHSpec = View.MeasureSpec.makeMeasureSpec(mLiveVideo.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.AT_MOST);
        v.measure(measureWSpec, measureHSpec);
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();


        mStreamTypePopUpWnd = new PopupWindow(v, width, height);

        TransitionDrawable background = (TransitionDrawable) mLiveVideo.getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark);
        mStreamTypePopUpWnd.setBackgroundDrawable(background);
        mStreamTypePopUpWnd.setFocusable(true);
        if (isFullscreen()) {
            // In fullscreen the popup opens just below the bar, about one dp down.
            mStreamTypePopUpWnd.showAsDropDown((View) mStreamTypeTV.getParent(), 0, (int) (mLiveVideo.getResources().getDisplayMetrics().density + 0.5f));
        } else {
            // In portrait the popup is shifted up by its own height plus the label height, so it
            // opens above the bar.
            mStreamTypePopUpWnd.showAsDropDown((View) mStreamTypeTV.getParent(), 0, (int) (-height - finalheight - mLiveVideo.getResources().getDisplayMetrics().density + 0.5f));
        }
    }

    /**
     * Enable state bits used here: 2 is playback and 1 is the talk call. Enabling ORs in 2.
     * Disabling keeps only bit 1, so 3 becomes 1. A null bundle only resets the button image.
     */
    public void enableAudio(VAHelper.VABundle audio, boolean enable) {
        if (null != audio) {
            int state = VAHelper.getAudioEnableState(audio);
            if (enable) {
                state |= 2;
                setAudioImageState(new int[]{android.R.attr.state_pressed}, true);
            } else {
                state &= 1;
                setAudioImageState(new int[]{}, true);
            }

            VAHelper.enableAudio(audio, state);
        } else {
            setAudioImageState(new int[]{}, true);
        }
    }

    /**
     * Mirrors the same drawable state onto the landscape button when one has been set.
     */
    public void setAudioImageState(int[] state, boolean merge) {
        mPlayAudio.setImageState(state, merge);
        if (null != mPlayAudioLand) {
            mPlayAudioLand.setImageState(state, merge);
        }
    }

    /**
     * Sets or clears bit 1 and keeps the playback bit. Example: a state of 2 becomes 3 on enable,
     * and 3 becomes 2 on disable.
     */
    public void enableCall(VAHelper.VABundle bundle, boolean enable) {
        int state = VAHelper.getAudioEnableState(bundle);
        if (enable) {
            state |= 1;
        } else {
            state &= 2;
        }

        VAHelper.enableAudio(bundle, state);
    }

    /**
     * Reads the state under the activity lock and reports false when there is no audio bundle.
     */
    boolean isAudioEnabled() {
        boolean enabled = false;
        synchronized (mLiveVideo) {
            if (null != mLiveVideo.mAudioBundle) {
                enabled = VAHelper.isAudioEnabled(mLiveVideo.mAudioBundle);
            }
        }
        return enabled;
    }

    /**
     * With no audio bundle, it starts a talk thread, which installs the talk bundle as the audio
     * bundle, and then enables playback on it. Does nothing without a channel.
     */
    protected void doStartAudio() {

        TSChannel mc = mLiveVideo.mMC;
        if (null != mc) {
            if (null == mLiveVideo.mAudioBundle) {
                doStartTalk();
                enableAudio(mLiveVideo.mAudioBundle, true);
            } else {
                enableAudio(mLiveVideo.mAudioBundle, true);
            }
        }
    }

    ViewPager mBottomPaneViewPager;

    /**
     * Sets up the two-page bottom panel, talk and PTZ. Clicking the title strip's child at index 0
     * moves back one page, any index other than 0 and 1 moves forward one, and index 1 does
     * nothing. Moves stay within the first and last page.
     */
    void initBottomPanelViewPager() {
        final String[] titles = {mLiveVideo.getString(R.string.pager_title_talk),
                mLiveVideo.getString(R.string.pager_title_turn_direction)
        };

        mBottomPaneViewPager = (ViewPager) mLiveVideo.findViewById(R.id.live_video_bottom_panel_container);
        final PagerTitleStrip strip = (PagerTitleStrip) mBottomPaneViewPager.findViewById(R.id.pager_title_strip);
        strip.setNonPrimaryAlpha(0.4f);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = strip.indexOfChild(v);
                if (index != 1) {
                    if (index == 0) {
                        if (mBottomPaneViewPager.getCurrentItem() != 0) {
                            ((ViewPager) mBottomOperationContainer).setCurrentItem(mBottomPaneViewPager.getCurrentItem() - 1, true);
                        }
                    } else {
                        if (mBottomPaneViewPager.getCurrentItem() != mBottomPaneViewPager.getAdapter().getCount() - 1) {
                            ((ViewPager) mBottomOperationContainer).setCurrentItem(mBottomPaneViewPager.getCurrentItem() + 1, true);
                        }

                    }
                }
            }
        };

        for (int i = 0; i < strip.getChildCount(); i++) {
            View v = strip.getChildAt(i);
            v.setOnClickListener(l);
            // Padding of 5 dp, rounded. Example: at density 2 this is 10.5, which truncates to 10
            // px.
            int padding = (int) (5.0f * mLiveVideo.getResources().getDisplayMetrics().density + 0.5f);
            v.setPadding(padding, padding, padding, 0);
        }

        mBottomPaneViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            // Page 0 inflates the talk panel, keeps it and its button for the talk tasks, and
            // wires press-to-talk. The other page inflates the PTZ layout and gives the fragment
            // found by id the channel, the resource, a description view and the preset visibility.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                View v = null;
                if (position == 0) {
                    mPressTalkPanel = mLiveVideo.getLayoutInflater().inflate(R
                            .layout.live_video_pager_item_talk, container, false);
                    container.addView(mPressTalkPanel);
                    mPressTalk = (ImageButton) mPressTalkPanel.findViewById(R.id
                            .live_video_btn_press_talk);
                    initPressTalk(mPressTalk);
                    mLiveVideo.onPagerItemTalk();
                    v = mPressTalkPanel;
                } else {
                    v = mLiveVideo.getLayoutInflater().inflate(R.layout
                            .live_video_pager_item_ptz, container, false);
                    container.addView(v);
                    mPTZCtrlPanelFragment = (PTZCtrlPaneFragment) (mLiveVideo
                            .getSupportFragmentManager().findFragmentById(R
                                    .id.ptz_fragment));
                    mPTZCtrlPanelFragment.setChannel(mLiveVideo.mMC, mResInfo);
                    mPTZCtrlPanelFragment.setDescription((TextView) v
                            .findViewById(R.id.ptz_description));
                    mPTZCtrlPanelFragment.setPresetContainerVisibility(mLiveVideo.presetVisibility);
                    mLiveVideo.onPagerItemPTZ();
                }

                return v;
            }
        });

        // Touches on the pager also go to mGD, so a tap there toggles the overlays just like a tap
        // on the video.
        mBottomPaneViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGD.onTouchEvent(event);
            }
        });
    }

    public ImageButton mPressTalk;
    public ImageButton mOtherPressTalk;
    PTZCtrlPaneFragment mPTZCtrlPanelFragment;

    public void setOtherPressTalk(ImageButton mPressTalk) {
        mOtherPressTalk = mPressTalk;
    }

    public View mPressTalkPanel;
    private RendThread mTalkThread;

    /**
     * On press it posts the start task. A horizontal move beyond the paging slop drops a start
     * task that has not run yet and returns true. Release, cancel or outside drops any queued
     * resume and posts the pause. Other events return false, so the view's own handling still
     * runs.
     */
    public void initPressTalk(View mPressTalk) {
        mPressTalk.setOnTouchListener(new View.OnTouchListener() {
            public float mLastMotionX;
            final Runnable mStartTalkTask = new Runnable() {
                @Override
                public void run() {

                    // With no talk bundle, it starts the talk thread and spins the progress view
                    // until the talk receiver or mResumeCallTask hides it. With an existing
                    // bundle, it lights the button and resumes the call at once.
                    synchronized (mLiveVideo) {
                        if (null == mLiveVideo.mCallBundle) {
                            Log.i(TAG, String.format("startCallTask talk,create talk."));
                            doStartTalk();
                            // 显示Progress按钮
                            Animation anim = AnimationUtils.loadAnimation(mLiveVideo,
                                    R.anim.clockwise_refresh);
                            anim.setRepeatCount(Animation.INFINITE);
                            anim.setRepeatMode(Animation.RESTART);
                            View pg = mPressTalkPanel.findViewById(R
                                    .id.press_talk_progress);
                            pg.startAnimation(anim);
                            pg.setVisibility(View.VISIBLE);
                            TextView btnDesc = (TextView) mPressTalkPanel
                                    .findViewById(R.id.press_talk_status_text);
                            btnDesc.setVisibility(View.GONE);

                        } else {
                            ((TransitionDrawable) mPressTalk.getBackground())
                                    .startTransition(300);
                            sHandler.removeCallbacks(mResumeCallTask);
                            sHandler.post(mResumeCallTask);
                        }
                    }
                }
            };
            // Hides the spinner, fades the button back, clears the call bit while keeping
            // playback, and restores the press-to-talk text.
            final Runnable mPauseTalkTask = new Runnable() {
                @Override
                public void run() {
                    View pg = mPressTalkPanel.findViewById(R
                            .id.press_talk_progress);
                    pg.clearAnimation();
                    pg.setVisibility(View.GONE);
                    ((TransitionDrawable) mPressTalk.getBackground())
                            .reverseTransition(300);
                    synchronized (mLiveVideo) {
                        if (null != mLiveVideo.mCallBundle) {
                            enableCall(mLiveVideo.mCallBundle, false);
                        }
                    }
                    TextView btnDesc = (TextView) mPressTalkPanel
                            .findViewById(R.id.press_talk_status_text);
                    btnDesc.setText(R.string.press_talk);
                    btnDesc.setVisibility(View.VISIBLE);
                }
            };

            // Uses the paging slop, so a swipe meant for the pager cancels the talk start instead.
            int mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(mViewConfiguration);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sHandler.post(mStartTalkTask);
                    mLastMotionX = MotionEventCompat.getX(event, 0);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    final float x = MotionEventCompat.getX(event, 0);
                    final float xDiff = Math.abs(x - mLastMotionX);
                    if (xDiff > mTouchSlop) {
                        sHandler.removeCallbacks(mStartTalkTask);
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL ||
                        event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                    sHandler.removeCallbacks(mResumeCallTask);
                    sHandler.post(mPauseTalkTask);
                }
                return false;
            }
        });
    }

    /**
     * Starts a "Talk" thread whose init creates the talk bundle with the call bit off. Its loop
     * runs while mTalkThread is set and rebuilds the bundle after a timeout or error. On the
     * calling thread, the audio bundle then switches to the talk bundle while keeping the play
     * state.
     */
    public void doStartTalk() {
        TSChannel mc = mLiveVideo.mMC;
        if (null != mc) {
            mTalkThread = new RendThread(mLiveVideo, "Talk", mResInfo.getPuid(), mLiveVideo.getIntent()) {
                @Override
                protected void init() {
                    super.init();
                    mParam.setParcelable("result-receiver", mCallResultReceiver);
                    initPullMode();
                    synchronized (mLiveVideo) {
                        mLiveVideo.mCallBundle = VAHelper.startTalk(mLiveVideo, mResInfo.getPuid(), "OA", 0, mLiveVideo.mMC, mParam);
                        // The call starts muted. Only mResumeCallTask turns the call bit on, after
                        // the bundle is established and the button is still held.
                        enableCall(mLiveVideo.mCallBundle, false);
                        mCallBundleEstablished = false;
                    }
                }

                @Override
                public void run() {
                    int result = 0;
                    try {
                        result = mLiveVideo.onBundleCreated(mLiveVideo.mCallBundle, mParam);

                        if (result == 0) {
                            while (null != mTalkThread) {
                                try {
                                    result = VAHelper.nextStep(mLiveVideo.mCallBundle);
                                } catch (TimeoutException e) {
                                    e.printStackTrace();
                                    // reconect;
                                    synchronized (mLiveVideo) {
                                        // A timeout restarts right away, with no pause. mDTCFlag
                                        // is lowered before pull mode is set up again.
                                        mCallBundleEstablished = false;
                                        VAHelper.stop(mLiveVideo.mCallBundle);
                                        mDTCFlag--;
                                        initPullMode();
                                        mLiveVideo.mCallBundle = VAHelper.startTalk(mLiveVideo, mResInfo.getPuid(), "OA", 0, mLiveVideo.mMC, mParam);
                                    }
                                    continue;
                                }
                                // As in video playback, E_WOULDBLOCK means the step should be
                                // retried after 10 ms and is not counted as an error.
                                if (result == DTC.E_WOULDBLOCK) {
                                    Thread.sleep(10);
                                    result = 0;
                                } else {
                                    if (result != 0) {
                                        android.util.Log.w(TAG, "nextStep return : " + result);
                                        // A non-zero step result waits 3 s before rebuilding the
                                        // talk bundle.
                                        Thread.sleep(3000);
                                        synchronized (mLiveVideo) {
                                            mCallBundleEstablished = false;
                                            VAHelper.stop(mLiveVideo.mCallBundle);
                                            // The same E_UDP_ERROR..E_TIMEOUT range lowers the
                                            // flag for the talk channel, but here nothing is
                                            // persisted and there is no lower bound.
                                            if (result >= DTC.E_UDP_ERROR && result <= DTC.E_TIMEOUT) {
                                                mDTCFlag--;
                                            }
                                            initPullMode();
                                            mLiveVideo.mCallBundle = VAHelper.startTalk(mLiveVideo, mResInfo.getPuid(), "OA", 0, mLiveVideo.mMC, mParam);
                                        }
                                    }
                                }
                            }
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Clears any interrupt left by doStopTalk before the bundle is stopped
                            // under the lock.
                            Thread.interrupted();
                            synchronized (mLiveVideo) {
                                if (null != mLiveVideo.mCallBundle) {
                                    mCallBundleEstablished = false;
                                    VAHelper.stop(mLiveVideo.mCallBundle);
                                    mLiveVideo.mCallBundle = null;
                                }
                            }
                            // mTalkThread is still set only when the loop ended by itself. In that
                            // case the final result goes to the receiver, unless the activity is
                            // finishing.
                            if (mTalkThread != null && !mLiveVideo.isFinishing()) {
                                mCallResultReceiver.send(result, null);
                            }

                            mTalkThread = null;

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            mTalkThread.start();

            // 音频bundle切换为对讲bundle，保持原来的播放状态
            boolean en = false;
            if (null != mLiveVideo.mAudioBundle) {
                // Playback counts as on when getState reports 2 or more for the old audio bundle.
                en = VAHelper.getState(mLiveVideo.mAudioBundle) >= 2;
            }
            enableAudio(mLiveVideo.mAudioBundle, false);
            mLiveVideo.mAudioBundle = mLiveVideo.mCallBundle;
            enableAudio(mLiveVideo.mAudioBundle, en);
            mLiveVideo.onAudioStatusChange();
        }
    }

    /**
     * Clears mTalkThread so the loop ends, then interrupts and joins. The caller blocks until the
     * talk bundle has been stopped.
     */
    public void doStopTalk() {
        if (null != mTalkThread) {
            Thread t = mTalkThread;
            mTalkThread = null;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Doubles the sample size while both halved sides, divided by it, still exceed the request.
     * Example: 4000x3000 against 200x150 gives halves of 2000x1500. Sizes 2, 4, 8 and 16 pass, and
     * 32 fails because 125 is below 200, so the result is 16 and the decoded image is about
     * 250x187.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes twice: first only the bounds, then the pixels at the chosen sample size. If the file
     * cannot be decoded, the bounds are -1, the sample size stays 1 and the second decode returns
     * null.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path,
                                                         int reqWidth,
                                                         int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @SuppressLint("ParcelCreator")
    private class AudioResultReceiver extends ResultReceiver {
        public AudioResultReceiver() {
            super(sHandler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // 不属于当前音频bundle的结果忽略
            if (null != mLiveVideo.mAudioBundle) {
                if (!VAHelper.attachedTo(this, mLiveVideo.mAudioBundle)) {
                    return;
                }
            }
            if (resultCode == VAHelper.ERROR_START_AUDIO_TRACK) {
                Toast.makeText(mLiveVideo, mLiveVideo.getString(R.string.init_speaker_err_desc),
                        Toast.LENGTH_LONG).show();
                setAudioImageState(new int[]{}, true);
            } else if (resultCode == VAHelper.ERROR_LOST_AUDIO_FOCUS) {
                // This only resets the button image. No message is shown.
                Log.w(TAG, "Audio focus lost, i'll reset play btn quietly.");
                setAudioImageState(new int[]{}, true);
            } else if (resultCode == VAHelper.ERROR_AUDIO_INIT_SUCCESS) {
                setAudioImageState(new int[]{android.R.attr.state_pressed}, true);
                // Missing extras count as not associated. A bundle without the key counts as
                // associated, since the default is true. Only an associated result with no audio
                // bundle yet makes the video bundle carry the audio.
                boolean b = null != resultData && resultData.getBoolean("extra-is-associated-audio", true);
                // 音视频合成的情况下，用视频bundle作为音频bundle
                if (b) {
                    synchronized (mLiveVideo) {
                        if (null == mLiveVideo.mAudioBundle) {
                            onCompositeAudioInited(mLiveVideo.mBundle);
                        }
                    }
                }
            } else if (resultCode == VAHelper.ERROR_GAIN_AUDIO_FOCUS) {
                setAudioImageState(new int[]{android.R.attr.state_pressed}, true);
            }
        }
    }

    /**
     * Play thread named "VIDEO" for the current resource. Only one exists at a time, referenced by
     * mVideoThread.
     */
    class PlayVideoAsyncTask extends RendThread {

        public static final String TAG = "PlayVideoAsyncTask";

        public PlayVideoAsyncTask() {
            super(mLiveVideo, "VIDEO", mResInfo.getPuid(), mLiveVideo.getIntent());
        }


        @Override
        public synchronized void start() {
            super.start();
            if (mRenderView.getSurface() == null) {
                throw new NullPointerException();
            }
            mLiveVideo.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected void init() {
            super.init();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mLiveVideo);
            mParam.setInteger("stream-type", helperGetStreamType());
            // The delay preference is multiplied by 1000 before it is passed on. With the default
            // of 100, the bundle receives 100000.
            mParam.setInteger("video-delay", pref.getInt(KEY_LIVE_VIDEO_DELAY, 100) * 1000);
            mParam.setParcelable("result-receiver", mVideoResultReceiver);
        }

        /**
         * Clears mVideoThread so the loop stops, closes the streams, interrupts only when asked
         * and the thread is alive, and joins. It then disables the related views and hides
         * progress, which touches views, so it belongs on the main thread.
         */
        public void cancel(boolean interrupt) throws InterruptedException {
            mVideoThread = null;
            mLiveVideo.doCloseIVRelatedStream();
            if (interrupt) {
                if (isAlive()) {
                    interrupt();
                }
            }
            join();
            mLiveVideo.onEnableIVRelatedViews(false);

            mLiveVideo.findViewById(android.R.id.progress).setVisibility(View.GONE);
        }

        @Override
        public void run() {
            int result = 0;
            boolean crased = false;
            Exception crashedEx = null;
            try {
                final ConnectivityManager cm = (ConnectivityManager) mLiveVideo.getSystemService(Context.CONNECTIVITY_SERVICE);
                // No connected network skips everything and sets result 101, which the finally
                // block turns into a toast through DisplayFilter.translate.
                NetworkInfo info = cm.getActiveNetworkInfo();

                if (null != info && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // On mobile data the thread waits on the activity monitor if the activity
                        // asks for a warning, until it is notified or interrupted.
                        if (mLiveVideo.mobileNetworkWarning()) {
                            synchronized (mLiveVideo) {
                                mLiveVideo.wait();
                            }
                        }
                    }

                    mLiveVideo.onBackgroundInitChannel();
                    TSChannel mc = mLiveVideo.mMC;
                    mLiveVideo.onChannelInited(mc);
                    if (null != mc) {

                        if (null != mPTZCtrlPanelFragment) {
                            mPTZCtrlPanelFragment.setChannel(mc, mResInfo);
                        }

                        // Queries the stream count on this thread, since it may block on the
                        // network, and only then resolves the saved stream id against it.
                        mSupportedStreamNumber = helperGetSupportedStreamNumber(mResInfo.getPuid(), mResInfo.getIdx(), null);
                        mStreamId = helperGetStreamId(mResInfo.getPuid(), mResInfo.getIdx(), mSupportedStreamNumber);

                        mLiveVideo.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLiveVideo.onChannelInited(mLiveVideo.mMC);
                                helperInitStreamSwicherTV(mStreamId);
                                helperShowQuality();
                            }
                        });
                        mParam.setInteger("stream-id", mStreamId);
                        initPullMode();
                        synchronized (mLiveVideo) {
                            mLiveVideo.mBundle = VAHelper.start(mLiveVideo, mRenderView, mResInfo.getPuid(), "IV", mResInfo.getIdx(), mc, mParam);
                        }
                        // 通知回调bundle已创建
                        result = mLiveVideo.onBundleCreated(mLiveVideo.mBundle, mParam);
                        if (result == 0) {
                            // Steps the bundle until mVideoThread is cleared. E_WOULDBLOCK retries
                            // after 10 ms. Other errors either end the loop, if the activity
                            // handles them, or rebuild the bundle.
                            while (null != mVideoThread) {
                                try {
                                    result = VAHelper.nextStep(mLiveVideo.mBundle);
                                } catch (TimeoutException toe) {
                                    toe.printStackTrace();
                                    // 调用回调
                                    mLiveVideo.onBundleDestoryed(mLiveVideo.mBundle);
                                    // 重连
                                    synchronized (mLiveVideo) {
                                        VAHelper.stop(mLiveVideo.mBundle);
                                        // Post-decrement: flag gets the old value. When mDTCFlag
                                        // was 2 and is now 1, that 1 is stored with an expiry
                                        // three days ahead in the pull mode preferences.
                                        int flag = mDTCFlag--;
                                        if (flag == 2) {
                                            Calendar c = Calendar.getInstance();
                                            c.add(Calendar.DAY_OF_YEAR, 3);
                                            mPullModePref.edit().putInt("dtc-flag", mDTCFlag).putLong("expire-time", c.getTimeInMillis()).commit();
                                        }
                                        initPullMode();
                                        mLiveVideo.mBundle = VAHelper.start(mLiveVideo, mRenderView, mResInfo.getPuid(), "IV", mResInfo.getIdx(), mc, mParam);
                                    }
                                    mLiveVideo.onBundleCreated(mLiveVideo.mBundle, mParam);
                                    Log.w(TAG, String.format("bundle nextStep result timeout exception"));
                                    continue;
                                }

                                // E_WOULDBLOCK is handled as "nothing to do yet": a short sleep,
                                // then the step is retried, with the result reset so it does not
                                // count as an error.
                                if (result == DTC.E_WOULDBLOCK) {
                                    Thread.sleep(10);
                                    result = 0;
                                } else if (result != 0) {
                                    Log.w(TAG, String.format("bundle nextStep result %d", result));
                                    // When the activity handles the error, the loop ends with the
                                    // non-zero result still set, so the finally block shows a
                                    // toast if the thread was not cancelled.
                                    if (mLiveVideo.handleErrorCode(result)) {
                                        break;
                                    }
                                    // 调用回调
                                    mLiveVideo.onBundleDestoryed(mLiveVideo.mBundle);
                                    // 重连
                                    synchronized (mLiveVideo) {
                                        VAHelper.stop(mLiveVideo.mBundle);
                                        // Only errors in E_UDP_ERROR..E_TIMEOUT lower the flag,
                                        // and only while it is at least 2, so it never drops
                                        // below 1 on this path.
                                        if (result >= DTC.E_UDP_ERROR && result <= DTC.E_TIMEOUT && mDTCFlag >= 2) {
                                            int flag = mDTCFlag--;
                                            if (flag == 2) {
                                                Calendar c = Calendar.getInstance();
                                                c.add(Calendar.DAY_OF_YEAR, 3);
                                                mPullModePref.edit().putInt("dtc-flag", mDTCFlag).putLong("expire-time", c.getTimeInMillis()).commit();
                                            }
                                        }
                                        initPullMode();
                                        mLiveVideo.mBundle = VAHelper.start(mLiveVideo, mRenderView, mResInfo.getPuid(), "IV", mResInfo.getIdx(), mc, mParam);
                                    }
                                    result = mLiveVideo.onBundleCreated(mLiveVideo.mBundle, mParam);
                                    // If the rebuilt bundle cannot be set up, the activity is told
                                    // about the error and the loop ends.
                                    if (result != 0) {
                                        mLiveVideo.handleErrorCode(result);
                                        break;
                                    }
                                    // Waits 2 s after a successful rebuild before stepping again.
                                    Thread.sleep(2000);
                                }
                            }
                        } else {
                            Log.w(TAG, String.format("bundle create result : %d", result));
                            mLiveVideo.handleErrorCode(result);
                        }
                    } else {
                        Log.w(TAG, "channel init result null.");
                    }
                } else {
                    result = 101;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any other exception is treated as a crash. It is reported to the bundle before
                // the bundle is stopped, and no failure toast is shown.
                crashedEx = e;
                Log.println(e);
            } finally {
                if (null != crashedEx) {
                    crased = true;
                }
                if (crased) {
                    crashedEx.printStackTrace();
                    synchronized (mLiveVideo) {
                        VAHelper.VABundle bundle = mLiveVideo.mBundle;
                        if (null != bundle) {
                            VAHelper.reportVideoError(bundle, crashedEx);
                        }
                    }
                }
                try {
                    // Takes the bundle under the lock and clears the shared field before notifying
                    // the activity and stopping it, so other threads stop seeing a bundle that is
                    // shutting down.
                    synchronized (mLiveVideo) {
                        VAHelper.VABundle bundle = mLiveVideo.mBundle;
                        if (null != bundle) {
                            mLiveVideo.mBundle = null;
                            mLiveVideo.onBundleDestoryed(bundle);
                            Thread.interrupted();
                            VAHelper.stop(bundle);
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The failure toast appears only for a non-zero result when the thread was not
                // cancelled and did not crash. A normal stop clears mVideoThread first and so
                // shows nothing.
                if (!crased && null != mVideoThread) {
                    if (result != 0) {
                        // 碰到致命错误了，那取消掉
                        final int failCode = result;

                        mLiveVideo.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mLiveVideo.isFinishing()) {
                                    mLiveVideo.onEnableIVRelatedViews(false);
                                    mLiveVideo.doCloseIVRelatedStream();
                                    Toast.makeText(mLiveVideo, String.format("%s", DisplayFilter.translate(mLiveVideo, failCode)),
                                            Toast.LENGTH_LONG).show();
                                    mLiveVideo.findViewById(android.R.id.progress).setVisibility(View.GONE);
                                    helperShowQuality();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

	/**
	 * Mirrors the record button state onto the landscape record button when one has been set.
	 */
	private void setRecordImageState(int[] state, boolean merge) {
        mRecord.setImageState(state, merge);
        if (null != mRecordLand) {
            mRecordLand.setImageState(state, merge);
        }
    }
}
