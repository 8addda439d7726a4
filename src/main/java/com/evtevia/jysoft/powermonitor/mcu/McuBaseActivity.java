/*
 * Shows the video of one remote unit and drives it over a media client: a background thread logs
 * in, an AsyncTask loads the resource tree, and a render thread keeps pulling stream steps into
 * the render view until it is told to stop. The render, talk and GPS threads are each tracked in a
 * field, and each loop runs only while its field is non-null, so a stop clears the field,
 * interrupts the thread and joins it. A subclass must call initLayout, then initMcu, then onLogin;
 * a successful login posts initResList and then onRend to the UI thread. Touch gestures become PTZ
 * turn or zoom commands, and double tap and the back key switch between a portrait layout and a
 * fullscreen landscape one. The device check service is sent "on" when a render thread starts, and
 * "off" on a broken channel or on destroy. The static mMC, sRoot and sHandler are shared by every
 * instance of this class.
 */
package com.evtevia.jysoft.powermonitor.mcu;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.AndroidApplication;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import uk.co.senab.photoview.gestures.OnGestureListener;
import uk.co.senab.photoview.gestures.VersionedGestureDetector;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.NetWorkUtil;
import com.evtevia.jysoft.powermonitor.service.UploadDeviceCheckService;
import com.melraro.channel.MC;
import com.melraro.client.DomainNode;
import com.melraro.client.DomainRoadSets;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.melraro.client.TSNode;
import com.melraro.va.StreamParam;
import com.melraro.va.TSRenderView;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Takes the scale/drag gesture callbacks itself (onDrag, onFling, onScale); these arrive only
 * through mScaleDragDetector, which gets touch events only when the render view is a TextureView.
 */
public class McuBaseActivity extends BaseActivity implements OnGestureListener {

    /**
     * Login target and credentials passed to MCHelper.login in onLogin; ADDRESS is also handed to
     * every render stream as its "fixed-address" parameter.
     */
    public static final String ADDRESS = Constants.HOST;
    public static final int PORT = 9988;
    public static final boolean FIXADDRESS = true;
    public static final String USER = "admin";
    public static final String PASSWORD = "";
    public static final String EPID = "system";
    /**
     * Resource index passed to startRend as resIdx, which selects the "IV" resource of the unit.
     */
    protected static final int REND_IDX = 0;
    protected static final String TAG = "MC";

    /**
     * Set to true only after the first successful login has posted onRend; onResume then restarts
     * playback whenever no thread is running, for example after the surface was destroyed and
     * stopRend ran.
     */
    boolean isFirstPlay = false;

    /**
     * Static, so one login serves every instance. It stays null until a login returns 0, and the
     * null checks in onRend, onTurn, onTalk and onListen turn those calls into no-ops before then.
     * onDestroy logs out and clears it.
     */
    public static MC mMC;

    /**
     * Root of the resource tree. On a platform server initResList queries only while this is null,
     * so a tree built by an earlier instance is reused until onDestroy clears it.
     */
    public static TSNode sRoot;
    /**
     * Runs on the HandlerThread created in initMcu and carries the delayed PTZ stop commands from
     * onFling and onScale; onDestroy quits its looper.
     */
    public static Handler sHandler;

    /**
     * Replaced in onCreate by the intent's "puid" extra, which makes it null when the extra is
     * absent. It names the unit for rendering, PTZ, talk and the upload service.
     */
    protected String REND_PUID = "201000000000000015";
    /**
     * Holds the login thread during login and the render thread afterwards; a non-null value makes
     * onLogin do nothing and makes onRend stop instead of start.
     */
    protected Thread mThread;       // 播放线程
    protected Thread mTalkThread;   // 对讲线程
    private View llControl;
    private View appBar;
    protected VAHelper.VABundle mBundle;        // 播放句柄
    protected VAHelper.VABundle mTalkBundle;    // 对讲音频接收句柄
    protected VAHelper.VABundle mGPSBundle;     // GPS 接收句柄
    protected TSRenderView mSurfaceView;    // 播放窗口
    protected ProgressDialog mProgressDlg;  // 进度对话框
    protected Thread mGPSThread;    // GPS

    protected boolean queryStorageCell;
    protected boolean queryStorager;
    protected boolean mRecording;
    /**
     * Path of the recording in progress, set when record starts and shown when it stops.
     */
    private String mRecordPath;

