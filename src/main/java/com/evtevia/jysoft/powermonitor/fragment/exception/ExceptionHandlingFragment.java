/*
 * Shows a paged list of exception records, filtered by a time range and an exception type that the
 * user picks from two option dialogs. requestData builds a POST from the selected keys and a
 * startNo offset taken from curPageIdx. The reply is parsed on a worker thread into ExceptionBean
 * lists, including each record's images, and the result goes to mHandler as a message whose what
 * is the request type. Picking a new filter updates that filter's label and reloads the first
 * page. requestData reads timeItem and typeItem, which initView sets, so initView must have run
 * before any request is made.
 */
package com.evtevia.jysoft.powermonitor.fragment.exception;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.ConditionDialog;
import com.evtevia.jysoft.powermonitor.adapter.exception.ExceptionAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.ConditionBean;
import com.evtevia.jysoft.powermonitor.bean.ExceptionBean;
import com.evtevia.jysoft.powermonitor.component.BaseListDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExceptionHandlingFragment extends RefreshListViewFragment<ExceptionBean> implements View.OnClickListener{

    /**
     * Pages loaded since the last first-page load; the next-page offset is curPageIdx * count.
     */
    private int curPageIdx = 0;

    private TextView tvTime;
    private TextView tvType;
    /**
     * Selected type option, whose key is sent as exceptionType; null until initView runs.
     */
    private ConditionBean typeItem ;
    /**
     * Selected time option, whose key is sent as timeRangeFlg; null until initView runs.
     */
    private ConditionBean timeItem;
    /**
     * Wait dialog shown only by first-page loads; null when none is open.
     */
    private ProgressDialog waitingDlg = null;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the first page with the default filters chosen in initView.
        requestData(REQUEST_LATEST, 0, getPageCount());
    }

    /**
     * Builds a new list on every call; each key is what the server receives and each value is the
     * label shown to the user.
     */
    private List<ConditionBean> getTypeData() {
        List<ConditionBean> typeList = new ArrayList<>();
        typeList.add(new ConditionBean("0", "登高作业"));
        typeList.add(new ConditionBean("1", "设备电量低"));
        typeList.add(new ConditionBean("2", "未带安全帽"));
        typeList.add(new ConditionBean("3", "未注册人员闯入"));
        return typeList;
    }

    /**
     * Time range options; as with the type options, the key is sent and the value is shown.
     */
    private List<ConditionBean> getTimeData() {
        List<ConditionBean> timeList = new ArrayList<>();
        timeList.add(new ConditionBean("0", "一周内"));
        timeList.add(new ConditionBean("1", "一个月内"));
        timeList.add(new ConditionBean("2", "三个月内"));
        return timeList;
    }

    @Override
    protected void initView(View rootView) {
        View llTime = rootView.findViewById(R.id.ll_time);
        llTime.setOnClickListener(this);
        View llType = rootView.findViewById(R.id.ll_type);
        llType.setOnClickListener(this);
        tvTime = (TextView) rootView.findViewById(R.id.tv_time);
        tvType = (TextView) rootView.findViewById(R.id.tv_type);

        // Both filters default to the first option, so the first load sends timeRangeFlg "0" and
        // exceptionType "0".
        timeItem = getTimeData().get(0);
        tvTime.setText(timeItem.getValue());

        typeItem = getTypeData().get(0);
        tvType.setText(typeItem.getValue());

        // Item change and move animations in the list are set to 300 ms.
        mListView.getItemAnimator().setChangeDuration(300);
        mListView.getItemAnimator().setMoveDuration(300);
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
        return R.layout.fragment_exception_handling;
    }

    @Override
    protected void requestData(final int reqType, long modifyTime, final int count) {
        if(reqType == REQUEST_LATEST) {
            //先取第一页的数据
            curPageIdx = 0;

            //把所有的参数都拼起来
            Map<String, String> params = new HashMap<>();

            params.put("maxNum", "" + count);
            params.put("accessToken", AppHelper.getAccessToken());
            // curPageIdx was reset just above, so this first-page request always sends startNo 0.
            params.put("startNo", "" + curPageIdx * count);
            // The current selections are read at request time, so a reload after a filter change
            // picks up the new keys.
            params.put("timeRangeFlg", timeItem.getKey());
            params.put("exceptionType", typeItem.getKey());

            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_FIND_USER_EXCEPTION,
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();

                            dismissWaitingDlg();

                            // On failure the handler gets REQUEST_ERROR, with the failed request
                            // type in arg1.
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            // Set to 1 rather than incremented; after any successful first page,
                            // the next page with a page size of 10 starts at startNo 10.
                            curPageIdx = 1;
                            dismissWaitingDlg();

                            // Parsing runs on a new thread, and the list, or null when there are
                            // no records, is handed to mHandler under reqType.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<ExceptionBean>
                                            latestTasks = parseData(response);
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

            // Responses are not served from the Volley cache, so every refresh reaches the server.
            newsReq.setShouldCache(false);
            /////将请求加入全局队列中
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);

            //弹出等待对话框
            waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
            // The dialog cannot be cancelled by the user and closes only through dismissWaitingDlg
            // in a callback.
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if(reqType == REQUEST_LASTPAGE) {

            //把所有的参数都拼起来
            Map<String, String> params = new HashMap<>();

            params.put("maxNum", "" + count);
            params.put("accessToken", AppHelper.getAccessToken());
            // For example, after three loaded pages of 10 this sends startNo 30.
            params.put("startNo", "" + curPageIdx * count);
            params.put("timeRangeFlg", timeItem.getKey());
            // Next pages use the same filters as the first page, as long as no selection changed
            // in between.
            params.put("exceptionType", typeItem.getKey());

            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_FIND_USER_EXCEPTION,
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();

                            // Next-page loads show no wait dialog, so neither failure path
                            // dismisses one.
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            // Advances only on success, so a failed next-page load retries the
                            // same offset.
                            curPageIdx++;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<ExceptionBean>
                                            lastPageTasks = parseData(response);
                                    Message msg = mHandler.obtainMessage(reqType);

                                    msg.obj = lastPageTasks;
                                    // The next-page result message sets arg1 to 0, while the error
                                    // message uses arg1 for the request type.
                                    msg.arg1 = 0;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    },
                    new VolleyStrErrorListener(getActivity(), true) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);

                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }
                    }, params);

            newsReq.setShouldCache(false);
            ///将请求加入全局队列中
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        }
    }

    /**
     * Reads response.userExceptionList and returns null if the reply, the response object or the
     * array is missing, or if the array is empty. Entries that are not objects are skipped, and
     * missing fields get org.json opt defaults.
     */
    private List<ExceptionBean> parseData(JSONObject response) {
        List<ExceptionBean> list = null;
        if(null != response) {
            JSONObject dataObj = response.optJSONObject("response");
            if(null != dataObj) {
                JSONArray jsonArray = dataObj.optJSONArray("userExceptionList");
                if(null != jsonArray && jsonArray.length() > 0) {
                    list = new ArrayList<>();
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        if(null != object) {
                            ExceptionBean bean = new ExceptionBean();
                            bean.setId(object.optInt("id"));
                            bean.setWorkId(object.optString("workId"));
                            bean.setWorkNo(object.optString("workNo"));
                            bean.setExceptionName(object.optString("exceptionName"));
                            bean.setExceptionType(object.optString("exceptionType"));
                            bean.setExceptionStatus(object.optInt("exceptionStatus"));
                            bean.setExceptionTime(object.optLong("exceptionTime"));
                            bean.setLevel(object.optString("level"));
                            bean.setRemark(object.optString("remark"));

                            // setImageList is called only when imgList has at least one entry;
                            // otherwise the bean keeps whatever image list it had on creation.
                            JSONArray imgArray = object.optJSONArray("imgList");
                            if(null != imgArray && imgArray.length() > 0) {
                                List<ExceptionBean.ImageBean>
                                        imageList = new ArrayList<>();
                                for(int j = 0; j < imgArray.length(); j++) {
                                    JSONObject jsonObject = imgArray.optJSONObject(j);
                                    if(null != jsonObject) {
                                        ExceptionBean.ImageBean imageBean = new ExceptionBean.ImageBean();
                                        imageBean.setId(jsonObject.optInt("id"));
                                        imageBean.setExceptionId(jsonObject.optInt("exceptionId"));
                                        imageBean.setExceptionPath(jsonObject.optString("exceptionPath"));
                                        imageBean.setExceptionViewPath(jsonObject.optString("exceptionViewPath"));
                                        imageBean.setStatus(jsonObject.optInt("status"));

                                        imageList.add(imageBean);
                                    }
                                }

                                bean.setImageList(imageList);
                            }

                            list.add(bean);

                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Safe to call repeatedly; after the first call the field is null and later calls do nothing.
     */
    private void dismissWaitingDlg() {
        if(null != waitingDlg) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    @Override
    protected int getPageCount() {
        // Page size used as count for both first-page and next-page requests.
        return Constants.TASK_PAGE_CNT;
    }

    @Override
    protected ListBaseAdapter<ExceptionBean> createListViewAdapter() {
        // The list adapter gets only the activity; rows need no callbacks back into this fragment.
        return new ExceptionAdapter(getActivity());
    }

    @Override
    protected long getItemCreateTime(ExceptionBean item) {
        // Both time hooks return 0, and requestData ignores modifyTime.
        return 0;
    }

    @Override
    protected long getItemModifyTime(ExceptionBean item) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Each filter row opens a ConditionDialog with a fresh option list. Picking an item
        // replaces that filter, updates its label and reloads from page one with startNo 0.
        // Picking the option already selected also triggers a reload.
        switch (v.getId()) {
            case R.id.ll_time:
                ConditionDialog.getInstance(getActivity(), getTimeData(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean conditionBean, View view) {
                        timeItem = conditionBean;
                        tvTime.setText(timeItem.getValue());
                        // A filter change always restarts paging, so curPageIdx never mixes pages
                        // loaded under different filters.
                        requestData(REQUEST_LATEST, 0, getPageCount());
                    }
                }).show();
                break;
            case R.id.ll_type:
                ConditionDialog.getInstance(getActivity(), getTypeData(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean conditionBean, View view) {
                        typeItem = conditionBean;
                        tvType.setText(typeItem.getValue());
                        requestData(REQUEST_LATEST, 0, getPageCount());
                    }
                }).show();
                break;
        }
    }
}
