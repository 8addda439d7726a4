/*
 * Shows a paged, pull-to-refresh list of devices on top of RefreshListViewFragment, filtered by
 * organisation, name, online status, battery flag and a branch switch. Filters arrive in a
 * DeviceManageEvent on the EventBus, are stored in fields, and trigger a fresh first-page load.
 * requestData builds the POST parameters and queues the request with Volley. On success it parses
 * the JSON on a worker thread and hands the list to the base class's mHandler, using the request
 * type as the message code; failures send REQUEST_ERROR with the request type in arg1. curPageIdx
 * is shared between building startNo and the success callback, which advances it after each page
 * that comes back.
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
import com.evtevia.jysoft.powermonitor.adapter.DeviceManageAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.DeviceListBean;
import com.evtevia.jysoft.powermonitor.bean.event.DeviceManageEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceManageListFragment extends RefreshListViewFragment<DeviceListBean> {

    /**
     * Blocking progress dialog shown only for first-page loads; it is null whenever no dialog is
     * showing, so dismissWaitingDlg can be called from any callback.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Zero-based index of the next page to request. It is reset to 0 for a fresh load and advanced
     * by one on every successful response, so startNo for the next REQUEST_LASTPAGE is curPageIdx
     * times the page size.
     */
    private int curPageIdx = 0;
    /**
     * Filter values copied from the last DeviceManageEvent and sent unchanged as request
     * parameters; they stay empty strings until the first event arrives.
     */
    private String orgId = "";
    private String deviceName = "";
    private String onlineStatus = "";
    private String batteryFlag = "";
    /**
     * When true the request carries branchFlag "1", otherwise "0".
     */
    private boolean isAll = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // EventBus throws if the same subscriber is registered twice, so the check keeps a
        // repeated onActivityCreated on this instance from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The first load runs with the empty default filters.
        initData();
    }

    /**
     * Replaces all five filters at once, so a value the event leaves empty or null overwrites the
     * previous one; the list is then reloaded from the first page on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceManageEvent event){
        this.orgId = event.getId();
        this.deviceName = event.getName();
        this.onlineStatus = event.getStatus();
        this.isAll = event.isAll();
        this.batteryFlag = event.getElectricity();
        initData();
    }

    /**
     * Starts a fresh first-page load; requestData does not read the 0L modify time.
     */
    private void initData(){
        requestData(REQUEST_LATEST, 0L, getPageCount());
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
    protected void requestData(final int reqType, final long modifyTime, final int count) {
        // Only REQUEST_LATEST and REQUEST_LASTPAGE are handled; any other request type does
        // nothing.
        if(reqType==REQUEST_LATEST){
            // A fresh load always starts at page 0, so startNo is 0 whatever was loaded before.
            curPageIdx = 0;
            Map<String, String> params = new HashMap<>();
            params.put("maxNum", ""+count);//每页数
            // Example: with a page size of 10 and curPageIdx 2, startNo is 2 * 10 = 20.
            params.put("startNo", ""+(curPageIdx* count));// 按页查找
            params.put("orgId", orgId);
            params.put("deviceName", deviceName);
            params.put("onlineStatus", onlineStatus);
            params.put("branchFlag", isAll?"1":"0");
            params.put("batteryFlag", batteryFlag);
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_DEVICE_LIST,
                    new VolleyJSONObjectListener(getActivity(), true){
                        // Runs when the listener judges the server reply a failure. It closes the
                        // dialog and tells the base handler, through arg1, which request type
                        // failed.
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
                            // The index is advanced in the callback before parsing starts, so the
                            // next page request uses the following offset even while parsing is
                            // still running.
                            curPageIdx++;
                            // Parsing runs on a new thread so the JSON walk stays off the callback
                            // thread. The result goes back through mHandler, whose message code is
                            // the request type.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<DeviceListBean> latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();

                        }
                    },
                    new VolleyStrErrorListener(getActivity(), true){

                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            super.onErrorResponse(arg0);
                            dismissWaitingDlg();
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }
                    }, params);
            // Caching is off, so every refresh goes to the server instead of reusing an earlier
            // reply.
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
            // The dialog is created after the request is queued and can be closed neither by Back
            // nor by a touch outside it. It stays until a success, fail or error callback
            // dismisses it.
            waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        }else if(reqType==REQUEST_LASTPAGE){
            Map<String, String> params = new HashMap<>();
            params.put("maxNum", ""+count);//每页数
            params.put("startNo", ""+(curPageIdx* count));// 按页查找
            params.put("orgId", orgId);
            params.put("deviceName", deviceName);
            params.put("onlineStatus", onlineStatus);
            params.put("branchFlag", isAll?"1":"0");
            params.put("batteryFlag", batteryFlag);
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_DEVICE_LIST,
                    new VolleyJSONObjectListener(getActivity(), true){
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
                                    List<DeviceListBean> latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();

                        }
                    },
                    new VolleyStrErrorListener(getActivity(), true){

                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            super.onErrorResponse(arg0);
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

    /**
     * Repeated calls are harmless: after the first call the field is null and later calls do
     * nothing.
     */
    private void dismissWaitingDlg(){
        if(waitingDlg!=null){
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Returns null, not an empty list, when the reply has no response object or its deviceList is
     * missing or empty. Entries that are not JSON objects are skipped, so the list can be shorter
     * than the array. Missing fields become 0 through optInt/optLong and an empty string through
     * optString.
     */
    private List<DeviceListBean> parseJsonData(JSONObject response){
        List<DeviceListBean> datas = null;
        JSONObject jsonObject =  response.optJSONObject("response");
        if(jsonObject!=null){
            JSONArray deviceList =  jsonObject.optJSONArray("deviceList");
            if(deviceList!=null&&deviceList.length()>0){
                datas = new ArrayList<>();
                for(int i=0;i<deviceList.length();i++){
                    JSONObject object = deviceList.optJSONObject(i);
                    if(object!=null){
                        DeviceListBean bean = new DeviceListBean();
                        bean.setId(object.optInt("id"));
                        bean.setDeviceNo(object.optString("deviceNo"));
                        bean.setMacId(object.optString("macId"));
                        bean.setDeviceName(object.optString("deviceName"));
                        bean.setDeviceType(object.optString("deviceType"));
                        bean.setCameraNum(object.optInt("cameraNum"));
                        bean.setDeviceStatus(object.optString("deviceStatus"));
                        bean.setStartOptTime(object.optLong("startOptTime"));
                        bean.setStopOptTime(object.optLong("stopOptTime"));
                        bean.setInstockTime(object.optLong("instockTime"));
                        bean.setInstockUserId(object.optString("instockUserId"));
                        bean.setInstockUserName(object.optString("instockUserName"));
                        bean.setCompanyName(object.optString("companyName"));
                        bean.setCompanyTelnum(object.optString("companyTelnum"));
                        bean.setOrgId(object.optString("orgId"));
                        bean.setCityId(object.optString("cityId"));
                        bean.setCityName(object.optString("cityName"));
                        bean.setCountyId(object.optString("countyId"));
                        bean.setCountyName(object.optString("countyName"));
                        bean.setDepartId(object.optString("departId"));
                        bean.setDepartName(object.optString("departName"));
                        bean.setJindu(object.optString("jindu"));
                        bean.setWeidu(object.optString("weidu"));
                        bean.setStatus(object.optInt("status"));
                        bean.setDliang(object.optInt("dliang"));
                        bean.setElectric(object.optString("electric"));
                        bean.setLongtitude(object.optString("longtitude"));
                        bean.setLatitude(object.optString("latitude"));
                        bean.setCount(object.optInt("count"));
                        bean.setClazz(object.optInt("clazz"));
                        bean.setUsingStatus(object.optInt("usingStatus"));
                        bean.setUsingRealName(object.optString("usingRealName"));
                        bean.setUsingMobilePhone(object.optString("usingMobilePhone"));
                        bean.setBatteryFlag(object.optInt("batteryFlag"));
                        bean.setIsNeedRepaire(object.optInt("isNeedRepaire"));
                        datas.add(bean);
                    }
                }
            }
        }
        return datas;
    }

    /**
     * Page size used both as maxNum and as the multiplier for the startNo offset.
     */
    @Override
    protected int getPageCount() {
        return Constants.TASK_PAGE_CNT;
    }

    @Override
    protected ListBaseAdapter<DeviceListBean> createListViewAdapter() {
        return new DeviceManageAdapter(getActivity());
    }

    /**
     * Both time hooks return 0 for every item.
     */
    @Override
    protected long getItemCreateTime(DeviceListBean item) {
        return 0;
    }

    @Override
    protected long getItemModifyTime(DeviceListBean item) {
        return 0;
    }

    /**
     * Unregisters before the base teardown, pairing with the registration in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
