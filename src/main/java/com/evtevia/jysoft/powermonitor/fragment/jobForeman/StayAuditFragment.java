/*
 * Shows a paged list of work-group tasks whose status is 4, reading them from the local task table
 * and refreshing that table from the server. refreshData first posts the cached rows to mHandler,
 * then requestData sends a POST to the task query service. On success a background thread deletes
 * the stored status-4 tasks, stores each task parsed by parseJsonObj through addOrUpdateTask,
 * re-queries the table and posts the rows to mHandler under the request type. curPageIdx counts
 * fetched pages and sets the startNo offset of the next request, and a WorkAuditEvent of type 1
 * triggers another refresh.
 */
package com.evtevia.jysoft.powermonitor.fragment.jobForeman;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.AuditAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.bean.event.WorkAuditEvent;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 可见、可滑动列表项的Fragment
 */
public class StayAuditFragment extends RefreshListViewFragment<WorkGroupTaskBean> {

    /**
     * DAO over the local task table; it is used both on the thread that calls refreshData and on
     * the worker threads started in requestData's success callbacks.
     */
    private WorkGroupTaskDao taskDao = new WorkGroupTaskDao(AppApplication.getContext());
    /**
     * Status filter for reading rows back; refreshData and the latest-page reload use it, while
     * the last-page reload reads with deleteStatus instead.
     */
    private int[] currentStatus = {4};
    /**
     * Same status as currentStatus, but as the string sent in the status request parameter; if the
     * three status values drift apart, rows stored and rows queried would no longer match.
     */
    private String status = "4";
    /**
     * Number of pages already fetched; startNo is curPageIdx * count, so if count were 20, a
     * successful latest request sets it to 1 and the next last-page request starts at item 20,
     * then 40.
     */
    private int curPageIdx = 0;
    public boolean editable = false;
    /**
     * Shown only for the latest-page request; it is set to null after dismissing so repeated calls
     * from callbacks and onStop do nothing.
     */
    private ProgressDialog waitingDlg = null;

