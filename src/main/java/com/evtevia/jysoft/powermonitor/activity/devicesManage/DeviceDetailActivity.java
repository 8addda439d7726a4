package com.evtevia.jysoft.powermonitor.activity.devicesManage;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.ConditionDialog;
import com.evtevia.jysoft.powermonitor.adapter.devicesManage.DevicesRelatedAdapter;
import com.evtevia.jysoft.powermonitor.adapter.devicesManage.ImageRepairAdapter;
import com.evtevia.jysoft.powermonitor.adapter.devicesManage.ImageRepairExampleAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.ConditionBean;
import com.evtevia.jysoft.powermonitor.bean.DeviceListBean;
import com.evtevia.jysoft.powermonitor.bean.DeviceRelatedBean;
import com.evtevia.jysoft.powermonitor.bean.ImageRepairBean;
import com.evtevia.jysoft.powermonitor.component.BaseListDialog;
import com.evtevia.jysoft.powermonitor.util.AppFileUploadUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.evtevia.jysoft.powermonitor.util.UpLoadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备详情：设备信息、相关设备、维修记录、故障报修
 */
public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_TAKE_PHOTO = 3;

    private ProgressDialog waitingDlg = null;
    private DeviceListBean device;

    private TextView tvDeviceName, tvDeviceNo, tvDeviceType, tvOnline, tvPower, tvOrg, tvUsing, tvInstock, tvCompany, tvRepairState;
    private TextView tvFaultType;
    private EditText etRepairDesc;
    private DevicesRelatedAdapter relatedAdapter;
    private ImageRepairExampleAdapter exampleAdapter;
    private ImageRepairAdapter imgAdapter;

    private List<ConditionBean> faultTypeList;
    private Map<String, List<ImageRepairBean>> faultExamples = new HashMap<>();
    private String repairType = "";
    private List<ImageRepairBean> repairImgs = new ArrayList<>();
    private File imgFile;

    public static void getInstance(Context context, DeviceListBean bean) {
        Intent intent = new Intent(context, DeviceDetailActivity.class);
        intent.putExtra("device", bean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        device = (DeviceListBean) getIntent().getSerializableExtra("device");
        initView();
        setData();
        getDeviceDetail();
        getRelatedDevices();
        getFaultTypes();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("设备详情");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvDeviceName = (TextView) findViewById(R.id.tv_device_name);
        tvDeviceNo = (TextView) findViewById(R.id.tv_device_no);
        tvDeviceType = (TextView) findViewById(R.id.tv_device_type);
        tvOnline = (TextView) findViewById(R.id.tv_online);
        tvPower = (TextView) findViewById(R.id.tv_power);
        tvOrg = (TextView) findViewById(R.id.tv_org);
        tvUsing = (TextView) findViewById(R.id.tv_using);
        tvInstock = (TextView) findViewById(R.id.tv_instock);
        tvCompany = (TextView) findViewById(R.id.tv_company);
        tvRepairState = (TextView) findViewById(R.id.tv_repair_state);
        findViewById(R.id.btn_repair_record).setOnClickListener(this);

        findViewById(R.id.ll_fault_type).setOnClickListener(this);
        tvFaultType = (TextView) findViewById(R.id.tv_fault_type);
        etRepairDesc = (EditText) findViewById(R.id.et_repair_desc);
        GridView gvExample = (GridView) findViewById(R.id.gv_example);
        exampleAdapter = new ImageRepairExampleAdapter(this, false);
        gvExample.setAdapter(exampleAdapter);
        GridView gvRepairImg = (GridView) findViewById(R.id.gv_repair_img);
        imgAdapter = new ImageRepairAdapter(this, true);
        imgAdapter.setImageGridListener(new ImageRepairAdapter.ImageGridListener() {
            @Override
            public void onAddAction() {
                camera();
            }
        });
        gvRepairImg.setAdapter(imgAdapter);
        findViewById(R.id.btn_submit_repair).setOnClickListener(this);

        RecyclerView rvRelated = (RecyclerView) findViewById(R.id.rv_related);
        rvRelated.setLayoutManager(new LinearLayoutManager(this));
        relatedAdapter = new DevicesRelatedAdapter(this);
        rvRelated.setAdapter(relatedAdapter);
    }

    private void setData() {
        tvDeviceName.setText(device.getDeviceName());
        tvDeviceNo.setText(device.getDeviceNo());
        tvDeviceType.setText(device.getDeviceType());
        tvOnline.setText("00".equals(device.getDeviceStatus()) ? "在线" : "离线");
        tvPower.setText(TextUtils.isEmpty(device.getElectric()) ? "" : device.getElectric() + "%");
        StringBuilder org = new StringBuilder();
        for (String name : new String[]{device.getCityName(), device.getCountyName(), device.getDepartName()}) {
            if (!TextUtils.isEmpty(name)) {
                org.append(org.length() > 0 ? " " : "").append(name);
            }
        }
        tvOrg.setText(org.toString());
        if (device.getUsingStatus() == 1 || device.getUsingStatus() == 2) {
            tvUsing.setText("已认领 " + (TextUtils.isEmpty(device.getUsingRealName()) ? "" : device.getUsingRealName())
                    + " " + (TextUtils.isEmpty(device.getUsingMobilePhone()) ? "" : device.getUsingMobilePhone()));
        } else {
            tvUsing.setText("未认领");
        }
        tvInstock.setText((device.getInstockTime() > 0 ? DateUtil.formatMs2String(device.getInstockTime(), "yyyy-MM-dd") : "")
                + " " + (TextUtils.isEmpty(device.getInstockUserName()) ? "" : device.getInstockUserName()));
        tvCompany.setText((TextUtils.isEmpty(device.getCompanyName()) ? "" : device.getCompanyName())
                + " " + (TextUtils.isEmpty(device.getCompanyTelnum()) ? "" : device.getCompanyTelnum()));
        tvRepairState.setText(device.getIsNeedRepaire() == 1 ? "待维修" : "正常");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_repair_record:
                RepairRecordActivity.getInstance(this, String.valueOf(device.getId()));
                break;
            case R.id.ll_fault_type:
                if (faultTypeList != null && faultTypeList.size() > 0) {
                    ConditionDialog.getInstance(this, faultTypeList, new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                        @Override
                        public void itemClick(int position, ConditionBean conditionBean, View view) {
                            tvFaultType.setText(conditionBean.getValue());
                            repairType = conditionBean.getKey();
                            exampleAdapter.setImgList(faultExamples.get(repairType));
                        }
                    }).show();
                } else {
                    getFaultTypes();
                }
                break;
            case R.id.btn_submit_repair:
                saveDeviceRepair();
                break;
        }
    }

    /**获取设备详情*/
    private void getDeviceDetail() {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", String.valueOf(device.getId()));
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_DEVICE_DETAIL,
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
                        JSONObject object = dataObj == null ? null : dataObj.optJSONObject("device");
                        if (object != null) {
                            device.setDeviceNo(object.optString("deviceNo"));
                            device.setMacId(object.optString("macId"));
                            device.setDeviceName(object.optString("deviceName"));
                            device.setDeviceType(object.optString("deviceType"));
                            device.setDeviceStatus(object.optString("deviceStatus"));
                            device.setInstockTime(object.optLong("instockTime"));
                            device.setInstockUserName(object.optString("instockUserName"));
                            device.setCompanyName(object.optString("companyName"));
                            device.setCompanyTelnum(object.optString("companyTelnum"));
                            device.setOrgId(object.optString("orgId"));
                            device.setCityName(object.optString("cityName"));
                            device.setCountyName(object.optString("countyName"));
                            device.setDepartName(object.optString("departName"));
                            device.setElectric(object.optString("electric"));
                            device.setUsingStatus(object.optInt("usingStatus"));
                            device.setUsingRealName(object.optString("usingRealName"));
                            device.setUsingMobilePhone(object.optString("usingMobilePhone"));
                            device.setIsNeedRepaire(object.optInt("isNeedRepaire"));
                            setData();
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

    /**获取相关设备列表*/
    private void getRelatedDevices() {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", String.valueOf(device.getId()));
        params.put("orgId", device.getOrgId());
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_DEVICES_LIST,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    public void success(JSONObject response) {
                        JSONObject dataObj = response.optJSONObject("response");
                        JSONArray deviceList = dataObj == null ? null : dataObj.optJSONArray("deviceList");
                        List<DeviceRelatedBean> datas = new ArrayList<>();
                        if (deviceList != null) {
                            for (int i = 0; i < deviceList.length(); i++) {
                                JSONObject object = deviceList.optJSONObject(i);
                                if (object != null) {
                                    DeviceRelatedBean bean = new DeviceRelatedBean();
                                    bean.setId(object.optString("id"));
                                    bean.setDeviceNo(object.optString("deviceNo"));
                                    bean.setDeviceName(object.optString("deviceName"));
                                    bean.setDeviceType(object.optString("deviceType"));
                                    bean.setDeviceStatus(object.optString("deviceStatus"));
                                    bean.setOrgId(object.optString("orgId"));
                                    bean.setStatus(object.optString("status"));
                                    bean.setDliang(object.optString("dliang"));
                                    bean.setClazz(object.optInt("clazz"));
                                    datas.add(bean);
                                }
                            }
                        }
                        relatedAdapter.setData(datas);
                    }
                }, new VolleyStrErrorListener(this, true), params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    /**查询故障类型*/
    private void getFaultTypes() {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_FAULT_TYPE,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    public void success(JSONObject response) {
                        JSONObject dataObj = response.optJSONObject("response");
                        JSONArray gzList = dataObj == null ? null : dataObj.optJSONArray("gzList");
                        if (gzList != null) {
                            faultTypeList = new ArrayList<>();
                            for (int i = 0; i < gzList.length(); i++) {
                                JSONObject object = gzList.optJSONObject(i);
                                if (object != null) {
                                    faultTypeList.add(new ConditionBean(object.optString("id"), object.optString("name")));
                                    List<ImageRepairBean> examples = new ArrayList<>();
                                    JSONArray exampleArray = object.optJSONArray("examples");
                                    if (exampleArray != null) {
                                        for (int j = 0; j < exampleArray.length(); j++) {
                                            ImageRepairBean bean = new ImageRepairBean();
                                            bean.setThumbnail(exampleArray.optJSONObject(j).optString("thumbnail"));
                                            examples.add(bean);
                                        }
                                    }
                                    faultExamples.put(object.optString("id"), examples);
                                }
                            }
                        }
                    }
                }, new VolleyStrErrorListener(this, true), params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    private void camera() {
        //存储卡是否可用（存在且读写）检测
        if (CommonUtil.checkAndTipExStorage(this)) {
            imgFile = CommonUtil.createTakePhotoFile();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TAKE_PHOTO && imgFile != null) {
            uploadImage(imgFile.getAbsolutePath());
        }
    }

    /**上传报修照片，成功后加入照片列表*/
    private void uploadImage(String path) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("id", CommonUtil.getUUID());
        params.put("createDate", DateUtil.formatMs2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        params.put("fileExtend", "jpg");
        params.put("deviceid", String.valueOf(device.getId()));
        new AppFileUploadUtils(this, path, Constants.SERVICE_UPLOAD_FILE, params, new UpLoadListener() {
            @Override
            public void onUploadSuccess(JSONObject result) {
                dismissWaitingDlg();
                JSONObject respObj = result.optJSONObject("response");
                JSONArray filePathArray = respObj == null ? null : respObj.optJSONArray("filePath");
                if (filePathArray != null && filePathArray.length() > 0) {
                    ImageRepairBean bean = new ImageRepairBean();
                    bean.setThumbnail(filePathArray.optJSONObject(0).optString("thumbnail"));
                    repairImgs.add(bean);
                    imgAdapter.setImgList(repairImgs);
                }
            }

            @Override
            public void onUploadFail(String msg) {
                dismissWaitingDlg();
                ToastUtil.showToast("上传失败：" + msg);
            }
        }).start();

        waitingDlg = DialogHelper.getWaitDialog(this, "正在上传，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**提交报修*/
    private void saveDeviceRepair() {
        if (TextUtils.isEmpty(repairType)) {
            ToastUtil.showToast("请选择故障类型");
            return;
        }
        String repairDesc = etRepairDesc.getText().toString().trim();
        if (TextUtils.isEmpty(repairDesc)) {
            ToastUtil.showToast("请填写故障描述");
            return;
        }
        StringBuilder imgs = new StringBuilder();
        for (ImageRepairBean bean : repairImgs) {
            imgs.append(imgs.length() > 0 ? "," : "").append(bean.getThumbnail());
        }
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", String.valueOf(device.getId()));
        params.put("repairtype", repairType);
        params.put("repairdesc", repairDesc);
        params.put("imgs", imgs.toString());
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SAVE_DEVICE_REPAIR,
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
                        repairType = "";
                        tvFaultType.setText("");
                        etRepairDesc.setText("");
                        exampleAdapter.setImgList(null);
                        repairImgs = new ArrayList<>();
                        imgAdapter.setImgList(repairImgs);
                        getDeviceDetail();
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
