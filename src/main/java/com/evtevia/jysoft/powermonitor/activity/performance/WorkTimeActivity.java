/*
 * Shows a worker ranking by working time for one time range, counted in either days or hours,
 * inside RefreshListViewActivity's refreshable list. initView reads the range flag from the intent
 * and wires a radio group. The chosen button sets countType, the column header and the adapter's
 * display mode, then reloads. Each load sends a POST through getData with the range, countType and
 * a 100-row limit while a wait dialog blocks the screen. The callbacks close the dialog and post
 * either REQUEST_ERROR or, after parsing on a worker thread, the list under REQUEST_LATEST to
 * mHandler. countType and waitingDlg are state shared by the UI listener, requestData and the
 * callbacks.
 */
package com.evtevia.jysoft.powermonitor.activity.performance;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.performance.WorkTimeAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewActivity;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.WorkTimeBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业时长
 */

public class WorkTimeActivity extends RefreshListViewActivity<WorkTimeBean> {
    /**
     * Range flag from the launching intent, sent as timeRangeFlg; it is 0 when the extra is
     * absent.
     */
    private int type;
    /**
     * Reset to 0 on each fresh load and incremented once per successful reply.
     */
    private int index;//查询页次
    private ProgressDialog waitingDlg = null;//查询等待框
    /**
     * Holds either "dayCounts" or "hourCounts" and is sent as the countType parameter. It starts
     * at days, matching the button that initView checks.
     */
    private String countType = "dayCounts";

    //启动本页面
    public static void getInstance(Context context, int type) {
        // For example, getInstance(ctx, 2) opens the screen and makes every request send
        // timeRangeFlg "2".
        Intent intent = new Intent(context, WorkTimeActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void initView() {
        type = this.getIntent().getIntExtra("type", 0);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle("绩效排行");
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RadioGroup rgTime = (RadioGroup) this.findViewById(R.id.rg_time);
        final TextView tvWorkTime = (TextView) this.findViewById(R.id.tv_work_time);
        rgTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {//按天或按小时统计
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each button sets three things together: the request's countType, the header text
                // and the adapter mode (0 for days, 1 for hours). The cast relies on mAdapter
                // being the WorkTimeAdapter returned by createListViewAdapter.
                switch (i) {
                    case R.id.rb_day:
                        countType = "dayCounts";
                        tvWorkTime.setText("施工天数");
                        //时间绩效施工时长
                        ((WorkTimeAdapter)mAdapter).setType(0);
                        break;
                    case R.id.rb_hour:
                        countType = "hourCounts";
                        tvWorkTime.setText("施工小时");
                        //时间绩效施工时长
                        ((WorkTimeAdapter)mAdapter).setType(1);
                        break;
                }
                // Any change of selection starts a fresh load with the current countType,
                // including the change caused by checking rbDay below. An id matching neither
                // button skips the switch but still reloads.
                requestData(REQUEST_LATEST,0,getPageCount());
            }
        });
        // The listener is attached before this check, so when the check changes the selection the
        // listener runs and makes the first request. initView has no other requestData call.
        RadioButton rbDay= (RadioButton) this.findViewById(R.id.rb_day);
        rbDay.setChecked(true);
    }

    @Override
    protected int getRefreshLayout() {
        return R.id.swiperefreshlayout;
    }

    @Override
    protected int getListView() {
        return R.id.listview;
    }

    @Override
    protected int getErrorLayout() {
        return R.id.error_layout;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_work_time;
    }

