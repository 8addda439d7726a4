/*
 * Plays a live camera stream from an MCU server in an Android screen and lets the user control the
 * camera by touch. The flow runs from client setup in onCreate, to subclass calls of initLayout,
 * initMcu and initLogin, to the connect-state callback (connectStateCallback below). Once logged
 * in, that callback looks up the video channels of PUID and starts rendering channel resIdx on the
 * RenderView. RenderView status callbacks then close the progress dialog and start
 * UploadDeviceCheckService with flag "on"; errors and finishing send flag "off". Fling and pinch
 * gestures, the seek bar and the protected helpers (onTurn, talk, snapshot, record) turn into
 * RenderView and client calls.
 */
package com.evtevia.jysoft.powermonitor.mcu;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.ConnectStateCallback;
import com.selravia.sdk.callbacks.RenderCallback;
import com.selravia.sdk.mcuclient.MCUEntity;
import com.selravia.sdk.mcuclient.RenderView;
import com.selravia.sdk.net.CREvent;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.res.ClientNode;
import com.selravia.sdk.res.ClientRes;
import com.selravia.sdk.res.InputVideo;
import com.selravia.sdk.res.PeerUnit;
import com.selravia.sdk.resclient.AudioResUtils;
import com.selravia.sdk.utils.AudioPlayer;
import com.selravia.sdk.utils.OAManager;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.AndroidApplication;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import uk.co.senab.photoview.gestures.OnGestureListener;
import uk.co.senab.photoview.gestures.VersionedGestureDetector;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.NetWorkUtil;
import com.evtevia.jysoft.powermonitor.service.UploadDeviceCheckService;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Screen setup, touch handling and device control live here; a subclass supplies the layout
 * through initLayout and must call initMcu before the surface or login callbacks use the views. It
 * receives SDK error notices through notifyError and scale and fling gestures through the
 * photoview listener methods.
 */
public class McuCsBaseActivity extends BaseActivity implements MCUEntity.NotifyCallback, OnGestureListener{
    private static final int REQUEST_REND_VIDEO = 1000;
    private Context mContext;
    protected ProgressDialog mProgressDlg;
    private uk.co.senab.photoview.gestures.GestureDetector mScaleDragDetector;
    private MCUEntity.EventCallback eventCallback;
    private IntentFilter filter;


    /**
     * Set in initClient during onCreate and set to null in onStop when finishing, so initLogin,
     * talk and play must run between those points.
     */
    private MCUEntity client = null;

    private String STR_ADDR = Constants.HOST;

    private int PORT = 8866;

    private String PASSWORD = "";
    private String EPID = "system";
    private String USER_NAME = "admin";
    private String PUID = "151038401203177596";
    /**
     * Position in the channel list returned by getCameras; each playback path checks it against
     * the list size before calling get.
     */
    private int resIdx = 0;

    /**
     * Holds the direction code last sent by onTurn, so stopTrun stops the same movement that was
     * started.
     */
    private int mPtz;
    private RenderView mRenderView;
    private SurfaceHolder.Callback mSurfaceHolderCallback;

