/*
 * Shows one message dialog over an empty layout, telling the user that time from the last work
 * session was not added to their performance because the app exited abnormally.
 */
package com.evtevia.jysoft.powermonitor.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

/**
 * 因APP异常证实弹框页面
 */
public class DialogActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d("");
		setContentView(new LinearLayout(this));
		DialogHelper.getMessageDialog(this, "由于应用程序非正常退出，系统无法将上次工作时间累加到您的工作绩效中",
				"知道了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Closing the activity together with the dialog leaves no blank screen
						// behind.
						DialogActivity.this.finish();
					}
				}).show();
	}
}
