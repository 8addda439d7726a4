/*
 * Main screen after login. It hosts four tab pages that a bottom radio group switches between.
 * Each page is added to the content frame once and then hidden or shown by tag. On creation it
 * prepares a storage folder, checks for updates, cancels timing alarms when no work is recorded as
 * running, starts the data sync service and listens for app broadcasts. It then restores timing
 * services according to the user's role codes, starts a single location fix and binds the web
 * socket service. The back key is blocked while the user is working and otherwise needs a double
 * press; onDestroy releases the receiver, location client and binding and clears the current role
 * code.
 */
package com.evtevia.jysoft.powermonitor.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskDao;
import com.evtevia.jysoft.powermonitor.fragment.AddressFragment;
import com.evtevia.jysoft.powermonitor.fragment.HomeFragment;
import com.evtevia.jysoft.powermonitor.fragment.MineFragment;
import com.evtevia.jysoft.powermonitor.fragment.message.NoticeFragment;
import com.evtevia.jysoft.powermonitor.service.SupervisorService;
import com.evtevia.jysoft.powermonitor.service.WebSocketService;
import com.evtevia.jysoft.powermonitor.service.WorkingService;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;

public class FunctionActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private FrameLayout flContent;
    private RadioGroup rgBottom;
    //当前选中的页面
    private BaseFragment currentFragment;
    /**
     * Time in ms of the last back press that showed the exit hint; it starts at 0, so the first
     * press always shows the hint.
     */
    private long mExitTime;
    /**
     * Set on the first exit broadcast so that repeated broadcasts don't log out, relaunch the
     * launch screen or finish twice.
     */
    private boolean tokenInvalid = false;//标记处理token过期判断
    public LocationClient mLocationClient = null;//定位sdk初始化
    private ProgressDialog progressDialog;
    /**
     * web socket连接
     */
    protected ServiceConnection mWebSocketServiceConnection = new ServiceConnection() {
        // Casts the binder to the web socket service's own binder type and hands it its data as
        // soon as the binding is made.
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {
            final WebSocketService.ServiceBinder binder = (WebSocketService.ServiceBinder) localBinder;
            binder.setData();
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        initView();
        checkFile();
        checkUm();
        // Runs before initRoleState, so the timers are cancelled only when the application holds
        // no active work id or supervisor flag; initRoleState may start those services again
        // afterwards.
        closeService();
        startSynService();
        registerReceiver();
        showContent(1);  //  初始显示内容为首页
        initRoleState();
        iniLocation();   //  初始化百度定位
        //绑定socket服务
        bindSocketService();
    }

    private void bindSocketService() {
        Intent intent = new Intent(FunctionActivity.this, WebSocketService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the same connection object is
        // unbound in onDestroy.
        this.bindService(intent, mWebSocketServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void iniLocation() {
        //定位sdk初始化
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        option.setScanSpan(0);//设置发起定位请求的间隔，单位ms，0代表仅定位一次
        option.setIsNeedAddress(true);//设置需要地址信息
        option.setOpenGps(true);//设置使用gps
        option.setLocationNotify(false);//设置是否当gps有效时按照1S1次频率输出GPS结果
        option.setIgnoreKillProcess(true);//设置是否在stop的时候杀死定位进程
        option.setEnableSimulateGps(true);//设置是否需要过滤gps仿真结果
        option.setIsNeedLocationDescribe(false);//设置是否需要位置语义化结果
        option.setIsNeedLocationPoiList(false);//设置是否需要POI结果
        mLocationClient.setLocOption(option);
        // The client is created and started once here and stopped in onDestroy; with a scan span
        // of 0 it requests a single fix.
        mLocationClient.start();//开启定位sdk
    }

    private void initRoleState() {
        // Roles are matched by substring, so a code string holding several roles, such as
        // "teamWorker,supervisor", runs both blocks below.
        String roleCodes = AppHelper.getKeyValue("user_role_codes");
        if (roleCodes.contains("teamWorker")) {
            AppHelper.saveKeyValue("user_role_code", "teamWorker");
            //班组用户需要判断是否继续记录现场施工时间
            restoreWorkingService(FunctionActivity.this, getPackageName());
        }
        if (roleCodes.contains("supervisionLeader")
                || roleCodes.contains("supervisor")
                || roleCodes.contains("manager")) {
            //巡检用户需要判断是否继续记录巡检时间
            if ((int) SPUtil.get(this, "user_checkInStatus", 2) == 1) {
                startInspectWorking();
                DialogHelper.getMessageDialog(this,
                        "由于您的应用程序非正常退出，系统不能正确记录您的上下班时间",
                        "知道了",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
            } else {
                // Clears the flag so that checkWorkingStatus lets the back key exit for supervisor
                // roles.
                AppApplication.isSupervisorWorking = false;
            }
        }
        // Runs for every user, whatever the role.
        checkGPS();
    }

    private void checkGPS() {
        // Returns early when location is on; otherwise shows a confirm dialog whose cancel button
        // has no listener and only closes it.
        if (AndroidUtil.isGPSOpen(this)) {
            LogUtil.d("GPS或AGPS已打开");
            return;
        }
        DialogHelper.getConfirmDialog(this,
                "为了能正确定位您的位置，请您在系统设置界面打开GPS开关",
                "去打开",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Required because the settings screen is opened from a dialog callback as
                        // a separate task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            LogUtil.e("Settings.ACTION_LOCATION_SOURCE_SETTINGS activity not found", ex);
                            // if no GPS Settings activity on device, we try and open the settings main activity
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

    private void initView() {
        flContent = (FrameLayout) findViewById(R.id.fl_content);
        rgBottom = (RadioGroup) findViewById(R.id.rg_bottom);
        rgBottom.setOnCheckedChangeListener(this);
    }

    /**
     * 注册应用程序退出广播
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // Three actions are registered, but the receiver's switch handles only the first two; any
        // other action passes through without effect.
        filter.addAction("com.evtevia.jysoft.powermonitor.exit.app");
        filter.addAction("com.evtevia.jysoft.powermonitor.lost.work.duration");
        filter.addAction("com.evtevia.jysoft.powermonitor.noworking");
        registerReceiver(mReceiver, filter);
    }

    /**
     * 开始上班，启动服务运行
     */
    private void startInspectWorking() {
        Intent intent = new Intent();
        intent.setAction("com.evtevia.jysoft.powermonitor.service.SupervisorService");
        // Limits the action-based intent to this app's own package so only its service can receive
        // it.
        intent.setPackage(getPackageName());
        intent.putExtra("command", "startWorking");

        startService(intent);
    }

    /**
     * 启动数据同步服务
     */
    private void startSynService() {
        Intent intent = new Intent();
        intent.setAction("com.evtevia.jysoft.powermonitor.service.SyncDataService");
        intent.setPackage(getPackageName());

        startService(intent);
    }

    /**
     * 尝试关闭计时服务
     */
    private void closeService() {
        //尝试关闭计时service
        if (TextUtils.isEmpty(AppApplication.locServiceWorkId)) {
            // Cancels the working timer's alarm only when no construction work id is held in the
            // application.
            WorkingService.cancleAlarmManager(null);
        }
        //尝试关闭上下班计时service
        if (!AppApplication.isSupervisorWorking) {
            SupervisorService.cancleAlarmManager(null);
        }
    }

    /**
     * 检测app是否需要更新
     */
    private void checkUm() {
        // Allows the update check on any network type, not just Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(getApplicationContext());
    }

    /**
     * 检测程序运行所需文件夹
     */
    private void checkFile() {
        // Folder "pm" at the root of external storage; created only when absent, otherwise just
        // logged.
        String compressTempPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "pm";
        File file = new File(compressTempPath);
        if (!file.exists()) {
            file.mkdir();
            LogUtil.d("文件压缩文件夹创建成功");
        } else {
            LogUtil.d("文件压缩文件夹已存在");
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switches on the action string of each received broadcast.
            switch (intent.getAction()) {
                case "com.evtevia.jysoft.powermonitor.exit.app":
                    //退出应用广播
                    LogUtil.d("收到退出应用广播");
                    // Logs out, restarts at the launch screen on a cleared task and finishes this
                    // screen, all only once.
                    if (!tokenInvalid) {
                        tokenInvalid = true;
                        AppApplication.getApp().logout();
                        Intent i = new Intent(FunctionActivity.this, LaunchActivity.class);
                        // CLEAR_TASK with NEW_TASK removes the existing activities, so the back
                        // key can't return to this screen after logout.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        Toast.makeText(FunctionActivity.this, "您的帐号在另一台手机上登录。如非本人操作，则密码可能已经泄漏，建议修改。", Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                case "com.evtevia.jysoft.powermonitor.lost.work.duration":
                    //应用非正常退出，上次工作时间未能累加
                    DialogHelper.getMessageDialog(FunctionActivity.this,
                            "由于应用程序非正常退出，系统无法将上次工作时间累加到您的工作绩效中",
                            "知道了",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {

        // While the user is working, the back key does nothing beyond the warning toast shown by
        // checkWorkingStatus.
        if (checkWorkingStatus()) {
            return;
        }

        // Example: a press at t=10000 shows the hint and records 10000; a press at 11500 differs
        // by 1500 and exits; a press at 12500 instead differs by 2500, so the hint is shown again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            // Finishes the activity, then stops the sync service started in onCreate.
            super.onBackPressed();
            //停止同步服务
            Intent intent = new Intent();
            intent.setAction("com.evtevia.jysoft.powermonitor.service.SyncDataService");
            intent.setPackage(getPackageName());
            stopService(intent);
        }
    }

    /**
     * 检查用户是否正在工作， 如果正在工作不允许退出主界面
     *
     * @return 正在工作时返回true
     */
    private boolean checkWorkingStatus() {
        boolean isWorking = false;

        String roleCodes = AppHelper.getKeyValue("user_role_codes");
        // A team worker with an active work id is caught first; because of the else-if, the
        // supervisor check runs only when this branch is not taken.
        if (roleCodes.contains("teamWorker") && !TextUtils.isEmpty(AppApplication.locServiceWorkId)) {
            ToastUtil.showToast("您还有未收工/完工的现场施工，请先收工/完工后再操作。");
            isWorking = true;
        } else if (roleCodes.contains("supervisor") || roleCodes.contains("supervisionLeader") || roleCodes.contains("manager")) {
            // Supervisor roles are blocked only while the application's supervisor flag is set.
            if (AppApplication.isSupervisorWorking) {
                Toast.makeText(this, "正在上班，请先下班后再操作", Toast.LENGTH_SHORT).show();
                isWorking = true;
            }
        }
        return isWorking;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes, in turn, the receiver, location client and service binding set up in onCreate.
        unregisterReceiver(mReceiver);
        mLocationClient.stop();
        unbindService(mWebSocketServiceConnection);
        // Clears the single role code that initRoleState stored for team workers.
        AppHelper.saveKeyValue("user_role_code", "");
    }

    /**
     * 恢复未结束的现场施工计时服务
     */
    public static void restoreWorkingService(Context context, String pkgName) {
        //用户不在现场施工中，检查任务表中是否有现场施工
        if (TextUtils.isEmpty(AppApplication.locServiceWorkId)) {
            // Looks in the task table for a task still marked as working, using the application
            // context.
            WorkGroupTaskDao dao = new WorkGroupTaskDao(AppApplication.getContext());
            WorkGroupTaskBean workingTaskBean = dao.getWorkingTask();
            if (workingTaskBean != null) {
                Intent intent = new Intent();
                intent.setAction("com.evtevia.jysoft.powermonitor.service.WorkingService");
                intent.setPackage(pkgName);
                intent.putExtra("workTaskId", workingTaskBean.getWorkId());
                // Base duration adds the time since the last start to the stored duration; for
                // example, a stored 60000 ms with a start 30000 ms ago gives 90000 ms.
                intent.putExtra("workBaseDuration", workingTaskBean.getWorkDuration() + System.currentTimeMillis() - workingTaskBean.getLatestBeginDate());
                // Stores only the elapsed part, 30000 ms in the example above, as a string.
                SPUtil.put(context, "work_duration", String.valueOf(System.currentTimeMillis() - workingTaskBean.getLatestBeginDate()));
                intent.putExtra("command", "start");
                context.startService(intent);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Each of the four buttons maps to a page number; any other id is ignored.
        switch (checkedId) {
            case R.id.rb_button_1:
                showContent(1);
                break;
            case R.id.rb_button_2:
                showContent(2);
                break;
            case R.id.rb_button_3:
                showContent(3);
                break;
            case R.id.rb_button_4:
                showContent(4);
                break;
        }
    }

    /**
     * 显示不同接口的内容
     *
     * @param navType 类型，从1到4
     */
    public void showContent(int navType) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Fragments are tagged with their page number as a string, the same tag used when adding
        // them below, so an existing page is reused.
        BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(String.valueOf(navType));
        //如果不存在不同类型的Fragment,则重新获取
        if (fragment == null) {
            fragment = this.getFragment(navType);
        }
        //如果切换的页面和当前页面一样，则不做处理
        if (currentFragment != null && currentFragment.getClass().getSimpleName().equals(fragment.getClass().getSimpleName())) {
            return;
        }

        // Lets the newly shown page rebuild the options menu.
        invalidateOptionsMenu();

        if (currentFragment != null) {
            // Hiding rather than replacing keeps each page's fragment and its state alive.
            ft.hide(currentFragment);
        }

        // A page is added with its tag the first time and only shown on later visits.
        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            ft.add(R.id.fl_content, fragment, String.valueOf(navType));
        }

        //允许在activity的onSaveInstanceState()后提交
        ft.commitAllowingStateLoss();
        // Recorded after committing, so the next switch hides this page.
        currentFragment = fragment;

    }


    /**
     * Builds a new page for numbers 1 to 4; any other value returns null.
     */
    public BaseFragment getFragment(int navType) {
        BaseFragment fragment = null;
        switch (navType) {
            case 1:
                fragment = HomeFragment.newInstance();
                break;
            case 2:
                fragment = AddressFragment.newInstance();
                break;
            case 3:
                fragment = NoticeFragment.newInstance();
                break;
            case 4:
                fragment = MineFragment.newInstance();
                break;
        }

        return fragment;
    }
}