    /**
     * Rows with these statuses are wiped before server results are stored, so tasks missing from
     * the response do not stay in the local table.
     */
    public int[] deleteStatus = {4};

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The guard matters because EventBus throws if one subscriber registers twice, which would
        // happen if onActivityCreated ran again on this instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the dialog when the fragment stops before the request answers; the later callback
        // then finds waitingDlg null and skips the dismiss.
        dismissWaitingDlg();
    }

    private void loadData() {
        LogUtil.d("loadData");
        refreshData();
    }

    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Runs the first-page query on the calling thread and posts the rows as REQUEST_INIT, so the
     * list fills from the cache before any network result arrives.
     */
    private void refreshData() {
        final List<WorkGroupTaskBean> taskList = taskDao.queryLastPageTask(0, getPageCount(), currentStatus);
        Message msg = mHandler.obtainMessage(REQUEST_INIT);
        msg.obj = taskList;
        msg.sendToTarget();

        // The server is only asked while loadLatestState is not STATE_REFRESH; in that state
        // calling refreshData shows cached rows without issuing another latest-page request.
        if (loadLatestState != STATE_REFRESH) {
            requestData(REQUEST_LATEST, 0, getPageCount());
        }
    }

    @Override
    protected void initView(View rootView) {
        // The floating button from the shared layout is hidden for this list.
        rootView.findViewById(R.id.fab).setVisibility(View.GONE);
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
        return R.layout.workgroup_tasks_fragment;
    }

    @Override
    protected void requestData(final int reqType, long modifyTime, final int count) {
        if (reqType == REQUEST_LATEST) {
            // Resetting before the params are built makes the latest request always start at
            // offset 0.
            curPageIdx = 0;

            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "" + count);
            params.put("orgId", getQueryOrgId());
            params.put("subCompanyFlg", "0");
            params.put("status", status);
            params.put("accessToken", AppHelper.getAccessToken());
            params.put("startNo", "" + curPageIdx * count);
            // coordinateFlg is sent only with the latest-page request; the last-page parameters
            // omit it.
            params.put("coordinateFlg", "0");
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_QUERY_WORKGROUP_TASK2,
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                            // Failure is posted as REQUEST_ERROR, carrying the original request
                            // type in arg1.
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            LogUtil.d("从服务端获取最新工作任务成功");

                            // Set before the worker runs, so a last-page request made next starts
                            // at offset count, the second page.
                            curPageIdx = 1;

                            dismissWaitingDlg();
                            // Delete, insert and re-query run off the main thread in this order:
                            // deleting after inserting would drop the fresh rows, and querying
                            // before inserting would return the old ones.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    taskDao.deleteTaskByStatu(deleteStatus);
                                    parseInsertJsonData(response);

                                    // Reads back only the first count rows with currentStatus and
                                    // posts them under reqType.
                                    List<WorkGroupTaskBean> latestTasks = taskDao.queryLastPageTask(0, count, currentStatus);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    },
                    new VolleyStrErrorListener(getActivity(), true) {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            super.onErrorResponse(volleyError);
                            dismissWaitingDlg();
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }
                    },
                    params);
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);

            // The dialog is created after the request is queued and cannot be cancelled by the
            // user, so only dismissWaitingDlg from a callback or onStop closes it.
            waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (reqType == REQUEST_LASTPAGE) {
            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "" + count);
            params.put("orgId", getQueryOrgId());
            params.put("subCompanyFlg", "0");
            params.put("status", status);
            params.put("accessToken", AppHelper.getAccessToken());
            params.put("startNo", "" + curPageIdx * count);
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_QUERY_WORKGROUP_TASK2,
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            LogUtil.d("从服务端获取上一页工作任务成功");

                            // Incremented on the callback thread before the worker starts; with
                            // count 20, a success while the index is 1 moves the next offset from
                            // 20 to 40.
                            curPageIdx++;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears every deleteStatus row, earlier pages included,
                                    // before storing this page.
                                    taskDao.deleteTaskByStatu(deleteStatus);
                                    parseInsertJsonData(response);

                                    // Unlike the latest branch, this reads every row with
                                    // deleteStatus rather than one page, and sets arg1 to 0.
                                    List<WorkGroupTaskBean> lastPageTasks = taskDao.queryAllTask(deleteStatus);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = lastPageTasks;
                                    msg.arg1 = 0;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    },
                    new VolleyStrErrorListener(getActivity(), true) {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            super.onErrorResponse(volleyError);
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }
                    },
                    params);
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        }
    }

    @Override
    protected int getPageCount() {
        return Constants.TASK_PAGE_CNT;
    }

    @Override
    protected ListBaseAdapter<WorkGroupTaskBean> createListViewAdapter() {
        return new AuditAdapter(getActivity());
    }

    @Override
    protected long getItemCreateTime(WorkGroupTaskBean item) {
        // A null item counts as time 0, as it does in getItemModifyTime.
        return item != null ? item.getCreateTime() : 0;
    }

    @Override
    protected long getItemModifyTime(WorkGroupTaskBean item) {
        return item != null ? item.getModifyTime() : 0;
    }

    private String getQueryOrgId() {
        // The role code decides the org filter: team workers and opworkers send an empty orgId,
        // any other role sends its stored user_org_id.
        String userRoleCode = AppHelper.getKeyValue("user_role_code");
        if ("teamWorker".equals(userRoleCode) || "opworker".equals(userRoleCode)) {
            //工作班成员和普通用户查询不指定班组Id
            return "";
        } else {
            return AppHelper.getKeyValue("user_org_id");
        }
    }

    /**
     * Does nothing when the response, its response object or the workList array is missing or
     * empty; entries whose parse returns null are skipped and the rest are still stored.
     */
    private void parseInsertJsonData(JSONObject response) {
        if (response != null) {
            JSONObject dataObj = response.optJSONObject("response");
            if (dataObj != null) {
                JSONArray taskArray = dataObj.optJSONArray("workList");
                if (taskArray != null && taskArray.length() > 0) {
                    for (int i = 0; i < taskArray.length(); i++) {
                        ContentValues value = parseJsonObj(taskArray.optJSONObject(i));
                        if (value != null) {
                            taskDao.addOrUpdateTask(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps one server task object to column values. The org.json opt getters return defaults for
     * absent keys (empty string, 0, or NaN for maxDistance) instead of failing, so a task with
     * missing fields is still stored.
     */
    public ContentValues parseJsonObj(JSONObject taskObj) {
        if (taskObj == null) {
            return null;
        }

        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("work_id", taskObj.optString("id"));
            values.put("work_sheet_no", taskObj.optString("workNo"));
            values.put("work_no_type", taskObj.optString("ticketType"));
            values.put("charge_uid", taskObj.optString("workerUid"));
            values.put("charge_name", taskObj.optString("workerName"));
            values.put("orgId", taskObj.optString("orgId"));
            values.put("workAreaName", taskObj.optString("workAreaName"));
            values.put("teamName", taskObj.optString("teamName"));
            values.put("city_org_id", taskObj.optString("cityId"));
            values.put("city_org_name", taskObj.optString("cityName"));
            values.put("county_org_id", taskObj.optString("countyId"));
            values.put("county_org_name", taskObj.optString("countyName"));
            values.put("address", taskObj.optString("content"));
            values.put("plan_begin_date", taskObj.optLong("planStartTime"));
            values.put("plan_end_date", taskObj.optLong("planEndTime"));
            values.put("begin_date", taskObj.optLong("factStartTime"));
            values.put("end_date", taskObj.optLong("factEndTime"));
            values.put("begin_geo", taskObj.optString("startCoordinate"));
            values.put("end_geo", taskObj.optString("endCoordinate"));
            values.put("latest_begin_date", taskObj.optLong("lastStartTime"));
            values.put("latest_end_date", taskObj.optLong("lastStopTime"));
            values.put("latest_begin_geo", taskObj.optString("lastStartCoordinate"));
            values.put("latest_end_geo", taskObj.optString("lastStopCoordinate"));
            values.put("work_duration", taskObj.optLong("duration"));
            values.put("max_distance", taskObj.optDouble("maxDistance"));
            values.put("status", taskObj.optInt("status"));
            values.put("create_time", taskObj.optLong("createTime"));
            values.put("modify_time", taskObj.optLong("modifyTime"));
            values.put("work_number", taskObj.optString("workerNumber"));
            values.put("team_number", taskObj.optString("teamNumber"));
            values.put("files", taskObj.optString("files"));
            values.put("devices", taskObj.optString("deviceWorkRels"));
            values.put("inspect_faces", taskObj.optString("inspectFaces"));
            values.put("inside_status", taskObj.optString("insideStatus"));
            values.put("source", taskObj.optInt("source"));
            values.put("place", taskObj.optString("place"));
            values.put("team_workers", taskObj.optString("teamWorkers"));
            values.put("risk_level", taskObj.optString("riskLevel"));
            values.put("power_off", taskObj.optString("poweroff"));
        } catch (Exception e) {
            // Any exception discards the whole row by returning null, which parseInsertJsonData
            // skips.
            LogUtil.e("", e);
            values = null;
        }

        return values;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated, so events stop arriving once the
        // fragment is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WorkAuditEvent event) {
        // Only events of type 1 reload, and others are ignored. ThreadMode.MAIN means the cached
        // query in refreshData runs on the main thread here.
        if (event.getType() == 1) {
            refreshData();
        }
    }
}
