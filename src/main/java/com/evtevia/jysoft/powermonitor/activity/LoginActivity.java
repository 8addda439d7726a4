/*
 * Logs a user in and, before letting them in, brings the local organization database up to date.
 * login checks that both fields are filled, sends the user name with the password encrypted
 * through PasswordUtil, and passes the whole login response to updateOrgData. That method posts
 * the access token and the stored "organization_version" and applies the returned changes on a
 * worker thread. It then hands the login response to saveLoginData on the UI thread, which checks
 * the selected role against the user's role codes, stores the profile through SPUtil and opens
 * FunctionActivity. The waiting dialog loginingDlg is shared by these steps and is dismissed on
 * every failure path, at the end of saveLoginData and in onDestroy.
 */
package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.SpinnerAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.PasswordUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.SpinnerItem;
import com.evtevia.jysoft.powermonitor.component.SimpleTextWatcher;
import com.evtevia.jysoft.powermonitor.database.OrganizationDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText accountEt = null;
    private EditText pwdEt = null;
    private View clearAccountBtn = null;
    private View clearPwdBtn = null;
    private AppCompatSpinner roleSpinner = null;
    /**
     * Null until the first login attempt; a new dialog is created for each attempt.
     */
    private ProgressDialog loginingDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        initView();
        // Prefills both fields only when an account is stored; the password comes from the
        // "user_pwd" key that saveLoginData writes.
        String account = AppHelper.getAccount();
        if (!TextUtils.isEmpty(account)) {
            accountEt.setText(account);
            pwdEt.setText(AppHelper.getKeyValue("user_pwd"));
        }
    }

    private void initView() {
        //初始化工具栏
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("登录");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        accountEt = (EditText) findViewById(R.id.et_account);
        // The watchers are field initializers, so they already exist here. They touch
        // clearAccountBtn and clearPwdBtn only when the text changes, and both buttons are set a
        // few lines below, before onCreate prefills any text.
        accountEt.addTextChangedListener(accountWatcher);

        pwdEt = (EditText) findViewById(R.id.et_password);
        pwdEt.addTextChangedListener(pwdWatcher);

        clearAccountBtn = findViewById(R.id.iv_clear_username);
        clearPwdBtn = findViewById(R.id.iv_clear_password);
        clearAccountBtn.setOnClickListener(this);
        clearPwdBtn.setOnClickListener(this);

        findViewById(R.id.btn_login).setOnClickListener(this);

        roleSpinner = (AppCompatSpinner) findViewById(R.id.spinner);
        // The spinner must be filled before a login can finish, since saveLoginData reads its
        // selected item.
        initSpinnerData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear_password:
                pwdEt.getText().clear();
                pwdEt.requestFocus();
                break;
            case R.id.iv_clear_username:
                accountEt.getText().clear();
                accountEt.requestFocus();
                break;
            case R.id.btn_login:
                login();
                break;
        }
    }

    /**
     * An empty account or password shows a toast, moves focus to that field and returns before any
     * request is built.
     */
    private void login() {
        //非空校验
        String account = accountEt.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入帐号", Toast.LENGTH_SHORT).show();
            accountEt.requestFocus();
            return;
        }
        String pwd = pwdEt.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            pwdEt.requestFocus();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", account);
        // Only the encrypted form of the password goes to the server, derived from the account,
        // the password and a static salt.
        String pwdEncry = PasswordUtil.encrypt(account, pwd, PasswordUtil.getStaticSalt());
        params.put("pwd", pwdEncry);

        // On success the login response is not stored yet. It is handed on so that it is saved
        // only after the organization data has been updated. If the response has no "response" or
        // "userInfo" object, accessToken stays null and is still sent on.
        CustomPostRequest loginReq = new CustomPostRequest(Constants.SERVICE_LOGIN, new VolleyJSONObjectListener(LoginActivity.this, true) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(JSONObject response) {
                LogUtil.d("登录成功");
                JSONObject userObj = response.optJSONObject("response");
                if (userObj != null) {
                    userObj = userObj.optJSONObject("userInfo");
                }
                String accessToken = null;
                if (userObj != null) {
                    accessToken = userObj.optString("accessToken");
                }
                updateOrgData(accessToken, response);
            }

        }, new VolleyStrErrorListener(LoginActivity.this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                dismissWaitingDlg();
                super.onErrorResponse(arg0);
            }

        }, params);
        // Caching is turned off so each attempt reaches the server; the request is queued under
        // this screen's TAG.
        loginReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(loginReq, TAG);
        // The dialog is shown after the request is queued. This is safe because the request
        // listeners run on the main thread, and this method is already running there, so no
        // callback can dismiss the dialog before it exists.
        loginingDlg = DialogHelper.getWaitDialog(this, "正在登录，请稍候...");
        loginingDlg.show();
    }


    /**
     * Asks the server for organization changes since the locally stored version, which defaults to
     * "0" when none has been saved. On any failure the dialog is dismissed, a toast is shown and
     * the login response is dropped, so the user stays on this screen.
     */
    private void updateOrgData(String accessToken, final JSONObject loginResp) {
        final OrganizationDao orgDao = new OrganizationDao(LoginActivity.this);
        //获取组织部门数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", accessToken);
        String version = AppHelper.getKeyValue("organization_version", "0");
        params.put("version", version);
        CustomPostRequest fetchReq = new CustomPostRequest(Constants.SERVICE_UPDATE_DATABASE, new VolleyJSONObjectListener(LoginActivity.this, false) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
                Toast.makeText(LoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void success(final JSONObject response) {
                // The try only guards the creation and start of the thread; anything thrown inside
                // run happens later on that thread and is not caught here.
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject resObj = response.optJSONObject("response");
                            JSONArray orgArray = resObj.optJSONArray("departOperateLog");
                            String version = resObj.optString("version");
                            // The new version is stored before the changes are applied and even
                            // when the change array is empty, so the next login asks only for
                            // changes after it.
                            AppHelper.saveKeyValue("organization_version", version);
                            if (orgArray != null && orgArray.length() > 0) {
                                orgDao.updateOrg(orgArray);
                            }
                            // saveLoginData reads the spinner and edit texts and shows toasts, so
                            // it is posted back to the UI thread.
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveLoginData(loginResp);
                                }
                            });
                        }
                    }).start();
                } catch (Exception e) {
                    LogUtil.e("Exception", e);
                    dismissWaitingDlg();
                    Toast.makeText(LoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }

        }, new VolleyStrErrorListener(LoginActivity.this, false) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                dismissWaitingDlg();
                Toast.makeText(LoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }

        }, params);
        fetchReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(fetchReq, TAG);
    }


    /**
     * Same flow as updateOrgData, but it asks for the full organization list with no version and
     * inserts it through addOrg rather than applying changes.
     */
    private void fetchOrgData(String accessToken, final JSONObject loginResp) {
        final OrganizationDao orgDao = new OrganizationDao(LoginActivity.this);
        //获取组织部门数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", accessToken);
        CustomPostRequest fetchReq = new CustomPostRequest(Constants.SERVICE_GETORGLIST, new VolleyJSONObjectListener(LoginActivity.this, false) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
                Toast.makeText(LoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void success(final JSONObject response) {
                LogUtil.d("获取组织结构数据成功：" + response.toString());
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONArray orgArray = response.optJSONObject("response").optJSONArray("orgList");
                            if (orgArray != null && orgArray.length() > 0) {
                                LogUtil.d("组织结构数组长度:" + orgArray.length());
                                orgDao.addOrg(orgArray);
                            }
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveLoginData(loginResp);
                                }
                            });

                        }
                    }).start();
                } catch (Exception e) {
                    LogUtil.e("Exception", e);
                    dismissWaitingDlg();
                    Toast.makeText(LoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }

        }, new VolleyStrErrorListener(LoginActivity.this, false) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                dismissWaitingDlg();
                Toast.makeText(LoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }

        }, params);
        fetchReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(fetchReq, TAG);
    }


    //保存登录用户数据
    private void saveLoginData(JSONObject response) {
        // The login is refused unless the selected role's key is one of the comma-separated codes
        // in "roleCode". For example, "supervisor,manager" accepts the role "manager", but with
        // "teamleader" selected it shows a toast, dismisses the dialog and returns without storing
        // anything or leaving the screen.
        try {
            JSONObject userObj = response.optJSONObject("response");
            if (userObj != null) {
                userObj = userObj.optJSONObject("userInfo");
            }

            String roleCodes = userObj.optString("roleCode");
            SpinnerItem roleItem = (SpinnerItem) roleSpinner.getSelectedItem();
            List<String> roleArray = Arrays.asList(roleCodes.split(",", 0));
            if (!roleArray.contains(roleItem.getKey())) {
                Toast.makeText(this, "您还没有[" + ((SpinnerItem) roleSpinner.getSelectedItem()).getValue() + "]角色的权限，请重新登录", Toast.LENGTH_SHORT).show();
                dismissWaitingDlg();
                return;
            }

            // The account and password are taken from the fields as they are now, which is what
            // onCreate prefills on the next start.
            SPUtil.put(AppApplication.getContext(), "user_account", accountEt.getText().toString());
            SPUtil.put(AppApplication.getContext(), "user_pwd", pwdEt.getText().toString());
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

            // The chosen role is stored on its own, next to the full list of codes the user holds.
            SPUtil.put(AppApplication.getContext(), "user_role_code", roleItem.getKey());
            SPUtil.put(AppApplication.getContext(), "user_role_codes", roleCodes);
            SPUtil.put(AppApplication.getContext(), "user_phone", userObj.optString("phone"));
            SPUtil.put(AppApplication.getContext(), "user_career", userObj.optString("major"));
            //签到状态/签到时间
            if (userObj.has("checkInStatus")) {
                SPUtil.put(AppApplication.getContext(), "user_checkInStatus", userObj.optInt("checkInStatus"));
            }
            if (userObj.has("checkInTime")) {
                SPUtil.put(AppApplication.getContext(), "user_checkInTime", userObj.optLong("checkInTime"));
            }
            //删除上次登录帐号记录
            SPUtil.remove(AppApplication.getContext(), "user_lastAccount");

            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogUtil.e("exception", e);
            Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
        }
        // Reached both after a successful save and after a caught exception. The dialog is
        // dismissed, FunctionActivity is opened and this screen is finished so Back does not
        // return to it.
        dismissWaitingDlg();

        Intent intent = new Intent(LoginActivity.this, FunctionActivity.class);
        startActivity(intent);
        finish();
    }

    private void dismissWaitingDlg() {
        // The null check covers calls made before any login attempt, such as onDestroy.
        if (loginingDlg != null)
            loginingDlg.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from staying attached to a destroyed activity when the
        // user leaves mid-request.
        dismissWaitingDlg();
    }

    /**
     * INVISIBLE rather than GONE keeps the clear button's space, so the layout does not shift
     * while typing.
     */
    private final TextWatcher accountWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            clearAccountBtn.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
        }
    };

    private final TextWatcher pwdWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the password clear button only while the password field holds text.
            clearPwdBtn.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
        }
    };

    //初始化角色选择器
    private void initSpinnerData() {
        // Each item pairs the key compared against the server's role codes with the label shown in
        // the spinner; the first item is selected by default.
        List<SpinnerItem> roleArray = new ArrayList<SpinnerItem>();
        roleArray.add(new SpinnerItem("teamWorker", "工作负责人"));
        roleArray.add(new SpinnerItem("opworker", "操作负责人"));
        roleArray.add(new SpinnerItem("teamleader", "班组长"));
        roleArray.add(new SpinnerItem("supervisor", "督察队员"));
        roleArray.add(new SpinnerItem("supervisionLeader", "督察领导"));
        roleArray.add(new SpinnerItem("manager", "管理人员"));

        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this);
        spinnerAdapter.setDataList(roleArray);
        roleSpinner.setAdapter(spinnerAdapter);
    }
}
