/*
 * Shows a worker ranking by number of jobs for one time range, inside the refreshable list that
 * RefreshListViewActivity manages. getInstance puts the range in the "type" extra, and initView
 * reads it and starts the first load. requestData resets the page counter, queues a POST through
 * getData and shows a blocking wait dialog. The Volley callbacks close that dialog. They then
 * either post REQUEST_ERROR to mHandler, or parse the reply on a worker thread and post the list
 * under REQUEST_LATEST. waitingDlg is shared between requestData and the callbacks, and only
 * dismissWaitingDlg clears it.
 */
package com.evtevia.jysoft.powermonitor.activity.performance;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.Toolbar;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.performance.WorkNumAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewActivity;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.WorkNumBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业次数
 */

public class WorkNumActivity extends RefreshListViewActivity<WorkNumBean> {
    /**
     * Time-range flag from the launching intent, sent as timeRangeFlg; it is 0 when the extra is
     * absent.
     */
    private int type;
    /**
     * Reset to 0 on each fresh load and incremented once per successful reply.
     */
    private int index;//查询页次
    private ProgressDialog waitingDlg = null;//查询等待框

    //启动本页面
    public static void getInstance(Context context, int type) {
        // Starts the screen from any context with the range the query will use; for example,
        // getInstance(ctx, 1) makes getData send timeRangeFlg "1".
        Intent intent = new Intent(context, WorkNumActivity.class);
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
        // Starts the first load once the toolbar is set. The modifyTime of 0 and the page size are
        // passed, but this class's requestData uses neither.
        requestData(REQUEST_LATEST, 0, getPageCount());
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
        return R.layout.activity_work_num;
    }

    @Override
    protected void requestData(int what, long modifyTime, int pageCount) {
        // Only these two request codes do anything; any other code is ignored.
        if (what == REQUEST_LATEST) {
            //调用接口查询
            index = 0;
            getData();
            // Tapping outside does not close this dialog, so it stays until a callback calls
            // dismissWaitingDlg.
            waitingDlg = DialogHelper.getWaitDialog(this, "正在加载数据，请稍候...");
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (what == REQUEST_LASTPAGE) {
            // No server call is made for a further page, because one request fetches the whole
            // ranking; a last-page request is answered at once with a null list.
            Message msg = mHandler.obtainMessage(what);
            msg.obj = null;
            msg.sendToTarget();
        }
    }

    private void getData() {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("timeRangeFlg", String.valueOf(type));
        // Asks the server for up to 100 rows in one request, regardless of getPageCount.
        params.put("maxNum", "100");

        String url = Constants.SERVICE_WORK_NUM_RANKING;
        CustomPostRequest newsReq = new CustomPostRequest(url,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        // Both failure paths close the dialog and post REQUEST_ERROR with arg1 set
                        // to REQUEST_LATEST, which ties the error to the fresh-load request.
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
                        // Parsing runs off the UI thread, and only the resulting list crosses back
                        // through mHandler. A null list means no usable data or a parse error.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<WorkNumBean> list = null;
                                try {
                                    list = parseWorkNumJsonData(response);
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
        // Caching is off, so each refresh reads current rankings from the server instead of a
        // stored response.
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
        // This page size only reaches the base class; the request itself uses maxNum 100.
        return 20;
    }

    @Override
    protected ListBaseAdapter<WorkNumBean> createListViewAdapter() {
        return new WorkNumAdapter(this);
    }

    @Override
    protected long getItemModifyTime(WorkNumBean workNumBean) {
        // Rows carry no timestamps, so 0 is returned for every row.
        return 0;
    }

    @Override
    protected long getItemCreateTime(WorkNumBean workNumBean) {
        return 0;
    }

    //解析
    private List<WorkNumBean> parseWorkNumJsonData(JSONObject response) throws JSONException {
        // Returns null, not an empty list, when the status is not "0" or the array is missing or
        // empty; for example, {"status":"1"} gives null.
        List<WorkNumBean> objects = null;
        if (response != null) {
            String status = response.optString("status");
            if ("0".equals(status)) {
                JSONObject jsonObject = response.optJSONObject("response");
                JSONArray jsonArray = jsonObject.optJSONArray("workNumberCounts");
                if (jsonArray != null && jsonArray.length() > 0) {
                    objects = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        WorkNumBean bean = new WorkNumBean();
                        JSONObject object = jsonArray.getJSONObject(i);
                        bean.setWorkerUid(object.optString("workerUid"));
                        // optInt returns 0 for a missing or non-numeric workNum or ranking, so one
                        // bad field does not drop the list.
                        bean.setWorkNum(object.optInt("workNum"));
                        bean.setRanking(object.optInt("ranking"));
                        bean.setWorkerName(object.optString("workerName"));
                        objects.add(bean);
                    }
                }
            }

        }
        return objects;
    }
}
