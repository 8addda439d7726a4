/*
 * Loads and lists the supervision records of one work item, identified by the work id passed in
 * when the screen is launched. onCreate reads that id. initView builds the RecyclerView with a
 * SupervisionInfoAdapter and registers this activity as its click listener. initData posts the id
 * and access token and shows a blocking waiting dialog until a reply arrives. Parsed records go
 * into the adapter, and tapping a record opens InspectTaskDetailActivity only when its source is
 * 安监系统.
 */
package com.evtevia.jysoft.powermonitor.activity.superviseManage;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.InspectTaskDetailActivity;
import com.evtevia.jysoft.powermonitor.adapter.SupervisionInfoAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 督察记录列表界面
 */

public class SupervisionDataListActivity extends BaseActivity implements OnItemClickListener{
    /**
     * Extra key shared by getInstance and onCreate.
     */
    private static final String WORK_ID = "work_id";
    private ProgressDialog waitingDlg = null;
    private SupervisionInfoAdapter adapter;
    private String workId;
    /**
     * 启动该Activity对应的Intent
     */
    public static void getInstance(Context context, String workId) {
        Intent intent = new Intent(context, SupervisionDataListActivity.class);
        intent.putExtra(WORK_ID, workId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervision_list);
        // Null when the screen is launched without the extra, and the null is then put into the
        // request parameters as is.
        workId = getIntent().getStringExtra(WORK_ID);
        initView();
        // Runs after initView, because the success callback writes into adapter.
        initData();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("督察记录");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置是否有返回图标

        RecyclerView rvSupervisionList = (RecyclerView) findViewById(R.id.rv_supervision_list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvSupervisionList.setLayoutManager(manager);
        adapter = new SupervisionInfoAdapter(this);
        adapter.setOnItemClickListener(this);
        rvSupervisionList.setAdapter(adapter);
    }

    private void initData() {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("workId", workId);
        // 获取该作业的督察记录
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_SUPERVISIONS_BY_WORKID,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        // A null reply leaves the list unchanged; the dialog is closed either way.
                        if (response != null) {
                            List<SupervisionTaskBean> latestTasks = AppHelper.parseInspectJsonData(response, false);
                            // Replaces the adapter's contents with the parsed list.
                            adapter.setData(latestTasks);
                        }
                    }
                },
                new VolleyStrErrorListener(this, true) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        dismissWaitingDlg();
                    }
                }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        // Shown after queueing. Volley delivers callbacks on the main thread later, so the field
        // is already set when a callback closes it.
        waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
        // Neither back nor outside taps close it; only fail, success or the error listener do.
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * 关闭等待框
     */
    private void dismissWaitingDlg() {
        // The null check makes a second call a no-op once the dialog has been closed and the field
        // reset.
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }


    @Override
    public void onItemClick(int position, View contentView) {
        SupervisionTaskBean item = adapter.getItem(position);
        // 点击查看安监系统上报任务的详情
        if ("安监系统".equals(item.getSupervisionSource())) {
            Intent intent = new Intent(this, InspectTaskDetailActivity.class);
            // The whole bean travels as an extra, which requires SupervisionTaskBean to be
            // Serializable or Parcelable.
            intent.putExtra("inspectTaskBean", item);
            startActivity(intent);
        }
    }
}
