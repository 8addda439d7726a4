/*
 * Lets the user open the password-change screen or edit their stored phone number in a dialog. The
 * activity handles clicks for the phone row and for the dialog's confirm and cancel buttons in one
 * onClick, telling them apart by view ID. Opening the dialog fills the input with the number saved
 * under "user_phone". Confirming validates the number, posts it with the access token and saved
 * login name to Constants.CHANGE_PHONE, and on success writes it back to the same key and closes
 * the dialog. mEtPhone and mAlertDialog hold the dialog built last, so confirm and cancel act on
 * that one.
 */
package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    /** 电话输入框 */
    private EditText mEtPhone;
    /** 原始电话 */
    private String mOldPhone;
    /**
     * Dialog from the latest phone-row click, kept so that cancel and a successful post can
     * dismiss it; it is null until the first click.
     */
    private AlertDialog mAlertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("信息更改");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout llChangePwd = (LinearLayout) findViewById(R.id.ll_change_pwd);
        llChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.this.startActivity(new Intent(UserInfoActivity.this, ChangePwdActivity.class));
            }
        });

        LinearLayout llChangePhone = (LinearLayout) findViewById(R.id.ll_change_phone);
        // The activity is the listener here so that the same onClick also serves the dialog
        // buttons wired up later.
        llChangePhone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_change_phone: // 修改电话号码
                // 先拿到原始数据
                mOldPhone = (String) SPUtil.get(AppApplication.getContext(), "user_phone", "");

                // A new dialog view is inflated on every click, so the EditText and dialog fields
                // are replaced each time.
                View inflate = LayoutInflater.from(this).inflate(R.layout.change_phone, null);
                TextView tvSure = (TextView) inflate.findViewById(R.id.tv_sure);
                TextView tvCancel = (TextView) inflate.findViewById(R.id.tv_cancel);
                mEtPhone = (EditText) inflate.findViewById(R.id.et_phone);
                mEtPhone.setText(mOldPhone);
                // Moves the cursor past the prefilled number, for example to index 11 for an
                // 11-digit number.
                mEtPhone.setSelection(mOldPhone.length()); // 光标设置在最后面
                tvSure.setOnClickListener(this);
                tvCancel.setOnClickListener(this);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(inflate);
                mAlertDialog = builder.create();
                // Back presses and touches outside cannot close the dialog, so only cancel or a
                // successful post dismisses it.
                mAlertDialog.setCancelable(false);
                mAlertDialog.setCanceledOnTouchOutside(false);
                mAlertDialog.show();
                break;
            case R.id.tv_sure:
                // Trimmed so that leading or trailing spaces do not fail the format check.
                final String phone = mEtPhone.getText().toString().trim();
                // 校验数据
                boolean isCorrect = checkDataFormat(phone);
                // On a format error checkDataFormat has already shown the toast, and the dialog
                // stays open for correction.
                if (isCorrect) {
                    // 传参数到服务器
                    postData(phone);
                }
                break;
            // Closes the dialog without saving, so the stored number is unchanged.
            case R.id.tv_cancel:
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                break;
        }

    }

    /**
     * Sends the new number with the access token and stored login name. The dialog is dismissed
     * only in success, so after a failure or network error it stays open for another try.
     */
    private void postData(final String phone) {
        final Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        String username = (String) SPUtil.get(this, "login_name", "");
        params.put("userName", username);
        params.put("phone", phone); // 新的phone
        CustomPostRequest changePhoneReq = new CustomPostRequest(
                Constants.CHANGE_PHONE, new VolleyJSONObjectListener(this, true) {
            @Override
            protected void fail() {
                super.fail();
            }

            @Override
            public void success(JSONObject response) {
                Toast.makeText(UserInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                // 把新的手机号码放到本地
                SPUtil.put(AppApplication.getContext(), "user_phone", phone);
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
            }
        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
            }
        }, params);
        // Caching is off so that each submission goes to the server.
        changePhoneReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(changePhoneReq, TAG);
    }

    /**
     * Returns true only for an 11-digit number that starts with 1 and has a second digit from 3 to
     * 9, and shows a toast with the reason otherwise. For example, 13812345678 passes, 12812345678
     * fails on its second digit, and 1381234567 fails on length.
     */
    private boolean checkDataFormat(String phone) {
        boolean result = false;
        final String REGEX_MOBILE = "^1[3-9]\\d{9}$";

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
        }
        else if (!Pattern.matches(REGEX_MOBILE, phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }
        else {
            result = true;
        }
        return result;
    }
}
