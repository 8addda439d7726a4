/*
 * Lets the user change their contact phone number. The screen pre-fills an editor with the stored
 * number, and an image button clears it. The button is shown only while the editor holds text. A
 * "完成" action view in the toolbar runs the mobile-number check, then posts the number to the
 * server. Only after a successful response is the number saved locally and the screen closed.
 */
package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

/**
 * Description：设置电话activity
 */
public class ContactChangeActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    /**
     * Pre-filled from the stored "user_phone" value and read again, trimmed, when the user
     * submits.
     */
    private EditText etPhone;

    /**
     * Clear button whose visibility tracks whether the editor is empty.
     */
    private ImageView ivPhone;

    /**
     * Inflated in initView and attached in onCreateOptionsMenu, so it must exist before the menu
     * is built.
     */
    private View actionView;

    /**
     * Starts this screen with no extras; everything it shows comes from stored values.
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, ContactChangeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_change);
        initView();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("设置电话");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etPhone = (EditText) findViewById(R.id.et_phone);
        String phone = AppHelper.getKeyValue("user_phone");
        etPhone.setText(phone);
        // Places the cursor after the last character of the pre-filled number.
        etPhone.setSelection(phone.length());
        ivPhone = (ImageView) findViewById(R.id.iv_phone);
        ivPhone.setOnClickListener(this);

        actionView = getLayoutInflater().inflate(
                R.layout.top_right_btn_layout, null, false);
        TextView changeStatusBtn = (TextView) actionView
                .findViewById(R.id.btn_change_status);
        changeStatusBtn.setVisibility(View.VISIBLE);
        changeStatusBtn.setText("完成");
        changeStatusBtn.setOnClickListener(this);

        // Added after setText above, so the pre-fill never reaches afterTextChanged and the clear
        // button starts with the layout's own visibility.
        etPhone.addTextChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 1, id 1, order 1 with an empty title; taps reach onClick through the action view's
        // own listener.
        menu.add(1, 1, 1, "")
                .setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_phone:
                // Clearing also fires afterTextChanged, which hides the button as well.
                etPhone.setText("");
                ivPhone.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_change_status:
                // Trimmed, so surrounding spaces do not make a valid number fail the check.
                final String phone = etPhone.getText().toString().trim();
                boolean isCorrect = checkDataFormat(phone);
                if (isCorrect) {
                    postData(phone);
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any non-empty content, even whitespace, shows the clear button.
        if (TextUtils.isEmpty(etPhone.getText().toString())) {
            ivPhone.setVisibility(View.INVISIBLE);
        } else {
            ivPhone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only for a non-empty, pattern-matching number; otherwise shows a toast naming
     * the problem and returns false.
     */
    private boolean checkDataFormat(String phone) {
        boolean valid = false;
        // Eleven digits starting with 1 and then 3–9: "13812345678" matches, "12812345678" fails
        // on its second digit.
        String REGEX_MOBILE = "^1[3-9]\\d{9}$";
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
        } else if (!Pattern.matches(REGEX_MOBILE, phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Sends the access token, stored login name and new number; failures and errors are left to
     * the base listeners.
     */
    private void postData(final String phone) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        // Falls back to an empty user name when no login name is stored.
        params.put("userName", (String) SPUtil.get(this, "login_name", ""));
        params.put("phone", phone);
        CustomPostRequest changePhoneReq = new CustomPostRequest(
                Constants.CHANGE_PHONE,
                new VolleyJSONObjectListener(this, true) {

                    @Override
                    public void success(JSONObject response) {
                        Toast.makeText(ContactChangeActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        // The local copy changes only after the server accepts, so a failed
                        // request leaves the old number pre-filled next time.
                        SPUtil.put(AppApplication.getContext(), "user_phone", phone);
                        ContactChangeActivity.this.finish();
                    }

                    @Override
                    protected void fail() {
                        super.fail();
                    }
                },
                new VolleyStrErrorListener(this, true) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                    }
                },
                params
        );

        // Turns off caching so every submit reaches the server; TAG groups the request in the
        // app's queue.
        changePhoneReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(changePhoneReq, TAG);
    }
}
