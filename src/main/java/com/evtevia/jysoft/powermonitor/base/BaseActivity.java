/*
 * A base screen that connects every subclass to analytics page tracking and hides the keyboard on
 * pause. It sends both the back key and the toolbar home button through exist. On destroy it
 * passes its class name to cancelPendingRequests. Messages sent to mHandler reach
 * handleActMessage, which subclasses override.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UpdateConfig;

public class BaseActivity extends AppCompatActivity {

	/**
	 * The runtime simple name of the subclass, used both as the analytics page name and as the key
	 * handed to cancelPendingRequests.
	 */
	protected String TAG = getClass().getSimpleName();
	//handler回调接口-用以handler的消息处理部分
	private BaseHandler.HandleMsgCallback callback = new BaseHandler.HandleMsgCallback() {
		@Override
		public void handleMessage(Message msg) {
			// Field initializers run in order, so this callback already exists when mHandler below
			// is built with it.
			handleActMessage(msg);
		}
	};
	//消息处理句柄-用以处理异步任务的回调
	protected BaseHandler mHandler = new BaseHandler(this, callback);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.updateOnlineConfig(this);
		UpdateConfig.setDebug(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideKeyboard();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Finishing through exist lets a subclass override one method to change what both
				// home and back do.
				exist();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	public void onBackPressed() {
		exist();
	}

	public void exist() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppApplication.getApp().cancelPendingRequests(TAG);
	}

	protected void handleActMessage(Message msg) {
	}

	private InputMethodManager manager;
	protected void hideKeyboard() {
		// The service is looked up once and then cached in the field.
		if (manager == null) {
			manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		}
		// The whole softInputMode is compared, so only a mode of exactly SOFT_INPUT_STATE_HIDDEN
		// skips the call; without a focused view there is no window token, and nothing is hidden.
		if(this.getWindow().getAttributes().softInputMode!= WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
