/*
 * Shows risk counts per organisation as a pull-to-refresh list that the user can drill into one
 * level at a time. RefreshListViewActivity drives the screen through requestData, which posts a
 * statistics request for the current orgId and an optional time window. The reply is parsed on a
 * worker thread and handed back through mHandler, while the two overall totals are written
 * straight into their text views. Tapping a row appends its orgId to orgIds and reloads; the back
 * key or the return button goes up one level through reBack. index counts the drill depth and
 * stays equal to orgIds.size().
 */
package com.evtevia.jysoft.powermonitor.activity.risk;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.superviseManage.SceneWorkActivity;
import com.evtevia.jysoft.powermonitor.adapter.risk.RiskRemindAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewActivity;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.RiskRemindBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiskRemindActivity extends RefreshListViewActivity<RiskRemindBean> implements View.OnClickListener {

    private TextView tvRiskThree, tvRiskFour, changeStatusBtn;

    //当前操作页码
    private int curPageIdx = 0;

    private ProgressDialog waitingDlg = null;

    private View actionView;

    /**
     * Sent as orgId in every request: an empty string at the top of the drill-down, otherwise the
     * last entry of orgIds.
     */
    private String orgId = "";

    /**
     * Path of tapped organisations, oldest first; the last entry is the one being shown.
     */
    private LinkedList<String> orgIds = new LinkedList<>();

    private String endTime, startTime;

    /**
     * Drill depth: 0 at the top level, raised by a row tap and lowered by back or the return
     * button.
     */
    private int index = 0;

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, RiskRemindActivity.class);
        context.startActivity(intent);
    }

    /**
     * Used by RiskInfoActivity. Both times are millisecond values held as strings, and initView
     * parses them only when both are non-empty.
     */
    public static void getInstance(Context context, String startTime, String endTime) {
        Intent intent = new Intent(context, RiskRemindActivity.class);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        context.startActivity(intent);
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("风险提醒");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        endTime = getIntent().getStringExtra("endTime");
        startTime = getIntent().getStringExtra("startTime");
        TextView tvRiskTime = (TextView) findViewById(R.id.tv_risk_time);
        // The window label appears only when both ends are present. Both must be decimal
        // millisecond strings, because a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
            tvRiskTime.setVisibility(View.GONE);
        } else {
            tvRiskTime.setVisibility(View.VISIBLE);
            tvRiskTime.setText(String.format("(%s至%s)", DateUtil.formatMs2String(Long.parseLong(startTime),
                    "yyyy-MM-dd HH:mm"), DateUtil.formatMs2String(Long.parseLong(endTime), "yyyy-MM-dd HH:mm")));
        }

        tvRiskThree = (TextView) findViewById(R.id.tv_risk_three);
        tvRiskFour = (TextView) findViewById(R.id.tv_risk_four);

        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        // Hidden at the top level, where there is no level to return to; row taps and reBack
        // switch it on and off.
        changeStatusBtn.setVisibility(View.GONE);
        changeStatusBtn.setText("返回");
        changeStatusBtn.setOnClickListener(this);
        // The first load starts only after the totals views and the return button exist, because
        // the callbacks write to them.
        initData();
    }

    /**
     * Called after the caller has already lowered index. Trace from the top: tapping A gives [A]
     * and index 1; tapping B gives [A, B] and index 2. Back then sets index to 1, drops B and
     * reloads A. Back again sets index to 0, clears the path, reloads with an empty orgId and
     * hides the button.
     */
    public void reBack() {
        if (index == 0) {
            orgId = "";
            orgIds.clear();
            changeStatusBtn.setVisibility(View.GONE);
        } else {
            // removeLast followed by getLast needs at least two entries. That holds here: index is
            // at least 1 after the decrement, and orgIds holds index + 1 entries before the pop.
            orgIds.removeLast();
            orgId = orgIds.getLast();
            changeStatusBtn.setVisibility(View.VISIBLE);
        }
        initData();
    }

    private void initData() {
        // Always loads from the start; only reqType affects what requestData sends, so the 0 and
        // the page count do not reach the server.
        requestData(REQUEST_LATEST, 0, getPageCount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.FIRST, 1, 1, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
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
        return R.layout.layout_risk_remind;
    }

    @Override
    protected void requestData(final int reqType, long modifyTime, int count) {
        // REQUEST_LATEST goes to the server. REQUEST_LASTPAGE posts a message with a null obj
        // straight away, with no network call. Any other type does nothing.
        if (reqType == REQUEST_LATEST) {
            curPageIdx = 0;
            Map<String, String> params = new HashMap<>();
            // The window is sent only when both ends are set, matching the label rule in initView;
            // orgId is always sent, and is empty at the top level.
            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                params.put("startTime", startTime);
                params.put("endTime", endTime);
            }
            params.put("orgId", orgId);
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(
                    Constants.SERVICE_FIND_RISK_WORKS_STATISTICS,
                    new VolleyJSONObjectListener(RiskRemindActivity.this, true) {
                        // fail and onErrorResponse both close the dialog, then post REQUEST_ERROR
                        // with the original request type in arg1.
                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            dismissWaitingDlg();
                            // Parsing runs on a new thread, and the list reaches the UI through
                            // mHandler with what set to reqType. A null response produces a null
                            // result, and then no message is sent.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<RiskRemindBean> latestTasks = parseJsonData(response);
                                    if (latestTasks != null) {
                                        Message msg = mHandler.obtainMessage(reqType);
                                        msg.obj = latestTasks;
                                        msg.sendToTarget();
                                    }
                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(RiskRemindActivity.this, true) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    dismissWaitingDlg();
                    Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                    msg.arg1 = reqType;
                    msg.sendToTarget();
                }
            }, params);
            // Caching is off so that refreshes and drill-down reloads always reach the server.
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
            // Shown after queueing. Volley's callbacks run on the main thread, so
            // dismissWaitingDlg cannot run before this dialog is assigned.
            waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (reqType == REQUEST_LASTPAGE) {
            Message msg = mHandler.obtainMessage(reqType);
            msg.obj = null;
            msg.sendToTarget();
        }

    }

    /**
     * Runs on the worker thread. Returns null only for a null response. Otherwise it returns a
     * list, which is empty when the response object or its list is missing; entries that are not
     * objects are skipped.
     */
    private List<RiskRemindBean> parseJsonData(final JSONObject response) {
        List<RiskRemindBean> results;
        if (response == null) {
            results = null;
        } else {
            results = new ArrayList<RiskRemindBean>();
            final JSONObject dataObj = response.optJSONObject("response");
            if (dataObj != null) {
                final JSONObject risk = dataObj.optJSONObject("risk");
                if (risk != null) {
                    // The totals are posted to the UI thread because the worker must not touch
                    // views, so they may appear before or after the list message is handled.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String threeRiskNum = risk.optString("threeRiskNum");
                            tvRiskThree.setText(threeRiskNum);
                            String fourRiskNum = risk.optString("fourRiskNum");
                            tvRiskFour.setText(fourRiskNum);
                        }
                    });
                }
                JSONArray taskArray = dataObj.optJSONArray("list");
                if (taskArray != null && taskArray.length() > 0) {
                    for (int i = 0; i < taskArray.length(); i++) {
                        RiskRemindBean bean = parseTaskBean(taskArray.optJSONObject(i));
                        if (bean != null) {
                            results.add(bean);
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Maps one list entry: missing numbers become 0 and missing text becomes an empty string. A
     * null entry yields null so that the caller skips it.
     */
    private RiskRemindBean parseTaskBean(JSONObject jsonObject) {
        RiskRemindBean bean;
        if (jsonObject == null) {
            bean = null;
        } else {
            bean = new RiskRemindBean();
            bean.setOrgId(jsonObject.optString("orgId"));
            bean.setOrgCode(jsonObject.optString("orgCode"));
            bean.setOrgName(jsonObject.optString("orgName"));
            bean.setThreeRiskNum(jsonObject.optInt("threeRiskNum"));
            bean.setFourRiskNum(jsonObject.optInt("fourRiskNum"));
        }
        return bean;
    }

    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Returned to the base class and passed as count by initData.
     */
    @Override
    protected int getPageCount() {
        return 20;
    }

    @Override
    protected ListBaseAdapter createListViewAdapter() {
        final RiskRemindAdapter adapter = new RiskRemindAdapter(this);
        // A row tap drills into that organisation: it becomes orgId, is appended to the path, and
        // index rises by one to keep it equal to orgIds.size().
        adapter.setOnItemClickListener(new RiskRemindAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                RiskRemindBean item = adapter.getItem(position);
                orgId = item.getOrgId();
                orgIds.add(orgId);
                index++;
                changeStatusBtn.setVisibility(View.VISIBLE);
                initData();
            }
        });
        // The info tap opens SceneWorkActivity for the row's organisation, passing the time window
        // when both ends are set and the fixed code "06" otherwise.
        adapter.setOnInfoClickListener(new RiskRemindAdapter.OnInfoClickListener() {
            @Override
            public void onClick(View view, int position) {
                RiskRemindBean item = adapter.getItem(position);
                if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
                    SceneWorkActivity.getInstance(RiskRemindActivity.this, item.getOrgId(), "06");
                } else {
                    SceneWorkActivity.getInstance(RiskRemindActivity.this, item.getOrgId(), startTime, endTime);
                }
            }
        });
        return adapter;
    }

    @Override
    protected long getItemCreateTime(RiskRemindBean item) {
        return 0;
    }

    @Override
    protected long getItemModifyTime(RiskRemindBean item) {
        return 0;
    }

    /**
     * Only the return button uses this listener. The decrement is undone when it would go below
     * zero, so a tap at the top level does nothing.
     */
    @Override
    public void onClick(View v) {
        index--;
        if (index >= 0) {
            reBack();
        } else {
            index++;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                index--;
                if (index >= 0) {
                    reBack();
                    return true;
                } else {
                    index++;
                    return super.onKeyDown(keyCode, event);
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
