/*
 * Runs the app's startup screen: a welcome stage that checks for an app update and may log in
 * automatically with stored credentials, and a login form that is animated into view when
 * automatic login is skipped or fails. When the intent carries a non-empty "key" extra, the screen
 * goes straight to the form; otherwise the update check runs and leads to loginByLocal. All four
 * login methods post to Constants.SERVICE_LOGIN, and a response flag of 1 opens a device-binding
 * dialog that sends the request again with flag "1". A successful login then fetches organization
 * changes through updateOrgData, and saveLoginData stores the user profile and opens
 * FunctionActivity. The wait dialog in loginingDlg is shared by all these flows and is closed only
 * through dismissWaitingDlg.
 */
package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pgyersdk.update.DownloadFileListener;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.NetWorkUtil;
import com.evtevia.jysoft.powermonitor.base.util.PasswordUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.component.ScrollEditText;
import com.evtevia.jysoft.powermonitor.component.SimpleTextWatcher;
import com.evtevia.jysoft.powermonitor.database.OrganizationDao;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.MacUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the clicks of both clear icons and the login button itself, so every button routes
 * through onClick by view id.
 */
public class LaunchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The four login areas start hidden and are faded in one after another by goToLoginView;
     * loginArea3 is looked up but no animation here touches it.
     */
    LinearLayout loginArea1;
    LinearLayout loginArea2;
    RelativeLayout loginArea3;
    LinearLayout loginArea4;
    /**
     * Created only when the user confirms the update dialog in getUpdateVersion; the download
     * callbacks registered in initWelcomeActivity drive and dismiss it.
     */
    private ProgressDialog progressDialog;
    RelativeLayout welcomeTitle;
    /**
     * Default "1" allows automatic login; loginByLocal replaces it with the online config value
     * "isvaild" when that value is non-empty, and any value other than "1" stops the automatic
     * login.
     */
    private String isVaild = "1";

    private EditText accountEt = null;
    private EditText pwdEt = null;
    private View clearAccountBtn = null;
    private View clearPwdBtn = null;
    /**
     * Shared wait dialog, reassigned by each login or bind attempt; dismissWaitingDlg closes
     * whichever instance was assigned last.
     */
    private ProgressDialog loginingDlg = null;
    /**
     * Shows the clear icon only while the account field has text; INVISIBLE rather than GONE keeps
     * the icon's space, so the field's layout does not shift.
     */
    private final TextWatcher accountWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            clearAccountBtn.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE
                    : View.VISIBLE);
        }
    };
    /**
     * Same visibility rule as accountWatcher, applied to the password field's clear icon.
     */
    private final TextWatcher pwdWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            clearPwdBtn
                    .setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
        }
    };
    /**
     * Seconds left in the binding dialog countdown; both binding dialogs share this one field and
     * reset it to 5 each time a dialog opens.
     */
    private volatile int count = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_activity);
        // Views must be bound before either branch below runs, because both write into accountEt
        // and the watchers use the clear icons.
        initView();
        // Runs before login is chosen, so a first run of this build is logged out before any
        // automatic login reads stored values.
        clearDataBase();
        String value = getIntent().getStringExtra("key");
        // A non-empty "key" extra skips the update check and automatic login and shows the login
        // form at once.
        if (!TextUtils.isEmpty(value)) {
            initLoginActivity();
        } else {
            initWelcomeActivity();
        }
    }

    /**
     * Runs once per install of this build: the literal "1.4.7" serves as both key and value, so
     * after the first run getKeyValue returns it and the block is skipped. Removing
     * "organization_version" makes the next updateOrgData send its default "0".
     */
    private void clearDataBase() {
        //现在不是原来的版本做一次数据库清理
        String version = AppHelper.getKeyValue("1.4.7");
        if (TextUtils.isEmpty(version)) {
            AppApplication.getApp().logout();
            AppHelper.removeKey("organization_version");
            AppHelper.saveKeyValue("1.4.7", "1.4.7");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        welcomeTitle = (RelativeLayout) findViewById(R.id.welcome_title);
        loginArea1 = (LinearLayout) findViewById(R.id.login_area1);
        loginArea2 = (LinearLayout) findViewById(R.id.login_area2);
        loginArea3 = (RelativeLayout) findViewById(R.id.login_area3);
        loginArea4 = (LinearLayout) findViewById(R.id.login_area4);

        accountEt = (EditText) findViewById(R.id.et_account);
        accountEt.addTextChangedListener(accountWatcher);
        pwdEt = (EditText) findViewById(R.id.et_password);
        pwdEt.addTextChangedListener(pwdWatcher);
        clearAccountBtn = findViewById(R.id.iv_clear_username);
        clearPwdBtn = findViewById(R.id.iv_clear_password);
        clearAccountBtn.setOnClickListener(this);
        clearPwdBtn.setOnClickListener(this);

        findViewById(R.id.btn_login).setOnClickListener(this);

    }

    /**
     * Staggers the form's entry: the title moves at 0 ms and the areas fade in at 300, 600 and 900
     * ms, each on its own Handler posted to the current thread's looper. Calling it again queues a
     * second full run of the animations.
     */
    private void goToLoginView() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showLoginView1();
            }
        }, 0);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showLoginView2();
            }
        }, 300);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showLoginView3();
            }
        }, 600);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showLoginView5();
            }
        }, 900);

    }

    /**
     * Slides the title up by 30% of the screen height over one second; on a 1920-pixel-high screen
     * that is (int)(1920 * 0.3) = 576 pixels. The translationX animator runs from 0 to 0, so the
     * title has no sideways movement.
     */
    private void showLoginView1() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //得到屏幕高度
        int heigth = (int) (dm.heightPixels * 0.3);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(welcomeTitle, "translationX", 0.0F, 0.0F)
                        .setDuration(1000),
                ObjectAnimator.ofFloat(welcomeTitle, "translationY", 0.0F, -heigth)
                        .setDuration(1000));
        animatorSet.start();
        // Hides the welcome stage's status text and progress spinner as soon as the form starts to
        // appear.
        findViewById(R.id.tv_status).setVisibility(View.GONE);
        findViewById(R.id.animProgress).setVisibility(View.GONE);
    }

    private void showLoginView2() {
        // Fades the area in over 500 ms; setting VISIBLE right after starting the animation makes
        // the view stay shown once the fade ends.
        AlphaAnimation appearAnimation = new AlphaAnimation(0, 1.0f);
        appearAnimation.setDuration(500);
        loginArea1.startAnimation(appearAnimation);
        loginArea1.setVisibility(View.VISIBLE);
    }

    private void showLoginView3() {
        AlphaAnimation appearAnimation = new AlphaAnimation(0, 1.0f);
        appearAnimation.setDuration(500);
        loginArea2.startAnimation(appearAnimation);
        loginArea2.setVisibility(View.VISIBLE);
    }

    /**
     * Named 5 but animates loginArea4, the last area shown, at the 900 ms step.
     */
    private void showLoginView5() {
        AlphaAnimation appearAnimation = new AlphaAnimation(0, 1.0f);
        appearAnimation.setDuration(500);
        loginArea4.startAnimation(appearAnimation);
        loginArea4.setVisibility(View.VISIBLE);
    }


    /**
     * 初始化应用，更新应用
     */
    private void initWelcomeActivity() {
        //先判断是否有网络连接，如果有，先检测更新，如果没有，则直接连接验证
        if (NetWorkUtil.checkAndTip(this)) {
            //检测软件更新
            new PgyUpdateManager.Builder()
                    .setForced(true)
                    .setUserCanRetry(false)
                    .setDeleteHistroyApk(false)
                    .setUpdateManagerListener(new UpdateManagerListener() {
                        // No newer build, so the flow continues straight to automatic login.
                        @Override
                        public void onNoUpdateAvailable() {
                            //没有更新是回调此方法
                            loginByLocal();
                        }

                        // A newer build exists; getUpdateVersion asks the server whether it must
                        // be installed before the dialog is shown.
                        @Override
                        public void onUpdateAvailable(AppBean appBean) {
                            getUpdateVersion(appBean);
                        }

                        // The check failed: the UI-thread block shows a no-network toast, brings
                        // up the form and fills in the account stored under "user_account".
                        @Override
                        public void checkUpdateFailed(Exception e) {
                            //更新检测失败回调
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast((getString(R.string.no_network)));
                                    goToLoginView();
                                    String userName = (String) SPUtil.get(AppApplication.getContext(), "user_account", "");
                                    accountEt.setText(userName);
                                }
                            });
                        }
                    })
                    .setDownloadFileListener(new DownloadFileListener() {
                        // Shows a retry toast and closes the progress dialog; this callback relies
                        // on progressDialog already having been created by the update dialog's
                        // confirm button.
                        @Override
                        public void downloadFailed() {
                            //下载失败
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast("下载失败,请重试");
                                    progressDialog.dismiss();
                                }
                            });
                        }

                        // Hands the downloaded file to the library's installer; this activity does
                        // not log in on this path.
                        @Override
                        public void downloadSuccessful(Uri uri) {
                            // 使用蒲公英提供的安装方法提示用户 安装apk
                            PgyUpdateManager.installApk(uri);
                        }

                        // The first value is taken as the download percentage, so the dialog
                        // closes on its own when it reaches 100.
                        @Override
                        public void onProgressUpdate(Integer... integers) {
                            progressDialog.setProgress(integers[0]);
                            if (integers[0] == 100) {
                                progressDialog.dismiss();
                            }
                        }
                    })
                    .register();
        } else {
            // No connection: the form is shown with the last logged-in name from "login_name".
            resetLoginActivity();
        }
    }

    //获取最新的版本
    private void getUpdateVersion(final AppBean bean) {
        Map<String, String> params = new HashMap<>();
        CustomPostRequest fetchReq = new CustomPostRequest(Constants.SERVICE_GET_UPDATE_VERSION,
                new VolleyJSONObjectListener(this, false) {
                    @Override
                    protected void fail() {
                        super.fail();
                        loginByLocal();
                    }

                    @Override
                    public void success(JSONObject response) {
                        try {
                            String status = response.optString("status");
                            if ("0".equals(status)) {
                                JSONObject jsonObject = response.optJSONObject("response");
                                if (jsonObject != null) {
                                    JSONObject retMap = jsonObject.optJSONObject("retMap");
                                    if (retMap == null) {
                                        loginByLocal();
                                        return;
                                    }
                                    // A value of "1" means the update is forced: the dialog gets
                                    // no cancel button, so downloading is the only way forward.
                                    final String isUpdateFlag = retMap.optString("isUpdateFlag");//为1时强制更新
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                                    builder.setCancelable(false);
                                    builder.setTitle("更新");
                                    builder.setMessage(bean.getReleaseNote());
                                    // Starts the download, then opens a horizontal progress dialog
                                    // that the user cannot dismiss; the download listener's
                                    // callbacks update and close it.
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            PgyUpdateManager.downLoadApk(bean.getDownloadURL());
                                            progressDialog = new ProgressDialog(LaunchActivity.this);
                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                            progressDialog.setCanceledOnTouchOutside(false);
                                            progressDialog.setCancelable(false);
                                            progressDialog.setTitle("正在下载");
                                            progressDialog.show();
                                        }
                                    });
                                    // Only an optional update gets a cancel button, which skips
                                    // the update and continues to automatic login.
                                    if (!"1".equals(isUpdateFlag)) {
                                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                loginByLocal();
                                            }
                                        });
                                    }
                                    builder.show();
                                } else {
                                    loginByLocal();
                                }
                            }
                        } catch (Exception e) {
                            // Parse errors are only logged, and no other step follows in this
                            // case.
                            LogUtil.e("Exception", e);
                        }
                    }
                }, new VolleyStrErrorListener(this, false) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                loginByLocal();
            }
        }, params);

        // The response is not cached, so each launch asks the server afresh.
        fetchReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(fetchReq,
                AppApplication.class.getSimpleName());
    }

    /**
     * Attempts an automatic login from stored values. The status line reads "<role name> <account>
     * ..." using the role name mapped from "user_role_codes". With an empty stored account the
     * form is shown; otherwise the stored "user_pwd" is sent through toLogin.
     */
    private void loginByLocal() {
        // The online config value "isvaild" can turn automatic login off; when it is empty, the
        // last value held in isVaild is kept.
        String value = OnlineConfigAgent.getInstance().getConfigParams(this, "isvaild");
        if (!TextUtils.isEmpty(value)) {
            isVaild = value;
        }
        TextView loadingStatus = (TextView) findViewById(R.id.tv_status);
        String userName = (String) SPUtil.get(AppApplication.getContext(), "user_account", "");
        String roleCode = (String) SPUtil.get(AppApplication.getContext(), "user_role_codes", "");
        String msg = String.format("%s %s 正在登录,请稍候", AppHelper.getRoleNameByCode(roleCode), userName);
        loadingStatus.setText(msg);
        String account = (String) SPUtil.get(AppApplication.getContext(), "user_account", "");
        // With any value other than "1", neither branch runs and the welcome stage stays on
        // screen.
        if ("1".equals(isVaild)) {
            if (TextUtils.isEmpty(account)) {
                initLoginActivity();
            } else {
                String password = AppHelper.getKeyValue("user_pwd");
                toLogin(account, password);
            }
        }
    }

    /**
     * Queues the request first and then shows the wait dialog; the request's callbacks close that
     * dialog through dismissWaitingDlg.
     */
    private void toLogin(String account, String pwd) {
        checkForToLogin(account, pwd);
        loginingDlg = DialogHelper.getWaitDialog(this, "正在登录，请稍候...");
        loginingDlg.show();
    }

    /**
     * Login request for the automatic path. Unlike checkForLogin, each failure here also calls
     * resetLoginActivity, because the form has not been shown yet on this path, and success passes
     * isSave false, so the typed fields are not stored.
     */
    private void checkForToLogin(final String account, final String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put("userName", account);
        // The password is sent only in encrypted form, built from the account, the password and
        // the static salt.
        params.put("pwd", PasswordUtil.encrypt(account, pwd, PasswordUtil.getStaticSalt()));
        // The device identifier is the MAC address and IMEI joined by "@", for example
        // "<mac>@<imei>"; the binding flow checks this value on the server.
        params.put("mac", MacUtils.getMacAddress(this) + "@" + AndroidUtil.getIMEI(this));
        params.put("os", "android");
        params.put("mobileVersion", Build.MODEL);
        params.put("bbh", "1.4.7");
        params.put("osVersion", Build.VERSION.RELEASE);

        CustomPostRequest loginReq = new CustomPostRequest(Constants.SERVICE_LOGIN,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        resetLoginActivity();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        JSONObject userObj = response.optJSONObject("response");
                        if (userObj != null) {
                            // Flag 1 means the device must be bound before login, so the wait
                            // dialog is closed and the binding dialog is shown.
                            if (userObj.optInt("flag") == 1) {
                                dismissWaitingDlg();
                                android.support.v7.app.AlertDialog.Builder builder = DialogHelper.getDialog(LaunchActivity.this);
                                View inputView = getLayoutInflater().inflate(R.layout.dialog_bind_equip, null);
                                ScrollEditText et_reason = (ScrollEditText) inputView.findViewById(R.id.et_reason);
                                et_reason.setText("请确认是否为常用手机，即将进行设备绑定（绑定后您的设备将不能登录其他账号，也不能在其他设备登录您的账号，如需解绑请联系管理员）");
                                final View tvCancel = inputView.findViewById(R.id.tv_cancel);
                                final TextView tvConfirm = (TextView) inputView.findViewById(R.id.tv_confirm);
                                // Countdown trace: the button shows "5" and is disabled; each
                                // second count drops and the text updates (4, 3, 2, 1); on the
                                // fifth tick count reaches 0, the button shows the confirm text
                                // and is enabled, and the runnable stops reposting itself.
                                count = 5;
                                tvConfirm.setText("" + count);
                                tvConfirm.setEnabled(false);
                                //添加倒计时
                                tvConfirm.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        count--;
                                        if (count > 0) {
                                            tvConfirm.setText("" + count);
                                            tvConfirm.postDelayed(this, 1000);
                                        } else {
                                            tvConfirm.setText("确定");
                                            tvConfirm.setEnabled(true);
                                            tvConfirm.removeCallbacks(this);
                                        }
                                    }
                                }, 1000);
                                builder.setView(inputView);
                                final android.support.v7.app.AlertDialog dialog = builder.create();
                                tvCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clears pending runnables on the button's handler so the
                                        // countdown stops before the dialog closes; cancelling
                                        // here also shows the login form, since this path has not
                                        // shown it yet.
                                        tvConfirm.getHandler().removeCallbacksAndMessages(null);
                                        dialog.dismiss();
                                        resetLoginActivity();
                                    }
                                });
                                tvConfirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tvConfirm.getHandler().removeCallbacksAndMessages(null);
                                        //需要进行绑定登录
                                        checkForBindToLogin(account, pwd);
                                        loginingDlg = DialogHelper.getWaitDialog(LaunchActivity.this, "正在绑定，请稍候...");
                                        loginingDlg.show();
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                // A non-empty "dizhi" is used as a link: the user is told to
                                // update and, on confirm, it opens through ACTION_VIEW. An empty
                                // one means login succeeded and the token under "userInfo" is
                                // passed to updateOrgData.
                                final String dizhi = userObj.optString("dizhi");
                                if (TextUtils.isEmpty(dizhi)) {
                                    String accessToken = null;
                                    if (userObj != null) {
                                        userObj = userObj.optJSONObject("userInfo");
                                    }
                                    if (userObj != null) {
                                        accessToken = userObj.optString("accessToken");
                                    }
                                    updateOrgData(accessToken, response, false);
                                } else {
                                    dismissWaitingDlg();
                                    DialogHelper.getMessageDialog(LaunchActivity.this, "您的app不是最新版本，请下载最新版本。", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri uri = Uri.parse(dizhi);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        }
                                    }).show();
                                }
                            }
                        }
                    }
                }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                dismissWaitingDlg();
                resetLoginActivity();
                // Closes the wait dialog and shows the form before passing the error to the base
                // listener.
                super.onErrorResponse(arg0);
            }
        }, params);
        loginReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(loginReq, TAG);
    }

    /**
     * Binding request for the automatic path: the same parameters as checkForToLogin plus flag
     * "1". Its success handler does not read the response flag; it shows a bind-success toast and
     * then follows the same update-link or updateOrgData path.
     */
    private void checkForBindToLogin(final String account, final String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put("userName", account);
        params.put("pwd", PasswordUtil.encrypt(account, pwd, PasswordUtil.getStaticSalt()));
        params.put("mac", MacUtils.getMacAddress(this) + "@" + AndroidUtil.getIMEI(this));
        params.put("os", "android");
        params.put("mobileVersion", Build.MODEL);
        params.put("bbh", "1.4.7");
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("flag", "1");

        CustomPostRequest loginReq = new CustomPostRequest(Constants.SERVICE_LOGIN,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        resetLoginActivity();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        JSONObject userObj = response.optJSONObject("response");
                        if (userObj != null) {
                            ToastUtil.showToast("绑定成功");
                            final String dizhi = userObj.optString("dizhi");
                            if (TextUtils.isEmpty(dizhi)) {
                                String accessToken = null;
                                if (userObj != null) {
                                    userObj = userObj.optJSONObject("userInfo");
                                }
                                if (userObj != null) {
                                    accessToken = userObj.optString("accessToken");
                                }
                                updateOrgData(accessToken, response, false);
                            } else {
                                dismissWaitingDlg();
                                DialogHelper.getMessageDialog(LaunchActivity.this, "您的app不是最新版本，请下载最新版本。", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse(dizhi);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                }).show();
                            }
                        }
                    }
                }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                dismissWaitingDlg();
                resetLoginActivity();
                super.onErrorResponse(arg0);
            }
        }, params);
        loginReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(loginReq, TAG);
    }

    /**
     * Fetches organization changes since the stored "organization_version" (default "0") and then
     * finishes the login. isSave tells the manual path (true) from the automatic one (false): it
     * decides whether the typed credentials are saved and whether a failure must also show the
     * login form.
     */
    private void updateOrgData(String accessToken, final JSONObject loginResp, final boolean isSave) {
        final OrganizationDao orgDao = new OrganizationDao(this);
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        // An empty or missing stored version sends "0"; the version returned by the server
        // replaces it, so later calls ask only for changes after that version.
        String orgVersion = AppHelper.getKeyValue("organization_version", "0");
        params.put("version", orgVersion);
        CustomPostRequest fetchReq = new CustomPostRequest(Constants.SERVICE_UPDATE_DATABASE,
                new VolleyJSONObjectListener(this, false) {
                    @Override
                    protected void fail() {
                        super.fail();
                        Toast.makeText(LaunchActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        dismissWaitingDlg();
                        // On the manual path the form is already on screen, so only the automatic
                        // path has to show it.
                        if (!isSave) {
                            resetLoginActivity();
                        }
                    }

                    @Override
                    public void success(final JSONObject response) {
                        try {
                            // Saving the new version and applying the change log to the database
                            // run on a worker thread; saveLoginData is posted back to the UI
                            // thread because it touches the input fields and starts an activity.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject resObj = response.optJSONObject("response");
                                    JSONArray orgArray = resObj.optJSONArray("departOperateLog");
                                    String version = resObj.optString("version");
                                    AppHelper.saveKeyValue("organization_version", version);
                                    // An empty or missing "departOperateLog" only updates the
                                    // stored version and leaves the organization table alone.
                                    if (orgArray != null && orgArray.length() > 0) {
                                        orgDao.updateOrg(orgArray);
                                    }
                                    if (loginResp != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                saveLoginData(loginResp, isSave);
                                            }
                                        });
                                    }
                                }
                            }).start();

                        } catch (Exception e) {
                            LogUtil.e("Exception", e);
                            Toast.makeText(LaunchActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new VolleyStrErrorListener(this, false) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                Toast.makeText(LaunchActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                dismissWaitingDlg();
                if (!isSave) {
                    resetLoginActivity();
                }
            }
        }, params);
        fetchReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(fetchReq, TAG);
    }

    /**
     * Shows the form and fills it from "user_lastAccount"; the stored password is filled in only
     * when such an account exists. saveLoginData removes this key after each successful login.
     */
    private void initLoginActivity() {
        goToLoginView();
        String account = AppHelper.getKeyValue("user_lastAccount");
        if (!TextUtils.isEmpty(account)) {
            this.accountEt.setText(account);
            String password = AppHelper.getKeyValue("user_pwd");
            this.pwdEt.setText(password);
        }
    }

    /**
     * Shows the form with the last server-confirmed user name; saveLoginData stores that name
     * under "login_name".
     */
    private void resetLoginActivity() {
        goToLoginView();
        String account = AppHelper.getKeyValue("login_name");
        this.accountEt.setText(account);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear_username:
                accountEt.getText().clear();
                accountEt.requestFocus();
                break;
            case R.id.iv_clear_password:
                pwdEt.getText().clear();
                pwdEt.requestFocus();
                break;
            case R.id.btn_login:
                loginOnline();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the fields in order, account first and then password; the first empty one gets a
     * toast and focus, and no request is sent until both are filled.
     */
    private void loginOnline() {
        String account = accountEt.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入帐号", Toast.LENGTH_SHORT).show();
            accountEt.requestFocus();
        } else {
            String pwd = pwdEt.getText().toString();
            if (TextUtils.isEmpty(pwd)) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                pwdEt.requestFocus();
            } else {
                // Manual logins always start without the bind flag; the flag is added only after
                // the user confirms binding.
                checkForLogin(account, pwd, false);
                loginingDlg = DialogHelper.getWaitDialog(this, "正在登录，请稍候...");
                loginingDlg.show();
            }
        }
    }

    /**
     * Login request for the manual path. The form is already visible, so failures only close the
     * wait dialog, cancelling the binding dialog only closes it, and success passes isSave true so
     * the typed account and password are stored.
     */
    private void checkForLogin(final String account, final String pwd, final boolean flag) {
        Map<String, String> params = new HashMap<>();
        params.put("userName", account);
        params.put("pwd", PasswordUtil.encrypt(account, pwd, PasswordUtil.getStaticSalt()));
        params.put("mac", MacUtils.getMacAddress(this) + "@" + AndroidUtil.getIMEI(this));
        params.put("os", "android");
        params.put("mobileVersion", Build.MODEL);
        params.put("bbh", "1.4.7");
        params.put("osVersion", Build.VERSION.RELEASE);
        if (flag) {
            params.put("flag", "1");
        }
        CustomPostRequest loginReq = new CustomPostRequest(Constants.SERVICE_LOGIN,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        JSONObject userObj = response.optJSONObject("response");

                        if (userObj != null) {
                            // This local flag is the response's integer value; it hides the
                            // boolean parameter flag inside this callback.
                            int flag = userObj.optInt("flag");
                            if (flag == 1) {
                                dismissWaitingDlg();
                                android.support.v7.app.AlertDialog.Builder builder = DialogHelper.getDialog(LaunchActivity.this);
                                View inputView = getLayoutInflater().inflate(R.layout.dialog_bind_equip, null);
                                ScrollEditText et_reason = (ScrollEditText) inputView.findViewById(R.id.et_reason);
                                et_reason.setText("请确认是否为常用手机，即将进行设备绑定（绑定后您的设备将不能登录其他账号，也不能在其他设备登录您的账号，如需解绑请联系管理员）");
                                final View tvCancel = inputView.findViewById(R.id.tv_cancel);
                                final TextView tvConfirm = (TextView) inputView.findViewById(R.id.tv_confirm);
                                // Same five-second countdown as in checkForToLogin, using the
                                // shared count field.
                                count = 5;
                                tvConfirm.setText("" + count);
                                tvConfirm.setEnabled(false);
                                //添加倒计时
                                tvConfirm.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        count--;
                                        if (count > 0) {
                                            tvConfirm.setText("" + count);
                                            tvConfirm.postDelayed(this, 1000);
                                        } else {
                                            tvConfirm.setText("确定");
                                            tvConfirm.setEnabled(true);
                                            tvConfirm.removeCallbacks(this);
                                        }
                                    }
                                }, 1000);
                                builder.setView(inputView);

                                final android.support.v7.app.AlertDialog dialog = builder.create();
                                tvCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Stops the countdown and closes the dialog; the login
                                        // form stays as it was.
                                        tvConfirm.getHandler().removeCallbacksAndMessages(null);
                                        dialog.dismiss();
                                    }
                                });
                                tvConfirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tvConfirm.getHandler().removeCallbacksAndMessages(null);
                                        //需要进行绑定登录
                                        checkForBindLogin(account, pwd, true);
                                        loginingDlg = DialogHelper.getWaitDialog(LaunchActivity.this, "正在绑定，请稍候...");
                                        loginingDlg.show();
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                final String dizhi = userObj.optString("dizhi");
                                if (TextUtils.isEmpty(dizhi)) {
                                    String accessToken = null;
                                    if (userObj != null) {
                                        userObj = userObj.optJSONObject("userInfo");
                                    }
                                    if (userObj != null) {
                                        accessToken = userObj.optString("accessToken");
                                    }
                                    updateOrgData(accessToken, response, true);
                                } else {
                                    dismissWaitingDlg();
                                    DialogHelper.getMessageDialog(LaunchActivity.this, "您的app不是最新版本，请下载最新版本。", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri uri = Uri.parse(dizhi);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        }
                                    }).show();
                                }
                            }
                        }
                    }
                }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                dismissWaitingDlg();
                super.onErrorResponse(arg0);
            }
        }, params);
        loginReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(loginReq, TAG);
    }

    /**
     * Binding request for the manual path: the same parameters as checkForLogin, with flag "1"
     * added when flag is true. On success it shows a bind-success toast and then follows the
     * update-link or updateOrgData path with isSave true.
     */
    private void checkForBindLogin(final String account, final String pwd, final boolean flag) {
        Map<String, String> params = new HashMap<>();
        params.put("userName", account);
        params.put("pwd", PasswordUtil.encrypt(account, pwd, PasswordUtil.getStaticSalt()));
        params.put("mac", MacUtils.getMacAddress(this) + "@" + AndroidUtil.getIMEI(this));
        params.put("os", "android");
        params.put("mobileVersion", Build.MODEL);
        params.put("bbh", "1.4.7");
        params.put("osVersion", Build.VERSION.RELEASE);
        if (flag) {
            params.put("flag", "1");
        }
        CustomPostRequest loginReq = new CustomPostRequest(Constants.SERVICE_LOGIN,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        JSONObject userObj = response.optJSONObject("response");

                        if (userObj != null) {
                            ToastUtil.showToast("绑定成功");
                            final String dizhi = userObj.optString("dizhi");
                            if (TextUtils.isEmpty(dizhi)) {
                                String accessToken = null;
                                if (userObj != null) {
                                    userObj = userObj.optJSONObject("userInfo");
                                }
                                if (userObj != null) {
                                    accessToken = userObj.optString("accessToken");
                                }
                                updateOrgData(accessToken, response, true);
                            } else {
                                dismissWaitingDlg();
                                DialogHelper.getMessageDialog(LaunchActivity.this, "您的app不是最新版本，请下载最新版本。", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse(dizhi);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                }).show();
                            }
                        }
                    }
                }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                dismissWaitingDlg();
                super.onErrorResponse(arg0);
            }
        }, params);
        loginReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(loginReq, TAG);
    }

    /**
     * Copies the login response into stored settings, then always closes the wait dialog, opens
     * FunctionActivity and finishes this screen. A parse error only changes the toast, and the
     * screen switch still takes place.
     */
    private void saveLoginData(JSONObject response, boolean isSave) {

        try {
            JSONObject userObj = response.optJSONObject("response");
            // "modelName" goes through AppHelper, while the profile fields below go through
            // SPUtil.
            String modelName = userObj.optString("modelName");
            AppHelper.saveKeyValue("modelName", modelName);
            userObj = userObj.optJSONObject("userInfo");
            String roleCodes = userObj.optString("roleCode");

            // The typed account and password are taken from the form only on the manual path; on
            // the automatic path the stored values are left as they are.
            if (isSave) {
                SPUtil.put(AppApplication.getContext(), "user_account", this.accountEt.getText().toString());
                SPUtil.put(AppApplication.getContext(), "user_pwd", this.pwdEt.getText().toString());
            }
            SPUtil.put(AppApplication.getContext(), "user_accessToken", userObj.optString("accessToken"));
            SPUtil.put(AppApplication.getContext(), "user_id", userObj.optString("uid"));
            SPUtil.put(AppApplication.getContext(), "login_name", userObj.optString("userName"));
            SPUtil.put(AppApplication.getContext(), "user_name", userObj.optString("realName"));
            SPUtil.put(AppApplication.getContext(), "user_org_id", userObj.optString("orgId"));
            SPUtil.put(AppApplication.getContext(), "user_org_code", userObj.optString("orgCode"));
            SPUtil.put(AppApplication.getContext(), "user_org_name", userObj.optString("orgName"));
            SPUtil.put(AppApplication.getContext(), "user_cityOrgId", userObj.optString("cityOrgId"));
            SPUtil.put(AppApplication.getContext(), "user_cityOrgName", userObj.optString("cityOrgName"));
            SPUtil.put(AppApplication.getContext(), "user_countyOrgId", userObj.optString("countyOrgId"));
            SPUtil.put(AppApplication.getContext(), "user_countyOrgName", userObj.optString("countyOrgName"));
            SPUtil.put(AppApplication.getContext(), "user_id_card", userObj.optString("idcard"));
            SPUtil.put(AppApplication.getContext(), "user_role_codes", roleCodes);
            SPUtil.put(AppApplication.getContext(), "user_phone", userObj.optString("phone"));
            SPUtil.put(AppApplication.getContext(), "user_career", userObj.optString("major"));
            // Check-in fields are written only when present, so a response without them leaves any
            // earlier stored values in place.
            if (userObj.has("checkInStatus")) {
                SPUtil.put(AppApplication.getContext(), "user_checkInStatus", userObj.optInt("checkInStatus"));
            }
            if (userObj.has("checkInTime")) {
                SPUtil.put(AppApplication.getContext(), "user_checkInTime", userObj.optLong("checkInTime"));
            }
            // Clearing "user_lastAccount" means a later initLoginActivity fills in neither the
            // account nor the password.
            SPUtil.remove(AppApplication.getContext(), "user_lastAccount");
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogUtil.e("exception", e);
            Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
        }
        dismissWaitingDlg();
        Intent intent = new Intent(LaunchActivity.this, FunctionActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * loginingDlg is null until the first login or bind attempt, so callers can use this at any
     * point in the flow.
     */
    private void dismissWaitingDlg() {
        if (loginingDlg != null) {
            loginingDlg.dismiss();
        }
    }
}
