/*
 * Shows the user's devices that are currently in use, as a paged list fetched from the server, and
 * lets the user ask to return one of them. requestData handles two request types. REQUEST_LATEST
 * resets paging, loads the first page and shows a modal wait dialog. REQUEST_LASTPAGE fetches the
 * next page at the offset curPageIdx * count. Each successful reply is parsed on a worker thread
 * and handed to mHandler as a message whose what is the request type. A return request made
 * through the adapter reloads the first page on success and posts a MyApplyEvent on EventBus.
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
import com.evtevia.jysoft.powermonitor.adapter.MyDeviceAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.DeviceUsingBean;
import com.evtevia.jysoft.powermonitor.bean.event.MyApplyEvent;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyDeviceListFragment extends RefreshListViewFragment<DeviceUsingBean> {

    /**
     * The wait dialog currently on screen, or null; dismissWaitingDlg nulls it, so later dismiss
     * calls from other callbacks do nothing.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Number of pages fetched since the last first-page load; multiplied by the page size it gives
     * the startNo offset of the next request.
     */
    private int curPageIdx = 0;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first-page load right after the base fragment's own setup.
        initData();
    }

    private void initData() {
        // modifyTime is passed as 0; requestData here ignores that argument.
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
    protected void requestData(final int reqType, long modifyTime, final int count) {
        // Sent unchanged as usingStatus with both first-page and next-page requests, so both kinds
        // of load use the same server-side filter.
        String usingStatus = "1,2";
        if(reqType == REQUEST_LATEST) {
            //先取第一页的数据
            curPageIdx = 0;

            //把所有的参数都拼起来
            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "" + count);
            // curPageIdx was just reset, so startNo is always 0 for a first-page load.
            params.put("startNo", "" + curPageIdx * count);
            params.put("accessToken", AppHelper.getAccessToken());
            params.put("usingStatus", usingStatus);
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_MY_DEVICE_LIST,
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                            // On a failed reply the handler gets REQUEST_ERROR, and arg1 carries
                            // the request type that failed.
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            dismissWaitingDlg();
                            // After the first page curPageIdx is 1, so with a page size of 10 the
                            // next REQUEST_LASTPAGE sends startNo 10.
                            curPageIdx++;
                            // JSON parsing runs off the main thread. The result reaches mHandler
                            // with what set to reqType and obj set to the parsed list, which is
                            // null when the reply holds no entries.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<DeviceUsingBean>
                                            latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    },
                    new VolleyStrErrorListener(getActivity(), true) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            dismissWaitingDlg();
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }
                    }, params);

            // Volley must not answer from its cache, so every refresh or page load goes to the
            // server.
            newsReq.setShouldCache(false);
            // 将请求加入全局队列中
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);

            //弹出等待对话框
            waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
            // The dialog cannot be dismissed by the user; it stays until a success, fail or error
            // callback calls dismissWaitingDlg.
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if(reqType == REQUEST_LASTPAGE) {
            //把所有的参数都拼起来
            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "" + count);
            // Uses the page counter kept by earlier successes; for example, after two loaded pages
            // of 10 this sends startNo 20.
            params.put("startNo", "" + curPageIdx * count);
            params.put("usingStatus", usingStatus);
            params.put("accessToken", AppHelper.getAccessToken());

            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_MY_DEVICE_LIST,
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            // No wait dialog is shown for next-page loads, so this call only
                            // closes one still open from an earlier request.
                            dismissWaitingDlg();
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            dismissWaitingDlg();
                            // The counter advances only on success, so a failed next-page load
                            // asks for the same offset again next time.
                            curPageIdx++;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<DeviceUsingBean>
                                            latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    },
                    new VolleyStrErrorListener(getActivity(), true) {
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
            // 将请求加入全局队列中
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        }
    }

    /**
     * Safe to call repeatedly; the null check and the reset make every call after the first do
     * nothing.
     */
    private void dismissWaitingDlg() {
        if(null != waitingDlg) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Reads response.deviceUsingList and makes one DeviceUsingBean per object entry, skipping
     * entries that are not objects. It returns null when the response object or the array is
     * missing or empty. Missing fields fall back to org.json opt defaults: 0 for numbers and an
     * empty string for strings.
     */
    private List<DeviceUsingBean> parseJsonData(JSONObject response) {
        List<DeviceUsingBean> datas = null;

        JSONObject jsonObject = response.optJSONObject("response");
        if(null != jsonObject) {
            JSONArray deviceUsingList = jsonObject.optJSONArray("deviceUsingList");
            if(null != deviceUsingList && deviceUsingList.length() > 0) {
                datas = new ArrayList<>();
                for(int i = 0; i < deviceUsingList.length(); i++) {
                    JSONObject object = deviceUsingList.optJSONObject(i);
                    if(null != object) {
                        DeviceUsingBean bean = new DeviceUsingBean();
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
                        bean.setUserId(object.optString("userId"));
                        bean.setUsingTime(object.optLong("usingTime"));
                        bean.setBackTime(object.optLong("backTime"));
                        bean.setUsingStatus(object.optInt("usingStatus"));
                        bean.setUsingRealName(object.optString("usingRealName"));
                        bean.setUsingMobilePhone(object.optString("usingMobilePhone"));

                        datas.add(bean);
                    }
                }
            }
        }

        return datas;
    }

    @Override
    protected int getPageCount() {
        // Page size used as count for every list request.
        return Constants.TASK_PAGE_CNT;
    }

    @Override
    protected ListBaseAdapter<DeviceUsingBean> createListViewAdapter() {
        // The adapter's return-device callback is wired to getBackDevice, so each return request
        // comes from a list row.
        MyDeviceAdapter adapter = new MyDeviceAdapter(getActivity());
        adapter.setOnGetBackDeviceListener(new MyDeviceAdapter.OnGetBackDeviceListener() {
            @Override
            public void onGetBackDevice(DeviceUsingBean bean) {
                getBackDevice(bean);
            }
        });

        return adapter;
    }

    /**申请退还设备*/
    private void getBackDevice(DeviceUsingBean bean) {
        Map<String,String> params = new HashMap<>();
        // Sends the bean's id field, not deviceId, as usingId.
        params.put("usingId", String.valueOf(bean.getId()));
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_DEVICE_BACK_APPLY,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();

                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(final JSONObject response) {
                        dismissWaitingDlg();

                        // Only status "0" together with a "response" object counts as success
                        // here; any other reply produces no toast and no reload from this method.
                        String status = response.optString("status");
                        if("0".equals(status)) {
                            JSONObject jsonObject = response.optJSONObject("response");
                            if(null != jsonObject) {
                                ToastUtil.showToast("提交成功");
                                // Reloads from the first page, which resets curPageIdx and shows a
                                // fresh wait dialog; the dialog was already dismissed above, so
                                // the field is free to be replaced.
                                initData();

                                // Notifies any EventBus subscribers that an application was
                                // submitted.
                                EventBus.getDefault().post(new MyApplyEvent(1));
                            }
                        }
                    }
                },
                new VolleyStrErrorListener(getActivity(), true) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        dismissWaitingDlg();
                    }
                }, params);

        // Turns off the Volley cache, as the list requests do, so this submit is never answered
        // from a cached response.
        newsReq.setShouldCache(false);
        // 将请求加入全局队列中
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        //弹出等待对话框
        waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在提交，请稍候...");
        // The submit dialog is modal in the same way as the first-page dialog and is closed by
        // whichever callback arrives.
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    @Override
    protected long getItemCreateTime(DeviceUsingBean item) {
        // Both time hooks return 0; requestData here does not use the modifyTime value.
        return 0;
    }

    @Override
    protected long getItemModifyTime(DeviceUsingBean item) {
        return 0;
    }
}
