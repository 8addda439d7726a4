/*
 * Loads a paged list of alert messages (device id, device name, electric value, creation time)
 * from the server and hands each parsed page to the base refresh-list activity through its
 * mHandler. A REQUEST_LATEST call resets the page counter to zero and shows a blocking wait
 * dialog. A REQUEST_LASTPAGE call asks for the next page at the current counter. On success the
 * counter advances and parsing runs on a new thread, which posts the list under the request type.
 * On failure or a network error, REQUEST_ERROR is posted with the request type in arg1.
 */
package com.evtevia.jysoft.powermonitor.activity.message;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.Toolbar;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.message.ElectricityAlertAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewActivity;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.ElectricityAlertBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类名： ElectricityAlertActivity
 * @功能描述： 电量告警activity
 */
public class ElectricityAlertActivity extends RefreshListViewActivity<ElectricityAlertBean> {

    /**
     * Shared by requestData and dismissWaitingDlg; it is set only for REQUEST_LATEST and is null
     * whenever no dialog is showing.
     */
    private ProgressDialog waitingDlg = null;

    /**
     * Number of pages loaded since the last REQUEST_LATEST; times the page size it gives startNo,
     * so after two successful pages of 20 the next request asks from 40.
     */
    private int curPageIdx = 0;

    /**
     * Launch helper; it only starts the activity and passes no extras.
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, ElectricityAlertActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("电量告警");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Triggers the first load as soon as the toolbar is set up, so the list fills without a
        // user refresh.
        initData();
    }

    private void initData() {
        // modifyTime is ignored by requestData below; only the page size of 20 matters.
        requestData(REQUEST_LATEST, 0L, getPageCount());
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
        return R.layout.layout_electricity_alert;
    }

    /**
     * 获取电量告警列表数据 网络请求
     *
     * @param reqType
     * @param modifyTime
     * @param count
     */
    @Override
    protected void requestData(int reqType, long modifyTime, int count) {
        // Request types other than REQUEST_LATEST and REQUEST_LASTPAGE are silently ignored.
        if (reqType == REQUEST_LATEST) {
            // The counter is reset before the request is built, so a refresh always asks from
            // startNo 0.
            curPageIdx = 0;
            requestData(reqType, count);
            waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (reqType == REQUEST_LASTPAGE) {
            // Paging loads show no dialog, so scrolling is not blocked.
            requestData(reqType, count);
        }
    }

    private void requestData(final int reqType, final int count) {
        Map<String, String> params = new HashMap<>();
        params.put("maxNum", count + "");
        // The multiplication binds before the string concatenation, so curPageIdx 1 and count 20
        // give "20", not "120".
        params.put("startNo", curPageIdx * count + "");
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_MESSAGE,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        // fail and onErrorResponse end the same way: the dialog closes and the
                        // base handler gets REQUEST_ERROR with the original request type.
                        super.fail();
                        dismissWaitingDlg();
                        Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                        msg.arg1 = reqType;
                        msg.sendToTarget();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        // The counter advances before parsing, even if the page later turns out
                        // empty, so repeated last-page requests keep moving forward.
                        curPageIdx++;
                        // Parsing runs off the calling thread; the result returns through mHandler
                        // with what set to reqType and obj set to the list, which may be empty.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                List<ElectricityAlertBean> list = parseJsonData(response);
                                Message msg = mHandler.obtainMessage(reqType);
                                msg.obj = list;
                                msg.sendToTarget();
                            }
                        }).start();
                    }
                }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
                Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                msg.arg1 = reqType;
                msg.sendToTarget();
            }
        }, params);
        // Caching is disabled, so every refresh or page load goes to the server.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    /**
     * Returns null only for a null response; otherwise it returns a list, empty when "response" or
     * "messageList" is missing, with null or failing entries skipped.
     */
    private List<ElectricityAlertBean> parseJsonData(JSONObject response) {
        if (response == null) {
            return null;
        }
        List<ElectricityAlertBean> taskList = new ArrayList<ElectricityAlertBean>();
        try {
            JSONObject dataObj = response.optJSONObject("response");
            if (dataObj != null) {
                JSONArray taskArray = dataObj.optJSONArray("messageList");
                if (taskArray != null && taskArray.length() > 0) {
                    for (int i = 0; i < taskArray.length(); i++) {
                        ElectricityAlertBean bean = parseTaskBean(taskArray.optJSONObject(i));
                        if (bean != null) {
                            taskList.add(bean);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("", e);
        }
        return taskList;
    }

    /**
     * Missing keys yield empty strings through optString rather than failing; the bean becomes
     * null only if an exception is thrown.
     */
    private ElectricityAlertBean parseTaskBean(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        ElectricityAlertBean bean = new ElectricityAlertBean();
        try {
            bean.setPuid(jsonObject.optString("puid"));
            bean.setDeviceName(jsonObject.optString("deviceName"));
            bean.setElectric(jsonObject.optString("electric"));
            bean.setCreateTime(jsonObject.optString("createTime"));
        } catch (Exception e) {
            LogUtil.e("", e);
            bean = null;
        }
        return bean;
    }

    /**
     * Clearing the field makes a second call a no-op, so the success path and the error path can
     * both call it.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    @Override
    protected int getPageCount() {
        // Page size used both as maxNum and as the startNo multiplier.
        return 20;
    }

    @Override
    protected ListBaseAdapter createListViewAdapter() {
        return new ElectricityAlertAdapter(this);
    }

    @Override
    protected long getItemCreateTime(ElectricityAlertBean item) {
        // Every item reports 0; createTime is kept only as a string in the bean.
        return 0;
    }

    @Override
    protected long getItemModifyTime(ElectricityAlertBean item) {
        return 0;
    }

}
