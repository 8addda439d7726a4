/*
 * Lets a supervisor clock on and off duty from a toolbar button, and keeps the title, the button
 * text and a background service in step with that state. onCreate must run initView first, because
 * initSuperviseState then loads the saved status into the button and toolbar that initView
 * created; checkGPS and the broadcast receiver follow. A tap posts status 2 when on duty, or
 * status 1 when off duty and GPS is on. The success callback of submitWorkingStatus updates the
 * UI, sends a start or stop command to the supervisor service and saves the new status.
 */
package com.evtevia.jysoft.powermonitor.activity.superviseManage;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.fragment.SupervisorMainFragment;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 督察管理界面
 */

public class SuperviseManageActivity extends BaseActivity {
    private Toolbar toolbar;
    /**
     * Non-null only while a check-in request is in flight; dismissWaitingDlg sets it back to null.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Custom view that holds changeStatusBtn. It is inflated in initView and placed in the toolbar
     * by onCreateOptionsMenu.
     */
    private View actionView;
    private TextView changeStatusBtn;
    /**
     * 启动该Activity对应的Intent
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, SuperviseManageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervise_manage);
        initView();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contain, new SupervisorMainFragment())
                    .commit();
        }
        // Must run after initView, since it writes to changeStatusBtn and toolbar, which are still
        // null before initView.
        initSuperviseState();
        checkGPS();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver();
        AppHelper.saveKeyValue("user_role_code", "supervisor");
    }

    /**
     * 注册广播，用于修改该界面上下班的状态
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evtevia.jysoft.powermonitor.noworking");
        registerReceiver(mReceiver, filter);
    }

    /**
     * 获取上一次的上下班状态
     */
    private void initSuperviseState() {
        // Status 1 means on duty and 2 means off duty. A missing value defaults to 2, so a first
        // launch shows 上班. The cast requires the stored value to be an Integer.
        int checkInStatus = (int)SPUtil.get(this, "user_checkInStatus", 2);
        if (checkInStatus == 1) {
            changeStatusBtn.setText("下班");
            toolbar.setTitle("正在上班");
            // Shared flag that the click handler below reads to decide which status to send next.
            AppApplication.isSupervisorWorking = true;
        } else {
            AppApplication.isSupervisorWorking = false;
            changeStatusBtn.setText("上班");
        }
        changeStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going off duty needs no GPS, so status 2 is posted at once. Status 1 is posted
                // only when GPS is open; otherwise the user is pointed to the settings and nothing
                // is sent.
                if (AppApplication.isSupervisorWorking) {
                    submitWorkingStatus(2);
                } else {
                    if (AndroidUtil.isGPSOpen(SuperviseManageActivity.this)) {
                        submitWorkingStatus(1);
                    } else {
                        DialogHelper.getConfirmDialog(SuperviseManageActivity.this, "为了能正确定位您的位置，请您在系统设置界面打开GPS开关", "去打开", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        // Tries the location settings screen first. If no activity
                                        // handles it, the code falls back to the general settings
                                        // screen, and a second failure is only logged.
                                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            intent.setAction(Settings.ACTION_SETTINGS);
                                            try {
                                                startActivity(intent);
                                            } catch (Exception e2) {
                                                LogUtil.e("", e2);
                                            }
                                        }
                                    }
                                }, "取消", null).show();
                    }
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title stays empty unless initSuperviseState sets 正在上班 for a saved on-duty status.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置是否有返回图标
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveKeyValue("user_role_code", "");
                finish();
            }
        });

        // Inflated without a parent so that it exists before the options menu is created;
        // onCreateOptionsMenu attaches it later.
        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setVisibility(View.VISIBLE);
    }

    /**
     * 督察/巡检队员，开始巡检工作
     */
    private void startInspectWorking() {
        Intent intent = new Intent();
        // setPackage limits the intent to this app's own package, because newer Android releases
        // reject implicit intents passed to startService. The service tells start from stop by the
        // command extra.
        intent.setAction("com.evtevia.jysoft.powermonitor.service.SupervisorService");
        intent.setPackage(getPackageName());
        intent.putExtra("command", "startWorking");
        startService(intent);
        LogUtil.d("督察队员：上班");
    }

    /**
     * 督察/巡检队员，停止巡检工作
     */
    private void stopInspectWorking() {
        Intent intent = new Intent();
        intent.setAction("com.evtevia.jysoft.powermonitor.service.SupervisorService");
        intent.setPackage(getPackageName());
        intent.putExtra("command", "stopWorking");
        startService(intent);
        LogUtil.d("督察队员：下班");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single item with an empty title whose action view is the status button, always
        // shown in the toolbar.
        menu.add(1, Menu.FIRST, 1, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * 启动时检测GPS开关状态，如果没有打开则弹出对话框提示用户到设置界面开启
     */
    private void checkGPS() {
        // Only prompts. The user may cancel and the screen keeps working with GPS off, but the
        // click handler still refuses to clock on while GPS is closed.
        if (AndroidUtil.isGPSOpen(this)) {
            LogUtil.d("GPS或AGPS已打开");
        } else {
            DialogHelper.getConfirmDialog(this, "为了能正确定位您的位置，请您在系统设置界面打开GPS开关", "去打开", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogUtil.d("跳转到gps设置界面");
                    Intent intent = new Intent();

                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {

                        // Location settings activity not found, show the general settings.
                        LogUtil.e("Settings.ACTION_LOCATION_SOURCE_SETTINGS activity not found", ex);
                        intent.setAction(Settings.ACTION_SETTINGS);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            LogUtil.e("", e);
                        }
                    }
                }
            }, "取消", null).show();
        }
    }

    /**
     * 提交督查/巡检人员上下班状态
     */
    private void submitWorkingStatus(final int newStatus) {
        Map<String, String> params = new HashMap<String, String>();
        // Sent as a string, where 1 clocks on and 2 clocks off.
        params.put("checkInStatus", "" + newStatus);//status  1：上班，2：下班
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SUPERVISOR_CHECKIN,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        // Fail, success and network error each close the waiting dialog, so the
                        // non-cancelable dialog comes down once any reply arrives.
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        LogUtil.d("上/下班成功:" + response.toString());
                        dismissWaitingDlg();
                        // For newStatus 1, the service gets startWorking and the UI shows 下班 and
                        // 正在上班. Any other value stops the service and shows 上班 and 已经下班.
                        if (newStatus == 1) {
                            Toast.makeText(SuperviseManageActivity.this, "开始上班", Toast.LENGTH_SHORT).show();
                            startInspectWorking();
                            changeStatusBtn.setText("下班");
                            toolbar.setTitle("正在上班");
                        } else {
                            Toast.makeText(SuperviseManageActivity.this, "已下班", Toast.LENGTH_SHORT).show();
                            stopInspectWorking();
                            changeStatusBtn.setText("上班");
                            toolbar.setTitle("已经下班");
                        }
                        // Stored under the key that initSuperviseState reads, so the next launch
                        // can restore this state.
                        AppHelper.saveKeyValue("user_checkInStatus", newStatus);
                        try {
                            // optJSONObject returns null when the reply has no response object.
                            // The NullPointerException that follows is caught here, so only the
                            // status is saved.
                            AppHelper.saveKeyValue("user_checkInTime", response.optJSONObject("response").optLong("checkInTime"));
                        } catch (Exception e) {
                            LogUtil.e("", e);
                        }
                    }
                },
                new VolleyStrErrorListener(this, true) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        dismissWaitingDlg();
                    }
                }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        // Shown after queueing. Volley delivers callbacks on the main thread later, so the field
        // is set by the time a callback dismisses it.
        waitingDlg = DialogHelper.getWaitDialog(this, "正在保存数据，请稍候...");
        // Neither back nor outside taps close it; only the request callbacks or onDestroy do.
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * 关闭等待框
     */
    private void dismissWaitingDlg() {
        // The null check makes repeat calls harmless, for example from both a callback and
        // onDestroy.
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog that is still open when the screen goes away mid-request.
        dismissWaitingDlg();
        AppHelper.saveKeyValue("user_role_code", "");
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching on a String needs a non-null action, which holds for broadcasts that match
            // the filter registered in onCreate.
            switch (intent.getAction()) {
                case "com.evtevia.jysoft.powermonitor.noworking":
                    // Acts only when the button shows 上班. It then switches the button to 下班 and
                    // the title to 正在上班 without posting anything to the server.
                    if (changeStatusBtn.getText().equals("上班")) {
                        changeStatusBtn.setText("下班");
                        toolbar.setTitle("正在上班");
                    }
                    break;
            }
        }
    };
}