    protected AsyncTask<Integer, Integer, Integer> mTask;  // 异步查询资源树

    protected BroadcastReceiver mReceiver;

    private GestureDetector detector;
    private RockerView rockerViewLeft;
    private View llSpeed;
    private SeekBar speedBar;
    private TextView tvSpeed;
    private uk.co.senab.photoview.gestures.GestureDetector mScaleDragDetector;

    private long limitScale;
    private long limitDrag;
    Context mContext;

    /**
     * Lets the render thread show the mobile-data confirm dialog only once.
     */
    private boolean isFirst = true;
    /**
     * Mobile-data consent, set by the confirm button of either dialog; the render thread checks it
     * before it stops playback off Wi-Fi.
     */
    private boolean isAgree = false;

    private boolean isDrag = true;
    private boolean isScale = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are not inflated yet; they are looked up later in initMcu, so the subclass calls
        // initLayout and initMcu after this.
        super.onCreate(savedInstanceState);
        isFirstPlay = false;
        REND_PUID = getIntent().getStringExtra("puid");

        // Gives scale, drag and fling callbacks to this activity's onScale, onDrag and onFling.
        mScaleDragDetector = VersionedGestureDetector.newInstance(
                AndroidApplication.getContext(), this);

        // Tap detector whose only override is double tap, which switches between portrait with
        // controls and fullscreen landscape without them.
        detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // 获取当前屏幕方向
                int nOrientationMode = getRequestedOrientation();
                // Compares the requested orientation, not the current one, so any value other than
                // landscape (unspecified included) leads to landscape.
                if (nOrientationMode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    //当前为横屏，我们想切换为竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // These are the views found in initMcu; showing them again restores the
                    // controls that the landscape branch hides.
                    llControl.setVisibility(View.VISIBLE);
                    rockerViewLeft.setVisibility(View.VISIBLE);
                    appBar.setVisibility(View.VISIBLE);
                    llSpeed.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    //当前为竖屏，我们想切换为横屏
                    llControl.setVisibility(View.GONE);
                    rockerViewLeft.setVisibility(View.GONE);
                    appBar.setVisibility(View.GONE);
                    llSpeed.setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                // SimpleOnGestureListener returns false here, so the double tap is not reported as
                // consumed.
                return super.onDoubleTap(e);
            }
        });

    }

    @Override
    protected void onResume() {

        // onRend with no thread either starts playback or, if mMC is null, does nothing, so this
        // only resumes a stream that had been running.
        if (isFirstPlay && mThread == null)
            onRend();
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Registered through this and unregistered through mContext; both resolve to the same
        // process-wide LocalBroadcastManager.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Joins the render, talk and GPS threads before logout, so none of them keeps using mMC
        // after it is cleared.
        stopRend();
        if (mMC != null) {
            MCHelper.logout(mMC);
            mMC = null;
        }

        // Clearing the cached tree makes the next instance query it again.
        sRoot = null;
        // Needs initMcu to have run, since that is where sHandler is created; quitting drops any
        // PTZ stop still queued.
        sHandler.getLooper().quit();


        // Reports the unit as "off" to the upload service whenever the activity ends.
        Intent uploadIntent = new Intent(this, UploadDeviceCheckService.class);
        uploadIntent.putExtra("deviceId", REND_PUID);
        uploadIntent.putExtra("flag", "off");
        startService(uploadIntent);

        super.onDestroy();
    }

    //初始化
    protected void initLayout(int layId, Context context) {
        setContentView(layId);
        mContext = context;

    }

    /**
     * Needs a layout holding ll_control, toolbar_layout, ll_speed, rockerView_left, render,
     * seekbar and tv_speed. It is also the only place that creates sHandler.
     */
    public void initMcu() {
        // Starts the media client before onLogin can call MCHelper.login.
        MCHelper.startUp();

        llControl = findViewById(R.id.ll_control);
        appBar = findViewById(R.id.toolbar_layout);
        llSpeed = findViewById(R.id.ll_speed);
        rockerViewLeft = findViewById(R.id.rockerView_left);
        mSurfaceView = (TSRenderView) findViewById(R.id.render);

        speedBar = findViewById(R.id.seekbar);
        tvSpeed = findViewById(R.id.tv_speed);

        // Every progress change, including the setProgress call below, shows the value and stores
        // it as "mcu_speed"; onTurn later reads the bar's progress as PTZ speed.
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvSpeed.setText(progress + "");
                AppHelper.saveKeyValue("mcu_speed", progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Speed defaults to 40 when nothing is stored; the stored text is parsed back into the
        // bar.
        String speed = AppHelper.getKeyValue("mcu_speed", "40");

        tvSpeed.setText(speed);
        speedBar.setProgress(Integer.valueOf(speed));

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A broken channel only shows a toast and reports "off"; the render thread is left
                // to its own retry loop.
                if ("action_channel_broken".equals(intent.getAction())) {
                    Toast.makeText(mContext, "通道异常断开", Toast.LENGTH_SHORT).show();
                    Intent uploadIntent = new Intent(McuBaseActivity.this, UploadDeviceCheckService.class);
                    uploadIntent.putExtra("deviceId", REND_PUID);
                    uploadIntent.putExtra("flag", "off");
                    startService(uploadIntent);
                } else if ("action_receive_event".equals(intent.getAction())) {
                    String msgBody = intent.getStringExtra("extra_event_body");
                    TSEvent event = TSEvent.from(msgBody);
                    // Only unit online and offline events are sent on, re-broadcast locally with
                    // the event ID as the action and the parsed event as "extra_event".
                    if (event.mID.equals("E_PU_Online") || event.mID.equals("E_PU_Offline")) {
                        Intent itt = new Intent(event.mID);
                        itt.putExtra("extra_event", event);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(itt);
                    }
                } else if (intent.getAction().equals("action_mc_created")) {
                    intent.getIntExtra("extra_create_result", 0);
                }
            }
        };
        IntentFilter inf = new IntentFilter("action_channel_broken");
        inf.addAction("action_receive_event");
        inf.addAction("action_mc_created");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, inf);

        // One dialog serves login, resource loading and playback; each stage sets its message
        // before showing it.
        mProgressDlg = new ProgressDialog(mContext);
        mProgressDlg.setMessage("请稍等...");

        // The branch depends on the view's runtime type: a SurfaceView gets only the double-tap
        // detector, while a TextureView also gets the scale/drag detector that drives fling and
        // pinch PTZ.
        if (mSurfaceView instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) mSurfaceView;
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    // Stopping here joins the threads on the UI thread, so the render thread is
                    // gone before the surface goes away.
                    stopRend();
                }
            });
            surfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        } else if (mSurfaceView instanceof TextureView) {
            TSTextureView tv = (TSTextureView) mSurfaceView;
            TSTextureView.SurfaceTextureListenerAdapter mTSTextureListenerAdapter
                    = new TSTextureView.SurfaceTextureListenerAdapter() {
                @Override
                public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    stopRend();
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }
            };
            tv.registerSurfaceTextureListener(mTSTextureListenerAdapter);
            tv.setOpaque(false);
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Both detectors see every event, so a double tap and a fling or scale can be
                    // recognised from the same touch stream.
                    boolean result = false;
                    // Be doubly confirm to determine the gesture.
                    if (detector != null && detector.onTouchEvent(event)) {
                        result = true;
                    }
                    if (mScaleDragDetector != null && mScaleDragDetector.onTouchEvent(event)) {
                        result = true;
                    }
                    return result;
                }
            });
        }
        // A dedicated looper thread, so the delayed PTZ stops in onFling and onScale run off the
        // UI thread.
        HandlerThread ht = new HandlerThread("MediaCodecInitRelease");
        ht.start();
        sHandler = new Handler(ht.getLooper());
    }


    // 登录
    public void onLogin() {
        // Ignored while a login or render thread exists or once logged in, which prevents a second
        // login.
        if (mThread == null && mMC == null) {
            mProgressDlg.show();
            mThread = new Thread("LOGIN") {
                @Override
                public void run() {
                    // MCHelper.login fills the MC through this one-element array; mMC is set only
                    // when the result is 0.
                    MC[] mc = new MC[1];
                    try {
                        final int result = MCHelper.login(mContext, ADDRESS, PORT, USER,
                                PASSWORD, EPID, FIXADDRESS, mc);
                        if (result == 0) {
                            mMC = mc[0];
                        }
                        mProgressDlg.dismiss();
                        // Login is done: mThread is freed before onRend is posted, so onRend
                        // starts playback instead of stopping this thread.
                        mThread = null;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext,
                                        result == 0 ? "登录成功" : "登录未成功：" + result,
                                        Toast.LENGTH_LONG).show();

                                // On success the resource tree load starts first, then playback;
                                // isFirstPlay is set last so onResume can later restart it.
                                if (result == 0) {
                                    initResList();
                                    onRend();
                                    isFirstPlay = true;
                                }

                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Only this thread's own mark is cleared; the play thread that the
                        // posted onRend may have set by now is kept.
                        if (mThread == this) {
                            mThread = null;
                        }
                    }
                }
            };
            mThread.start();
        }
    }

    // 初始化资源树
    @SuppressLint("StaticFieldLeak")
    public void initResList() {
        // Runs on the AsyncTask executor; onPreExecute shows the progress dialog and onPostExecute
        // hides it and clears mTask.
        mTask = new AsyncTask<Integer, Integer, Integer>() {
            // Pages through a group's resources 400 at a time; count is in/out, holding the page
            // size in and the number returned out. With 1000 resources the pages return 400, 400
            // and 200 at offsets 0, 400 and 800, and the short page ends the loop. A non-zero
            // result also ends it and is returned.
            private int queryPuidRes(DomainNode group, MC mc) throws
                    InterruptedException, ParserConfigurationException, SAXException, IOException {
                int offset = 0;
                int[] count = new int[]{400};
                int result;
                do {
                    // Reset before each call, since the previous call replaced it with the number
                    // returned.
                    count[0] = 400;
                    result = group.queryPUIDRes(mc, offset, count);
                    if (result == 0) {
                        offset += count[0];
                    }
                } while (result == 0 && count[0] == 400);
                return result;
            }
            @Override
            protected Integer doInBackground(Integer... params) {
                try {
                    int result = 0;
                    // A platform server gets its domain tree built from domain roads; any other
                    // server is treated as a single unit that becomes the root.
                    if (mMC.isPlatform()) { // 平台
                        if (sRoot == null) {
                            publishProgress(0);

                            DomainNode root = new DomainNode();

                            DomainRoadSets drs = new DomainRoadSets();
                            result = MCHelper.getDomainRoad(mMC, drs);
                            if (result == 0) {
                                drs.format(root);
                                // Asks for up to 10000 peer units in one call; count reports how
                                // many came back.
                                PeerUnit[] puouts = new PeerUnit[10000];
                                int[] count = new int[]{10000};
                                result = root.queryPUIDSets(mMC, 0, count, puouts);
                                if (result == 0) {
                                    result = queryPuidRes(root, mMC);
                                }
                            }
                            // sRoot is set even when one of the queries above returned non-zero,
                            // so later calls skip the query.
                            sRoot = root;
                            Collection<TSNode> mCollection = sRoot.getChildren();
                            // Walks the tree recursively down to the InputVideo nodes.
                            findNode(mCollection);

                            publishProgress(1);
                        }
                    } else {    // 非平台，纯前端服务器即可
                        PeerUnit pu = new PeerUnit();
                        result = MCHelper.initPUID(pu, mMC);
                        // Stops before the resource query if the task was cancelled after the unit
                        // query.
                        if (result == 0 && !isCancelled()) {
                            result = MCHelper.initPURes(pu, mMC);
                        }
                        if (result == 0) {
                            sRoot = pu;
                        }
                    }
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDlg.setMessage("正在获取资源列表，请稍候...");
                mProgressDlg.show();
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                mProgressDlg.dismiss();
                mTask = null;

                if (result == 0) {
                }
            }
        };
        mTask.execute();
    }

    /**
     * Acts as a toggle: with a thread present it stops playback; otherwise it checks whether the
     * unit is online and starts a render thread.
     */
    public void onRend() {
        if (mThread != null) {
            stopRend();
        } else if (mMC != null) {

            PeerUnit[] out = new PeerUnit[1];
            try {
                // queryOnePU fills out[0]; on an exception it stays null and the offline toast
                // below is shown.
                MCHelper.queryOnePU(mMC, REND_PUID, out);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (out[0] != null && out[0].isOnline()) {

                mProgressDlg.setMessage("正在准备播放，请稍候...");
                mProgressDlg.show();

                // Off Wi-Fi, playback starts only after the user confirms mobile data, which also
                // records consent in isAgree; cancel closes the activity.
                if (!NetWorkUtil.isWifiConnected(getApplicationContext())) {
                    DialogHelper.getConfirmDialog(mContext, "您当前在使用流量播放", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mThread = startRend(REND_PUID, REND_IDX);
                            isAgree = true;

                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                } else {

                    mThread = startRend(REND_PUID, REND_IDX);
                }
            } else {
                Toast.makeText(mContext, "视频资源无法播放", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Each field is cleared before its thread is interrupted, so the loop sees null and exits and
     * its finally block skips the error toast. join then blocks the caller until the thread has
     * stopped its stream.
     */
    private void stopRend() {

        Thread t = mThread;

        if (t != null) {
            mThread = null;
            t.interrupt();//中断t线程
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        t = mTalkThread;
        if (t != null) {
            mTalkThread = null;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        t = mGPSThread;
        if (t != null) {
            mGPSThread = null;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the stream parameters and starts a render thread; the caller keeps the thread in
     * mThread, and the loop runs only while mThread is non-null.
     */
    private Thread startRend(String puid, int resIdx) {
        Thread t = new Thread("REND") {
            @Override
            public void run() {
                // Audio priority keeps stream stepping from being starved by ordinary threads.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                StreamParam sp = new StreamParam();
                sp.setInteger("stream-id", 0);
                sp.setBoolean("push-blank-buffers-on-stop", false);
                sp.setInteger("video-delay", 0);
                sp.setString("fixed-address", ADDRESS);
                // mBundle is written here and at each restart, so snapshot and record always use
                // the stream that is live now.
                mBundle = VAHelper.start(mContext, mSurfaceView, puid, "IV", resIdx, mMC, sp);

                // Reports the unit as "on" once the render thread has started the stream.
                Intent uploadIntent = new Intent(McuBaseActivity.this, UploadDeviceCheckService.class);
                uploadIntent.putExtra("deviceId", REND_PUID);
                uploadIntent.putExtra("flag", "on");
                startService(uploadIntent);

                int result = 0;
                try {
                    // Outer loop restarts the stream: after the inner loop ends through a non-zero
                    // step result or a parse, I/O or timeout exception, the stream is stopped,
                    // started again and left 1 s before stepping resumes.
                    do {
                        try {
                            while (mThread != null) {
                                result = VAHelper.nextStep(mBundle);
                                // A result of 4001 is not an error: the loop sleeps 3 ms and steps
                                // again.
                                if (result == 4001) {
                                    Thread.sleep(3);
                                    result = 0;
                                }
                                if (result != 0) {
                                    Log.w(TAG, "nextStep return : " + result);
                                    break;
                                }
                                // The progress dialog closes once the stream state reads 4; the
                                // check repeats every step, so a later restart never shows it
                                // again.
                                if (VAHelper.getState(mBundle) == 4) {
                                    mProgressDlg.dismiss();

                                }

                                // On a non-Wi-Fi network without the user's consent, the stream is
                                // stopped and reopened here once consent is given or Wi-Fi returns.
                                // The confirm dialog is shown at most once per activity
                                // because isFirst is never set back to true.
                                if (!NetWorkUtil.isWifiConnected(getApplicationContext())) {
                                    if (!isAgree) {
                                        VAHelper.stop(mBundle);
                                        if (isFirst) {
                                            isFirst = false;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogHelper.getConfirmDialog(mContext, "您当前在使用流量播放", "确定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            isAgree = true;
                                                            // Playback restarts on the play thread once consent
                                                            // is recorded.

                                                        }
                                                    }, "取消", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    }).show();
                                                }
                                            });
                                        }
                                        // Polls once a second until playback is stopped, consent
                                        // is given or Wi-Fi returns.
                                        while (mThread != null && !isAgree
                                                && !NetWorkUtil.isWifiConnected(getApplicationContext())) {
                                            Thread.sleep(1000);
                                        }
                                        // The stream stopped above is reopened only if playback
                                        // was not stopped while waiting.
                                        if (mThread != null) {
                                            mBundle = VAHelper.start(mContext, mSurfaceView, puid, "IV", resIdx, mMC, sp);
                                        }
                                    }
                                }
                            }
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        } catch (SAXException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                        }

                        VAHelper.stop(mBundle);
                        mBundle = VAHelper.start(mContext, mSurfaceView, puid, "IV", resIdx, mMC, sp);
                        // This sleep is where an interrupt from stopRend usually lands, ending
                        // both loops through the InterruptedException handler.
                        Thread.sleep(1000);
                    } while (mThread != null);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        VAHelper.stop(mBundle);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    mProgressDlg.dismiss();

                    // A non-null mThread means the thread ended without stopRend, such as an
                    // interrupt raised inside VAHelper; the toast shows the last step result.
                    if (mThread != null) {
                        final int fResult = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared on the UI thread so a later onRend starts a new thread
                                // instead of stopping this one.
                                mThread = null;
                                Toast.makeText(mContext, "播放异常：" + fResult, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    mBundle = null;
                }
            }
        };
        t.start();
        return t;
    }

    //载入到控制杆监听器 转向或者缩放
    public void onTurn(int direct, boolean isTurn) {
        if (mMC != null) {
            if (isTurn) {
                int speed = speedBar.getProgress();
                MCHelper.turnPTZ(mMC, REND_PUID, 0, direct, speed);
            } else {
                MCHelper.zoomPTZ(mMC, REND_PUID, 0, direct);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MCHelper.zoomPTZ(mMC, REND_PUID, 0, 0);

                    }
                }, 300);
            }


        }
    }

    /**
     * Toggles two-way talk: a running talk thread is stopped and joined, otherwise one starts with
     * audio-enable 3. It shares mTalkThread and mTalkBundle with onListen, so either call stops
     * whichever is running.
     */
    public void onTalk() {
        if (mTalkThread != null) {
            Thread t = mTalkThread;
            mTalkThread = null;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (mMC != null) {
            // The thread keeps its own reference to the MC, so it does not depend on mMC staying
            // set while it runs.
            final MC mc = mMC;
            mTalkThread = new Thread("Talk") {
                @Override
                public void run() {
                    StreamParam sp = new StreamParam();
                    sp.setInteger("audio-enable", 3);
                    mTalkBundle = VAHelper.startTalk(mContext, REND_PUID, "OA", 0, mc, sp);
                    int result = 0;
                    try {
                        while (mTalkThread != null) {
                            result = VAHelper.nextStep(mTalkBundle);
                            // 4001 is handled as in the render loop, with a 10 ms wait; any other
                            // non-zero result ends the session, since talk has no restart loop.
                            if (result == 4001) {
                                Thread.sleep(10);
                                result = 0;
                            }
                            if (result != 0) {
                                Log.w(TAG, "nextStep return : " + result);
                                break;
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
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            VAHelper.stop(mTalkBundle);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Runs talkError and the failure toast only when the session ended without
                        // stopTalk, onTalk or onListen stopping it.
                        if (mTalkThread != null) {
                            final int fResult = result;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTalkThread = null;
                                    talkError();
                                    Toast.makeText(mContext, "对讲未成功：" + fResult, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        mTalkBundle = null;
                    }
                }
            };
            mTalkThread.start();
        }
    }

    /**
     * The stop half of onTalk and onListen with no restart, leaving mTalkThread null so the next
     * onTalk or onListen starts a new session.
     */
    protected void stopTalk() {
        if (mTalkThread != null) {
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
     * Same loop as onTalk, but with audio-enable 2 in the stream parameters.
     */
    protected void onListen() {
        if (mTalkThread != null) {
            Thread t = mTalkThread;
            mTalkThread = null;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (mMC != null) {
            final MC mc = mMC;
            mTalkThread = new Thread("Talk") {
                @Override
                public void run() {

                    StreamParam sp = new StreamParam();
                    sp.setInteger("audio-enable", 2);
                    mTalkBundle = VAHelper.startTalk(mContext, REND_PUID, "OA", 0, mc, sp);
                    int result = 0;
                    try {
                        while (mTalkThread != null) {
                            result = VAHelper.nextStep(mTalkBundle);

                            if (result == 4001) {
                                Thread.sleep(10);
                                result = 0;
                            }
                            if (result != 0) {
                                Log.w(TAG, "nextStep return : " + result);
                                break;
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
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            VAHelper.stop(mTalkBundle);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (mTalkThread != null) {
                            final int fResult = result;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTalkThread = null;
                                    talkError();
                                    Toast.makeText(mContext, "对讲未成功：" + fResult, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        mTalkBundle = null;
                    }
                }
            };
            mTalkThread.start();
        }
    }

    /**
     * 截图，存入pm文件夹
     */
    protected void snapshot() {
        // Does nothing unless a stream is live; the path is shown as soon as the snap is posted to
        // the stream.
        if (mBundle != null) {
            String path = CommonUtil.createPmFile(".jpg").getPath();
            VAHelper.postSnap(mBundle, path);
            Toast.makeText(mContext, "截图已保存至" + path, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 录像，再点一次停止，存入pm文件夹
     */
    protected void record() {
        // With no live stream the call is ignored and the recording state stays as it is.
        if (mBundle == null) {
            return;
        }
        if (mRecording) {
            VAHelper.stopRecord(mBundle);
            mRecording = false;
            Toast.makeText(mContext, "录像已保存至" + mRecordPath, Toast.LENGTH_LONG).show();
        } else {
            mRecordPath = CommonUtil.createPmFile(".mp4").getPath();
            // Recording is marked active only when startRecord returns 0, so a failed start leaves
            // the next call trying to start again.
            mRecording = VAHelper.startRecord(mBundle, mRecordPath) == 0;
            Toast.makeText(mContext, mRecording ? "正在录像" : "录像未成功", Toast.LENGTH_LONG).show();
        }
    }

    //让子类复写
    public void talkError() {
        LogUtil.d("talkError1");
    }

    // 按下对讲按钮，通过 return 值指示下一次的触摸消息是否传给 View 处理。
    // 当按钮按下时， return false，则下一次触摸事件将传递给 默认对讲按钮，
    // 后者则保证正常对讲功能; 当按钮松开时，且已处于对讲状态时，return true，
    // 则阻止下一个事件传递给 对讲按钮，以免重复触发对讲。
    protected boolean pressSpeek(View v, MotionEvent event) {
        boolean result = true;
        final VAHelper.VABundle talk = mTalkBundle;
        final boolean enable = event.getAction() == MotionEvent.ACTION_DOWN;
        if (talk != null && (enable || event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL)) {
            int flag = enable ? 1 : 2;
            VAHelper.enableAudio(talk, flag);
            result = false;
        }
        return result;
    }



    //遍历资源树，找出所有的摄像头
    private void findNode(Collection<TSNode> mCollection) {
        Iterator<TSNode> it = mCollection.iterator();
        while (it.hasNext()) {
            TSNode node = it.next();
            String name = node.getName();
            if (node instanceof InputVideo) {
                name += " @@ "
                        + ((InputVideo) node).getPuid()
                        + " @@ 是InputVideo @@ 是否在线"
                        + ((InputVideo) node).isOnline();
            } else {
                Collection<TSNode> children = node.getChildren();
                findNode(children);
            }
        }
    }

    /**
     * Touches that no view consumed go only to the double-tap detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    // 手势检测

    @Override
    public void onDrag(float dx, float dy) {
    }

    /**
     * The larger velocity picks the axis, and a tie picks the vertical one. Horizontal sends 2 for
     * a negative velocity and -2 otherwise; vertical sends 1 for a negative velocity and -1
     * otherwise. For example, velocityX -800 and velocityY 300 give a turn with direct 2.
     */
    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        float absX = Math.abs(velocityX);
        float absY = Math.abs(velocityY);

        if (absX > absY) {
            if (velocityX < 0) {
                onTurn(2, true);
            } else {
                onTurn(-2, true);
            }
        } else {
            if (velocityY < 0) {
                onTurn(1, true);
            } else {
                onTurn(-1, true);
            }
        }

        // A turn with direct 0 is posted on sHandler 250 ms later, so each fling moves the camera
        // for a short time only.
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTurn(0, true);
            }
        }, 250);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        // A factor above 1 zooms with direct -1, below 1 with direct 1, and exactly 1 sends no
        // zoom; onTurn itself follows each zoom with zoom 0 after 300 ms.
        if (scaleFactor > 1) {
            onTurn(-1, false);
        }
        if (scaleFactor < 1) {
            onTurn(1, false);
        }
        // Like onFling, this also posts a turn with direct 0 after 250 ms, even when no zoom was
        // sent.
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTurn(0, true);
            }
        }, 250);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            // Back in landscape restores the portrait layout and consumes the key; in any other
            // orientation the default back handling runs.
            case KeyEvent.KEYCODE_BACK:
                //横竖屏切换
                int nOrientationMode = getRequestedOrientation();
                if (nOrientationMode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    //当前为横屏，我们想切换为竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    llControl.setVisibility(View.VISIBLE);
                    rockerViewLeft.setVisibility(View.VISIBLE);
                    appBar.setVisibility(View.VISIBLE);
                    llSpeed.setVisibility(View.VISIBLE);

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    ret = true;
                } else {
                    ret = super.onKeyDown(keyCode, event);
                }
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

}
