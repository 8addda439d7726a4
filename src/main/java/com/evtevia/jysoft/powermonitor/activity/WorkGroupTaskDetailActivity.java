/*
 * Shows one work-group task, loaded from the local WorkGroupTaskDao by the "workTaskId" intent
 * extra, and moves it through its status flow: report a new task, start, stop, resume and complete
 * work. Each step is a server request whose reply is written back to the local table, after which
 * initData reloads the screen. initData and setData form the central refresh path: they re-read
 * the row, reapply the edit lock, and rebuild texts, buttons, status image and the duration
 * ticker. initFiles merges local and server file records on a background thread and groups them
 * into one pager tab per day. While the task is in status 2, devices can be bound by scanning a
 * code, and EventBus events bring in member lists and location results and send out status
 * changes.
 */
package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.ConditionDialog;
import com.evtevia.jysoft.powermonitor.adapter.SpinnerAdapter;
import com.evtevia.jysoft.powermonitor.bean.SpinnerItem;
import com.evtevia.jysoft.powermonitor.adapter.WorkDetailPagerAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.ConditionBean;
import com.evtevia.jysoft.powermonitor.bean.DeviceRelatedBean;
import com.evtevia.jysoft.powermonitor.bean.DeviceWorkRelBean;
import com.evtevia.jysoft.powermonitor.bean.InspectFacesBean;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.bean.event.WorkAdressEvent;
import com.evtevia.jysoft.powermonitor.bean.event.WorkMemberEvent;
import com.evtevia.jysoft.powermonitor.bean.event.WorkScanEvent;
import com.evtevia.jysoft.powermonitor.bean.event.WorkStatusEvent;
import com.evtevia.jysoft.powermonitor.component.BaseListDialog;
import com.evtevia.jysoft.powermonitor.component.BottomDatePicker;
import com.evtevia.jysoft.powermonitor.component.CustomScrollView;
import com.evtevia.jysoft.powermonitor.component.ScrollFitViewPager;
import com.evtevia.jysoft.powermonitor.database.TaskDao;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskDao;
import com.evtevia.jysoft.powermonitor.mcu.McuActivity;
import com.evtevia.jysoft.powermonitor.mcu.McuCsActivity;
import com.evtevia.jysoft.powermonitor.service.WorkingService;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.TimeUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkGroupTaskDetailActivity extends BaseActivity {
    private Toolbar toolbar;
    private ImageView imgStatus;
    private CustomScrollView scrollView;
    private TextView workSheetNoTv, chargeNameTv, orgNameTv, addressTv, tvLocation, planBeginDateTv, planEndDateTv, workDurationTv,
            checkStatusTv,chareCode;
    private Button completeBtn;
    private TabLayout tbTime;
    private ScrollFitViewPager vpTime;
    private WorkDetailPagerAdapter adapter;
    /**
     * Local store of the task's file records; initFiles reads it on a worker thread, keyed by the
     * task's work id.
     */
    private TaskDao fileTaskDao = new TaskDao(AppApplication.getContext());
    /**
     * Current task row. initData replaces it on every refresh, and the click handlers below read
     * it only when clicked, so they act on the status of the latest reload rather than the status
     * at the time the listener was set.
     */
    private WorkGroupTaskBean detailTaskBean = null;
    private TextView changeStatusBtn;
    private AppCompatSpinner workNoTypeSpinner;
    /**
     * Edit-dialog fields, reassigned each time editWorkTask inflates a fresh dialog; the
     * positive-button handler reads them from the dialog currently shown.
     */
    private AppCompatEditText workSheetNoEdit, addressEdit, planBeginDateEdit, planEndDateEdit,edtLocation,etWorkNum,etTeamNum;
    private TextView tvRefresh,tvBind;
    private TextView workNoPreTv;
    /**
     * Holds the single progress dialog of the request in flight; every request method stores its
     * dialog here, and dismissWaitingDlg closes it and clears the reference.
     */
    private ProgressDialog waitingDlg = null;
    private WorkGroupTaskDao taskDao = new WorkGroupTaskDao(AppApplication.getContext());
    /**
     * Toolbar action view inflated in initView; it holds changeStatusBtn and is attached to the
     * menu in onCreateOptionsMenu.
     */
    private View actionView;
    private File imgFile;
    /**
     * Becomes true after setData first builds the device rows; addDevices only appends to
     * llDevices, so without this flag every later refresh would add the same rows again.
     */
    private boolean isFirst;//首次进入初始化设备的标记
    /**
     * Ticket type currently chosen in the edit dialog or the missing-info dialog; both dialogs
     * overwrite it, and their confirm handlers read its key and value.
     */
    private ConditionBean ticketTypeBean;
    /**
     * Request code passed to the scanner so that onActivityResult can route the scanned text to
     * bindDevice.
     */
    private static final int REQUEST_CODE_SCAN_BINDCODE = 14;
    /**
     * Set by initData: false when the sheet number splits into more than three "-" parts, which
     * locks most edit fields and makes commitTask report source 1 instead of 3.
     */
    private boolean isCanEdit;
    private TextView tvFactBeginDate;
    /**
     * 0 when the start button was pressed and 1 for resume; the WorkAdressEvent handler passes it
     * on as the dialog type, which selects the title and guidance text.
     */
    private int workType = 0;
    /**
     * Ticks every second while the task is in status 2; setData cancels the previous timer before
     * deciding whether to start a new one, and onDestroy cancels it for good.
     */
    private Timer countTimer = null;
    private TextView tvMember,tvRiskLevel;

    private LinearLayout llDevices;

    /**
     * The order is required: initView must run before initData, because setData writes into the
     * views, and taskId must be read before initData looks up the row. Registering with EventBus
     * first lets member and location events reach this screen. The delayed scroll to the top runs
     * after the content and pager have been laid out, which can otherwise leave the view scrolled
     * down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workgroup_task_detail);
        EventBus.getDefault().register(this);
        initView();
        taskId = getIntent().getStringExtra("workTaskId");
        initData();
        initFiles();
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        }, 300);
    }

    /**
     * setIntent makes getIntent return the new intent, so the new task id is the one read. Because
     * adapter is no longer null and isFirst is already true, initFiles does not rebuild the pager
     * and setData does not add device rows again on this path.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        taskId = getIntent().getStringExtra("workTaskId");
        initData();
        initFiles();
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Closes any progress dialog when the screen leaves the foreground, so it is not left attached
     * to a stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        dismissWaitingDlg();
    }

    /**
     * Adds one always-visible menu item whose whole content is the custom action view; its title
     * is empty because only changeStatusBtn inside the view is meant to be seen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(1, 1, 1, "").setActionView(actionView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Looks up views and attaches listeners that do not depend on the task. Listeners whose
     * behaviour depends on the task status are set later in setData.
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imgStatus = (ImageView) findViewById(R.id.img_status);
        scrollView = (CustomScrollView) findViewById(R.id.scroll_view);
        workSheetNoTv = (TextView) findViewById(R.id.tv_work_sheet_no);
        chargeNameTv = (TextView) findViewById(R.id.tv_charge_name);
        chareCode = (TextView) findViewById(R.id.tv_charge_code);
        orgNameTv = (TextView) findViewById(R.id.tv_org_name);
        addressTv = (TextView) findViewById(R.id.tv_address);
        tvLocation = (TextView)findViewById(R.id.tv_location);
        planBeginDateTv = (TextView) findViewById(R.id.tv_plan_begin_date);
        tvFactBeginDate = (TextView) findViewById(R.id.tv_fact_begin_date);
        planEndDateTv = (TextView) findViewById(R.id.tv_plan_end_date);
        workDurationTv = (TextView) findViewById(R.id.tv_work_duration);
        checkStatusTv = (TextView) findViewById(R.id.tv_check_status);
        completeBtn = (Button) findViewById(R.id.btn_complete);
        // The QR dialog reads detailTaskBean at click time, so it shows the row from the most
        // recent initData.
        ImageView showQRCodeBtn = (ImageView) findViewById(R.id.show_qrcode_btn);
        showQRCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.showWorkTaskQRCodeDialog(WorkGroupTaskDetailActivity.this, detailTaskBean);
            }
        });
        // Inflated without a parent because the menu item takes ownership of it in
        // onCreateOptionsMenu.
        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);

        tbTime = (TabLayout) findViewById(R.id.tb_time);
        vpTime = (ScrollFitViewPager) findViewById(R.id.vp_time);
        // Keeps every day page alive so that switching tabs never recreates fragments; paging by
        // swipe is turned off, so only tab taps change the page.
        vpTime.setOffscreenPageLimit(Integer.MAX_VALUE);
        vpTime.setScrollble(false);
        vpTime.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // ScrollFitViewPager sizes itself to the selected page, so the height is
                // recomputed whenever another day is selected.
                vpTime.resetHeight(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tvRefresh = (TextView) findViewById(R.id.tv_refresh);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the geo upload service, addressed by action and restricted to this package,
                // to upload the worker position now instead of using the last known one, and
                // passes the task id under "upDateAdd".
                Intent intent = new Intent();
                intent.setAction("com.evtevia.jysoft.powermonitor.service.UploadGeoService");
                intent.setPackage(getPackageName());
                intent.putExtra("command", "uploadWorkerGeo");
                intent.putExtra("lastTimeLoc", false);
                intent.putExtra("upDateAdd", taskId);
                startService(intent);
            }
        });

        tvBind = (TextView) findViewById(R.id.tv_bind);
        llDevices = (LinearLayout) findViewById(R.id.ll_devices);
        tvBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanDeviceCode();
            }
        });
        tvMember = (TextView) findViewById(R.id.tv_member);
        tvRiskLevel = (TextView)findViewById(R.id.tv_risk_level);

    }

    /**
     * Receives the member list as a JSON array string and shows the facename values joined by
     * commas; for example, two entries "A" and "B" build "A,B," and the trailing comma is cut to
     * give "A,B". An empty array clears the text, and malformed JSON is only printed, which leaves
     * the previous text in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WorkMemberEvent event) {
        try {
            JSONArray jsonArray = new JSONArray(event.getMember());
            String names = "";
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String facename = jsonArray.optJSONObject(i).optString("facename");
                    names = names + facename + ",";
                }
            }
            if (names.length() > 0) {
                String name = names.substring(0, names.length() - 1);
                tvMember.setText(name);
            } else {
                tvMember.setText(names);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the scanner with a prompt text; onActivityResult receives the result under
     * REQUEST_CODE_SCAN_BINDCODE.
     */
    private void scanDeviceCode() {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("tip", "请扫描设备二维码");
        startActivityForResult(intent, REQUEST_CODE_SCAN_BINDCODE);
    }

    /**
     * Reloads the task row and repaints the screen; edits and status changes that succeed end
     * here. A lookup exception or a missing row closes the activity.
     */
    private void initData() {
        try {
            detailTaskBean = taskDao.getTaskById(taskId);
        } catch (Exception e) {
            LogUtil.e("参数有误：", e);
            taskId = null;
            detailTaskBean = null;
        }
        if (detailTaskBean == null) {
            finish();
        } else {
            // Only one task may be running per application: if locServiceWorkId is set for a
            // different work id, this running task cannot be shown. Otherwise the working service
            // is (re)started for this task, so reopening a running task resumes its timing.
            if (detailTaskBean.getStatus() == 2) {
                if (!TextUtils.isEmpty(AppApplication.locServiceWorkId) && !AppApplication.locServiceWorkId.equals(detailTaskBean.getWorkId())) {
                    Toast.makeText(this, "您还有未收工/完工的现场施工，请先完成", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } else {
                    startWrokingService();
                }
            }

            // Sheet numbers with more than three "-" parts lock editing. For example, "A-B-C-D"
            // gives 4 parts and isCanEdit is false, while "A-B-C" gives 3 parts and it stays true.
            String[] split = detailTaskBean.getWorkSheetNo().split("-");
            if (split.length > 3) {
                isCanEdit = false;
            } else {
                isCanEdit = true;
            }
            setData(detailTaskBean);
        }
    }

    /**
     * Starts the working service with the stored duration as its base. Unlike startServiceForWork,
     * it sends no "type" extra.
     */
    private void startWrokingService() {
        Intent intent = new Intent();
        intent.setAction("com.evtevia.jysoft.powermonitor.service.WorkingService");
        intent.setPackage(getPackageName());
        intent.putExtra("workTaskId", taskId);
        intent.putExtra("workBaseDuration", detailTaskBean.getWorkDuration());
        intent.putExtra("command", "start");
        startService(intent);
    }

    /**
     * The stop is delivered as a "stop" command through startService, so the service itself
     * handles shutting down, rather than being stopped directly as in stopServiceForWork.
     */
    private void stopWrokingService() {
        Intent intent = new Intent();
        intent.setAction("com.evtevia.jysoft.powermonitor.service.WorkingService");
        intent.setPackage(getPackageName());
        intent.putExtra("command", "stop");
        startService(intent);
    }

    /**
     * Fills every field and rebuilds the status-dependent buttons from the given row. Some parts
     * read detailTaskBean directly, which is the same object when called from initData.
     */
    private void setData(WorkGroupTaskBean taskBean) {
        workSheetNoTv.setText(taskBean.getWorkSheetNo());
        chargeNameTv.setText(taskBean.getChargeName());
        // Shows the last six characters of the task id in upper case; for example, an id ending in
        // "ab12cd" displays "AB12CD".
        String substring = taskId.substring(taskId.length()-6, taskId.length());
        chareCode.setText(substring.toUpperCase());
        // Rows from source 2 show their team name; for other sources, AppHelper derives the
        // organisation name.
        if (taskBean.getSource() == 2) {
            orgNameTv.setText(taskBean.getTeamName());
        } else {
            orgNameTv.setText(AppHelper.getWorkTaskOrgName(taskBean));
        }

        //新的地点
        if(!TextUtils.isEmpty(taskBean.getPlace())){
            addressTv.setText(taskBean.getAddress());
            tvLocation.setText(taskBean.getPlace());
        }else {
            String[] split = taskBean.getAddress().split("@");
            if(split.length>0){
                addressTv.setText(split[0]);
                if(split.length>1){
                    tvLocation.setText(split[1]);
                }
            }else {
                addressTv.setText("");
                tvLocation.setText("");
            }
        }
        tvRiskLevel.setText(detailTaskBean.getRiskLevel());
        planBeginDateTv.setText(DateUtil.formatMs2String(taskBean.getPlanBeginDate(), "yyyy-MM-dd HH:mm"));
        planEndDateTv.setText(DateUtil.formatMs2String(taskBean.getPlanEndDate(), "yyyy-MM-dd HH:mm"));
        tvFactBeginDate.setText(DateUtil.formatMs2String(taskBean.getBeginDate(), "yyyy-MM-dd HH:mm"));
        // Cancels any ticker left from an earlier setData so that two timers never write the
        // duration field.
        if(countTimer!=null){
            countTimer.cancel();
            countTimer.purge();
        }
        // While running, the display counts up every second: total seconds = base milliseconds /
        // 1000 + the service's elapsed seconds, where the base falls back to the row's duration
        // while the service's base is 0. For example, a base of 3,600,000 ms plus 125 elapsed
        // seconds gives 3725 s, shown as 1 hour, 2 minutes and 5 seconds. The timer runs on its
        // own thread, so the text is set through runOnUiThread.
        if (taskBean.getStatus() == 2) {
            countTimer = new Timer();
            countTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    long baseDuration = WorkingService.baseDuration;
                    if (baseDuration == 0) {
                        baseDuration = detailTaskBean.getWorkDuration();
                    }
                    long totalDurationSec = baseDuration/1000 + WorkingService.workDuration;
                    long durationHour = totalDurationSec / 3600;
                    final String hours = durationHour + "小时";
                    long minutes = totalDurationSec % 3600 / 60;
                    final String minutesStr = minutes + "分";
                    long seconds = totalDurationSec % 3600 % 60;
                    final String secondsStr = seconds + "秒";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            workDurationTv.setText(hours + minutesStr + secondsStr);
                        }
                    });
                }
            }, 0, 1000);
        }else{
            long totalDurationSec = taskBean.getWorkDuration()/1000;
            long durationHour = totalDurationSec / 3600;
            String hours = durationHour + "小时";
            long minutes = totalDurationSec % 3600 / 60;
            String minutesStr = minutes + "分";
            long seconds = totalDurationSec % 3600 % 60;
            String secondsStr = seconds + "秒";
            workDurationTv.setText(hours + minutesStr + secondsStr);
        }

        // Statuses 5, 7 and 8 count as reviewed; every other status shows the pending label.
        if (taskBean.getStatus() == 5 || taskBean.getStatus() == 8 || taskBean.getStatus() == 7) {
            checkStatusTv.setText("已审核确认");
        } else {
            checkStatusTv.setText("待确认");
        }

        // Status 0 (new): the bottom button opens the edit dialog, and the toolbar button asks for
        // confirmation before reporting the task to the server.
        if (taskBean.getStatus() == 0) {
            toolbar.setTitle("新建状态");
            completeBtn.setText("编 辑");
            completeBtn.setVisibility(View.VISIBLE);
            completeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editWorkTask();
                }
            });

            changeStatusBtn.setText("上报");
            changeStatusBtn.setVisibility(View.VISIBLE);
            changeStatusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.getConfirmDialog(WorkGroupTaskDetailActivity.this, "确定上报吗？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            commitTask();
                        }
                    }).show();
                }
            });
        } else if (taskBean.getStatus() == 1) {
            toolbar.setTitle("待开工状态");
            completeBtn.setVisibility(View.GONE);
            changeStatusBtn.setText("开工");
            changeStatusBtn.setVisibility(View.VISIBLE);
            changeStatusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AndroidUtil.isGPSOpen(WorkGroupTaskDetailActivity.this)) {
                        stopServiceForWork();
                        workType = 0;
                        startServiceForWork();
                    } else {//gps关闭
                        DialogHelper.getConfirmDialog(WorkGroupTaskDetailActivity.this, "为了能正确定位您的位置，请您在系统设置界面打开GPS开关", "去打开", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.d("跳转到gps设置界面");
                                Intent mIntent = new Intent();
                                mIntent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(mIntent);
                                }
                                catch(ActivityNotFoundException ex) {
                                    LogUtil.e("Settings.ACTION_LOCATION_SOURCE_SETTINGS activity not found", ex);
                                    mIntent.setAction(Settings.ACTION_SETTINGS);
                                    try {
                                        startActivity(mIntent);
                                    } catch (Exception e) {
                                        LogUtil.e("", e);
                                    }
                                }
                            }
                        }, "取消", null).show();
                    }
                }
            });

        } else if (taskBean.getStatus() == 2) {
            toolbar.setTitle("开工状态");
            setCompleteStatus();

            changeStatusBtn.setText("收工");
            changeStatusBtn.setVisibility(View.VISIBLE);
            changeStatusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWorkStatus(detailTaskBean.getWorkId(), 3, System
                            .currentTimeMillis(), "您确定收工吗？");
                }
            });
        } else if (taskBean.getStatus() == 3) {
            toolbar.setTitle("收工状态");
            setCompleteStatus();

            changeStatusBtn.setText("复工");
            changeStatusBtn.setVisibility(View.VISIBLE);
            changeStatusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AndroidUtil.isGPSOpen(WorkGroupTaskDetailActivity.this)) {
                        stopServiceForWork();
                        workType = 1;
                        startServiceForWork();
                    } else {//gps关闭
                        DialogHelper.getConfirmDialog(WorkGroupTaskDetailActivity.this, "为了能正确定位您的位置，请您在系统设置界面打开GPS开关", "去打开", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.d("跳转到gps设置界面");
                                Intent mIntent = new Intent();
                                mIntent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(mIntent);
                                }
                                catch(ActivityNotFoundException ex) {
                                    LogUtil.e("Settings.ACTION_LOCATION_SOURCE_SETTINGS activity not found", ex);
                                    mIntent.setAction(Settings.ACTION_SETTINGS);
                                    try {
                                        startActivity(mIntent);
                                    } catch (Exception e) {
                                        LogUtil.e("", e);
                                    }
                                }
                            }
                        }, "取消", null).show();
                    }
                }
            });

        }else if (taskBean.getStatus() == 4 || taskBean.getStatus() == 5) {
            if(taskBean.getStatus() == 4){
                toolbar.setTitle("完工状态");
            }else{
                toolbar.setTitle("审核通过");
            }

            completeBtn.setText("查看星级评定");
            completeBtn.setVisibility(View.GONE);
            completeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WorkGroupTaskDetailActivity.this, StarRatingDetailActivity.class);
                    intent.putExtra("workTaskId", taskId);
                    startActivity(intent);
                }
            });
            changeStatusBtn.setVisibility(View.GONE);
        }else if(taskBean.getStatus() == 8){
            completeBtn.setVisibility(View.GONE);
            toolbar.setTitle("已取消");
        }else if(taskBean.getStatus() == 6){
            completeBtn.setVisibility(View.GONE);
            toolbar.setTitle("取消待审核");
        }else if(taskBean.getStatus() == 7){
            completeBtn.setVisibility(View.GONE);
            toolbar.setTitle("审核不通过");
        }else {
            completeBtn.setVisibility(View.GONE);
            toolbar.setTitle("");
        }

        // Picks the status icon. Statuses 6 and 8, and any value not listed, have no case and keep
        // the icon already shown.
        switch (taskBean.getStatus()) {
            case 0:
                imgStatus.setImageResource(R.drawable.icon_wait_work);
                break;
            case 1:
                imgStatus.setImageResource(R.drawable.icon_wait_work);
                break;
            case 2:
                imgStatus.setImageResource(R.drawable.icon_start_work);
                break;
            case 3:
                imgStatus.setImageResource(R.drawable.icon_stop_work);
                break;
            case 4:
                imgStatus.setImageResource(R.drawable.icon_end_work);
                break;
            case 5:
            case 7:
                imgStatus.setImageResource(R.drawable.icon_audit);
                break;
        }

        // Location refresh and device binding are offered only while work is running.
        if (taskBean.getStatus() == 2) {
            tvRefresh.setVisibility(View.VISIBLE);
            tvBind.setVisibility(View.VISIBLE);
        } else {
            tvRefresh.setVisibility(View.GONE);
            tvBind.setVisibility(View.GONE);
        }

        // Device rows are built only on the first setData of this activity instance; afterwards,
        // bindDevice and unBindDevice keep the list current by adding or removing single rows.
        if (!isFirst) {
            List<DeviceWorkRelBean> list = AppHelper.parseDevicesBean(detailTaskBean.getDevices());
            if (list != null && list.size() > 0) {
                for (DeviceWorkRelBean bean : list) {
                    addDevices(bean);
                }
            }
            isFirst = true;
        }

        // Shows the inspection members stored with the row, joined the same way as in the
        // WorkMemberEvent handler; an empty or unparsable list leaves the member text unchanged.
        List<InspectFacesBean> inspectFacesBeans = AppHelper.parseInspectFacesBean(detailTaskBean.getInspectFaces());
        if (inspectFacesBeans != null && inspectFacesBeans.size() > 0) {
            String names = "";
            for (int i = 0; i < inspectFacesBeans.size(); i++) {
                String facename = inspectFacesBeans.get(i).getFacename();
                names = names+ facename + ",";
            }
            if (names.length() > 0) {
                String name = names.substring(0, names.length() - 1);
                tvMember.setText(name);
            } else {
                tvMember.setText(names);
            }
        }

    }

    /**
     * Stops the working service directly; the start and resume paths call this before
     * startServiceForWork so that the service begins again from a fresh start command.
     */
    private void stopServiceForWork() {
        Intent intent = new Intent();
        intent.setAction("com.evtevia.jysoft.powermonitor.service.WorkingService");
        intent.setPackage(getPackageName());
        stopService(intent);
    }

    /**
     * Same start command as startWrokingService, plus "type" 1; this is the variant used when the
     * user presses start or resume.
     */
    private void startServiceForWork() {
        Intent intent = new Intent();
        intent.setAction("com.evtevia.jysoft.powermonitor.service.WorkingService");
        intent.setPackage(getPackageName());
        intent.putExtra("workTaskId", taskId);
        intent.putExtra("workBaseDuration", detailTaskBean.getWorkDuration());
        intent.putExtra("command", "start");
        intent.putExtra("type",1);
        startService(intent);
    }


    /**
     * Only type 1 events continue the flow: they open the start or resume confirmation for status
     * 2, with workType choosing which of the two dialogs is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WorkAdressEvent event) {
        if(event.getType()==1){
            setWorkStatus(detailTaskBean.getWorkId(), 2, workType);
        }
    }

    /**
     * Id of the task on screen, taken from the "workTaskId" extra; setData, the service intents
     * and the pager adapter all read it.
     */
    private String taskId = null;
    /**
     * Merged and sorted file records of the task, rebuilt by each initFiles run on its worker
     * thread.
     */
    private List<TaskDataBean> taskDatas = null;
    /**
     * Builds the day tabs off the main thread. Local records come first and server records with
     * the same id replace them, so the server copy wins. The sorted list is cut into day groups,
     * one key per day, extra tabs are added for the status rules below, and the pager is created
     * on the UI thread.
     */
    private void initFiles(){
        if (detailTaskBean == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, TaskDataBean> locTaskDatas = fileTaskDao.queryTaskDatas(detailTaskBean.getWorkId(), 2, 1);
                if(locTaskDatas == null){
                    locTaskDatas = new HashMap<>();
                }
                List<TaskDataBean> serverFiles = AppHelper.parseTaskFiles(detailTaskBean.getFiles());
                if(serverFiles != null && serverFiles.size()>0){
                    for(TaskDataBean serverBean : serverFiles){
                        locTaskDatas.put(serverBean.getId(), serverBean);
                    }
                }

                taskDatas = new ArrayList<>(locTaskDatas.values());
                Collections.sort(taskDatas);

                Map<Long, List<TaskDataBean>> map = new HashMap<>();
                Long date = 0L;
                List<TaskDataBean> collect = null;
                // Day grouping only compares each record with the day of the current group, so it
                // relies on the sort placing same-day records next to each other. Each group is
                // keyed by the creation time of its first record. For example, records at 09:00
                // and 15:00 on one day and 10:00 on the next form two keys, the first holding two
                // records. The initial 0 makes the first record always open a new group.
                for(TaskDataBean bean : taskDatas){
                    if(!TimeUtils.isSameDay(date, bean.getCreateTime())){
                        date = bean.getCreateTime();
                        collect = new ArrayList<>();
                        collect.add(bean);
                        map.put(date, collect);
                    }else{
                        collect.add(bean);
                        map.put(date, collect);
                    }
                }

                ArrayList<Long> titlesData = new ArrayList<>(map.keySet());
                // For statuses 0 to 3, today must always have a tab, even without records, so that
                // new files can be added to it; an empty list is mapped for it when missing.
                if(detailTaskBean.getStatus() == 2 || detailTaskBean.getStatus() == 3 || detailTaskBean.getStatus() == 0 || detailTaskBean.getStatus() == 1) {
                    boolean containCurrentDay = TimeUtils.containCurrentDay(titlesData, TimeUtils.getCurrentLongDay());
                    if (!containCurrentDay) {
                        titlesData.add(TimeUtils.getCurrentLongDay());
                        map.put(TimeUtils.getCurrentLongDay(), new ArrayList<>());
                    }
                }

                // Finished or reviewed tasks (statuses 4, 5 and 7) that have no records at all
                // still get one empty tab keyed by their end time, as long as an end time exists.
                if((detailTaskBean.getStatus() == 4 || detailTaskBean.getStatus() == 5 || detailTaskBean.getStatus() == 7)) {
                    if(detailTaskBean.getEndDate() != 0 && titlesData.size()<=0) {
                        titlesData.add(detailTaskBean.getEndDate());
                        map.put(detailTaskBean.getEndDate(), new ArrayList<>());
                    }
                }
                // Tabs run from the oldest to the newest day, and the titles are built from the
                // sorted keys so that each title matches its page index.
                Collections.sort(titlesData);
                final List<String> titles = new ArrayList<>();
                for(int i = 0; i< titlesData.size(); i++){
                    titles.add(TimeUtils.format(titlesData.get(i)));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pager is built only once; later initFiles runs compute the data but
                        // leave the existing adapter as it is. More than four tabs switch the tab
                        // bar to scrolling so that labels are not squeezed.
                        if (adapter == null) {
                            adapter = new WorkDetailPagerAdapter(getSupportFragmentManager(), vpTime,
                                    titles,map, taskId, titlesData, detailTaskBean);
                            vpTime.setAdapter(adapter);
                            if (titles.size() > 4) {
                                tbTime.setTabMode(TabLayout.MODE_SCROLLABLE);
                            } else {
                                tbTime.setTabMode(TabLayout.MODE_FIXED);
                            }
                            tbTime.setupWithViewPager(vpTime);
                            // The short delay lets setupWithViewPager create the tabs before the
                            // last tab, the newest day, is selected and the pager is resized to
                            // it.
                            vpTime.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (titles.size() > 0) {
                                        tbTime.getTabAt(titles.size()-1).select();
                                        vpTime.resetHeight(titles.size()-1);
                                    }
                                }
                            }, 50);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 设置完工状态
     */
    private void setCompleteStatus() {
        // Turns the bottom button into the completion action for statuses 2 and 3; the time sent
        // is taken when the button is pressed, before the confirmation dialog appears.
        completeBtn.setText("完 工");
        completeBtn.setVisibility(View.VISIBLE);
        completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWorkStatus(detailTaskBean.getWorkId(), 4, System
                        .currentTimeMillis(), "您确定完工吗？");
            }
        });
    }

    /**
     * 编辑工作任务
     */
    private void editWorkTask() {

        // Builds the edit dialog for a new (status 0) task. The sheet number is split into a fixed
        // prefix, the ticket type label and an editable number, and the dialog reassembles them on
        // confirm.
        AlertDialog.Builder editDlgBuilder = DialogHelper.getDialog(this);
        View inputView = getLayoutInflater().inflate(R.layout.add_task_dialog, null);
        workNoPreTv = (TextView) inputView.findViewById(R.id.work_no_prefix_tv);
        workSheetNoEdit = (AppCompatEditText) inputView.findViewById(R.id.work_sheet_no_edit);
        workSheetNoEdit.setHint("计划编号由系统自动生成");
        workSheetNoEdit.setEnabled(false);

        etWorkNum = (AppCompatEditText)inputView.findViewById(R.id.et_work_num);
        etTeamNum = (AppCompatEditText)inputView.findViewById(R.id.et_team_num);
        etWorkNum.setText(detailTaskBean.getWork_number());
        etTeamNum.setText(detailTaskBean.getTeam_number());

        String workNoPrefixStr;
        // For example, "P1-P2-T-0005": the text after the last "-" gives the number "0005", and
        // the part before it, "P1-P2-T", is cut again at its last "-" to keep "P1-P2-". The old
        // ticket segment is dropped here because the label re-inserts it from ticketTypeBean. A
        // prefix with no "-", or one only at position 0, leaves an empty prefix.
        if(!TextUtils.isEmpty(detailTaskBean.getWorkSheetNo())) {
            int seperatroIdx = detailTaskBean.getWorkSheetNo().lastIndexOf("-");
            String workNoContent = detailTaskBean.getWorkSheetNo();
            String prefixContent = "";
            if(seperatroIdx >= 0) {
                workNoContent = detailTaskBean.getWorkSheetNo().substring(seperatroIdx + 1);
                prefixContent = detailTaskBean.getWorkSheetNo().substring(0, seperatroIdx);
            }
            workSheetNoEdit.setText(workNoContent);
            int prefixSepIdx = prefixContent.lastIndexOf("-");
            if(prefixSepIdx > 0){
                workNoPrefixStr = prefixContent.substring(0, prefixSepIdx + 1);
            }else{
                workNoPrefixStr = "";
            }
        }else{
            workNoPrefixStr = AppHelper.getWorkNoPrefix();
        }
        String workSheetNo = detailTaskBean.getWorkSheetNo();
        String [] splitData = new String[0];
        if (workSheetNo != null) {
            splitData = workSheetNo.split("-");
        }
        // When the row has a ticket type, or a long locked sheet number, the matching entry is
        // preselected and the first entry is kept if none matches. Otherwise the first entry of
        // the role's list is used.
        if (!TextUtils.isEmpty(detailTaskBean.getWorkNoType()) || splitData.length > 3) {
            List<ConditionBean> workNoTypeList = getWorkNoTypeList();
            ticketTypeBean = workNoTypeList.get(0);
            for (int i = 0; i < workNoTypeList.size(); i++) {
                if (workNoTypeList.get(i).getKey().equals(detailTaskBean.getWorkNoType())) {
                    ticketTypeBean = workNoTypeList.get(i);
                    break;
                }
            }
        } else {
            ticketTypeBean = getWorkNoTypeList().get(0);
        }
        // The label is prefix, type label and suffix; for example, "P1-P2-" with the first
        // team-worker type reads "P1-P2-一票▼-".
        workNoPreTv.setText(String.format("%s%s%s", workNoPrefixStr, ticketTypeBean.getValue(), suffix));

        workNoTypeSpinner = (AppCompatSpinner) inputView.findViewById(R.id.spinner);
        List<SpinnerItem> workNoTypeItems = new ArrayList<>();
        for (ConditionBean type : getWorkNoTypeList()) {
            workNoTypeItems.add(new SpinnerItem(type.getKey(), type.getValue()));
        }
        SpinnerAdapter workNoTypeAdapter = new SpinnerAdapter(this);
        workNoTypeAdapter.setDataList(workNoTypeItems);
        workNoTypeSpinner.setAdapter(workNoTypeAdapter);
        View prefixLine = inputView.findViewById(R.id.prefix_line);
        final String prFixStr = workNoPrefixStr;
        // Choosing a type in the list dialog only updates the label and ticketTypeBean; the sheet
        // number is rebuilt when the dialog is confirmed.
        prefixLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConditionDialog.getInstance(WorkGroupTaskDetailActivity.this, getWorkNoTypeList(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean bean, View view) {
                        workNoPreTv.setText(String.format("%s%s%s", prFixStr, bean.getValue(), suffix));
                        ticketTypeBean = bean;
                    }
                }).show();

            }
        });
        // Only positive indexes are applied, because index 0 is the spinner's default.
        int selectedIdx = ((SpinnerAdapter) workNoTypeSpinner.getAdapter()).getKeyIndex(detailTaskBean.getWorkNoType());
        if(selectedIdx > 0){
            workNoTypeSpinner.setSelection(selectedIdx);
        }

        addressEdit = (AppCompatEditText) inputView.findViewById(R.id.address_edit);
        edtLocation = (AppCompatEditText) inputView.findViewById(R.id.edt_location);

        // Splits the stored address into the content and location fields by the same "@" rule as
        // setData.
        if(!TextUtils.isEmpty(detailTaskBean.getPlace())){
            addressEdit.setText(detailTaskBean.getAddress());
            edtLocation.setText(detailTaskBean.getPlace());
        }else {
            String[] split = detailTaskBean.getAddress().split("@");
            if(split.length>0){
                addressEdit.setText(split[0]);
                if(split.length>1){
                    edtLocation.setText(split[1]);
                }
            }else {
                addressEdit.setText("");
                edtLocation.setText("");
            }
        }

        planBeginDateEdit = (AppCompatEditText) inputView.findViewById(R.id.plan_begin_date_edit);
        planBeginDateEdit.setText(DateUtil.formatMs2String(detailTaskBean.getPlanBeginDate(), "yyyy-MM-dd HH:mm"));
        // The picked values are zero-padded into "yyyy-MM-dd HH:mm"; for example, month 3, day 7,
        // hour 9 and minute 5 become "03", "07", "09" and "05". An empty field opens the picker at
        // tomorrow 08:00; otherwise it opens at the current text.
        planBeginDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomDatePicker datePicker = new BottomDatePicker(WorkGroupTaskDetailActivity.this, true);
                datePicker.setOnDateSelectListener(new BottomDatePicker.OnDateSelectListener() {
                    @Override
                    public void onSelected(int year, int month, int day, int hour, int minute) {
                        String date = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day) + " " + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
                        planBeginDateEdit.setText(date);
                    }
                });
                String oriDateStr = planBeginDateEdit.getEditableText().toString();
                if(TextUtils.isEmpty(oriDateStr)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                    calendar.set(Calendar.MINUTE, 0);
                    datePicker.setDate(calendar.getTime());
                } else {
                    datePicker.setDate(DateUtil.formatString2Date(oriDateStr, "yyyy-MM-dd HH:mm"));
                }
                datePicker.show();
            }
        });

        planEndDateEdit = (AppCompatEditText) inputView.findViewById(R.id.plan_end_date_edit);
        planEndDateEdit.setText(DateUtil.formatMs2String(detailTaskBean.getPlanEndDate(), "yyyy-MM-dd HH:mm"));
        // Same as the begin-date picker, but an empty field defaults to tomorrow 18:00.
        planEndDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("选择日期");
                BottomDatePicker datePicker = new BottomDatePicker(WorkGroupTaskDetailActivity.this, true);
                datePicker.setOnDateSelectListener(new BottomDatePicker.OnDateSelectListener() {
                    @Override
                    public void onSelected(int year, int month, int day, int hour, int minute) {
                        String date = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day) + " " + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
                        planEndDateEdit.setText(date);
                    }
                });
                String oriDateStr = planEndDateEdit.getEditableText().toString();
                if(TextUtils.isEmpty(oriDateStr)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 18);
                    calendar.set(Calendar.MINUTE, 0);
                    datePicker.setDate(calendar.getTime());
                } else {
                    datePicker.setDate(DateUtil.formatString2Date(oriDateStr, "yyyy-MM-dd HH:mm"));
                }
                datePicker.show();
            }
        });

        // Locked sheet numbers leave only the ticket type and the number open for editing;
        // content, place, counts and plan dates are disabled.
        if (!isCanEdit) {
            addressEdit.setEnabled(false);
            edtLocation.setEnabled(false);
            etWorkNum.setEnabled(false);
            etTeamNum.setEnabled(false);
            planBeginDateEdit.setEnabled(false);
            planEndDateEdit.setEnabled(false);
        }

        editDlgBuilder.setView(inputView, 20, 50, 20, 5);
        // Checks the location, content, worker count and team count in that order. On the first
        // empty value, the field is cleared and focused and the dialog stays open. "@" is removed
        // from location and content because it is the separator that joins them in the address
        // column.
        editDlgBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String workNoStr = workSheetNoEdit.getEditableText().toString().trim();
                String location = edtLocation.getText().toString().trim();
                if(location.contains("@")){
                    location = location.replaceAll("@", "");
                }
                if(TextUtils.isEmpty(location)){
                    Toast.makeText(WorkGroupTaskDetailActivity.this, "请输入地点", Toast.LENGTH_SHORT).show();
                    edtLocation.setText("");
                    edtLocation.requestFocus();
                }else {
                    String address = addressEdit.getText().toString().trim();
                    if(address.contains("@")){
                        address = address.replaceAll("@","");
                    }
                    if (TextUtils.isEmpty(address)) {
                        Toast.makeText(WorkGroupTaskDetailActivity.this, "请输入地点和内容", Toast.LENGTH_SHORT).show();
                        addressEdit.setText("");
                        addressEdit.requestFocus();
                    }else {

                        String workNum = etWorkNum.getText().toString().trim();
                        if(TextUtils.isEmpty(workNum)){
                            Toast.makeText(WorkGroupTaskDetailActivity.this, "请输入工作人数", Toast.LENGTH_SHORT).show();
                            etWorkNum.setText("");
                            etWorkNum.requestFocus();
                        }else {
                            String teamNum = etTeamNum.getText().toString().trim();
                            if(TextUtils.isEmpty(teamNum)){
                                Toast.makeText(WorkGroupTaskDetailActivity.this, "请输入班组数", Toast.LENGTH_SHORT).show();
                                etTeamNum.setText("");
                                etTeamNum.requestFocus();
                            }else {

                                // The sheet number is reassembled from the kept prefix, the chosen
                                // type label, "-" and the typed number. The row is saved only
                                // while the task is still new (status 0), marked unsynced, and
                                // then the screen is reloaded.
                                dialog.dismiss();
                                workNoStr = prFixStr + ticketTypeBean.getValue() + "-" + workNoStr;
                                if (detailTaskBean.getStatus() == 0) {
                                    ContentValues value = new ContentValues();
                                    value.put("work_sheet_no", workNoStr);
                                    value.put("work_no_type", ticketTypeBean.getKey());
                                    value.put("address", address+"@"+location);
                                    value.put("plan_begin_date", DateUtil.formatString2Long(planBeginDateEdit.getEditableText().toString(), "yyyy-MM-dd HH:mm"));
                                    value.put("plan_end_date", DateUtil.formatString2Long(planEndDateEdit.getEditableText().toString(), "yyyy-MM-dd HH:mm"));
                                    value.put("synced", 0);
                                    value.put("work_number",workNum);
                                    value.put("team_number",teamNum);
                                    if (taskDao.updateTask(detailTaskBean.getWorkId(), value)) {
                                        Toast.makeText(WorkGroupTaskDetailActivity.this, "修改工作任务成功", Toast.LENGTH_SHORT).show();
                                        initData();
                                    } else {
                                        Toast.makeText(WorkGroupTaskDetailActivity.this, "修改工作任务失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });
        // The window is limited to half the display height before it is shown.
        AlertDialog dialog = editDlgBuilder.create();
        Window window = dialog.getWindow();
        Display d = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = window.getAttributes();
        p.height = (d.getHeight() / 2);
        window.setAttributes(p);
        NoDismissButtonHandler.setNoDismissHandler(dialog);
        dialog.show();
    }

    /**
     * Builds the ticket type list anew on each call, so that the key from a stored row can be
     * looked up. The "teamWorker" role gets fourteen types; every other role gets only key "7".
     * The first entry, used as the default, is therefore key "1" for team workers and key "7" for
     * others.
     */
    public List<ConditionBean> getWorkNoTypeList(){
        String roleCode = AppHelper.getRoleCode();
        List<ConditionBean> typeArray = new ArrayList<>();
        if("teamWorker".equals(roleCode)) //班组人员
        {
            typeArray.add(new ConditionBean("1", "一票"));
            typeArray.add(new ConditionBean("2", "二票"));
            typeArray.add(new ConditionBean("3", "带电"));
            typeArray.add(new ConditionBean("4", "低压"));
            typeArray.add(new ConditionBean("5", "抢修"));
            typeArray.add(new ConditionBean("6", "卡片"));
            typeArray.add(new ConditionBean("7", "操作票"));
            typeArray.add(new ConditionBean("8", "基建施工作业A票"));
            typeArray.add(new ConditionBean("10", "基建施工作业B票"));
            typeArray.add(new ConditionBean("9", "配网施工作业票"));
            typeArray.add(new ConditionBean("11", "电力通信工作票"));
            typeArray.add(new ConditionBean("12", "电力监控工作票"));
            typeArray.add(new ConditionBean("13", "信息工作票"));
            typeArray.add(new ConditionBean("14", "信息工作任务单"));
        }else {
            typeArray.add(new ConditionBean("7", "操作票"));
        }
        return typeArray;
    }

    /**
     * Appended after the ticket type label in the sheet-number prefix view; the "-" it ends with
     * is the same separator that is inserted before the number.
     */
    private String suffix = "▼-";

    /**
     * Reports a new task to the server. Editable tasks are sent as source 3; locked ones as source
     * 1, with the part after the last "-" sent under "jhbh". The place comes from the place column
     * or the part after "@" in the address. On success, the returned work object replaces the
     * local columns, the row is marked unsynced, and the screen is reloaded.
     */
    private void commitTask() {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("workId", detailTaskBean.getWorkId());
        params.put("workNo", detailTaskBean.getWorkSheetNo());
        params.put("ticketType", detailTaskBean.getWorkNoType());
        params.put("content", detailTaskBean.getAddress());
        params.put("planStartTime", detailTaskBean.getPlanBeginDate()+"");
        params.put("planEndTime", detailTaskBean.getPlanEndDate()+"");
        params.put("workerNumber",detailTaskBean.getWork_number());
        params.put("teamNumber", detailTaskBean.getTeam_number());
        if(isCanEdit) {
            params.put("source", 3+"");
        }else {
            params.put("source", 1+"");
            int seperatroIdx = detailTaskBean.getWorkSheetNo().lastIndexOf("-");
            String workNoContent = detailTaskBean.getWorkSheetNo();
            if (seperatroIdx >= 0) {
                workNoContent = detailTaskBean.getWorkSheetNo().substring(seperatroIdx + 1);
            }
            params.put("jhbh", workNoContent);
        }

        if(!TextUtils.isEmpty(detailTaskBean.getPlace())){
            params.put("place", detailTaskBean.getPlace());
        }else {
            String[] addressSplit = detailTaskBean.getAddress().split("@");
            params.put("place", addressSplit.length > 1 ? addressSplit[1] : "");
        }

        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_CREATE_WORKGROUP_TASK, new VolleyJSONObjectListener(this, true) {

            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            protected void success(JSONObject response) {
                super.success(response);
                dismissWaitingDlg();
                Toast.makeText(WorkGroupTaskDetailActivity.this, "上报工作任务成功", Toast.LENGTH_SHORT).show();
                JSONObject dataObj = response.optJSONObject("response");
                if(dataObj != null) {
                    dataObj = dataObj.optJSONObject("work");
                }
                // parseJsonObj returns null when the reply has no work object, in which case the
                // local row is left as it was and only the reload happens.
                ContentValues value = parseJsonObj(dataObj);
                if(value != null) {
                    value.put("synced", 0);
                    taskDao.updateTask(detailTaskBean.getWorkId(), value);
                }
                initData();
            }

        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
            }
        }, params);
        // The progress dialog is created after the request is queued and cannot be cancelled; both
        // the success and the failure callbacks close it.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        waitingDlg = DialogHelper.getWaitDialog(this, "正在上报工作任务，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * 修改工作任务状态
     *
     * @param workId
     * @param statusBegin
     * @param type
     */
    private void setWorkStatus(final String workId, int statusBegin,int type) {
        // Confirmation step for start (status 2) and resume. Another running task blocks it. If
        // the worker count, the team count, or the ticket type of a short sheet number is missing,
        // the user is sent to setChangeDialog first. Otherwise a guidance dialog is shown, and its
        // confirm button sends the status with the current time.
        if (!TextUtils.isEmpty(AppApplication.locServiceWorkId) && !AppApplication.locServiceWorkId.equals(detailTaskBean.getWorkId())) {
            ToastUtil.showToast("您还有未收工/完工的现场施工，请先收工/完工后再操作。");
        } else {

            String workSheetNo = detailTaskBean.getWorkSheetNo();
            String [] split = new String[0];
            if (workSheetNo != null) {
               split = workSheetNo.split("-");
            }
            // The ticket type is only required when the sheet number has at most three parts;
            // locked numbers already carry it.
            if(TextUtils.isEmpty(detailTaskBean.getWork_number())||TextUtils.isEmpty(detailTaskBean.getTeam_number())||(TextUtils.isEmpty(detailTaskBean.getWorkNoType())&&split.length<=3)){
                // Missing items are listed with a full-width comma after each, and the last
                // character is cut. For example, a missing worker count and ticket type give
                // "工作人数，票种，", which is shown as "工作人数，票种". At least one item is always present
                // here, so the cut never runs on an empty string.
                String info="";
                if(TextUtils.isEmpty(detailTaskBean.getWork_number())){
                    info=info+"工作人数，";
                }
                if(TextUtils.isEmpty(detailTaskBean.getTeam_number())){
                    info=info+"班组人数，";
                }
                if(TextUtils.isEmpty(detailTaskBean.getWorkNoType())&&split.length<=3){
                    info=info+"票种，";
                }
                String result = info.substring(0, info.length()-1);
                DialogHelper.getConfirmDialog(this, "信息缺失，请补全" + result, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setChangeDialog();
                    }
                }).show();
            }else {
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = LayoutInflater.from(this).inflate(R.layout.layout_start_work, null);
                TextView tvContent = view.findViewById(R.id.tv_content);
                TextView tvTitle = view.findViewById(R.id.tv_title);
                // Cancelling also stops the working service restarted by the start and resume
                // buttons, and the task notification.
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        stopServiceForWork();
                        stopNotification();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doSetStatusHttp(workId, statusBegin, System.currentTimeMillis());
                    }
                });
                builder.setView(view);
                AlertDialog dialog = builder.create();
                // Type 0 (start) uses a half-height window and the photo upload rules; type 1
                // (resume) shows the rules for multi-day work. Other values show the dialog
                // without a title or text.
                switch (type){
                    case 0:
                        Window window = dialog.getWindow();
                        Display d = window.getWindowManager().getDefaultDisplay();
                        WindowManager.LayoutParams p = window.getAttributes();
                        p.height = (d.getHeight() / 2);
                        window.setAttributes(p);
                        tvTitle.setText("您确定要开工吗？");
                        tvContent.setText(Html.fromHtml("关于APP照片上传的相关要求:<br>一、工作票<br>上传许可后的工作票，从第一页到签字页。<br>" + "二、安全交底<br>" + "上传工作现场进行交底时全体工作班成员的列队照片，要保证所有人员面部清晰，从正面拍，角度不要倾斜，人员较多时可分成多张拍摄，由工作负责人进行拍摄，工作负责人不能出现在照片中。"
                                + "<br>三、停电作业时，上传接地线、接地刀闸、验电照片。<br>"));
                        break;
                    case 1:
                        tvTitle.setText("您确定复工吗？");
                        tvContent.setText(Html.fromHtml("关于多日工作:<br>如果是多天连续工作，工作票第一天从开始拍到许可签字页，以后每天拍当天开工许可签字页照片，安全交底每天一张，停电作业时，上传接地线、接地刀闸、验电照片"));
                        break;
                    default:
                        break;
                }
                dialog.show();
            }
        }
    }

    /**
     * Sends the "stopDoTask" command to the notification service within this package.
     */
    private void stopNotification() {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.evtevia.jysoft.powermonitor.service.NotificationService");
        notificationIntent.setPackage(getPackageName());
        notificationIntent.putExtra("command", "stopDoTask");
        startService(notificationIntent);
    }

    /**
     * Asks only for the values that blocked starting. Here the prefix keeps the trailing "-" of
     * the sheet number; for example, "A-B-0001" gives the prefix "A-B-" and the number "0001".
     * ticketTypeBean is reset to the role's first type each time the dialog opens.
     */
    private void setChangeDialog() {
        AlertDialog.Builder nickDlgBuilder = DialogHelper.getDialog(this);
        View inputView = getLayoutInflater().inflate(R.layout.change_task_dialog, null);
        final TextView tvWorkNoPrefix = (TextView) inputView.findViewById(R.id.work_no_prefix_tv);
        final AppCompatSpinner spinner = (AppCompatSpinner)inputView.findViewById(R.id.spinner);
        final AppCompatEditText etWork = (AppCompatEditText)inputView.findViewById(R.id.et_work);
        final AppCompatEditText etTeam = (AppCompatEditText)inputView.findViewById(R.id.et_team);
        final AppCompatEditText workNoEdit = (AppCompatEditText) inputView.findViewById(R.id.work_sheet_no_edit);
        String prefixContent = "";
        if (!TextUtils.isEmpty(detailTaskBean.getWorkSheetNo())) {
            int seperatroIdx = detailTaskBean.getWorkSheetNo().lastIndexOf("-");
            String workNoContent = detailTaskBean.getWorkSheetNo();
            if (seperatroIdx >= 0) {
                workNoContent = detailTaskBean.getWorkSheetNo().substring(seperatroIdx + 1);
                prefixContent = detailTaskBean.getWorkSheetNo().substring(0, seperatroIdx + 1);
            }
            workNoEdit.setText(workNoContent);
        } else {
            prefixContent = AppHelper.getWorkNoPrefix();
        }
        View prefixLine = inputView.findViewById(R.id.prefix_line);
        ticketTypeBean = getWorkNoTypeList().get(0);
        tvWorkNoPrefix.setText(String.format("%s%s%s", prefixContent, ticketTypeBean.getValue(), suffix));

        final String prefixStr = prefixContent;
        prefixLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConditionDialog.getInstance(WorkGroupTaskDetailActivity.this, getWorkNoTypeList(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean bean, View view) {
                        tvWorkNoPrefix.setText(String.format("%s%s%s", prefixStr, bean.getValue(), suffix));
                        ticketTypeBean = bean;
                    }
                }).show();

            }
        });

        // Each section is shown only when its value is missing, using the same checks as the start
        // step: the ticket type applies only to sheet numbers of at most three parts.
        View llWork = inputView.findViewById(R.id.ll_work_num);
        View llTeam = inputView.findViewById(R.id.ll_team_num);
        View rlSheetNum = inputView.findViewById(R.id.rl_sheet_num);
        String workSheetNo = detailTaskBean.getWorkSheetNo();
        String [] split = new String[0];
        if (workSheetNo != null) {
            split = workSheetNo.split("-");
        }
        if (TextUtils.isEmpty(detailTaskBean.getWorkNoType()) && split.length <= 3) {
            rlSheetNum.setVisibility(View.VISIBLE);
        } else {
            rlSheetNum.setVisibility(View.GONE);
        }
        if(TextUtils.isEmpty(detailTaskBean.getWork_number())){
            llWork.setVisibility(View.VISIBLE);
        }else {
            llWork.setVisibility(View.GONE);
        }

        if(TextUtils.isEmpty(detailTaskBean.getTeam_number())){
            llTeam.setVisibility(View.VISIBLE);
        }else {
            llTeam.setVisibility(View.GONE);
        }

        nickDlgBuilder.setView(inputView, 20, 50, 20, 5);
        nickDlgBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String workNoStr ;
                if (TextUtils.isEmpty(detailTaskBean.getWork_number())) {
                    String workNum = etWork.getText().toString().trim();
                    if (TextUtils.isEmpty(workNum)) {
                        Toast.makeText(WorkGroupTaskDetailActivity.this, "请输入工作人数", Toast.LENGTH_SHORT).show();
                        etWork.setText("");
                        etWork.requestFocus();
                        return;
                    }
                }

                if (TextUtils.isEmpty(detailTaskBean.getTeam_number())) {
                    String teamNum = etTeam.getText().toString().trim();
                    if (TextUtils.isEmpty(teamNum)) {
                        Toast.makeText(WorkGroupTaskDetailActivity.this, "请输入班组数", Toast.LENGTH_SHORT).show();
                        etTeam.setText("");
                        etTeam.requestFocus();
                        return;
                    }
                }
                // The sheet number is always rebuilt here, but changeData sends and stores it only
                // when the row has no ticket type.
                workNoStr = prefixStr + ticketTypeBean.getValue() + "-" + workNoEdit.getText().toString().trim();

                dialog.dismiss();
                changeData(etWork.getText().toString().trim(),etTeam.getText().toString().trim(), workNoStr,ticketTypeBean.getKey());
            }
        });
        AlertDialog dialog = nickDlgBuilder.create();
        NoDismissButtonHandler.setNoDismissHandler(dialog);
        dialog.show();
    }

    /**
     * Sends only the missing values with the work id. When the reply arrives, the same subset is
     * written to the local row; if that write succeeds, the in-memory row is patched too and the
     * screen is reloaded, which hides the fields that are now filled.
     */
    private void changeData(final String workNum, final String teamNum, final String workNoStr, final String key) {
        Map<String,String> params = new HashMap<>();
        if(TextUtils.isEmpty(detailTaskBean.getWork_number())) {
            params.put("workerNumber",workNum);
        }
        if(TextUtils.isEmpty(detailTaskBean.getTeam_number())) {
            params.put("teamNumber",teamNum);
        }
        if(TextUtils.isEmpty(detailTaskBean.getWorkNoType())) {
            params.put("workNo",workNoStr);
            params.put("ticketType",key);
        }
        params.put("workId",detailTaskBean.getWorkId());
        params.put("accessToken",AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.HTTP_URL_NEW + Constants.SERVICE_TYPE_MOBILEAPI_NEW + "updateWorkerNumAndTeamNum", new VolleyJSONObjectListener(this, true) {

            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(JSONObject response) {
                dismissWaitingDlg();
                ContentValues value = new ContentValues();
                if(TextUtils.isEmpty(detailTaskBean.getWork_number())) {
                    value.put("work_number",workNum);
                }
                if(TextUtils.isEmpty(detailTaskBean.getTeam_number())) {
                    value.put("team_number",teamNum);
                }
                if(TextUtils.isEmpty(detailTaskBean.getWorkNoType())) {
                    value.put("work_sheet_no", workNoStr);
                    value.put("work_no_type", key);
                }
                if (taskDao.updateTask(detailTaskBean.getWorkId(), value)) {
                    ToastUtil.showToast("添加成功");
                    if(TextUtils.isEmpty(detailTaskBean.getWork_number())) {
                        detailTaskBean.setWork_number(workNum);
                    }
                    if(TextUtils.isEmpty(detailTaskBean.getTeam_number())) {
                        detailTaskBean.setTeam_number(teamNum);
                    }
                    if(TextUtils.isEmpty(detailTaskBean.getWorkNoType())) {
                        detailTaskBean.setWorkSheetNo(workNoStr);
                        detailTaskBean.setWorkNoType(key);
                    }
                    initData();
                }
            }
        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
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
     * Used for stop (3) and complete (4). It applies the same other-task check, then asks for
     * confirmation when a message is given and sends the status directly when it is not.
     */
    private void setWorkStatus(final String workId, final int newStatus, final long time, String confirmStr) {
        if (!TextUtils.isEmpty(AppApplication.locServiceWorkId) && !AppApplication.locServiceWorkId.equals(detailTaskBean.getWorkId())) {
            ToastUtil.showToast("您还有未收工/完工的现场施工，请先收工/完工后再操作。");
        } else if(!TextUtils.isEmpty(confirmStr)) {
            DialogHelper.getConfirmDialog(this, confirmStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doSetStatusHttp(workId, newStatus, time);
                }
            }).show();
        } else {
            doSetStatusHttp(workId, newStatus, time);
        }
    }

    /**
     * Sends the new status with the action time. Stop and complete also send the duration of the
     * current run in milliseconds, measured from the latest start; for example, a run started
     * 5,400,000 ms earlier sends "5400000".
     */
    private void doSetStatusHttp(final String workId, final int newStatus, final long time) {
        Map<String, String> params = new HashMap<>();
        params.put("workId", workId);
        params.put("status", ""+newStatus);
        params.put("factTime", ""+time);
        if(newStatus == 3 || newStatus == 4) {
            params.put("duration", ""+(time - detailTaskBean.getLatestBeginDate()));
        }
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SET_WORK_STATUS, new VolleyJSONObjectListener(this, true) {

            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(JSONObject response) {
                dismissWaitingDlg();
                setStatusSuccess(response, workId, newStatus);
            }

        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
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
     * Writes the server's work data for statuses 2, 3 and 4, and stops the working service for
     * stop and complete. It then reloads the screen (which restarts the service if the task is
     * running again), resets the stored "work_duration" to "0", and posts 1 when the reloaded task
     * is running and 0 otherwise.
     */
    private void setStatusSuccess(JSONObject response, String id, int newStatus) {
        if(newStatus == 2) {
            parseSaveResult(response, id);
        }else if(newStatus == 3) {
            parseSaveResult(response, id);
            stopWrokingService();
        }else if(newStatus == 4) {
            parseSaveResult(response, id);
            stopWrokingService();
        }
        initData();
        SPUtil.put(WorkGroupTaskDetailActivity.this, "work_duration", String.valueOf(0));
        if (detailTaskBean.getStatus() == 2) {
            EventBus.getDefault().post(new WorkStatusEvent(1));
        } else {
            EventBus.getDefault().post(new WorkStatusEvent(0));
        }
    }

    /**
     * Nulling the field makes repeated calls from onStop and the callbacks harmless.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Updates only the timing, status and file columns from response.work. A reply without these
     * objects throws inside the try and is only logged, which leaves the row unchanged.
     */
    private void parseSaveResult(JSONObject response, String workId) {
        if(response != null) {
            try {
                JSONObject dataObj = response.optJSONObject("response");
                dataObj = dataObj.optJSONObject("work");

                ContentValues value = new ContentValues();
                value.put("begin_date", dataObj.optLong("factStartTime"));
                value.put("end_date", dataObj.optLong("factEndTime"));
                value.put("latest_begin_date", dataObj.optLong("lastStartTime"));
                value.put("latest_end_date", dataObj.optLong("lastStopTime"));
                value.put("work_duration", dataObj.optDouble("duration"));
                value.put("status", dataObj.optInt("status"));
                value.put("files", dataObj.optString("files"));
                taskDao.updateTask(workId, value);
            }catch (Exception e) {
                LogUtil.e("", e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans are ignored; any other result with data passes the scanned text to
        // bindDevice as the device id.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_CODE_SCAN_BINDCODE:
                    if (data != null) {
                        String result = data.getStringExtra("result");
                        LogUtil.d("扫描结果:" + result);
                        bindDevice(result);
                    }
                    break;
                default:
                    break;
            }
        }


    }

    /**
     * Binds a scanned device to this task. A reply status of "0" with a deviceWorkRel object is
     * turned into a DeviceWorkRelBean, including the nested device when present, and appended as a
     * row; other replies add nothing.
     */
    private void bindDevice(String result) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("macId", result);
        params.put("workId", detailTaskBean.getWorkId());

        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_BINGD_DEVICE, new VolleyJSONObjectListener(this, true) {

            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(JSONObject response) {
                dismissWaitingDlg();
                String status = response.optString("status");
                if ("0".equals(status)) {

                    JSONObject jsonObject = response.optJSONObject("response");
                    if (jsonObject != null) {
                        JSONObject objectRel = jsonObject.optJSONObject("deviceWorkRel");
                        if (objectRel != null) {
                            DeviceWorkRelBean relBean = new DeviceWorkRelBean();
                            relBean.setId(objectRel.optInt("id"));
                            relBean.setDeviceId(objectRel.optString("deviceId"));
                            relBean.setWorkId(objectRel.optString("workId"));
                            relBean.setStartTime(objectRel.optLong("startTime"));
                            relBean.setEndTime(objectRel.optLong("endTime"));
                            relBean.setOverStatus(objectRel.optString("overStatus"));
                            relBean.setCount(objectRel.optInt("count"));

                            JSONObject object = objectRel.optJSONObject("device");
                            if (object != null) {
                                DeviceRelatedBean bean = new DeviceRelatedBean();
                                bean.setId(object.optString("id"));
                                bean.setDeviceNo(object.optString("deviceNo"));
                                bean.setDeviceName(object.optString("deviceName"));
                                bean.setDeviceType(object.optString("deviceType"));
                                bean.setDeviceStatus(object.optString("deviceStatus"));
                                bean.setInstockTime(object.optString("instockTime"));
                                bean.setInstockUserId(object.optString("instockUserId"));
                                bean.setInstockUserName(object.optString("instockUserName"));
                                bean.setOrgId(object.optString("orgId"));
                                bean.setCityId(object.optString("cityId"));
                                bean.setCityName(object.optString("cityName"));
                                bean.setJindu(object.optString("jindu"));
                                bean.setWeidu(object.optString("weidu"));
                                bean.setStatus(object.optString("status"));
                                bean.setDliang(object.optString("dliang"));
                                bean.setClazz(object.optInt("clazz"));

                                relBean.setDevice(bean);
                            }

                            addDevices(relBean);
                            ToastUtil.showToast("绑定成功");
                        }
                    }
                }
            }

        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        waitingDlg = DialogHelper.getWaitDialog(this, "正在绑定，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * Builds one device row and appends it to llDevices. In status 2 or 3, only links whose
     * overStatus is "00" are shown, with an unbind action. In other statuses, every link with a
     * device is shown read-only, with a start–end range once an end time exists. Device status
     * "00" selects the bound icon; any other value selects the grey one.
     */
    private void addDevices(final DeviceWorkRelBean bean) {
        if (detailTaskBean.getStatus() == 2 || (detailTaskBean.getStatus() == 3)) {

            if (bean != null && "00".equals(bean.getOverStatus())) {
                if (bean != null && bean.getDevice() != null) {
                    final View view = LayoutInflater.from(this).inflate(R.layout.item_device_unbind, null);
                    ImageView ivDevice = view.findViewById(R.id.iv_device);
                    if ("00".equals(bean.getDevice().getDeviceStatus())) {
                        ivDevice.setImageResource(R.drawable.icon_camera_bind);
                    } else {
                        ivDevice.setImageResource(R.drawable.icon_camera_gray);
                    }
                    View tvUnbind = view.findViewById(R.id.tv_unbind);
                    TextView tvName = view.findViewById(R.id.tv_name);
                    tvName.setText(bean.getDevice().getDeviceName());
                    TextView tvTime = view.findViewById(R.id.tv_time);
                    tvTime.setText(DateUtil.formatMs2String(bean.getStartTime(), "yyyy-MM-dd HH:mm"));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opening the live view needs a running task and device status "00":
                            // clazz 0 opens McuCsActivity, and any other value opens McuActivity,
                            // both with the device number as "puid". An offline device shows a
                            // message instead.
                            if (detailTaskBean.getStatus() == 2) {
                                if ("00".equals(bean.getDevice().getDeviceStatus())) {
                                    if (bean.getDevice().getClazz() == 0) {
                                        Intent intent = new Intent(WorkGroupTaskDetailActivity.this, McuCsActivity.class);
                                        intent.putExtra("puid", bean.getDevice().getDeviceNo());
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(WorkGroupTaskDetailActivity.this, McuActivity.class);
                                        intent.putExtra("puid", bean.getDevice().getDeviceNo());
                                        startActivity(intent);
                                    }
                                } else {
                                    DialogHelper.getMessageDialog(WorkGroupTaskDetailActivity.this,
                                            "设备不在线", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            }
                        }
                    });

                    tvUnbind.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unBindDevice(view, bean.getDeviceId());
                        }
                    });

                    llDevices.addView(view, llDevices.getChildCount());
                }
            }
        } else {
            if (bean != null && bean.getDevice() != null) {
                final View view = LayoutInflater.from(this).inflate(R.layout.item_device_unbind, null);
                ImageView ivDevice = view.findViewById(R.id.iv_device);
                if ("00".equals(bean.getDevice().getDeviceStatus())) {
                    ivDevice.setImageResource(R.drawable.icon_camera_bind);
                } else {
                    ivDevice.setImageResource(R.drawable.icon_camera_gray);
                }
                View tvUnbind = view.findViewById(R.id.tv_unbind);
                // Unbinding is hidden for tasks that are not running or stopped; the listener
                // below is attached but cannot be reached while the view is gone.
                tvUnbind.setVisibility(View.GONE);
                TextView tvName = view.findViewById(R.id.tv_name);
                tvName.setText(bean.getDevice().getDeviceName());
                TextView tvTime = view.findViewById(R.id.tv_time);
                if (bean.getEndTime() > 0) {
                    tvTime.setText(DateUtil.formatMs2String(bean.getStartTime(), "yyyy-MM-dd HH:mm")
                            + " 至 " + DateUtil.formatMs2String(bean.getEndTime(), "yyyy-MM-dd HH:mm"));
                } else {
                    tvTime.setText(DateUtil.formatMs2String(bean.getStartTime(), "yyyy-MM-dd HH:mm"));
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The status is read at click time, so these rows open the live view only
                        // if the task is running by then; the device online state is not checked
                        // on this path.
                        if (detailTaskBean.getStatus() == 2) {
                            if (bean.getDevice().getClazz() == 0) {
                                Intent intent = new Intent(WorkGroupTaskDetailActivity.this, McuCsActivity.class);
                                intent.putExtra("puid", bean.getDevice().getDeviceNo());
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(WorkGroupTaskDetailActivity.this, McuActivity.class);
                                intent.putExtra("puid", bean.getDevice().getDeviceNo());
                                startActivity(intent);
                            }
                        }
                    }
                });

                tvUnbind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unBindDevice(view, bean.getDeviceId());
                    }
                });

                llDevices.addView(view, llDevices.getChildCount());
            }
        }
    }

    /**
     * Stops the ticker so that it no longer posts to a destroyed activity, posts WorkScanEvent 2
     * to other subscribers, and unregisters last so that no further events arrive here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(countTimer!=null){
            countTimer.cancel();
            countTimer.purge();
            countTimer = null;
        }
        EventBus.getDefault().post(new WorkScanEvent(2));
        EventBus.getDefault().unregister(this);
    }

    /**
     * Unbinds the device from this work; only a reply status of "0" with a response object removes
     * the given row from the list.
     */
    private void unBindDevice(final View view, String deviceId) {

        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("workId", detailTaskBean.getWorkId());
        params.put("deviceId", deviceId);
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_UNBINGD_DEVICE, new VolleyJSONObjectListener(this, true) {

            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(JSONObject response) {
                dismissWaitingDlg();
                String status = response.optString("status");
                if ("0".equals(status)) {

                    JSONObject jsonObject = response.optJSONObject("response");
                    if (jsonObject != null) {
                        ToastUtil.showToast("解绑成功");
                        llDevices.removeView(view);
                    }
                }
            }

        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        waitingDlg = DialogHelper.getWaitDialog(this, "正在解绑，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }



    /**
     * Maps a server work object onto the local table columns: for example, "id" goes to "work_id",
     * "content" to "address" and "deviceWorkRels" to "devices". A null input returns null, and any
     * exception while filling the values also yields null, so callers skip the update.
     */
    public ContentValues parseJsonObj(JSONObject taskObj){
        ContentValues values = null;
        if(taskObj == null){
            return values;
        }
        try{
            values = new ContentValues();
            values.put("work_id", taskObj.optString("id"));
            values.put("work_sheet_no", taskObj.optString("workNo"));
            values.put("work_no_type", taskObj.optString("ticketType"));
            values.put("charge_uid", taskObj.optString("workerUid"));
            values.put("charge_name", taskObj.optString("workerName"));
            values.put("orgId", taskObj.optString("orgId"));
            values.put("workAreaName", taskObj.optString("workAreaName"));
            values.put("teamName", taskObj.optString("teamName"));
            values.put("city_org_id", taskObj.optString("cityId"));
            values.put("city_org_name", taskObj.optString("cityName"));
            values.put("county_org_id", taskObj.optString("countyId"));
            values.put("county_org_name", taskObj.optString("countyName"));
            values.put("address",taskObj.optString("content"));
            values.put("plan_begin_date", taskObj.optLong("planStartTime"));
            values.put("plan_end_date", taskObj.optLong("planEndTime"));
            values.put("begin_date", taskObj.optLong("factStartTime"));
            values.put("end_date", taskObj.optLong("factEndTime"));
            values.put("begin_geo", taskObj.optString("startCoordinate"));
            values.put("end_geo", taskObj.optString("endCoordinate"));
            values.put("latest_begin_date", taskObj.optLong("lastStartTime"));
            values.put("latest_end_date", taskObj.optLong("lastStopTime"));
            values.put("latest_begin_geo", taskObj.optString("lastStartCoordinate"));
            values.put("latest_end_geo", taskObj.optString("lastStopCoordinate"));
            values.put("work_duration", taskObj.optLong("duration"));
            values.put("max_distance", taskObj.optDouble("maxDistance"));
            values.put("status", taskObj.optInt("status"));
            values.put("create_time", taskObj.optLong("createTime"));
            values.put("modify_time", taskObj.optLong("modifyTime"));
            values.put("files", taskObj.optString("files"));
            values.put("devices", taskObj.optString("deviceWorkRels"));
            values.put("inspect_faces",taskObj.optString("inspectFaces"));
            values.put("inside_status",taskObj.optString("insideStatus"));
            values.put("source",taskObj.optInt("source"));
        }catch(Exception e) {
            values = null;
        }
        return values;
    }


}