    @Override
    protected void requestData(int what, long modifyTime, int pageCount) {
        // Only REQUEST_LATEST and REQUEST_LASTPAGE are handled; modifyTime and pageCount are not
        // used.
        if (what == REQUEST_LATEST) {
            //调用接口查询
            index = 0;
            getData();
            // A new dialog is shown for each fresh load, and tapping outside does not close it;
            // only dismissWaitingDlg removes it.
            waitingDlg = DialogHelper.getWaitDialog(this, "正在加载数据，请稍候...");
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (what == REQUEST_LASTPAGE) {
            // Last-page requests make no server call, because one request returns the whole
            // ranking; a null list is posted at once instead.
            Message msg = mHandler.obtainMessage(what);
            msg.obj = null;
            msg.sendToTarget();
        }
    }

    private void getData() {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("timeRangeFlg", String.valueOf(type));
        params.put("maxNum", "100");
        // Sent so the server counts in the unit the radio group chose; switching buttons changes
        // this value before the reload.
        params.put("countType", countType);
        String url = Constants.SERVICE_WORK_TIME_RANKING;
        CustomPostRequest newsReq = new CustomPostRequest(url,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        // Both failure paths close the dialog and post REQUEST_ERROR with arg1 set
                        // to REQUEST_LATEST.
                        super.fail();
                        dismissWaitingDlg();
                        Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                        msg.arg1 = REQUEST_LATEST;
                        msg.sendToTarget();
                    }

                    @Override
                    public void success(final JSONObject response) {
                        dismissWaitingDlg();
                        index++;
                        // Parsing runs on a new thread. The list, or null if parsing threw or
                        // found nothing, reaches the UI only through mHandler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<WorkTimeBean> list = null;
                                try {
                                    list = parseWorkTimeJsonData(response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Message msg=mHandler.obtainMessage(REQUEST_LATEST);
                                msg.obj=list;
                                msg.sendToTarget();
                            }
                        }).start();
                    }
                }, new VolleyStrErrorListener(this, true) {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        super.onErrorResponse(arg0);
                        dismissWaitingDlg();
                        Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                        msg.arg1 = REQUEST_LATEST;
                        msg.sendToTarget();
                    }
                }, params);
        // Caching is off, so every refresh or switch between days and hours queries the server
        // again.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    private void dismissWaitingDlg() {
        // The null check turns this into a no-op when no dialog is open.
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    @Override
    protected int getPageCount() {
        // This page size only reaches the base class; the request asks for maxNum 100.
        return 20;
    }

    @Override
    protected ListBaseAdapter<WorkTimeBean> createListViewAdapter() {
        return new WorkTimeAdapter(this);
    }


    @Override
    protected long getItemModifyTime(WorkTimeBean workTimeBean) {
        // Rows carry no timestamps, so 0 is returned for all of them.
        return 0;
    }

    @Override
    protected long getItemCreateTime(WorkTimeBean workTimeBean) {
        return 0;
    }

    //解析
    private List<WorkTimeBean> parseWorkTimeJsonData(JSONObject response) throws JSONException {
        // Stays null when the status is not "0" or the array has no rows, so the handler receives
        // null rather than an empty list.
        List<WorkTimeBean> objects = null;
        if (response != null) {
            // getString, getJSONObject and getJSONArray throw JSONException on a missing key,
            // unlike opt lookups. The worker thread catches it and posts a null list.
            String status = response.getString("status");
            if ("0".equals(status)) {
                JSONObject jsonObject = response.getJSONObject("response");
                JSONArray jsonArray = jsonObject.getJSONArray("workTimeRankingCounts");
                if (jsonArray != null && jsonArray.length() > 0) {
                    objects=new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        WorkTimeBean bean= new WorkTimeBean();
                        JSONObject object=jsonArray.getJSONObject(i);
                        // A single row missing workerUid, hourCounts, dayCounts or workerName
                        // throws and drops the whole list. Only ranking falls back, to 0, through
                        // optInt.
                        bean.setWorkerUid(object.getString("workerUid"));
                        // Both counts are stored as strings on every row, whichever countType was
                        // sent.
                        bean.setHourCounts(object.getString("hourCounts"));
                        bean.setDayCounts(object.getString("dayCounts"));
                        bean.setRanking(object.optInt("ranking"));
                        bean.setWorkerName(object.getString("workerName"));
                        objects.add(bean);
                    }
                }
            }

        }
        return objects;
    }

}
