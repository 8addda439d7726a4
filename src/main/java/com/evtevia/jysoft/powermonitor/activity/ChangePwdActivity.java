/*
 * Provides a screen for changing the logged-in user's password. The confirm button triggers
 * changePwd, which checks that all three fields are filled and that the new password matches its
 * confirmation. It then posts the access token, the stored login name and both passwords to the
 * CHANGE_PWD endpoint through the application's shared Volley queue. On success it shows a toast,
 * opens LaunchActivity so the user logs in again, and finishes itself. Failures go to the listener
 * base classes, whose overrides here only call super.
 */
package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONObject;

/**
 * 修改密码的界面
 *
 */
public class ChangePwdActivity extends BaseActivity implements View.OnClickListener{
	//旧密码输入框
	private TextView mEtOldPassword;
	//新密码输入框
	private TextView mEtNewPassword;
	//再次确定新密码输入框
	private TextView mEtSureNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		initView();
	}
	/**
	 * 初始化组件
	 */
	private void initView(){
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("修改密码");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mEtOldPassword = (TextView) findViewById(R.id.et_old_password);
		mEtNewPassword = (TextView) findViewById(R.id.et_new_password);
		mEtSureNewPassword = (TextView) findViewById(R.id.et_sure_new_password);
		Button btnSure = (Button) findViewById(R.id.btn_sure);
		btnSure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_sure:// 确定修改密码
				changePwd();
				break;

			default:
				break;
		}
	}
	/**
	 * 确定修改密码
	 */
	private void changePwd() {
		// 获取旧密码
		String oldPassword = mEtOldPassword.getText().toString();
		// 获取新密码
		String newPassword = mEtNewPassword.getText().toString();
		// 获取第二次输入的新密码
		String sureNewPassword = mEtSureNewPassword.getText().toString();
		// All three fields must be non-empty, otherwise the toast at the else branch shows. For
		// example, old "a", new "b" and confirm "c" passes this check but fails the next one, and
		// no request is sent.
		if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(sureNewPassword)) {
			// Comparison is exact, so a case difference or a trailing space counts as a mismatch.
			if (!newPassword.equals(sureNewPassword)) {
				Toast.makeText(ChangePwdActivity.this, "两次密码不一致，请重填",
						Toast.LENGTH_SHORT).show();
			} else {
				Map<String, String> param = new HashMap<>();
				param.put("accessToken", AppHelper.getAccessToken());
				// The login name comes from shared preferences and is sent as "" when nothing was
				// stored.
				param.put("userName", (String) SPUtil.get(ChangePwdActivity.this,"login_name",""));
				param.put("oldPassword", oldPassword);
				param.put("newPassword", newPassword);
				CustomPostRequest changePwdReq = new CustomPostRequest(Constants.CHANGE_PWD,
						new VolleyJSONObjectListener(ChangePwdActivity.this,true){
							@Override
							protected void fail() {
								super.fail();
							}

							@Override
							public void success(JSONObject response) {
								Toast.makeText(ChangePwdActivity.this, "修改成功，请重新登录",
										Toast.LENGTH_SHORT).show();
								// 返回登录界面
								Intent intent = new Intent(ChangePwdActivity.this, LaunchActivity.class);
								intent.putExtra("key", "value");
								startActivity(intent);
								// Finishing removes this screen so pressing back from the launch
								// screen does not return to the old form.
								finish();
							}
				},new VolleyStrErrorListener(this,true){
						@Override
						public void onErrorResponse(VolleyError error) {
							super.onErrorResponse(error);
						}
					}, param);
				//不使用缓存
				changePwdReq.setShouldCache(false);
				// Tagging with the activity's TAG lets cancelPendingRequests(TAG) drop this
				// request later.
				AppApplication.getApp().addToRequestQueue(changePwdReq, TAG);
			}
		} else {
			Toast.makeText(ChangePwdActivity.this, "密码不能为空，请填写",
					Toast.LENGTH_SHORT).show();
		}
	}
}