    /**
     * Login result handler registered in initClient; both branches post to the UI thread before
     * touching dialogs and views.
     */
    private ConnectStateCallback connectStateCallback = new ConnectStateCallback() {

        @Override
        public void onLine(int stateType) {
            // 登陆回调-上线
            Log.v(TAG, "MCU上线");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Closes the login dialog that initLogin created.
                    mProgressDlg.dismiss();
                    ToastUtil.showToast("登陆成功");

                    // Off Wi-Fi, playback waits for the user to confirm in a dialog; on Wi-Fi it
                    // starts at once in the else branch with the same steps.
                    if (!NetWorkUtil.isWifiConnected(getApplicationContext())) {
                        DialogHelper.getConfirmDialog(mContext, "您当前在使用流量播放", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same playback sequence as surfaceCreated: register callbacks,
                                // look up the channels of PUID, and render channel resIdx if it is
                                // online.
                                client.setNotifyCallback(McuCsBaseActivity.this);
                                mRenderView.setCallback(mRenderCallback);
                                ArrayList<InputVideo> cameras = getCameras(PUID);
                                // A null list (lookup failed) or an empty list with resIdx 0
                                // returns here without a message.
                                if (cameras == null || resIdx >= cameras.size())
                                    return;
                                InputVideo inputVideo = cameras.get(resIdx);
                                if (inputVideo.online()) {
                                    // 展示进度提示框
                                    mProgressDlg = new ProgressDialog(McuCsBaseActivity.this);
                                    mProgressDlg.setMessage("正在准备播放，请稍候...");
                                    mProgressDlg.show();
                                    // 播放RenderView，渲染回调获取当前资源的状态
                                    mRenderView.rend(inputVideo);
                                    initAudioRes(inputVideo);
                                    // 获取当前PTZ的速度，如有需要，设置速度条。mRenderView.getPtzSpeed()为当前渲染的摄像头资源播放的PTZ速度，部分情况下PTZ没有速度，返回值为-1.
                                    int speed = mRenderView.getPtzSpeed();
                                    // A speed of -1 means the channel reports no PTZ speed, so the
                                    // bar keeps its value. Otherwise setProgress also fires the
                                    // seek bar listener, which sends the same speed back through
                                    // setPtzSpeed.
                                    if (speed != -1) {
                                        seekBar.setProgress(speed);
                                        tvSpeed.setText(speed + "");
                                    }
                                } else {
                                    // No new dialog was made on this path, so this only closes an
                                    // earlier one if present.
                                    if (mProgressDlg != null) {
                                        mProgressDlg.dismiss();
                                    }
                                    ToastUtil.showToast("设备不在线");
                                }
                            }
                        }, "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the data-usage prompt leaves the screen instead of
                                // playing.
                                finish();
                            }
                        }).show();
                    } else {
                        // Wi-Fi path; these steps match the confirm handler above.
                        client.setNotifyCallback(McuCsBaseActivity.this);
                        mRenderView.setCallback(mRenderCallback);
                        ArrayList<InputVideo> cameras = getCameras(PUID);
                        if (cameras == null || resIdx >= cameras.size())
                            return;
                        InputVideo inputVideo = cameras.get(resIdx);
                        if (inputVideo.online()) {
                            // 展示进度提示框
                            mProgressDlg = new ProgressDialog(McuCsBaseActivity.this);
                            mProgressDlg.setMessage("正在准备播放，请稍候...");
                            mProgressDlg.show();
                            // 播放RenderView，渲染回调获取当前资源的状态
                            mRenderView.rend(inputVideo);
                            initAudioRes(inputVideo);
                            // 获取当前PTZ的速度，如有需要，设置速度条。mRenderView.getPtzSpeed()为当前渲染的摄像头资源播放的PTZ速度，部分情况下PTZ没有速度，返回值为-1.
                            int speed = mRenderView.getPtzSpeed();
                            if (speed != -1) {
                                seekBar.setProgress(speed);
                                tvSpeed.setText(speed + "");
                            }
                        } else {
                            if (mProgressDlg != null) {
                                mProgressDlg.dismiss();
                            }
                            ToastUtil.showToast("设备不在线");
                        }
                    }
                }
            });
        }

        @Override
        public void onError(int statusCode, int errorCause) {
        }

        @Override
        public void offLine(int stateType) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The offLine state shows a login-failed toast after closing the login dialog.
                    mProgressDlg.dismiss();
                    ToastUtil.showToast("登陆失败");
                }
            });
        }

    };
    private View llControl;
    private View llSpeed;
    private View appBar;
    private SeekBar seekBar;
    private TextView tvSpeed;
    private GestureDetector detector;
    private boolean isDrag = true;
    private boolean isScale = true;
    private RockerView rockerViewLeft;
    private CheckBox mCbTalk;
    private boolean mIsChecked;
    /**
     * True between a record call whose RenderView.record returned 0 and the next record call.
     */
    protected boolean mRecording;
    /**
     * Kept so the stop branch of record can report where the file went.
     */
    private String mRecordPath;
    /**
     * 渲染回调。
     */
    private RenderCallback mRenderCallback = new RenderCallback() {
        @Override
        public int onStatusFetched(ClientRes res, byte status, int errMsg) {
            // Only statuses 5 and 6 are handled; any other status falls through to return 0.
            if (status == 5 || status == 6) {
                // 开始渲染，获取分辨率，跟随播放器设置宽高比例显示RenderView
                int[] size = new int[2];
                ((InputVideo) res).getSize(size);
                int width = size[0];
                int height = size[1];
                // Passes the frame size from getSize to the view, so it can match its aspect to
                // the stream.
                mRenderView.setResName(res.puid(), res.resIndex, width, height);

                // Status 6 also closes the "preparing playback" dialog and starts
                // UploadDeviceCheckService with flag "on" for this PUID; notifyError and onStop
                // send "off".
                if (status == 6) {
                    // 注册后回调状态，删除progressDialog
                    mProgressDlg.dismiss();
                    // 启动服务，用来上传视频设备效果指标

                    Intent intent = new Intent(McuCsBaseActivity.this, UploadDeviceCheckService.class);
                    intent.putExtra("deviceId", PUID);
                    intent.putExtra("flag", "on");
                    startService(intent);
                }

            }

            // The same 0 is returned for every status.
            return 0;
        }

        @Override
        public void onProcessFetched(int process) {
            // 播放进度回调。
            Log.d(TAG, " 当前已播放比例=" + process);
            if (process == 100) {
                Log.d(TAG, "视频播放完毕");
            }
        }
    };
    private long limitScale;
    private long limitDrag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty "puid" extra replaces the default device id before any lookup uses PUID.
        String puid = getIntent().getStringExtra("puid");
        if (!TextUtils.isEmpty(puid)) {
            PUID = puid;
        }

        // 初始化MCU客户端
        initClient();

        // The scale/drag detector reports to this activity's onScale, onFling and onDrag; the
        // touch listener set up in initMcu feeds it together with the double-tap detector.
        mScaleDragDetector = VersionedGestureDetector.newInstance(AndroidApplication.getContext(), this);
        detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A first double tap usually finds an orientation other than landscape and so goes
                // full-screen landscape; the next one returns to portrait and shows the controls
                // again.
                int requestedOrientation = getRequestedOrientation();
                if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    //竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    llControl.setVisibility(View.VISIBLE);
                    rockerViewLeft.setVisibility(View.VISIBLE);
                    appBar.setVisibility(View.VISIBLE);
                    llSpeed.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    llControl.setVisibility(View.GONE);
                    rockerViewLeft.setVisibility(View.GONE);
                    appBar.setVisibility(View.GONE);
                    llSpeed.setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                // The result of the base listener is returned, so the tap is reported the way
                // SimpleOnGestureListener would report it.
                return super.onDoubleTap(e);
            }
        });
    }
    /**
     * Also stores the context that the onLine callback passes to DialogHelper, so it must run
     * before login completes.
     */
    protected void initLayout(int layId, Context context) {
        setContentView(layId);
        mContext = context;
    }

    /**
     * 登陆
     */
    protected void initLogin() {
        // Stops before touching the client if no host is set.
        if (STR_ADDR == null) {
            Toast.makeText(this, "请先修改平台地址", Toast.LENGTH_SHORT).show();
            return;
        }

        // Logging out first lets notifyError call this again to start a fresh session rather than
        // stacking a second login.
        client.logout();

        // The result arrives later through connectStateCallback; onLine and offLine dismiss the
        // progress dialog created at the end of this method, so it must exist before either fires.
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.addr = STR_ADDR;
        loginInfo.port = PORT;
        loginInfo.user = USER_NAME;
        loginInfo.password = PASSWORD;
        loginInfo.epid = EPID;
        loginInfo.isFixAddr = true;
        client.onlyLogin(loginInfo);

        // 展示进度提示框
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setMessage("正在登陆请稍等...");
        mProgressDlg.show();
    }

    /**
     * 初始化MCU相关
     */
    protected void initMcu() {
        // Looks up every view that the callbacks, gestures and onKeyDown later use without null
        // checks.
        llControl = findViewById(R.id.ll_control);
        appBar = findViewById(R.id.toolbar_layout);
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        llSpeed = findViewById(R.id.ll_speed);
        rockerViewLeft = ((RockerView) findViewById(R.id.rockerView_left));
        mRenderView = (RenderView) findViewById(R.id.render);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
        // Rendering is tied to the surface lifetime: it stops when the surface is destroyed and
        // starts again when it is re-created, as long as the client is already logged in.
        mSurfaceHolderCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // 停止渲染
                mRenderView.stopRend();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // If login is not finished yet, playback is left to onLine, so whichever of the
                // surface and the login arrives last starts the stream.
                if (client.isLogined()) {
                    client.setNotifyCallback(McuCsBaseActivity.this);
                    mRenderView.setCallback(mRenderCallback);
                    //PUID获取到子通道列表
                    ArrayList<InputVideo> cameras = getCameras(PUID);
                    // Same guard as in onLine: a failed lookup or too few channels ends here
                    // quietly.
                    if (cameras == null || resIdx >= cameras.size()) {
                        return;
                    }

                    InputVideo inputVideo = cameras.get(resIdx);
                    // An offline channel gets a toast and no rendering.
                    if (inputVideo.online()) {
                        // 展示进度提示框
                        mProgressDlg = new ProgressDialog(McuCsBaseActivity.this);
                        mProgressDlg.setMessage("正在准备播放，请稍候...");
                        mProgressDlg.show();
                        // 播放RenderView，渲染回调获取当前资源的状态
                        mRenderView.rend(inputVideo);
                        initAudioRes(inputVideo);
                        // 获取当前PTZ的速度，如有需要，设置速度条。mRenderView.getPtzSpeed()为当前渲染的摄像头资源播放的PTZ速度，部分情况下PTZ没有速度，返回值为-1.
                        int speed = mRenderView.getPtzSpeed();
                        if (speed != -1) {
                            seekBar.setProgress(speed);
                            tvSpeed.setText(speed + "");
                        }
                    } else {
                        if (mProgressDlg != null) {
                            mProgressDlg.dismiss();
                        }
                        ToastUtil.showToast("设备不在线");
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        };
        // The render view's holder calls the callback above whenever the surface is created or
        // destroyed.
        mRenderView.getHolder().addCallback(mSurfaceHolderCallback);


        // Both detectors see every event because |= evaluates each call. The touch counts as
        // handled if either detector consumed it.
        mRenderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (detector != null) {
                    result |= detector.onTouchEvent(event);
                }
                if (mScaleDragDetector != null) {
                    result |= mScaleDragDetector.onTouchEvent(event);
                }
                return result;
            }
        });

        // Progress goes straight to the PTZ speed, whether the user dragged the bar or code called
        // setProgress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mRenderView.setPtzSpeed(progress);
                tvSpeed.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * 初始化MCU
     */
    private void initClient() {
        // The client comes from MCUEntity.getInstance and gets stream type and resolution settings
        // before any login.
        client = MCUEntity.getInstance(getApplicationContext());
        // 流类型：实时流
        client.setStreamType("REALTIME");
        // 分辨率
        client.setResolution("CIF");

        // Hardware acceleration and the 50 ms delay are set only on API level 16 and up; older
        // devices keep the client defaults.
        if (Build.VERSION.SDK_INT >= 16) {
            client.setHWAccelerationEnable(true);
            // 延迟毫秒数
            client.setDelayMillis(50);
        }

        // Server events are posted to the UI thread; only online and offline events whose source
        // is this PUID show a toast.
        eventCallback = new MCUEntity.EventCallback() {
            @Override
            public void onEventCallback(MCUEntity qcr, final CREvent event) {
                try {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            StringBuffer sBuffer = new StringBuffer();
                            sBuffer.append("接收到了事件，ID：");
                            sBuffer.append(event.id);
                            sBuffer.append("\t事件源：");
                            sBuffer.append(event.srcID);
                            sBuffer.append("\t事件类型：");
                            sBuffer.append(event.resType);

                            // Compares with the constant strings first and checks that the source
                            // matches PUID, so events from other devices are ignored.
                            if (event.id.equals("EVT_PU_Online") && PUID.equals(event.srcID)) {
                                // 设备上线相应处理。
                                Toast.makeText(McuCsBaseActivity.this, "设备上线", Toast.LENGTH_LONG).show();
                            } else if (event.id.equals("EVT_PU_Offline") && PUID.equals(event.srcID)) {
                                // 设备下线相应处理。
                                Toast.makeText(McuCsBaseActivity.this, "设备下线", Toast.LENGTH_LONG).show();
                            }

                            if (event.id.equals("EVT_CU_Online")) {
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        // Login results and server events reach this activity through these callbacks.
        client.setEventCallback(eventCallback);

        // 登陆结果回调
        client.setConnectStateCallback(connectStateCallback);
        // 是否开启声音
        AudioResUtils.enableSpeeker(true);
    }

    /**
     * 初始化音频
     *
     * @param inputVideo
     */
    private void initAudioRes(InputVideo inputVideo) {

        // 自定义音频播放回调，播放异常的处理。
        AudioPlayer.AudioPlayerCallback mAudioPlayerCallback = new AudioPlayer.AudioPlayerCallback() {
            @Override
            public int onPlayError(AudioPlayer ap, int error) {
                // Playback errors are ignored; returning 0 takes no further action.
                return 0;
            }
        };

        // 自定义声音渲染的回调。
        OAManager.OAManagerRenderCallback mOaManagerCallback = new OAManager.OAManagerRenderCallback() {
            @Override
            public int onRendError(OAManager oam, int errorType) {
                return 0;
            }

            @Override
            public long getLatestTimestamp() {
                // Reports the current wall-clock time in milliseconds as the latest timestamp each
                // time it is asked.
                return new Date().getTime();
            }
        };

        // Called after each rend, so audio follows the channel that is currently playing.
        client.initAudioResource(inputVideo, mAudioPlayerCallback, mOaManagerCallback);
    }


    @Override
    public void notifyError() {
        // On an error notice: close any dialog, uncheck the talk box, stop rendering, log in
        // again, then send "off" to the upload service. A successful re-login brings playback back
        // through onLine.
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }

        if(mCbTalk != null){
            mCbTalk.setChecked(false);
        }

        mRenderView.stopRend();
        // 重新登陆
        initLogin();

        // 停止上传服务
        Intent intent = new Intent(McuCsBaseActivity.this, UploadDeviceCheckService.class);
        // Same "deviceId"/"flag" extras as the "on" intent in the render callback, so the service
        // can match start and stop.
        intent.putExtra("deviceId", PUID);
        intent.putExtra("flag", "off");
        startService(intent);
    }


    /***以下为Activity的生命周期***/
    @Override
    protected void onResume() {
        // handleTalk runs only when the last talk() call was checked. mIsChecked is not changed
        // here or in onPause, so each pause/resume pair calls it twice.
        super.onResume();
        // 是否对讲。
        if (mIsChecked) {
            client.handleTalk();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 关闭前，关闭掉对讲会话。
        if (mIsChecked) {
            client.handleTalk();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 页面结束时登出
        if (isFinishing()) {
            // Runs only when the screen is finishing. The event callback is cleared before logout,
            // and the client is nulled so this block runs once.
            if (client != null) {
                client.setEventCallback(null);
                client.logout();
                client = null;

                // 停止上传服务
                Intent intent = new Intent(McuCsBaseActivity.this, UploadDeviceCheckService.class);
                intent.putExtra("deviceId", PUID);
                intent.putExtra("flag", "off");
                startService(intent);
            }
        }
    }

    /**
     * 云台左右转动，方向键输入
     * 上-0 下-1 左-2 右-3 放大-4 缩小-5
     */
    protected void onTurn(int id){
        // Stays -1 for an id outside 0–5, which shows the no-PTZ toast below.
        int ptz = -1;
        // Ids 0 and 1 send codes 1 and 0; ids 2 to 5 are sent unchanged. Each case stores the code
        // it sent in mPtz, with a fixed 1000L argument.
        switch (id) {
            // 上
            case 0:
                ptz = mRenderView.turnPtz(1, 1000L);
                mPtz = 1;
                break;
            // 下
            case 1:
                ptz = mRenderView.turnPtz(0, 1000L);
                mPtz = 0;
                break;
            // 左
            case 2:
                ptz = mRenderView.turnPtz(2, 1000L);
                mPtz = 2;
                break;
            // 右
            case 3:
                ptz = mRenderView.turnPtz(3, 1000L);
                mPtz = 3;
                break;
            // 放大
            case 4:
                ptz = mRenderView.turnPtz(4, 1000L);
                mPtz = 4;
                break;
            // 缩小
            case 5:
                ptz = mRenderView.turnPtz(5, 1000L);
                mPtz = 5;
                break;
        }

        // 如果运行这一行，表示没有找到当前播放的视频相关的云台资源。
        if (ptz == -1) {
            // A -1 from turnPtz, or an unknown id, shows this toast.
            Toast.makeText(this, "无云台资源", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops whatever code mPtz holds; before any onTurn call that is the field default 0.
     */
    protected void stopTrun(){
        mRenderView.stopTurnPtz(mPtz);
    }

    /**
     * 对讲
     * @param isChecked
     */
    protected void talk(boolean isChecked, CheckBox cbTalk) {
        // Stores the state that onResume and onPause check, and the box that notifyError unchecks.
        mIsChecked = isChecked;
        this.mCbTalk = cbTalk;

        // Called the same way for checked and unchecked, so the client decides the talk state.
        client.handleTalk();
    }

    /**
     * 截图，存入pm文件夹
     */
    protected void snapshot() {
        // The file is created before the call, and the callback may come off the UI thread, so the
        // toast is posted back to it.
        mRenderView.snapshot(CommonUtil.createPmFile(".jpg").getPath(), new RenderView.TakePictureCallback() {
            @Override
            public void onTakePicture(final String path) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast("截图已保存至" + path);
                    }
                });
            }
        });
    }

    /**
     * 录像，再点一次停止，存入pm文件夹
     */
    protected void record() {
        // Toggles: a call while recording stops and reports the saved path; otherwise a new .avi
        // file is started.
        if (mRecording) {
            mRenderView.stopRecord();
            mRecording = false;
            ToastUtil.showToast("录像已保存至" + mRecordPath);
        } else {
            mRecordPath = CommonUtil.createPmFile(".avi").getPath();
            // Recording counts as started only when record returns 0; any other value leaves
            // mRecording false, so the next call tries again.
            mRecording = mRenderView.record(mRecordPath, 3600) == 0;
            ToastUtil.showToast(mRecording ? "正在录像" : "录像未成功");
        }
    }

    protected void play(){
        // 手动播放与停止
        client.handlePlay();
    }

    /**
     * 获取设备下的视频通道列表，获取失败时返回null。
     */
    private ArrayList<InputVideo> getCameras(String parent) {
        // Fetches the device's resources through the global client; a non-zero return code gives
        // null.
        PeerUnit father = new PeerUnit();
        father.mPuid = parent;
        int nRet = father.getPeerUnitRes(GlobalHelper.getClient());
        ArrayList<InputVideo> result = null;
        if (nRet == 0) {
            ArrayList<ClientNode> children = father.getChildren("IV");
            // Every "IV" child is cast to InputVideo. No children gives an empty list, which
            // callers treat like a missing channel.
            result = new ArrayList<InputVideo>(children.size());
            for (ClientNode c : children) {
                result.add((InputVideo) c);
            }
        }
        return result;
    }

    /**
     * Touches outside the render view go only to the double-tap detector, so full-screen toggling
     * works there but PTZ gestures do not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return detector.onTouchEvent(ev);
    }

    @Override
    public void onDrag(float dx, float dy) {
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        // The stronger axis decides the direction. For example, vx = -800 and vy = 200 give |vx| >
        // |vy| with vx negative, so onTurn(3) runs.
        float absX = Math.abs(velocityX);
        float absY = Math.abs(velocityY);

        // A tie (|vx| == |vy|) takes the vertical branch.
        if (absX > absY) {
            if (velocityX < 0) {
                onTurn(3);
            } else {
                onTurn(2);
            }
        } else {
            if (velocityY < 0) {
                onTurn(0);
            } else {
                onTurn(1);
            }
        }
        // Stops right after starting, so each fling gives one short movement.
        stopTrun();
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {

        // A factor of 1.2 zooms with onTurn(4) and 0.8 with onTurn(5). Exactly 1 sends no command,
        // but stopTrun still runs with the previous mPtz.
        if (scaleFactor > 1) {
            onTurn(4);
        }
        if (scaleFactor < 1) {
            onTurn(5);
        }

        stopTrun();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Back first leaves landscape full screen; only in portrait does it reach the default
            // handling.
            case KeyEvent.KEYCODE_BACK:
                int requestedOrientation = getRequestedOrientation();
                // Same steps as the portrait branch of onDoubleTap.
                if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                    //竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    llControl.setVisibility(View.VISIBLE);
                    rockerViewLeft.setVisibility(View.VISIBLE);
                    appBar.setVisibility(View.VISIBLE);
                    llSpeed.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // Returning true consumes the key, so the screen stays open.
                    result = true;
                }else{
                    // Non-landscape back presses use the base activity behaviour.
                    result = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }
}
