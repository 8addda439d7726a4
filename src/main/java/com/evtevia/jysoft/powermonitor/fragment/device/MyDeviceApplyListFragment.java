/*
 * Shows a paged, pull-to-refresh list of the user's device applications on top of
 * RefreshListViewFragment, with fixed applyType and applyStatus filters. The overridden
 * requestData only decides whether to reset the page and show the wait dialog, then delegates to a
 * private two-argument requestData that builds the POST, queues it and handles the reply. On
 * success the JSON is parsed on a worker thread and the list is sent through the base class's
 * mHandler with the request type as the message code. Failures send REQUEST_ERROR with the type in
 * arg1, and a MyApplyEvent of type 1 restarts the list from page 0.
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
import com.evtevia.jysoft.powermonitor.adapter.MyDeviceApplyAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.DeviceApplyBean;
import com.evtevia.jysoft.powermonitor.bean.event.MyApplyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyDeviceApplyListFragment extends RefreshListViewFragment<DeviceApplyBean> {

    /**
     * Progress dialog for fresh loads started by requestData with REQUEST_LATEST; it is null when
     * none is showing.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Zero-based index of the next page; it is reset to 0 before each fresh load and increased by
     * one after each successful reply.
     */
    private int curPageIdx = 0;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // EventBus throws on a second registration of the same subscriber, so the check guards a
        // repeated onActivityCreated.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MyApplyEvent event){
        // Events of any other type are ignored.
        if(event.getType()==1){
            //重置查询
            curPageIdx = 0;
            // Calls the private two-argument overload directly, so this reload shows no wait
            // dialog, unlike initData.
            requestData(REQUEST_LATEST, getPageCount());
        }
    }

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
        // The page index is reset before delegating because the overload reads it when building
        // startNo.
        if(reqType==REQUEST_LATEST){
            curPageIdx = 0;
            requestData(reqType, count);
            // The dialog is shown only for fresh loads and cannot be dismissed by the user; one of
            // the request callbacks closes it.
            waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        }else if(reqType==REQUEST_LASTPAGE){
            requestData(reqType, count);
        }
    }

    /**
     * Shared by both request types and the event reload; it reads curPageIdx as it stands, so
     * callers must set it first.
     */
    private void requestData(final int reqType, final int count){
        Map<String, String> params = new HashMap<>();
        params.put("maxNum", ""+count);//每页数
        // Example: with a page size of 10 and curPageIdx 3, startNo is 3 * 10 = 30.
        params.put("startNo", ""+(curPageIdx* count));// 按页查找
        // Every request asks for apply types 1 and 2 and apply statuses 0 and 2, sent as
        // comma-separated lists.
        params.put("applyType", "1,2");
        params.put("applyStatus", "0,2");
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_MY_APPLY_LIST,
                new VolleyJSONObjectListener(getActivity(), true){
                    // Closes the dialog and reports REQUEST_ERROR with the failing request type in
                    // arg1.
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
                        // The index is incremented before parsing, so a later REQUEST_LASTPAGE
                        // asks for the following offset.
                        curPageIdx++;
                        // Parsing runs on a new thread, and the list returns through mHandler with
                        // the request type as the message code.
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
        // Caching is off so each load fetches fresh data.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    /**
     * Calls after the first find the field null and do nothing.
     */
    private void dismissWaitingDlg(){
        if(waitingDlg!=null){
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Returns null when response or deviceApplyList is missing or empty. Entries that are not JSON
     * objects are skipped, and missing fields become 0 or empty strings through the opt accessors.
     */
    private List<DeviceApplyBean> parseJsonData(JSONObject response){
        List<DeviceApplyBean> datas = null;
        JSONObject jsonObject =  response.optJSONObject("response");
        if(jsonObject!=null){
            JSONArray deviceList =  jsonObject.optJSONArray("deviceApplyList");
            if(deviceList!=null&&deviceList.length()>0){
                datas = new ArrayList<>();
                for(int i=0;i<deviceList.length();i++){
                    JSONObject object = deviceList.optJSONObject(i);
                    if(object!=null){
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
        return new MyDeviceApplyAdapter(getActivity());
    }

    @Override
    protected long getItemCreateTime(DeviceApplyBean item) {
        return 0;
    }

    @Override
    protected long getItemModifyTime(DeviceApplyBean item) {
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
