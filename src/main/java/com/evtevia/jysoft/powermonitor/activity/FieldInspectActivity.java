/*
 * Drives the on-site supervision screen for one task. It shows the linked work's details, lets the
 * supervisor start the inspection, rate five appraisal items, write peccancy and praise notes,
 * attach photos or recordings, and end the inspection. The task's status (1 to 5) decides in
 * initTask which controls are editable and what the toolbar button does; setArrived and left move
 * the status to 2 and 4 on the server and then call initTask again. Attachments become local rows
 * through saveFile, are merged with the server's file list in initFiles, and upload outcomes
 * return through MyBroadcastReceiver. Notes typed in status 2 or 3 are kept as drafts keyed by
 * work id and saved through AppHelper after every edit.
 */
package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.ImageGridAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooserManager;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.evtevia.jysoft.powermonitor.base.util.SoundMeter;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.AppraiseBean;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.bean.UserBean;
import com.evtevia.jysoft.powermonitor.component.BottomDatePicker;
import com.evtevia.jysoft.powermonitor.component.ScrollEditText;
import com.evtevia.jysoft.powermonitor.database.TaskDao;
import com.evtevia.jysoft.powermonitor.util.AddressUtil;
import com.evtevia.jysoft.powermonitor.util.MapUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * ImageGridAdapter.ImageGridListener routes the grid's add tile to onAddAction.
 * ChooserManager.OnChooseCallBack routes album picks to onChoosed. The callback is registered in
 * onCreate and removed in onDestroy, and that pairing must be kept so the shared ChooserManager
 * drops this instance.
 */
public class FieldInspectActivity extends BaseActivity implements ImageGridAdapter.ImageGridListener, ChooserManager.OnChooseCallBack {

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. The chooser uses
     * its own codes 111 (images) and 112 (videos), which come back through onChoosed instead and
     * must not overlap with these.
     */
    private static final int REQUEST_CODE_SCAN_QRCODE = 22;
    private static final int REQUEST_CODE_SELECT_WORKER = 23;
    private static final int REQUEST_TAKE_PHOTO = 3;


    /**
     * Local attachment store. saveFile inserts rows with type 2 and category 2, and initFiles
     * queries with the same pair, so both places must change together.
     */
    private TaskDao taskDao = new TaskDao(AppApplication.getContext());

    private TextView placeNameTv, tvLocation;
    private TextView workNoTv;
    private TextView workerNameTv;
    private TextView orgNameTv;
    private TextView workerOrgNameTv;
    private TextView workerContentTv;
    private TextView editBtn;
    private ProgressDialog waitingDlg = null;
    private GridView filesGridView;
    /**
     * Merged list of local and server attachments. initFiles rebuilds it on a worker thread and
     * then hands it to the grid adapter on the UI thread.
     */
    private List<TaskDataBean> taskDatas = null;
    private ImageGridAdapter imageGridAdapter;
    private ScrollView scrollView;
    private LinearLayout llEdit, llInfo;

    private File imgFile;
    private View actionView;
    private TextView changeStatusBtn;
    private RatingBar starRatingBar;
    private RatingBar rbField1;
    private RatingBar rbField2;
    private RatingBar rbField3;
    private RatingBar rbField4;
    private RatingBar rbField5;
    private ScrollEditText peccancyEdit;
    private ScrollEditText praiseEdit;
    private SupervisionTaskBean taskBean;
    private AlertDialog recordDlg;
    private Button recordBtn;
    private ImageView recordStatusIv;
    private TextView msgTv;
    /**
     * Recording state machine: 0 idle, 1 recording, 2 finished and waiting for upload. record,
     * stopRecord, startRcdPlaying and cancelRecord all branch on it.
     */
    private int recordStatus = 0;
    /**
     * Counts timer ticks, not measured seconds. The first tick fires at once, so a take stopped
     * after about 1.5 s has ticked at 0 and 1 and holds 2 here.
     */
    private int recordSeconds = 0;
    private Timer recordTimer;

    /**
     * Draft peccancy text per work id. It is loaded in onCreate, written back under the "peccancy"
     * key after each edit while the task is in status 2 or 3, and removed by left once the task is
     * submitted.
     */
    private Map<String, Object> peccancyMap;

    /**
     * Works like peccancyMap for praise text, but it is saved under the key " praise" with its
     * leading space. onCreate, the praise watcher and left all use that exact spelling, and
     * changing only one of them would lose the drafts.
     */
    private Map<String, Object> praiseMap;


    /**
     * Set by playAudio once the player starts and cleared by stopRcdPlaying, which does nothing
     * while this is false.
     */
    private boolean isRcdPlaying = false;

    private MediaPlayer mMediaPlayer = null;

    private SoundMeter recorder = null;

    /**
     * Receives the "pic.committed" broadcast for the whole life of the activity, from registration
     * in onCreate to unregistration in onDestroy.
     */
    private MyBroadcastReceiver mMyBroadcastReceiver;

    /**
     * Views of the edit dialog built in editInspectTask. onActivityResult writes scan and
     * worker-selection results into them, so they stay null until that dialog has been opened at
     * least once.
     */
    private AppCompatEditText placeEdit, workNoEdit, workerNameEdit, addressEdit, planDateEdit,edtLocation;
    private TextView selectUserBtn, scanQRCodeBtn;
    /**
     * Work and worker ids used by the edit dialog. editInspectTask seeds them from taskBean, and a
     * QR scan or worker pick overwrites them before the confirm button sends them.
     */
    private String workId;
    private String workerUid;
    private String workerOrgId;

