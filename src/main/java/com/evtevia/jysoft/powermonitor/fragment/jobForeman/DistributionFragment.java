/*
 * Shows the work tasks stored in a local database and refreshes them from the server. When the
 * fragment starts, and on each WorkerEvent of type 1, refreshData first posts the cached tasks to
 * mHandler as REQUEST_INIT. It then asks requestData for the first page, unless a refresh is
 * already running. requestData posts status, org and paging parameters; on success a background
 * thread calls deleteTaskByStatu, stores each parsed JSON task, queries the database again and
 * posts the rows to mHandler under the request type. curPageIdx is shared by both request branches
 * and sets startNo for the next-page request.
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
import com.evtevia.jysoft.powermonitor.adapter.DistributionAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.bean.event.WorkerEvent;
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
 * 待分配的工作任务列表
 */
public class DistributionFragment extends RefreshListViewFragment<WorkGroupTaskBean> {
    /**
     * Local store that refreshData reads on the main thread and that the request threads write to
     * and read back from.
     */
    private WorkGroupTaskDao taskDao = new WorkGroupTaskDao(AppApplication.getContext());
    /**
     * Status filter passed to queryLastPageTask, both for the cached first page and after a
     * first-page download; it is kept apart from the string status sent to the server.
     */
    public int[] currentStatus = new int[]{1};
    /**
     * Sent as the "status" request parameter; it is a separate field from currentStatus, so
     * changing one leaves the other as it is.
     */
    public String status = "1";
    /**
     * Number of pages already loaded; startNo is curPageIdx * count. If count were 20, the first
     * page succeeds and sets this to 1, so the next-page request sends startNo 20; after that
     * succeeds it becomes 2 and the next one sends 40.
     */
    private int curPageIdx = 0;
    public boolean editable = false;
    /**
     * Blocking dialog shown only for first-page requests; it is reset to null on dismiss, so a
     * second dismissWaitingDlg call does nothing.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Statuses passed to deleteTaskByStatu before each response is stored, and to queryAllTask
     * when a next page is reloaded.
     */
    public int[] deleteStatus = new int[]{1};

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The check matters because onActivityCreated can run more than once, and EventBus throws
        // if an already registered subscriber is registered again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);//注册EventBus
        }
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the dialog when the fragment stops, so it does not stay up while a request is
        // still pending; the request callbacks may call dismissWaitingDlg again later, and that
        // second call has no effect.
        dismissWaitingDlg();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        LogUtil.d("loadData");
        refreshData();
    }

    /**
     * 关闭进度条
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * 先显示本地数据，再从服务端刷新
     */
    private void refreshData() {
        // Reads at most one page of cached rows with currentStatus, starting at offset 0, on the
        // calling thread.
        List<WorkGroupTaskBean> taskList = taskDao.queryLastPageTask(0, getPageCount(), currentStatus);
        // REQUEST_INIT hands the cached rows to the base handler, so the list fills before the
        // network answers.
        Message msg = mHandler.obtainMessage(REQUEST_INIT);
        msg.obj = taskList;
        msg.sendToTarget();
        // Skips the server call while the base class reports a refresh in progress, so two
        // first-page requests do not overlap.
        if (loadLatestState != STATE_REFRESH) {
            requestData(REQUEST_LATEST, 0, getPageCount());
        }
    }

    @Override
    protected void initView(View rootView) {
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
    protected void requestData(final int reqType, final long modifyTime, final int count) {
        // Only REQUEST_LATEST and REQUEST_LASTPAGE build a request; any other reqType sends
        // nothing.
        if (reqType == REQUEST_LATEST) {
            curPageIdx = 0;
            Map<String, String> params = new HashMap<String, String>();
            params.put("maxNum", "" + count);
            params.put("orgId", getQueryOrgId());
            params.put("status", status);
            params.put("accessToken", AppHelper.getAccessToken());
            // curPageIdx was just reset, so startNo here is always 0.
            params.put("startNo", "" + (curPageIdx * count));
            params.put("coordinateFlg", "0");
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_ALLOCATE_LIST,
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                            // REQUEST_ERROR carries the failed request type in arg1, so the base
                            // handler knows which load to end.
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            LogUtil.d("从服务端获取最新工作任务成功");
                            // Set on the main thread before the database work, so a next-page
                            // request made after this point asks for the second page.
                            curPageIdx = 1;
                            dismissWaitingDlg();
                            // Database writes and reads run off the main thread; the results reach
                            // the UI only through mHandler.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Calls deleteTaskByStatu for deleteStatus before the response
                                    // is inserted, then reads back one page filtered by
                                    // currentStatus.
                                    taskDao.deleteTaskByStatu(deleteStatus);
                                    parseInsertJsonData(response);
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
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            dismissWaitingDlg();
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }
                    },
                    params);
            // Turns off Volley's response cache, so every call goes to the server.
            newsReq.setShouldCache(false);
            // Tagged with TAG, so requests can be cancelled as a group by that tag.
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
            // Created after the request is queued and made non-cancelable, so the user cannot
            // dismiss it before a callback or onStop closes it.
            waitingDlg = DialogHelper.getWaitDialog(getActivity(),
                    "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (reqType == REQUEST_LASTPAGE) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("maxNum", "" + count);
            params.put("orgId", getQueryOrgId());
            params.put("status", status);
            params.put("accessToken", AppHelper.getAccessToken());
            params.put("startNo", "" + (curPageIdx * count));
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_ALLOCATE_LIST,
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
                            // Incremented only on success, so a failed page is asked for again
                            // with the same startNo.
                            curPageIdx++;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // After deleteTaskByStatu and the insert, this reloads every
                                    // row matching deleteStatus through queryAllTask, not just one
                                    // page.
                                    taskDao.deleteTaskByStatu(deleteStatus);
                                    parseInsertJsonData(response);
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
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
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
        return new DistributionAdapter(getActivity());
    }

    @Override
    protected long getItemCreateTime(WorkGroupTaskBean item) {
        // A null item yields 0.
        return item != null ? item.getCreateTime() : 0;
    }

    @Override
    protected long getItemModifyTime(WorkGroupTaskBean item) {
        return item != null ? item.getModifyTime() : 0;
    }

    /**
     * 获取任务查询的部门ID
     */
    private String getQueryOrgId() {
        // Example: for role "teamWorker" or "opworker" the request sends an empty orgId; for any
        // other role, or no stored role, it sends the stored user_org_id.
        String roleCode = AppHelper.getKeyValue("user_role_code");
        String ret = "";
        if ("teamWorker".equals(roleCode)
                || "opworker".equals(roleCode)) {
            ret = "";
        } else {
            ret = AppHelper.getKeyValue("user_org_id");
        }
        return ret;
    }

    /**
     * Expects {"response": {"workList": [...]}}; if either level is missing or the array is empty,
     * nothing is stored. Each element becomes a row through parseJsonObj, and null elements are
     * skipped. This runs on the request's background thread.
     */
    private void parseInsertJsonData(JSONObject response) {
        if (response != null) {
            JSONObject dataObj = response.optJSONObject("response");
            if (dataObj != null) {
                JSONArray taskArray = dataObj.optJSONArray("workList");
                if (taskArray != null && taskArray.length() > 0) {
                    int len = taskArray.length();
                    for (int i = 0; i < len; i++) {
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
     * Maps server keys to table columns. Missing keys give optString's "", 0 from optLong and
     * optInt, and NaN from optDouble. Any exception turns the row into null, which
     * parseInsertJsonData skips.
     */
    public ContentValues parseJsonObj(JSONObject taskObj) {
        if (taskObj == null) {
            return null;
        }
        ContentValues val = null;
        try {
            val = new ContentValues();
            val.put("work_id", taskObj.optString("id"));
            val.put("work_sheet_no", taskObj.optString("workNo"));
            val.put("work_no_type", taskObj.optString("ticketType"));
            val.put("charge_uid", taskObj.optString("workerUid"));
            val.put("charge_name", taskObj.optString("workerName"));
            val.put("orgId", taskObj.optString("orgId"));
            val.put("workAreaName", taskObj.optString("workAreaName"));
            val.put("teamName", taskObj.optString("teamName"));
            val.put("city_org_id", taskObj.optString("cityId"));
            val.put("city_org_name", taskObj.optString("cityName"));
            val.put("county_org_id", taskObj.optString("countyId"));
            val.put("county_org_name", taskObj.optString("countyName"));
            val.put("address", taskObj.optString("content"));
            val.put("plan_begin_date", taskObj.optLong("planStartTime"));
            val.put("plan_end_date", taskObj.optLong("planEndTime"));
            val.put("begin_date", taskObj.optLong("factStartTime"));
            val.put("end_date", taskObj.optLong("factEndTime"));
            val.put("begin_geo", taskObj.optString("startCoordinate"));
            val.put("end_geo", taskObj.optString("endCoordinate"));
            val.put("latest_begin_date", taskObj.optLong("lastStartTime"));
            val.put("latest_end_date", taskObj.optLong("lastStopTime"));
            val.put("latest_begin_geo", taskObj.optString("lastStartCoordinate"));
            val.put("latest_end_geo", taskObj.optString("lastStopCoordinate"));
            val.put("work_duration", taskObj.optLong("duration"));
            val.put("max_distance", taskObj.optDouble("maxDistance"));
            val.put("status", taskObj.optInt("status"));
            val.put("create_time", taskObj.optLong("createTime"));
            val.put("modify_time", taskObj.optLong("modifyTime"));
            val.put("files", taskObj.optString("files"));
            val.put("devices", taskObj.optString("deviceWorkRels"));
            val.put("inspect_faces", taskObj.optString("inspectFaces"));
            val.put("inside_status", taskObj.optString("insideStatus"));
            val.put("source", taskObj.optInt("source"));
            val.put("place", taskObj.optString("place"));
            val.put("team_workers", taskObj.optString("teamWorkers"));
            val.put("risk_level", taskObj.optString("riskLevel"));
            val.put("power_off", taskObj.optString("poweroff"));
        } catch (Exception e) {
            val = null;
            LogUtil.e("", e);
        }
        return val;
    }

    /**
     * 接收状态监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WorkerEvent event) {
        // Only event type 1 reloads the list; other types are ignored.
        if (event.getType() == 1) {
            refreshData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onActivityCreated, so the destroyed fragment no longer
        // receives events.
        EventBus.getDefault().unregister(this);//反注册
    }

}
