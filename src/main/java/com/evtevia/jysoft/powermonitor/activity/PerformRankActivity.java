/*
 * Shows the signed-in worker's performance ranking. On creation it posts the access token to the
 * ranking service, shows a modal waiting dialog, and fills count and rank label pairs from the
 * response's statisticsData object. The dialog is closed on success, on a failure result, on a
 * network error and when the activity stops. dismissWaitingDlg clears the field, so whichever of
 * these comes first closes the dialog and later calls do nothing.
 */
package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PerformRankActivity extends BaseActivity {
	private TextView chargeNameTv, periodTv, regionTv,
			durationNumTv, durationRankTv, totalNumTv, totalRankTv,
		fiveStarNumTv, fiveStarRankTv, fourStarNumTv, fourStarRankTv,
		oneStarNumTv, oneStarRankTv, twoStarNumTv, twoStarRankTv;
	/**
	 * Non-null only while the waiting dialog is showing.
	 */
	private ProgressDialog waittingDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perform_rank_layout);
		initView();
		initData();
	}

	private void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("绩效排行");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		chargeNameTv = (TextView) findViewById(R.id.tv_charge_name);
		periodTv = (TextView) findViewById(R.id.tv_period);
		regionTv = (TextView) findViewById(R.id.tv_region);
		durationNumTv = (TextView) findViewById(R.id.tv_duration_num);
		durationRankTv = (TextView) findViewById(R.id.tv_duration_rank);
		totalNumTv = (TextView) findViewById(R.id.tv_total_num);
		totalRankTv = (TextView) findViewById(R.id.tv_total_rank);
		fiveStarNumTv = (TextView) findViewById(R.id.tv_5star_num);
		fiveStarRankTv = (TextView) findViewById(R.id.tv_5star_rank);
		fourStarNumTv = (TextView) findViewById(R.id.tv_4star_num);
		fourStarRankTv = (TextView) findViewById(R.id.tv_4star_rank);
		oneStarNumTv = (TextView) findViewById(R.id.tv_1star_num);
		oneStarRankTv = (TextView) findViewById(R.id.tv_1star_rank);
		twoStarNumTv = (TextView) findViewById(R.id.tv_2star_num);
		twoStarRankTv = (TextView) findViewById(R.id.tv_2star_rank);
	}

	/**
	 * The request is queued before the dialog is created; closing the dialog depends on each
	 * callback calling dismissWaitingDlg.
	 */
	private void initData() {
		Map<String, String> params = new HashMap<>();
		params.put("accessToken", AppHelper.getAccessToken());
		
		CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_WORKS_RANKING,
				new VolleyJSONObjectListener(this, true) {
				
				@Override
				protected void fail() {
					super.fail();
					dismissWaitingDlg();
				}
				
				@Override
				public void success(JSONObject response) {
					LogUtil.d("获取绩效排行信息成功:" + response.toString());
					
					// The dialog is dismissed before parsing, so a malformed body still closes it.
					dismissWaitingDlg();
					
					try{
						// If response or statisticsData is absent nothing is filled in; missing
						// keys become empty text because optString defaults to "".
						JSONObject resObj = response.optJSONObject("response");
						if(resObj != null){
							resObj = resObj.optJSONObject("statisticsData");
							if(resObj != null){
								chargeNameTv.setText(resObj.optString("workerName"));
								periodTv.setText(resObj.optString("statisticTime"));
								regionTv.setText(resObj.optString("statisticRange"));
								
								//处理持续时长
								long totalDurationSec = resObj.optLong("hours") / 1000;
								// Days are rounded up from totalDurationSec, which is the hours
								// field divided by 1000 with truncation, so that field is read as
								// milliseconds: 90,000,000 gives 90,000 s, 90000/86400 ≈ 1.04 and
								// so "2天"; a missing field gives 0 and "0天".
								long day = (long)Math.ceil(totalDurationSec/(float)(24*3600));
								durationNumTv.setText(day + "天");
								durationRankTv.setText(resObj.optString("hoursRanking"));
								
								totalNumTv.setText(resObj.optString("works"));
								totalRankTv.setText(resObj.optString("worksRanking"));
								
								fiveStarNumTv.setText(resObj.optString("fiveStars"));
								fiveStarRankTv.setText(resObj.optString("fiveStarsRanking"));
								
								fourStarNumTv.setText(resObj.optString("fourStars"));
								fourStarRankTv.setText(resObj.optString("fourStarsRanking"));
								
								oneStarNumTv.setText(resObj.optString("oneStars"));
								oneStarRankTv.setText(resObj.optString("oneStarsRanking"));
								
								twoStarNumTv.setText(resObj.optString("twoStars"));
								twoStarRankTv.setText(resObj.optString("twoStarsRanking"));
							}
						}
					}catch(Exception ex){
						// Any exception while filling views is only logged; labels set before it
						// keep their new values.
						LogUtil.e("", ex);
					}
				}
			}, new VolleyStrErrorListener(this, true) {

				@Override
				public void onErrorResponse(VolleyError arg0) {
					super.onErrorResponse(arg0);
					dismissWaitingDlg();
				}
			}, params);
		
		//设置是否需要缓存
		newsReq.setShouldCache(false);
        //加入请求序列
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        
        waittingDlg = DialogHelper.getWaitDialog(this, "正在加载数据，请稍候...");
		// Touching outside does not close the dialog; Back still cancels it under the platform
		// default.
		waittingDlg.setCanceledOnTouchOutside(false);
		waittingDlg.show();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Closes the dialog when the screen leaves view; a response arriving later calls
		// dismissWaitingDlg again, which does nothing because the field is already null.
		dismissWaitingDlg();
	}

	/**
	 * The null check makes repeated calls harmless.
	 */
	private void dismissWaitingDlg() {
		if(waittingDlg != null){
			waittingDlg.dismiss();
			waittingDlg = null;
		}
	}
}
