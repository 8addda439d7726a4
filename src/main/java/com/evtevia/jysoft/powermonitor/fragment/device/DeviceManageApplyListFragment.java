/*
 * Shows a paged list of device applications with apply status 0, filtered by organisation, device
 * name, online status, branch scope and battery flag. Filters arrive in a DeviceManageApplyEvent,
 * which replaces them and reloads the first page. requestData posts the filters to the apply-list
 * service. The JSON reply is parsed on a background thread into DeviceApplyBean objects and handed
 * to mHandler with the request type as the message code, while failures send REQUEST_ERROR with
 * the type in arg1. Approve or reject taps from the adapter go to getApplyDevice, which reloads
 * the first page on success.
 */
package com.evtevia.jysoft.powermonitor.fragment.device;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.DeviceManageApplyAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.DeviceApplyBean;
import com.evtevia.jysoft.powermonitor.bean.event.DeviceManageApplyEvent;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceManageApplyListFragment extends RefreshListViewFragment<DeviceApplyBean> {
    /**
     * Blocking progress dialog for a first-page load or an approval submit; it is null when none
     * is showing.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Count of pages loaded so far, so the next page starts at curPageIdx * count. It is reset to
     * 0 by a first-page load and increased by each successful reply, even an empty one.
     */
    private int curPageIdx = 0;
    /**
     * Filter values sent with every list request; they start empty and are changed only by a
     * DeviceManageApplyEvent.
     */
    private String orgId = "";
    private String deviceName = "";
    private String onlineStatus = "";
    /**
     * Sent as branchFlag "1" when true and "0" otherwise.
     */
    private boolean isAll = false;
    private String batteryFlag = "";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Loads the first page with the empty default filters.
        initData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceManageApplyEvent event) {
        // All five filters are replaced together, then the list restarts from page one.
        orgId = event.getId();
        deviceName = event.getName();
        onlineStatus = event.getStatus();
        isAll = event.isAll();
        batteryFlag = event.getElectricity();
        initData();
    }

    private void initData() {
        // requestData does not use modifyTime, so 0 is passed.
        requestData(REQUEST_LATEST, 0, getPageCount());
    }

    @Override
    protected void initView(View rootView) {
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
        return R.layout.layout_device_list;
    }

    @Override
    protected void requestData(int reqType, long modifyTime, int count) {
        // Only REQUEST_LATEST and REQUEST_LASTPAGE send a request; any other type is ignored.
        if(reqType == REQUEST_LATEST) {
            // Reset before the params are built, so startNo is always 0 on this path.
            curPageIdx = 0;
            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "" + count);
            params.put("startNo", "" + curPageIdx * count);
            params.put("orgId", orgId);
            params.put("deviceName", deviceName);
            params.put("onlineStatus", onlineStatus);
            // Fixed at 0 for this list, whatever the filters are.
            params.put("applyStatus", "0");
            params.put("branchFlag", isAll ? "1" : "0");
            params.put("batteryFlag", batteryFlag);
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_DEVICE_APPLY_LIST,
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            // super.fail() runs the listener's own handling first; like a network
                            // error, this path then closes the dialog and reports REQUEST_ERROR.
                            super.fail();
                            dismissWaitingDlg();
                            // The failure reaches the handler as REQUEST_ERROR with the failed
                            // request type in arg1, so a first-page failure can be told apart from
                            // a next-page one.
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            dismissWaitingDlg();
                            // Counted before parsing, so a page that turns out empty still
                            // advances the index.
                            curPageIdx++;
                            // Parsing runs off the main thread. The handler message, keyed by
                            // reqType, carries the list back, and the list is null when the reply
                            // has no rows.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<DeviceApplyBean> latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(getActivity(), true) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors take the same path as fail().
                    super.onErrorResponse(error);
                    dismissWaitingDlg();
                    Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                    msg.arg1 = reqType;
                    msg.sendToTarget();
                }
            }, params);
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
            // The dialog cannot be cancelled by the back key or an outside touch, so it stays
            // until a success, fail or error callback dismisses it.
            waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if(reqType == REQUEST_LASTPAGE){
            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "" + count);
            params.put("startNo", "" + curPageIdx * count);
            params.put("orgId", orgId);
            params.put("deviceName", deviceName);
            params.put("onlineStatus", onlineStatus);
            params.put("applyStatus", "0");
            params.put("branchFlag", isAll ? "1" : "0");
            params.put("batteryFlag", batteryFlag);
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_DEVICE_APPLY_LIST,
                    new VolleyJSONObjectListener(getActivity(), true) {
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
                            curPageIdx++;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<DeviceApplyBean> latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(getActivity(), true) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    dismissWaitingDlg();
                    Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                    msg.arg1 = reqType;
                    msg.sendToTarget();
                }
            }, params);
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        }
    }

    private void dismissWaitingDlg() {
        // The null check lets every callback call this whether or not it opened the dialog, and
        // clearing the field stops a second dismiss.
        if(waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Returns null, not an empty list, when the reply lacks a "response" object or its
     * "deviceApplyList" is missing or empty. Entries that are not objects are skipped. Missing
     * fields take the org.json defaults: 0 for numbers and an empty string for text.
     */
    private List<DeviceApplyBean> parseJsonData(JSONObject response) {
        List<DeviceApplyBean> datas = null;
        JSONObject jsonObject = response.optJSONObject("response");
        if(jsonObject != null) {
            JSONArray deviceList = jsonObject.optJSONArray("deviceApplyList");
            if(deviceList != null && deviceList.length() > 0) {
                datas = new ArrayList<>();
                for(int i = 0; i < deviceList.length(); i++) {
                    JSONObject object = deviceList.optJSONObject(i);
                    if(object != null) {
                        DeviceApplyBean bean = new DeviceApplyBean();
                        bean.setId(object.optInt("id"));
                        bean.setDeviceId(object.optInt("deviceId"));
                        bean.setDeviceNo(object.optString("deviceNo"));
                        bean.setMacId(object.optString("macId"));
                        bean.setDeviceName(object.optString("deviceName"));
                        bean.setDeviceType(object.optString("deviceType"));
                        bean.setCameraNum(object.optInt("cameraNum"));
                        bean.setDeviceStatus(object.optString("deviceStatus"));
                        bean.setOrgId(object.optString("orgId"));
                        bean.setOrgName(object.optString("orgName"));
                        bean.setStatus(object.optInt("status"));
                        bean.setElectric(object.optString("electric"));
                        bean.setLongtitude(object.optString("longtitude"));
                        bean.setLatitude(object.optString("latitude"));
                        bean.setClazz(object.optInt("clazz"));
                        bean.setUsingId(object.optInt("usingId"));
                        bean.setApplyerId(object.optString("applyerId"));
                        bean.setApproverId(object.optString("approverId"));
                        bean.setContent(object.optString("content"));
                        bean.setApproveMsg(object.optString("approveMsg"));
                        bean.setApplyTime(object.optLong("applyTime"));
                        bean.setApproveTime(object.optLong("approveTime"));
                        bean.setCancelTime(object.optLong("cancelTime"));
                        bean.setApplyType(object.optInt("applyType"));
                        bean.setApplyStatus(object.optInt("applyStatus"));
                        bean.setApplyerName(object.optString("applyerName"));
                        bean.setApplyerMobilePhone(object.optString("applyerMobilePhone"));
                        datas.add(bean);
                    }
                }
            }
        }
        return datas;
    }

    @Override
    protected int getPageCount() {
        return Constants.TASK_PAGE_CNT;
    }

    @Override
    protected ListBaseAdapter<DeviceApplyBean> createListViewAdapter() {
        DeviceManageApplyAdapter adapter = new DeviceManageApplyAdapter(getActivity());
        // The adapter reports which choice was made for an application, and getApplyDevice turns
        // that choice into the approval result.
        adapter.setOnApplyApproveListener(new DeviceManageApplyAdapter.OnApplyApproveListener() {
            @Override
            public void onGetBackDevice(DeviceApplyBean bean, int which) {
                getApplyDevice(bean, which);
            }
        });
        return adapter;
    }

    /**
     * Submits one decision for the application's id under a non-cancelable dialog. A reply counts
     * as success only when its status is "0" and it has a "response" object; it then shows a toast
     * and reloads page one with the current filters. Any other reply or error just closes the
     * dialog.
     */
    private void getApplyDevice(DeviceApplyBean bean, int which) {
        Map<String, String> params = new HashMap<>();
        params.put("applyId", String.valueOf(bean.getId()));
        // which 0 sends result "1"; any other value sends "2".
        if(which == 0)
            params.put("result", "1");
        else
            params.put("result", "2");
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_DEVICE_APPLY_APPROVE,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(final JSONObject response) {
                        dismissWaitingDlg();
                        String status = response.optString("status");
                        if("0".equals(status)) {
                            JSONObject jsonObject = response.optJSONObject("response");
                            if(jsonObject != null) {
                                ToastUtil.showToast("提交成功");
                                // Restarts from page one, so the decided application drops out of
                                // the apply-status-0 list if the server no longer reports it
                                // there.
                                initData();
                            }
                        }
                    }
                }, new VolleyStrErrorListener(getActivity(), true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在提交，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    @Override
    protected long getItemCreateTime(DeviceApplyBean item) {
        // Items carry no create or modify time, so both hooks return 0.
        return 0;
    }

    @Override
    protected long getItemModifyTime(DeviceApplyBean item) {
        return 0;
    }

    @Override
    public void onDestroy() {
        // Ends the registration made in onActivityCreated.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