    /**
     * Handles upload progress reports. The "type" extra selects the outcome: types 0, 1 and 4
     * close the waiting dialog opened by initDialog, while types 2 and 3 leave it as it is.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0, which is handled as a failed upload.
            int type = intent.getIntExtra("type", 0);
            switch (type) {
                // On success the grid is reloaded through initFiles so it matches the database
                // after the upload.
                case 1:
                    initFiles();
                    ToastUtil.showToast("上传成功！");
                    dismissWaitingDlg();
                    break;
                case 0:
                    ToastUtil.showToast("上传失败，请重新上传！");
                    dismissWaitingDlg();
                    break;
                // One named file failed. Only that file is reported, and the waiting dialog stays
                // open.
                case 2:
                    String fileName = intent.getStringExtra("fileName");
                    ToastUtil.showToast(fileName + "上传失败，请重新上传！");
                    break;
                // Refreshes the grid only, with no message and no change to the dialog.
                case 3:
                    initFiles();
                    break;
                // The network is too poor to finish. The user is told to reopen the app on a
                // better network so the upload completes, and the waiting dialog is closed.
                case 4:

                    DialogHelper.getMessageDialog(FieldInspectActivity.this, "当前网络环境不好，无法完成上传，请到网络好的环境中打开APP，自动完成上传。", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    dismissWaitingDlg();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The order here matters. The draft maps must exist before initView attaches the text watchers
     * and before initData fills the edit boxes, and taskBean must be set before initData, which
     * finishes the activity when it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feild_inspect);
        String praise = AppHelper.getKeyValue(" praise");
        praiseMap = MapUtils.transStringToMap(praise);
        String peccancy = AppHelper.getKeyValue("peccancy");
        peccancyMap = MapUtils.transStringToMap(peccancy);
        // Action of the upload-result broadcast handled by MyBroadcastReceiver.
        IntentFilter intentFilter = new IntentFilter("com.evtevia.jysoft.powermonitor.pic.committed");
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        registerReceiver(mMyBroadcastReceiver, intentFilter);
        ChooserManager.getInstance(this).addOnChooseCallBack(this);
        // A task passed in the intent takes priority. Otherwise the task held in
        // AppApplication.locServiceInspectTask is used; if that is null, initData closes the
        // screen.
        if (getIntent().hasExtra("inspectTaskBean")) {
            taskBean = (SupervisionTaskBean) getIntent().getSerializableExtra("inspectTaskBean");
        } else {
            //从工作中进入现场监察
            taskBean = AppApplication.locServiceInspectTask;
        }
        // Restores the camera output path when the activity is recreated while the camera is open.
        // Without it, the REQUEST_TAKE_PHOTO branch of onActivityResult would read a null imgFile.
        if (savedInstanceState != null && savedInstanceState.getString("imgFile") != null) {
            imgFile = new File(savedInstanceState.getString("imgFile"));
        }
        initView();
        initData();

        // Only the recording and playback methods use the recorder.
        recorder = new SoundMeter(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera output path so that onCreate can restore it.
        if (imgFile != null) {
            outState.putString("imgFile", imgFile.getAbsolutePath());
        }
    }

    /**
     * Shows a non-cancellable wait while photos upload. MyBroadcastReceiver or onStop closes it
     * through dismissWaitingDlg.
     */
    private void initDialog() {
        waitingDlg = DialogHelper.getWaitDialog(this, "正在上传图片，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the getIntent calls below read the new extras rather than
        // the ones from onCreate.
        setIntent(intent);
        if (getIntent().hasExtra("inspectTaskBean")) {
            taskBean = (SupervisionTaskBean) getIntent().getSerializableExtra("inspectTaskBean");
        } else {
            //从工作中进入现场监察
            taskBean = AppApplication.locServiceInspectTask;
        }
        // Only initData runs again; the views, receiver and chooser callback from onCreate are
        // reused.
        initData();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen closes any wait dialog and stops playback. A later broadcast that
        // calls dismissWaitingDlg then finds null and does nothing.
        dismissWaitingDlg();
        stopRcdPlaying();
    }

    /**
     * Clearing the field after dismissing makes repeated calls from request callbacks, onStop and
     * the receiver harmless.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Binds the views and installs listeners once. Enabled states, texts and button actions that
     * depend on status are applied later by initTask.
     */
    private void initView() {
        placeNameTv = (TextView) findViewById(R.id.tv_place_name);
        workNoTv = (TextView) findViewById(R.id.tv_work_no);
        workerNameTv = (TextView) findViewById(R.id.tv_charge_name);
        orgNameTv = (TextView) findViewById(R.id.tv_org_name);
        workerContentTv = (TextView) findViewById(R.id.tv_address);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        editBtn = (TextView) findViewById(R.id.edit_btn);
        llEdit = (LinearLayout) findViewById(R.id.ll_edit);
        llInfo = (LinearLayout) findViewById(R.id.ll_info);
        starRatingBar = (RatingBar) findViewById(R.id.star_bar);

        rbField1 = (RatingBar) findViewById(R.id.rb_field_1);
        rbField2 = (RatingBar) findViewById(R.id.rb_field_2);
        rbField3 = (RatingBar) findViewById(R.id.rb_field_3);
        rbField4 = (RatingBar) findViewById(R.id.rb_field_4);
        rbField5 = (RatingBar) findViewById(R.id.rb_field_5);
        // Each item bar snaps a rating of 0 back to 1, so the user cannot clear an item. A bar
        // whose progress is still 0 is reported by setLeft as unrated and sent by left as 3.
        rbField1.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating <= 0) {
                    ratingBar.setRating(1);
                }
            }
        });
        // Same clamp as rbField1, applied to the second item.
        rbField2.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating <= 0) {
                    ratingBar.setRating(1);
                }
            }
        });

        rbField3.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating <= 0) {
                    ratingBar.setRating(1);
                }
            }
        });
        rbField4.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating <= 0) {
                    ratingBar.setRating(1);
                }
            }
        });
        rbField5.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating <= 0) {
                    ratingBar.setRating(1);
                }
            }
        });

        peccancyEdit = (ScrollEditText) findViewById(R.id.peccancy_edit);
        praiseEdit = (ScrollEditText) findViewById(R.id.praise_edit);


        // The watcher saves only while the task is in status 2 or 3. The setText calls initTask
        // makes in other statuses pass through without touching the drafts.
        peccancyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole map is serialized and written through AppHelper on every change, so a
                // draft survives the activity being closed.
                if (taskBean.getStatus() == 2 || taskBean.getStatus() == 3) {
                    peccancyMap.put(taskBean.getWorkId(), s.toString());
                    AppHelper.saveKeyValue("peccancy", MapUtils.transMapToString(peccancyMap));
                }
            }
        });
        praiseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Follows the same status rule as the peccancy watcher. The key " praise" must
                // match the one used in onCreate and left.
                if (taskBean.getStatus() == 2 || taskBean.getStatus() == 3) {
                    praiseMap.put(taskBean.getWorkId(), s.toString());
                    AppHelper.saveKeyValue(" praise", MapUtils.transMapToString(praiseMap));
                }
            }
        });

        filesGridView = (GridView) findViewById(R.id.files_grid);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("现场督察");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Custom view for the single menu item added in onCreateOptionsMenu. initTask reassigns
        // its button's label and click action for each status.
        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        // Tapping the info block opens the work detail screen for the task's work id.
        findViewById(R.id.ll_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击跳转工作详情
                if (taskBean != null) {
                    Intent detailIntent = new Intent(FieldInspectActivity.this, WorkDetailActivity.class);
                    detailIntent.putExtra("workId", taskBean.getWorkId());
                    startActivity(detailIntent);
                }

            }
        });
        // Grid of attachments with upload flags. initTask toggles editing per status, and the add
        // tile calls back into onAddAction.
        imageGridAdapter = new ImageGridAdapter(this, true);
        imageGridAdapter.setImageGridListener(this);
        imageGridAdapter.setShowUploadFlag(true);
        filesGridView.setAdapter(imageGridAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one item that is always shown, with actionView as its view, so changeStatusBtn
        // appears in the toolbar.
        menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "").setActionView(actionView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Sets up the screen for the current taskBean, or finishes the activity when there is none. It
     * is called from onCreate and onNewIntent.
     */
    private void initData() {
        if (taskBean == null) {
            LogUtil.d("taskBean==null");
            finish();
        } else {
            // For a task in status 2 or 3 while no task is tracked in AppApplication, the service
            // is told to start tracking this one. Statuses 1, 4 and 5 never send this.
            if (taskBean.getStatus() > 1 && taskBean.getStatus() < 4 && AppApplication.locServiceInspectTask == null) {
                startInspect();
            }
            setBaseData();
            initFiles();
            initTask();

            // initTask requests focus on the edit boxes, which can scroll the page. Scrolling back
            // to the top after 300 ms shows the header again.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            }, 300);
        }
    }

    private void setBaseData() {
        placeNameTv.setText(taskBean.getPlaceName());
        workNoTv.setText(taskBean.getWorkNo());
        workerNameTv.setText(taskBean.getWorkerName());
        orgNameTv.setText(AppHelper.getInspectWorkerOrgName(taskBean));
        // workContent holds the address and the location joined by "@". For example, "Depot@North
        // gate" puts "Depot" in the address view and "North gate" in the location view; with no
        // "@", only the address is set and the location view keeps its earlier text.
        String[] split = taskBean.getWorkContent().split("@");
        if (split.length > 0) {
            workerContentTv.setText(split[0]);
            if (split.length > 1) {
                tvLocation.setText(split[1]);
            }
        }
    }

    /**
     * Asks the geo upload service for a fresh supervisor location. getWorkAddress, called right
     * after this, reads the stored location without waiting for this request to finish.
     */
    private void upLoadAddress() {
        Intent uploadIntent = new Intent();
        uploadIntent.setAction("com.evtevia.jysoft.powermonitor.service.UploadSuperviseGeoService");
        uploadIntent.setPackage(getPackageName());
        uploadIntent.putExtra("command", "uploadSupervisorGeo");
        uploadIntent.putExtra("needLoad", true);
        uploadIntent.putExtra("lastTimeLoc", true);
        startService(uploadIntent);
    }

    /**
     * Hands the whole task to the supervisor service. It is called when setArrived succeeds and
     * from initData for tasks already in progress.
     */
    private void startInspect() {
        Intent intent = new Intent();
        intent.setAction("com.evtevia.jysoft.powermonitor.service.SupervisorService");
        intent.setPackage(getPackageName());
        intent.putExtra("command", "startInspect");
        intent.putExtra("inspectTask", taskBean);
        startService(intent);
        LogUtil.d("督察队员：开始现场督察");
    }

    /**
     * Counterpart of startInspect, sent once left succeeds.
     */
    private void stopInspect() {
        Intent intent = new Intent();
        intent.setAction("com.evtevia.jysoft.powermonitor.service.SupervisorService");
        intent.setPackage(getPackageName());
        intent.putExtra("command", "stopInspect");
        startService(intent);
        LogUtil.d("督察队员：结束现场督察");
    }

    /**
     * The one place where status is mapped to the UI. setArrived and left call it again right
     * after changing the status.
     */
    private void initTask() {
        if (taskBean.getStatus() == 1) {//待执行
            //1 待执行状态，提示前往现场 显示编辑和状态改变按钮，全部功能点不可用 附件无法更新
            editBtn.setVisibility(View.VISIBLE);
            // Only the status-1 branch makes the info header open editInspectTask.
            llEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editInspectTask();
                }
            });
            rbField1.setEnabled(false);
            rbField2.setEnabled(false);
            rbField3.setEnabled(false);
            rbField4.setEnabled(false);
            rbField5.setEnabled(false);
            // Shows a neutral three-star overall rating while nothing can be rated.
            starRatingBar.setProgress(3);
            peccancyEdit.setText("");
            praiseEdit.setText("");
            starRatingBar.setEnabled(false);
            peccancyEdit.setEnabled(false);
            peccancyEdit.setFocusable(false);
            praiseEdit.setEnabled(false);
            praiseEdit.setFocusable(false);
            imageGridAdapter.setEditable(false);
            imageGridAdapter.notifyDataSetChanged();
            changeStatusBtn.setVisibility(View.VISIBLE);
            changeStatusBtn.setText("开始督察");
            // Starting goes through the location and work checks in getWorkAddress before
            // setArrived changes the status.
            changeStatusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upLoadAddress();
                    getWorkAddress();
                }
            });
        } else if (taskBean.getStatus() == 2
                || taskBean.getStatus() == 3) {//正在执行或已完成
            //督察队员开始现场反馈(编辑按钮消失)，执行时督察评价及附件均可用，但编辑按钮不可用 ，并且数据持久化
            editBtn.setVisibility(View.GONE);
            // A stored star of 0 means none was given, so 3 is shown instead.
            int defaultStar = 3;
            starRatingBar.setProgress(taskBean.getStar() != 0 ? taskBean.getStar() : defaultStar);
            // Server text takes priority. The local draft is used only when the server field is
            // empty.
            if (!TextUtils.isEmpty(taskBean.getPeccancy())) {
                peccancyEdit.setText(taskBean.getPeccancy());
            } else {
                String result = (String) peccancyMap.get(taskBean.getWorkId());
                if (!TextUtils.isEmpty(result)) {
                    peccancyEdit.setText(result);
                }
            }
            if (!TextUtils.isEmpty(taskBean.getPraise())) {
                praiseEdit.setText(taskBean.getPraise());
            } else {
                String result = (String) praiseMap.get(taskBean.getWorkId());
                if (!TextUtils.isEmpty(result)) {
                    praiseEdit.setText(result);
                }
            }

            rbField1.setEnabled(true);
            rbField2.setEnabled(true);
            rbField3.setEnabled(true);
            rbField4.setEnabled(true);
            rbField5.setEnabled(true);
            starRatingBar.setEnabled(true);
            peccancyEdit.setEnabled(true);
            peccancyEdit.setFocusable(true);
            peccancyEdit.setFocusableInTouchMode(true);
            // Both boxes request focus in turn; the later request for praiseEdit takes focus from
            // peccancyEdit.
            peccancyEdit.requestFocus();
            peccancyEdit.requestFocusFromTouch();
            praiseEdit.setEnabled(true);
            praiseEdit.setFocusable(true);
            praiseEdit.setFocusableInTouchMode(true);
            praiseEdit.requestFocus();
            praiseEdit.requestFocusFromTouch();
            imageGridAdapter.setEditable(true);
            imageGridAdapter.notifyDataSetChanged();
            changeStatusBtn.setVisibility(View.VISIBLE);
            changeStatusBtn.setText("结束督察任务");
            // Ending goes through a confirm dialog and then setLeft, which checks the item ratings
            // before submitting.
            changeStatusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.getConfirmDialog(FieldInspectActivity.this,
                            "确定结束督察任务吗？", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setLeft();
                                }
                            }).show();
                }
            });

        } else if (taskBean.getStatus() == 4
                || taskBean.getStatus() == 5) {//已提交或已接收，展示区域
            //编辑按钮消失，所有功能点不可用，附件无法更新
            editBtn.setVisibility(View.GONE);
            // Read-only view of the submitted result.
            starRatingBar.setProgress(taskBean.getStar() == 0 ? 3 : taskBean.getStar());
            peccancyEdit.setText(taskBean.getPeccancy());
            praiseEdit.setText(taskBean.getPraise());
            String appraises = taskBean.getSupervisionAppraises();
            // Each appraisal carries a type code from "01" to "05" that selects its bar. Codes
            // outside that set are ignored by the switch.
            List<AppraiseBean> appraiseBeanList = AppHelper.parseAppraiseJsonBean(appraises);
            // With no appraisals, all five bars show 3, the same default that left sends for
            // unrated items.
            if (appraiseBeanList != null && appraiseBeanList.size() > 0) {
                for (int i = 0; i < appraiseBeanList.size(); i++) {
                    AppraiseBean bean = appraiseBeanList.get(i);
                    switch (bean.getSupervisionType()) {
                        case "01":
                            rbField1.setProgress(bean.getStar());
                            rbField1.setEnabled(false);
                            break;
                        case "02":
                            rbField2.setProgress(bean.getStar());
                            rbField2.setEnabled(false);
                            break;
                        case "03":
                            rbField3.setProgress(bean.getStar());
                            rbField3.setEnabled(false);
                            break;
                        case "04":
                            rbField4.setProgress(bean.getStar());
                            rbField4.setEnabled(false);
                            break;
                        case "05":
                            rbField5.setProgress(bean.getStar());
                            rbField5.setEnabled(false);
                            break;
                    }
                }
            } else {
                rbField1.setProgress(3);
                rbField1.setEnabled(false);
                rbField2.setProgress(3);
                rbField2.setEnabled(false);
                rbField3.setProgress(3);
                rbField3.setEnabled(false);
                rbField4.setProgress(3);
                rbField4.setEnabled(false);
                rbField5.setProgress(3);
                rbField5.setEnabled(false);
            }
            starRatingBar.setEnabled(false);
            peccancyEdit.setEnabled(false);
            peccancyEdit.setFocusable(false);
            praiseEdit.setEnabled(false);
            praiseEdit.setFocusable(false);
            imageGridAdapter.setEditable(false);
            imageGridAdapter.notifyDataSetChanged();
            changeStatusBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the linked work to decide whether the supervisor may start. A work still in status 1
     * is refused. Otherwise the last start coordinate is used, or the stop coordinate when the
     * start is empty; it is split as "first,second" and compared with the stored supervisor
     * location.
     */
    private void getWorkAddress() {
        Map<String, String> params = new HashMap<>();
        params.put("workId", taskBean.getWorkId());
        //获取登录用户accessToken
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_WORK_DETAIL, new VolleyJSONObjectListener(this, true) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(JSONObject response) {
                LogUtil.d("获取工作任务详情成功:" + response.toString());
                dismissWaitingDlg();
                try {
                    JSONObject workItem = response.optJSONObject("response").optJSONObject("work");
                    // A work status of 1 means the work has not started, so the inspection cannot
                    // begin.
                    if (workItem.optInt("status") == 1) {
                        ToastUtil.showToast("工作任务未开工");
                    } else {
                        String id = workItem.optString("id");
                        String startCoordinate = workItem.optString("lastStartCoordinate");
                        String stopCoordinate = workItem.optString("lastStopCoordinate");
                        String[] split;
                        // Example: if both start and stop are empty, splitting "" gives [""].
                        // split[0] is then empty, and the distance check is skipped.
                        if (startCoordinate.isEmpty()) {
                            split = stopCoordinate.split(",");
                        } else {
                            split = startCoordinate.split(",");
                        }
                        if (split[0].isEmpty()) {
                            // The last six characters of the work id are taken and upper-cased.
                            // substring needs at least six characters; a shorter id throws and
                            // ends in the catch below.
                            String code = id.substring(id.length() - 6, id.length());
                            chargeCode(code.toUpperCase());
                        } else {
                            // Stored supervisor coordinates default to "0" when unset. The work
                            // coordinate's first part is paired with lng and its second with lat.
                            String lng = (String) SPUtil.get(getApplicationContext(), "supervisor_lng", "0");
                            String lat = (String) SPUtil.get(getApplicationContext(), "supervisor_lat", "0");
                            // Start is allowed when AddressUtil.getDistance returns less than
                            // 2000. Otherwise the dialog offers upLoadAddress to refresh the
                            // location before the user taps start again.
                            if (AddressUtil.getDistance(Double.parseDouble(split[0]), Double.parseDouble(split[1]), Double.parseDouble(lng), Double.parseDouble(lat)) < 2000) {
                                String code = id.substring(id.length() - 6, id.length());
                                chargeCode(code.toUpperCase());
                            } else {
                                DialogHelper.getMessageDialog(FieldInspectActivity.this, "请确保您和工作现场位置一致，或尝试刷新当前位置后重试", "刷新位置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        upLoadAddress();
                                    }
                                }).show();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any JSON or parse failure, including a missing "response" or "work" object,
                    // ends here with only a log and no message to the user.
                    LogUtil.e("Exception", e);
                }

            }
        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        // Caching is off so that every press reads the work's current state.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    /**
     * Asks the user to confirm before setArrived changes the status.
     */
    private void chargeCode(String code) {
        DialogHelper.getConfirmDialog(this, "确定开始督察吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setArrived();
            }
        }).show();
    }

    /**
     * Merges local rows with server files by id, keeping the local copy when both exist. For
     * example, local {a, b} and server {b, c} give local a and b plus server c. The database query
     * runs off the UI thread, and the result is sorted by TaskDataBean's own ordering.
     */
    private void initFiles() {

        //启动线程查询数据库
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, TaskDataBean> locTaskDatas = taskDao.queryTaskDatas(taskBean.getId(), 2, 2);
                // The query can return null, so an empty map keeps the merge below working.
                if (locTaskDatas == null) {//未查出数据，创建一个map
                    locTaskDatas = new HashMap<>();
                }
                List<TaskDataBean> serverFiles = AppHelper.parseTaskFiles(taskBean.getFiles());
                if (serverFiles != null && serverFiles.size() > 0) {
                    for (TaskDataBean serverBean : serverFiles) {
                        //以本地保存为准，避免同一条记录重复
                        if (!locTaskDatas.containsKey(serverBean.getId())) {
                            locTaskDatas.put(serverBean.getId(), serverBean);
                        }
                    }
                }
                // taskDatas is replaced rather than changed in place, then posted to the adapter
                // on the UI thread.
                taskDatas = new ArrayList<>(locTaskDatas.values());
                Collections.sort(taskDatas);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageGridAdapter.setImgList(taskDatas);
                        imageGridAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Called by the grid's add tile.
     */
    @Override
    public void onAddAction() {
        //显示dialog
        showUpDialog("准备上传【现场督察】图片");
    }

    /**
     * Offers camera or album. Album picks come back through onChoosed with code 111.
     */
    private void showUpDialog(String title) {
        AlertDialog.Builder nickDlgBuilder = DialogHelper.getDialog(this);
        View inputView = getLayoutInflater().inflate(R.layout.layout_dialog_upload, null);
        TextView tvTitle = (TextView) inputView.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvAlbum = (TextView) inputView.findViewById(R.id.tv_album);
        TextView tvCamera = (TextView) inputView.findViewById(R.id.tv_camera);
        TextView tvCancel = (TextView) inputView.findViewById(R.id.tv_cancel);
        nickDlgBuilder.setView(inputView);
        final AlertDialog dialog = nickDlgBuilder.create();
        // Touching outside does not close the dialog; each option dismisses it before acting.
        dialog.setCanceledOnTouchOutside(false);
        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                camera();
            }
        });
        tvAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ChooserManager.getInstance(FieldInspectActivity.this).startForChooseImageActivity(111);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The output file is created before the camera launches and kept in imgFile so
     * onActivityResult can save that path. If the storage check fails, nothing is launched.
     */
    private void camera() {
        //存储卡是否可用（存在且读写）检测
        if (CommonUtil.checkAndTipExStorage(this)) {
            imgFile = CommonUtil.createTakePhotoFile();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(imgFile));
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * 重置录音状态
     */
    private void initRecord() {
        // Returns to state 0 with the start label. The recording file is left alone here;
        // stopRecord deletes it only in the too-short case.
        recordSeconds = 0;
        recordStatus = 0;
        isRcdPlaying = false;
        recordBtn.setText("录音");
    }


    /**
     * One button drives the state machine: state 0 starts the recorder and timer, state 1 stops
     * the take, and state 2 stops playback and uploads the finished file.
     */
    private void record() {
        LogUtil.d("录音");
        if (recordStatus == 0) {

            LogUtil.d("开始录音");
            recordStatusIv.setImageResource(R.drawable.record_btn_playing);
            // The animation starts in a post so that it runs after the image change above has been
            // applied.
            recordStatusIv.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) recordStatusIv.getDrawable()).start();
                }
            });
            recordStatus = 1;
            boolean started = recorder.start();
            LogUtil.d("record started:" + started);
            // Cancels any earlier timer so only one is ticking.
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer.purge();
            }
            recordTimer = new Timer();
            recordSeconds = 0;
            // The task runs on the Timer thread, so the label and counter are changed on the UI
            // thread. The label shows the value before incrementing it: the first tick shows 0 s,
            // and the tick that shows 300 s raises the counter to 301, which calls stopRecord,
            // about 300 s into the take.
            recordTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordBtn.setText("停止（" + (recordSeconds++) + "s）");
                            //只录300s
                            if (recordSeconds > 300) {
                                stopRecord();
                            }
                        }
                    });
                }
            }, 0, 1000);
            msgTv.setVisibility(View.INVISIBLE);
        } else if (recordStatus == 1) {
            LogUtil.d("正在录音的场合，结束录音");
            stopRecord();
        } else if (recordStatus == 2) {
            LogUtil.d("上传录音");
            stopRcdPlaying();
            sendRecordFile();
        }
    }

    /**
     * Closes the recording dialog, stores the audio as file type 3 and reloads the grid. No
     * waiting dialog is shown for audio.
     */
    private void sendRecordFile() {
        LogUtil.d("上传录音");
        recordDlg.dismiss();
        saveFile(recorder.getRcdFilePath(), 3);
        initFiles();
    }


    /**
     * Acts only in state 1. With more than 2 ticks and an existing file, it moves to state 2 and
     * shows the upload label. For example, a take stopped after 2.5 s has ticked at 0, 1 and 2,
     * giving 3, which passes; a take stopped after 1.5 s gives 2, and its file is deleted.
     */
    private void stopRecord() {
        LogUtil.d("停止录音");
        if (recordStatus == 1) {
            try {
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer.purge();
                }
                recordStatusIv.setImageResource(R.drawable.meeting_record_icon_6);
                recorder.stop();
                if (recordSeconds > 2) {
                    File rcdFile = new File(recorder.getRcdFilePath());
                    if (!rcdFile.exists()) {
                        LogUtil.d("录音文件不存在，请重新录音");
                        msgTv.setVisibility(View.VISIBLE);
                        msgTv.setText("录音文件不存在，请重新录音");
                        initRecord();
                    } else {
                        recordStatus = 2;
                        recordBtn.setText("上传（" + recordSeconds + "s）");
                    }
                } else {
                    LogUtil.d("录音时间小于2s，请重新录音");
                    msgTv.setVisibility(View.VISIBLE);
                    msgTv.setText("录音时间太短，请重新录音");
                    initRecord();
                    recorder.deleteFile();
                }
            } catch (Exception e) {
                // Any failure while stopping resets to state 0 and shows a message in msgTv.
                LogUtil.e("录音失败:", e);
                msgTv.setVisibility(View.VISIBLE);
                msgTv.setText("录音失败，请重新录音");
                initRecord();
            }
        } else {
            LogUtil.d("非正常结束录音，不做stop处理");
        }

    }

    /**
     * One icon toggles playback. A tap while playing stops it. Otherwise only state 2 plays, and
     * states 0 and 1 show a hint.
     */
    private void startRcdPlaying() {
        LogUtil.d("开始播放录音");
        if (isRcdPlaying) {
            LogUtil.d("正在播放录音的场合，停止播放录音");
            stopRcdPlaying();
        } else if (recordStatus == 0) {
            LogUtil.d("还未开始录音的场合，提示先录音");
            Toast.makeText(this, "您还未开始录音，请先开始录音", Toast.LENGTH_LONG).show();
        } else if (recordStatus == 1) {
            LogUtil.d("正在录音的场合，提示稍后播放");
            Toast.makeText(this, "正在录音，录音完成后点击此图标可以播放录音", Toast.LENGTH_LONG).show();
        } else if (recordStatus == 2) {
            LogUtil.d("录音已完成的场合，开始播放录音");
            // Releases any player left from an earlier play before creating a new one.
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            recordStatusIv.setImageResource(R.drawable.record_btn_playing);
            recordStatusIv.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) recordStatusIv.getDrawable()).start();
                }
            });
            playAudio();
        }
    }

    /**
     * MediaPlayer.create returns null when the file cannot be opened. The next call then throws,
     * and the catch shows a format message and resets the playback state.
     */
    private void playAudio() {
        try {
            AudioManager audiomanage = (AudioManager) getSystemService(AUDIO_SERVICE);
            audiomanage.setMode(AudioManager.MODE_NORMAL);
            mMediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(recorder.getRcdFilePath())));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopRcdPlaying();
                }
            });
            mMediaPlayer.start();
            isRcdPlaying = true;
        } catch (Exception e) {
            LogUtil.e("Exception", e);
            Toast.makeText(this, "录音文件格式不支持或已被损坏，无法播放", Toast.LENGTH_LONG).show();
            stopRcdPlaying();
        }
    }

    /**
     * Stops the recorder only in state 1, then forces state 0 in every case. cancelRecord itself
     * deletes no file.
     */
    private void cancelRecord() {
        LogUtil.d("取消录音");
        if (recordDlg != null) {
            recordDlg.dismiss();
        }
        if (recordStatus == 0) {
            LogUtil.d("还未开始录音的场合，取消录音");
        } else if (recordStatus == 1) {
            LogUtil.d("正在录音的场合，取消录音");
            try {
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer.purge();
                }
                recorder.stop();
            } catch (Exception e) {
                LogUtil.e("取消录音异常:", e);
            }
        } else if (recordStatus == 2) {
            LogUtil.d("已结束录音的场合，取消录音");
        }
        if (isRcdPlaying) {
            LogUtil.d("正在播放已录制音频的场合，取消录音");
            stopRcdPlaying();
        }
        recordSeconds = 0;
        recordStatus = 0;
    }

    /**
     * Resets the icon and player only when playback is active. It is called on playback
     * completion, from onStop, from record and from cancelRecord.
     */
    private void stopRcdPlaying() {
        if (isRcdPlaying) {
            LogUtil.d("停止播放录音");
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            recordStatusIv.setImageResource(R.drawable.meeting_record_icon_6);
            isRcdPlaying = false;
        }
    }


    /**
     * A cancelled result is ignored, so a cancelled camera leaves imgFile set but saves nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        } else {
            switch (requestCode) {
                // The camera wrote to imgFile, so that path is saved as an image. The wait dialog
                // then stays open until the receiver reports back.
                case REQUEST_TAKE_PHOTO:
                    saveFile(imgFile.getAbsolutePath(), 1);

                    initDialog();
                    break;
                case REQUEST_CODE_SCAN_QRCODE:
                    if (null != data) {
                        String result = data.getStringExtra("result");
                        LogUtil.d("扫描结果:" + result);
                        // Expected fields after splitting on "@": 0 the marker "PowerMonitor_wt",
                        // 1 work id, 2 work status, 3 work number, 4 worker uid, 5 worker name, 6
                        // org name, 7 address, and an optional 8 location. Fewer than 8 parts, or
                        // a different marker, is rejected.
                        String[] contents = result.split("@");
                        if (contents.length >= 8 && contents[0].equals("PowerMonitor_wt")) {//只有格式符合且为本公司app工作二维码，才能用
                            int status = Integer.parseInt(contents[2]);
                            if (status == 1) {
                                //未开工
                                Toast.makeText(this, "工作任务还未开工，不能开始督察", Toast.LENGTH_LONG).show();
                            } else {
                                // Values from a scan lock the work fields and hide worker
                                // selection, because the scanned work fixes them.
                                workId = contents[1];
                                workNoEdit.setText(contents[3]);
                                workerUid = contents[4];
                                workerNameEdit.setText(contents[5]);
                                workerOrgNameTv.setText(contents[6]);
                                addressEdit.setText(contents[7]);
                                if (contents.length>8){
                                    edtLocation.setText(contents[8]);
                                }

                                workNoEdit.setEnabled(false);
                                addressEdit.setEnabled(false);
                                edtLocation.setEnabled(false);
                                workerNameEdit.setEnabled(false);

                                selectUserBtn.setVisibility(View.GONE);


                            }
                        } else {
                            Toast.makeText(this, "未识别的二维码，请扫描" + getString(R.string.app_name) + "应用的二维码", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // A worker pick sets the uid and org id that the edit dialog's confirm button
                // sends, and shows an org path built from four levels.
                case REQUEST_CODE_SELECT_WORKER:
                    if (null != data) {
                        Serializable resultObj = data.getSerializableExtra("result");
                        if (resultObj != null) {
                            UserBean userBean = (UserBean) resultObj;
                            workerUid = userBean.getUid();
                            workerOrgId = userBean.getOrgId();
                            workerNameEdit.setText(userBean.getRealName());
                            workerOrgNameTv.setText(AppHelper.getWorkerOrgName(userBean.getCityOrgName(),
                                    userBean.getCountyOrgName(),userBean.getWorkAreaName(),userBean.getTeamOrgName()));

                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queues one attachment row with a new UUID, the creation time, committed set to 0, this
     * task's id, type and category 2, and JSON content holding the path and type code, e.g.
     * {"localPath":"/x.jpg","fileExtend":1}. The broadcast then signals that a new file is queued.
     */
    private void saveFile(String filePath, int fileType) { //文件类型 1：图片 2：视频 3：音频
        List<ContentValues> values = new ArrayList<>();
        JSONObject fileObj = new JSONObject();
        try {
            fileObj.put("localPath", filePath);
            fileObj.put("fileExtend", fileType);
        } catch (Exception e) {
            LogUtil.e("", e);
        }
        ContentValues value = new ContentValues();
        value.put("id", CommonUtil.getUUID());
        value.put("create_time", System.currentTimeMillis());
        value.put("committed", 0);
        value.put("task_id", taskBean.getId());
        //现场督查类型标识为2
        value.put("type", 2);
        value.put("category", 2);
        value.put("content", fileObj.toString());
        values.add(value);
        taskDao.addTaskDatas(values);
        sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.submit.file"));
    }

    /**
     * Album images (code 111) open the waiting dialog, because their upload outcome comes back
     * through MyBroadcastReceiver. Videos (code 112) only refresh the grid. A null or empty list
     * is only logged.
     */
    @Override
    public void onChoosed(int requestCode, ArrayList<String> paths) {
        if (paths == null || paths.size() == 0) {
            LogUtil.d("未选择文件");
        } else {
            LogUtil.d("选择文件：" + paths.size());
            switch (requestCode) {
                case 111:
                    for (String filePath : paths) {
                        saveFile(filePath, 1);
                    }

                    initDialog();
                    break;
                case 112:
                    for (String filePath : paths) {
                        saveFile(filePath, 2);
                    }
                    initFiles();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unregisters the receiver and chooser callback that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMyBroadcastReceiver);
        ChooserManager.getInstance(this).removeOnChooseCallBack(this);
    }

    private boolean checkWorking() {
        if (AppApplication.locServiceInspectTask != null) {
            if (!AppApplication.locServiceInspectTask.getId().equals(taskBean.getId())) {
                DialogHelper.getConfirmDialog(FieldInspectActivity.this,
                        "您还有未离开的现场督察，请先离开现场后再操作。", "退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, "去完成", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                taskBean = AppApplication.locServiceInspectTask;
                                initData();
                            }
                        }).show();

                return false;
            }
        }
        return true;
    }


    /**
     * 设置到达现场
     */
    private void setArrived() {
        // Reports arrival as status 2 with the current time. On success, the local task moves to
        // 2, initTask unlocks rating and attachments, the service starts, and a start.inspect
        // broadcast is sent. The wait dialog is shown after the request is queued; Volley delivers
        // replies on the main thread, so the dialog already exists when a callback dismisses it.
        Map<String, String> params = new HashMap<>();
        params.put("supervisionId", taskBean.getId());
        params.put("status", 2 + "");
        params.put("arriveTime", System.currentTimeMillis() + "");
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_UPDATE_INSPECT_TASK_STATUS, new VolleyJSONObjectListener(this, true) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(JSONObject response) {
                LogUtil.d("设置到达现场状态成功:" + response.toString());
                dismissWaitingDlg();
                taskBean.setStatus(2);
                initTask();
                startInspect();
                sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.start.inspect"));
            }
        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        waitingDlg = DialogHelper.getWaitDialog(this, "正在保存数据，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * 离开现场
     */
    private void setLeft() {
        // Collects the names of unrated items, each prefixed with a comma. For example, items 1
        // and 3 give ",[A],[C]", and substring(1) drops the first comma to show "[A],[C]". If any
        // item is unrated, the user chooses between ending anyway and going back to rate;
        // otherwise left runs directly.
        String message = "";
        if (rbField1.getProgress() == 0) {
            message += ",[现场组织措施]";
        }
        if (rbField2.getProgress() == 0) {
            message += ",[现场技术措施]";
        }
        if (rbField3.getProgress() == 0) {
            message += ",[现场人员素质能力]";
        }
        if (rbField4.getProgress() == 0) {
            message += ",[安全生产条件]";
        }
        if (rbField5.getProgress() == 0) {
            message += ",[安全管理情况]";
        }
        if (!TextUtils.isEmpty(message)) {
            String substring = message.substring(1, message.length());
            DialogHelper.getConfirmDialog(this, "存在" + substring + "未评价\n（未评价项目，默认三星上报）", "结束督察", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    left();
                }
            }, "去评价", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            left();
        }
    }

    /**
     * Submits the inspection. star lists the five item ratings in the same order as appraiseType
     * "01,02,03,04,05", with 0 sent as 3; for example, bars at 4, 0, 5, 2, 0 give "4,3,5,2,3".
     * acceptDate and leaveTime both take the current time.
     */
    private void left() {
        Map<String, String> params = new HashMap<>();
        params.put("supervisionId", taskBean.getId());
        params.put("acceptDate", System.currentTimeMillis() + "");
        params.put("leaveTime", System.currentTimeMillis() + "");
        params.put("praise", praiseEdit.getEditableText().toString().trim());
        params.put("peccancy", peccancyEdit.getEditableText().toString().trim());
        String star = (rbField1.getProgress() == 0 ? 3 : rbField1.getProgress()) + ","
                + (rbField2.getProgress() == 0 ? 3 : rbField2.getProgress()) + ","
                + (rbField3.getProgress() == 0 ? 3 : rbField3.getProgress()) + "," +
                (rbField4.getProgress() == 0 ? 3 : rbField4.getProgress()) + "," +
                (rbField5.getProgress() == 0 ? 3 : rbField5.getProgress());
        params.put("star", star);
        String appraiseType = "01,02,03,04,05";
        params.put("appraiseType", appraiseType);
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SUBMIT_INSPECT_TASK, new VolleyJSONObjectListener(this, true) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            // On success, the drafts for this work are removed and saved. The task is then marked
            // 4 with the overall star and texts, and the server's appraisals are stored so
            // initTask can show the five bars read-only. Finally the service is stopped.
            @Override
            public void success(JSONObject response) {
                LogUtil.d("设置离开现场状态成功:" + response.toString());
                dismissWaitingDlg();
                peccancyMap.remove(taskBean.getWorkId());
                praiseMap.remove(taskBean.getWorkId());
                AppHelper.saveKeyValue("peccancy", MapUtils.transMapToString(peccancyMap));
                AppHelper.saveKeyValue(" praise", MapUtils.transMapToString(praiseMap));
                taskBean.setStatus(4);
                taskBean.setStar(starRatingBar.getProgress());
                taskBean.setPeccancy(peccancyEdit.getEditableText().toString().trim());
                taskBean.setPraise(praiseEdit.getEditableText().toString().trim());
                JSONObject dataObj = response.optJSONObject("response");
                String supervisionAppraises = dataObj.optJSONObject("supervision").optString("supervisionAppraises");
                taskBean.setSupervisionAppraises(supervisionAppraises);
                initTask();
                stopInspect();
                sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.start.inspect"));
            }
        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        // Same wait-dialog order as in setArrived.
        waitingDlg = DialogHelper.getWaitDialog(this, "正在保存数据，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    @Override
    public void exist() {
        if (AppApplication.locServiceInspectTask != null && taskBean.getStatus() != 2) {
            if (taskBean.getStatus() == 3) {

            }

        }
        super.exist();
    }

    /**
     * Builds a fresh edit dialog each time, rebinding the dialog fields and prefilling them from
     * taskBean. When the task has a work id, the work number, address, worker and location fields
     * are locked and the scan and select buttons hidden. Otherwise a scan or worker pick can fill
     * them through onActivityResult.
     */
    private void editInspectTask() {

        AlertDialog.Builder addNewBuilder = DialogHelper.getDialog(this);
        View inputView = getLayoutInflater().inflate(R.layout.add_inspect_dialog, null);
        placeEdit = (AppCompatEditText) inputView.findViewById(R.id.place_edit);
        workNoEdit = (AppCompatEditText) inputView.findViewById(R.id.work_no_edit);
        workerNameEdit = (AppCompatEditText) inputView.findViewById(R.id.worker_name_edit);
        workerOrgNameTv = (TextView) inputView.findViewById(R.id.tv_org_name);
        addressEdit = (AppCompatEditText) inputView.findViewById(R.id.address_edit);
        edtLocation = (AppCompatEditText) inputView.findViewById(R.id.edt_location);
        planDateEdit = (AppCompatEditText) inputView.findViewById(R.id.plan_date_edit);
        planDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("选择日期");
                final BottomDatePicker datePicker = new BottomDatePicker(FieldInspectActivity.this, true);
                datePicker.setOnDateSelectListener(new BottomDatePicker.OnDateSelectListener() {
                    @Override
                    public void onSelected(int year, int month, int day, int hour, int minute) {
                        // Pads each part to two digits. For example, month 3, day 7, hour 9 and
                        // minute 5 give "<year>-03-07 09:05", matching the "yyyy-MM-dd HH:mm"
                        // pattern used to parse it back.
                        String date = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day) + " " + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
                        planDateEdit.setText(date);
                    }
                });
                // The picker opens at the date in the current text when there is one.
                String oriDateStr = planDateEdit.getEditableText().toString();
                if (!TextUtils.isEmpty(oriDateStr)) {
                    datePicker.setDate(DateUtil.formatString2Date(oriDateStr, "yyyy-MM-dd HH:mm"));
                }
                datePicker.show();
            }
        });
        selectUserBtn = (TextView) inputView.findViewById(R.id.select_user_btn);
        scanQRCodeBtn = (TextView) inputView.findViewById(R.id.scan_qrcode_btn);

        placeEdit.setText(taskBean.getPlaceName());
        workNoEdit.setText(taskBean.getWorkNo());
        workerNameEdit.setText(taskBean.getWorkerName());
        String[] split = taskBean.getWorkContent().split("@");
        if (split.length>0){
            addressEdit.setText(split[0]);
            if (split.length>1){
                edtLocation.setText(split[1]);
            }
        }else {
            addressEdit.setText("");
            edtLocation.setText("");
        }
        // The org name is copied from the screen, not from taskBean.
        workerOrgNameTv.setText(orgNameTv.getText());
        planDateEdit.setText(DateUtil.formatMs2String(taskBean.getPlanDate(), "yyyy-MM-dd HH:mm"));

        workId = taskBean.getWorkId();
        workerUid = taskBean.getWorkerUid();
        workerOrgId = taskBean.getWorkerOrgId();
        if (TextUtils.isEmpty(workId)) {
            scanQRCodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FieldInspectActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SCAN_QRCODE);
                }
            });
            selectUserBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FieldInspectActivity.this, SelectWorkerActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_WORKER);
                }
            });
        } else {
            scanQRCodeBtn.setVisibility(View.GONE);
            selectUserBtn.setVisibility(View.GONE);
            workNoEdit.setEnabled(false);
            addressEdit.setEnabled(false);
            workerNameEdit.setEnabled(false);
            edtLocation.setEnabled(false);
        }

        addNewBuilder.setView(inputView, 20, 50, 20, 5);
        addNewBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty place shows a toast and clears the box. Only the valid path below calls
                // dismiss explicitly, and NoDismissButtonHandler is applied to this dialog before
                // it is shown.
                String place = placeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(place)) {
                    Toast.makeText(FieldInspectActivity.this, "请输入督察任务名称", Toast.LENGTH_SHORT).show();
                    placeEdit.setText("");
                    placeEdit.requestFocus();
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("supervisionId", taskBean.getId());
                    params.put("address", place);
                    // The plan date is sent as whatever number DateUtil.formatString2Long returns
                    // for the text.
                    params.put("planSuperviseDate", DateUtil.formatString2Long(planDateEdit.getEditableText().toString(), "yyyy-MM-dd HH:mm") + "");

                    // A task without its own work id sends either the typed work number with
                    // "address@location" content, or the id found by a scan or pick, plus the
                    // worker fields. A task tied to a work sends only its work id.
                    if (TextUtils.isEmpty(taskBean.getWorkId())) {//手动创建
                        if (TextUtils.isEmpty(workId)) {
                            params.put("workNo", workNoEdit.getEditableText().toString().trim());
                            params.put("workContent", addressEdit.getEditableText().toString().trim() + "@" +edtLocation.getText().toString().trim());
                        } else {
                            params.put("workId", workId);
                        }
                        params.put("workerName", workerNameEdit.getEditableText().toString().trim());
                        params.put("workerUid", workerUid);
                        params.put("workerOrgId", workerOrgId);

                    } else {//工作创建
                        params.put("workId", taskBean.getWorkId());
                    }
                    //获取登录用户accessToken
                    params.put("accessToken", AppHelper.getAccessToken());
                    CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_UPDATE_SUPERVISION_TASK, new VolleyJSONObjectListener(FieldInspectActivity.this, true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                        }

                        // Sends the create.inspect broadcast and replaces taskBean with the
                        // server's copy when it parses. Only the header is refreshed, through
                        // setBaseData.
                        @Override
                        public void success(JSONObject response) {
                            LogUtil.d("编辑督察任务成功");
                            dismissWaitingDlg();
                            Toast.makeText(FieldInspectActivity.this, "修改督察任务成功", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.create.inspect"));
                            try {
                                JSONObject dataObj = response.optJSONObject("response");
                                if (dataObj != null) {
                                    SupervisionTaskBean bean = AppHelper.parseInspectJsonBean(dataObj.optJSONObject("supervision"));
                                    if (bean != null) {
                                        taskBean = bean;
                                        setBaseData();

                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e("", e);
                            }
                        }
                    }, new VolleyStrErrorListener(FieldInspectActivity.this, true) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            dismissWaitingDlg();
                        }
                    }, params);
                    newsReq.setShouldCache(false);
                    AppApplication.getApp().addToRequestQueue(newsReq, TAG);

                    dialog.dismiss();
                    waitingDlg = DialogHelper.getWaitDialog(FieldInspectActivity.this, "正在修改督察任务，请稍候...");
                    waitingDlg.setCancelable(false);
                    waitingDlg.setCanceledOnTouchOutside(false);
                    waitingDlg.show();

                }
            }
        });
        final AlertDialog dialog = addNewBuilder.create();
        NoDismissButtonHandler.setNoDismissHandler(dialog);
        dialog.show();
    }


}
