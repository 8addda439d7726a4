/*
 * Lets the signed-in user change their password through three password fields, each paired with a
 * clear icon, and a "完成" button placed in the toolbar as a menu action view. The activity itself
 * is the one click listener and the one TextWatcher shared by all fields and buttons. Pressing the
 * button checks the input locally, then posts the old and new password with the access token and
 * the stored login name. On success the app logs out and restarts at LaunchActivity in a new task.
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

import org.json.JSONObject;

public class PasswordChangeActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	private EditText mEtOldPassword, mEtNewPassword, mEtSureNewPassword;
	private ImageView ivClearOld, ivClearNew, ivClearSure;
	private TextView changeStatusBtn;
	private View actionView;
	
	/**
	 * Despite its name this returns nothing; it only starts this activity from the given context.
	 */
	public static void getInstance(Context mContext) {
		Intent intent = new Intent(mContext, PasswordChangeActivity.class);
		mContext.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitvity_password_change);	
		
		initView();
	}

	/**
	 * Must run before the options menu is built, because onCreateOptionsMenu attaches actionView,
	 * which is only inflated here.
	 */
	private void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("设置密码");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mEtOldPassword = (EditText) findViewById(R.id.et_old_password);
		mEtNewPassword = (EditText) findViewById(R.id.et_new_password);
		mEtSureNewPassword = (EditText) findViewById(R.id.et_sure_new_password);
		
		ivClearOld = (ImageView) findViewById(R.id.iv_clear_old);
		ivClearNew = (ImageView) findViewById(R.id.iv_clear_new);
		ivClearSure = (ImageView) findViewById(R.id.iv_clear_sure);
		ivClearOld.setOnClickListener(this);
		ivClearNew.setOnClickListener(this);
		ivClearSure.setOnClickListener(this);
		
		// Inflated with no parent, so the view is not attached here; it appears only once
		// onCreateOptionsMenu sets it as a menu item's action view.
		actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
		changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
		changeStatusBtn.setVisibility(View.VISIBLE);
		changeStatusBtn.setText("完成");
		changeStatusBtn.setOnClickListener(this);
		
		mEtNewPassword.addTextChangedListener(this);
		mEtOldPassword.addTextChangedListener(this);
		mEtSureNewPassword.addTextChangedListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item has an empty title and is always shown, so only the custom "完成" view appears;
		// its clicks reach onClick through the listener set on changeStatusBtn.
		menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "").setActionView(actionView).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_change_status:
			changePwd();
			break;
		case R.id.iv_clear_old:
			// Clearing the text also fires afterTextChanged, which hides this icon as well.
			mEtOldPassword.setText("");
			ivClearOld.setVisibility(View.INVISIBLE);
			break;
		case R.id.iv_clear_new:
			mEtNewPassword.setText("");
			ivClearNew.setVisibility(View.INVISIBLE);
			break;
		case R.id.iv_clear_sure:
			mEtSureNewPassword.setText("");
			ivClearSure.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * Checks run in order: any empty field stops with one toast, then a mismatch between the new
	 * password and its confirmation stops with another, and only then is the request queued. The
	 * old password is not compared with the new one, so the two may be equal.
	 */
	private void changePwd() {
		String oldPassword = mEtOldPassword.getText().toString();
		String newPassword = mEtNewPassword.getText().toString();
		String sureNewPassword = mEtSureNewPassword.getText().toString();
		
		if(TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(sureNewPassword)){
			Toast.makeText(this, "密码不能为空，请填写", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!newPassword.equals(sureNewPassword)){
			Toast.makeText(this, "两次密码不一致，请重填", Toast.LENGTH_SHORT).show();
			return;
		}
			
		Map<String, String> params = new HashMap<>();
		params.put("accessToken", AppHelper.getAccessToken());
		// The login name is read from shared preferences with an empty-string default, so a
		// missing value is sent as "".
		params.put("userName", (String) SPUtil.get(this, "login_name", ""));
		params.put("oldPassword", oldPassword);
		params.put("newPassword", newPassword);
		
		CustomPostRequest changePwdReq = new CustomPostRequest(Constants.CHANGE_PWD,
				new VolleyJSONObjectListener(this, true) {
				
				@Override
				protected void fail() {
					super.fail();
				}
				
				@Override
				public void success(JSONObject response) {
					// Logout runs before the restart so LaunchActivity starts without the old
					// session.
					AppApplication.getApp().logout();	
					
					Toast.makeText(PasswordChangeActivity.this, "修改成功，请重新登录", Toast.LENGTH_SHORT).show();
					
					Intent intent = new Intent(PasswordChangeActivity.this, LaunchActivity.class); //启动指定的Activity
					// NEW_TASK with CLEAR_TASK removes every activity of the current task, so Back
					// cannot return to screens of the logged-out session.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("key", "value");
					PasswordChangeActivity.this.startActivity(intent);
					PasswordChangeActivity.this.finish();
				}
			}, new VolleyStrErrorListener(this, true) {

				@Override
				public void onErrorResponse(VolleyError arg0) {
					super.onErrorResponse(arg0);
				}
			}, params);
		
		//设置是否需要缓存
		changePwdReq.setShouldCache(false);
        //加入请求序列
        AppApplication.getApp().addToRequestQueue(changePwdReq, TAG);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Recomputes all three icons from their fields whichever field changed, since the watcher is
	 * shared and s does not say which field it came from; each icon is visible only while its
	 * field is non-empty.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String oldPassword = mEtOldPassword.getText().toString();
		String newPassword = mEtNewPassword.getText().toString();
		String sureNewPassword = mEtSureNewPassword.getText().toString();
		if(TextUtils.isEmpty(oldPassword)){
			ivClearOld.setVisibility(View.INVISIBLE);
		}else{
			ivClearOld.setVisibility(View.VISIBLE);
		}
		if(TextUtils.isEmpty(newPassword)){
			ivClearNew.setVisibility(View.INVISIBLE);
		}else{
			ivClearNew.setVisibility(View.VISIBLE);
		}
		if(TextUtils.isEmpty(sureNewPassword)){
			ivClearSure.setVisibility(View.INVISIBLE);
		}else{
			ivClearSure.setVisibility(View.VISIBLE);
		}
	}
}
