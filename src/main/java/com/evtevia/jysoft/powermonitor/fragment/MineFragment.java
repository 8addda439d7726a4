package com.evtevia.jysoft.powermonitor.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.ContactChangeActivity;
import com.evtevia.jysoft.powermonitor.activity.LaunchActivity;
import com.evtevia.jysoft.powermonitor.activity.PasswordChangeActivity;
import com.evtevia.jysoft.powermonitor.activity.UserInfoActivity;
import com.evtevia.jysoft.powermonitor.activity.accountManage.UnbundlingApplyActivity;
import com.evtevia.jysoft.powermonitor.activity.accountManage.UnbundlingListActivity;
import com.evtevia.jysoft.powermonitor.activity.exception.ExceptionHandlingActivity;
import com.evtevia.jysoft.powermonitor.activity.performance.PerformanceActivity;
import com.evtevia.jysoft.powermonitor.activity.useHelp.UseHelpActivity;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.bean.event.ContactCheckEvent;
import com.evtevia.jysoft.powermonitor.bean.event.UpDateEvent;
import com.evtevia.jysoft.powermonitor.service.CheckUpDateService;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.pgyersdk.update.PgyUpdateManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的：个人信息、账号设置、检查更新、退出登录
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvName, tvAccount, tvOrg, tvPhone;

    private ProgressDialog progressDialog;

    /**
     * The arguments Bundle is always empty; it is set so that later code can add arguments without
     * changing callers.
     */
    public static MineFragment newInstance() {
        Bundle args = new Bundle();
        MineFragment fragment = new MineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription lasts from onCreate to onDestroy (see onDestroy), so onEvent can also
        // run while the view is not resumed.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvAccount = (TextView) view.findViewById(R.id.tv_account);
        tvOrg = (TextView) view.findViewById(R.id.tv_org);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        view.findViewById(R.id.tv_user_info).setOnClickListener(this);
        view.findViewById(R.id.tv_password).setOnClickListener(this);
        view.findViewById(R.id.tv_contact).setOnClickListener(this);
        view.findViewById(R.id.tv_unbundling_apply).setOnClickListener(this);
        view.findViewById(R.id.tv_account_manage).setOnClickListener(this);
        view.findViewById(R.id.tv_exception_handling).setOnClickListener(this);
        view.findViewById(R.id.tv_performance).setOnClickListener(this);
        view.findViewById(R.id.tv_use_help).setOnClickListener(this);
        view.findViewById(R.id.tv_check_update).setOnClickListener(this);
        view.findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //电话可能在设置电话界面被修改，每次回到界面重新读取
        tvName.setText(AppHelper.getKeyValue(AppHelper.USER_KEY_NAME));
        tvAccount.setText("账号：" + AppHelper.getKeyValue(AppHelper.USER_KEY_LOGIN_NAME));
        tvOrg.setText("单位：" + AppHelper.getKeyValue(AppHelper.USER_KEY_ORGNAME));
        tvPhone.setText("电话：" + AppHelper.getKeyValue(AppHelper.USER_KEY_PHONE));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_user_info:
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
                break;
            case R.id.tv_password:
                PasswordChangeActivity.getInstance(getActivity());
                break;
            case R.id.tv_contact:
                ContactChangeActivity.getInstance(getActivity());
                break;
            case R.id.tv_unbundling_apply:
                UnbundlingApplyActivity.getInstance(getActivity());
                break;
            case R.id.tv_account_manage:
                UnbundlingListActivity.getInstance(getActivity());
                break;
            case R.id.tv_exception_handling:
                ExceptionHandlingActivity.getInstance(getActivity());
                break;
            case R.id.tv_performance:
                PerformanceActivity.getInstance(getActivity());
                break;
            case R.id.tv_use_help:
                UseHelpActivity.getInstance(getActivity());
                break;
            case R.id.tv_check_update:
                // The service reports back only through UpDateEvent, which onEvent handles, not
                // through a return value or callback.
                getActivity().startService(new Intent(getActivity(), CheckUpDateService.class));
                break;
            case R.id.btn_logout:
                DialogHelper.getConfirmDialog(getActivity(), "确定退出登录？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                }).show();
                break;
            default:
                break;
        }
    }

    /**
     * The session is cleared before LaunchActivity starts. NEW_TASK together with CLEAR_TASK
     * removes every activity in the old task, so Back cannot return to a logged-in screen.
     */
    private void logout() {
        AppApplication.getApp().logout();
        Intent intent = new Intent(getActivity(), LaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("key", "value");
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * 检查更新服务的结果：1 有新版本，2 下载进度，3 下载失败
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final UpDateEvent event) {
        // The event types are 1 (new version), 2 (download progress) and 3 (download failed); any
        // other value is ignored.
        switch (event.getType()) {
            case 1:
                AlertDialog.Builder builder = DialogHelper.getDialog(getActivity());
                // The dialog cannot be cancelled, so the user must press a button. When the
                // negative button is left out below, 确定 is the only way to close it.
                builder.setCancelable(false);
                builder.setTitle("更新");
                builder.setMessage(event.getReleaseNote());
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The download starts before the progress dialog exists. Progress events
                        // that arrive first are dropped by the null check in case 2.
                        PgyUpdateManager.downLoadApk(event.getDownloadURL());
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle("正在下载");
                        progressDialog.show();
                    }
                });
                //为1时强制更新，不能取消
                if (!"1".equals(event.getIsUpdateFlag())) {
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //不更新，结束检查更新服务
                            EventBus.getDefault().post(new ContactCheckEvent(1));
                        }
                    });
                }
                builder.show();
                break;
            case 2:
                if (progressDialog != null) {
                    progressDialog.setProgress(event.getProgress());
                    // ProgressDialog has a default maximum of 100, so progress is expected to be a
                    // percentage, and the value 100 closes the dialog.
                    if (event.getProgress() == 100) {
                        progressDialog.dismiss();
                    }
                }
                break;
            case 3:
                ToastUtil.showToast("下载失败,请重试");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This matches the register call in onCreate; both calls must stay in these two callbacks.
        EventBus.getDefault().unregister(this);
    }
}
