package com.evtevia.jysoft.powermonitor.activity.devicesManage;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.devicesManage.ImageRepairAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.ImageRepairBean;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 检修事件详情，维修后更新状态
 */
public class RepairInfoActivity extends BaseActivity {

    private ProgressDialog waitingDlg = null;
    private String id;

    private TextView tvDeviceName, tvQuestion, tvDescribe, tvTime, tvRepairStatus;
    private View btnRepaired;
    private ImageRepairAdapter imgAdapter;

    public static void getInstance(Context context, String id) {
        Intent intent = new Intent(context, RepairInfoActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_info);
        id = getIntent().getStringExtra("id");
        initView();
        initData();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("维修详情");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvDeviceName = (TextView) findViewById(R.id.tv_device_name);
        tvQuestion = (TextView) findViewById(R.id.tv_question);
        tvDescribe = (TextView) findViewById(R.id.tv_describe);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvRepairStatus = (TextView) findViewById(R.id.tv_repair_status);
        GridView gvRepairImg = (GridView) findViewById(R.id.gv_repair_img);
        imgAdapter = new ImageRepairAdapter(this, false);
        gvRepairImg.setAdapter(imgAdapter);
        btnRepaired = findViewById(R.id.btn_repaired);
        btnRepaired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.getConfirmDialog(RepairInfoActivity.this, "确认该设备已维修完成?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveRepairInfo();
                    }
                }).show();
            }
        });
    }

    /**获取检修事件详情*/
    private void initData() {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_DEVICE_REPAIR_INFO,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        JSONObject dataObj = response.optJSONObject("response");
                        JSONObject object = dataObj == null ? null : dataObj.optJSONObject("devicegz");
                        if (object != null) {
                            tvDeviceName.setText(object.optString("devicename"));
                            tvQuestion.setText(object.optString("name"));
                            tvDescribe.setText(object.optString("repairdesc"));
                            tvTime.setText(DateUtil.formatMs2String(object.optLong("createdate"), "yyyy-MM-dd HH:mm"));
                            boolean repaired = "1".equals(object.optString("isrepaired"));
                            tvRepairStatus.setText(repaired ? "已维修" : "未维修");
                            btnRepaired.setVisibility(repaired ? View.GONE : View.VISIBLE);
                            List<ImageRepairBean> imgList = new ArrayList<>();
                            String imgs = object.optString("imgs");
                            if (!TextUtils.isEmpty(imgs)) {
                                for (String thumbnail : imgs.split(",")) {
                                    ImageRepairBean bean = new ImageRepairBean();
                                    bean.setThumbnail(thumbnail);
                                    imgList.add(bean);
                                }
                            }
                            imgAdapter.setImgList(imgList);
                        }
                    }
                }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**维修更新状态*/
    private void saveRepairInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("isrepaired", "1");
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SAVE_DEVICE_REPAIR_INFO,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        ToastUtil.showToast("提交成功");
                        initData();
                    }
                }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        waitingDlg = DialogHelper.getWaitDialog(this, "正在提交，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }
}
