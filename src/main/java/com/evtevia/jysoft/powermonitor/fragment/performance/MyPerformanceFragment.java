/*
 * Shows the user's own performance figures for a chosen time range. Each radio-button change runs
 * getData with a range flag, which posts the access token and flag to the evaluation service and
 * shows a blocking wait dialog. The success callback, the fail callback and the error listener
 * each close that dialog through dismissWaitingDlg. Only a response whose status is "0" writes its
 * myAppraise values into the six TextViews, adding unit suffixes to the count fields.
 */
package com.evtevia.jysoft.powermonitor.fragment.performance;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的绩效成绩界面
 */
public class MyPerformanceFragment extends BaseFragment {
    /**
     * The six result views are written only by the success callback in getData; initView looks
     * them up.
     */
    private TextView tvScore;
    private TextView tvQuantity;
    private TextView tvQuantityRank;
    private TextView tvHour;
    private TextView tvDay;
    private TextView tvTimeRank;
    /**
     * Wait dialog for the request in flight, or null when none is showing; dismissWaitingDlg
     * relies on that null to skip a second dismiss.
     */
    private ProgressDialog waitingDlg = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_performance, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // The listener is set before any button is checked, so the programmatic check at the end
        // of this block already triggers a request.
        RadioGroup rgPerformance = (RadioGroup) view.findViewById(R.id.rg_performance);
        RadioButton rbMonth = (RadioButton) view.findViewById(R.id.rb_month);
        rgPerformance.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The month, three-month and six-month buttons map to range flags 0, 1 and 2; any
                // other id sends nothing.
                switch (checkedId) {
                    case R.id.rb_month:
                        getData(0);
                        break;
                    case R.id.rb_three_month:
                        getData(1);
                        break;
                    case R.id.rb_six_month:
                        getData(2);
                        break;
                }
            }
        });
        // This fires the listener above, so the flag-0 request is queued here, before the result
        // TextViews below are looked up.
        rbMonth.setChecked(true);

        tvScore = (TextView) view.findViewById(R.id.tv_score);
        tvQuantity = (TextView) view.findViewById(R.id.tv_quantity);
        tvQuantityRank = (TextView) view.findViewById(R.id.tv_quantity_rank);
        tvDay = (TextView) view.findViewById(R.id.tv_day);
        tvHour = (TextView) view.findViewById(R.id.tv_hour);
        tvTimeRank = (TextView) view.findViewById(R.id.tv_time_rank);
    }

    /**
     * Builds a form-style POST with the current access token and the range flag, queues it, then
     * shows the wait dialog; every outcome path closes that dialog.
     */
    private void getData(int timeRangeFlg) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("timeRangeFlg", String.valueOf(timeRangeFlg));
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_MY_EVALUATION,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        // The base fail handling runs first, then the dialog is closed.
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        // The dialog is closed before parsing, so it goes away even when the JSON
                        // is malformed or the status is not "0".
                        dismissWaitingDlg();
                        try {
                            String status = response.getString("status");
                            // Any status other than "0" leaves the previous figures on screen.
                            if ("0".equals(status)) {
                                JSONObject myAppraise = response.getJSONObject("response").getJSONObject("myAppraise");
                                tvScore.setText(myAppraise.getString("scoreAvg"));
                                // The count fields get unit suffixes; a workNum of "12" shows as
                                // "12个", and the day and hour fields work the same way.
                                tvQuantity.setText(myAppraise.getString("workNum") + "个");
                                // Ranks are read with getInt, so a non-numeric value throws;
                                // concatenating with "" turns the int into text.
                                tvQuantityRank.setText(myAppraise.getInt("workNumRanking") + "");
                                tvDay.setText(myAppraise.getString("dayCounts") + "天");
                                tvHour.setText(myAppraise.getString("hourCounts") + "小时");
                                tvTimeRank.setText(myAppraise.getInt("dayCountsRanking") + "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new VolleyStrErrorListener(getActivity(), true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
            }
        }, params);
        // With caching off, every switch of the range sends a new request instead of reusing an
        // earlier response.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        // 显示加载提示框
        waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在加载数据，请稍候...");
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * Dismisses and forgets the current dialog; calling it again after that does nothing.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }
}
