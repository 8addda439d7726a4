/*
 * Shows a paged list of field work tasks for a supervisor, backed by POST requests whose endpoint
 * and parameters depend on how the screen was opened. The fromType extra picks one of three query
 * shapes. A typed search pages through a separate endpoint until the next full refresh. A
 * drop-down filter panel walks an organization chain (province, city, county, work area, team) by
 * fetching each level's children, and it collects status, risk, ticket, part, device and
 * supervision filters into fields that the next refresh reads. Network callbacks parse results on
 * a worker thread and hand them to the base class's mHandler, with the request type as the message
 * code.
 */
package com.evtevia.jysoft.powermonitor.activity.superviseManage;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.ConditionDialog;
import com.evtevia.jysoft.powermonitor.adapter.SupervisorWorkListAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewActivity;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.ConditionBean;
import com.evtevia.jysoft.powermonitor.bean.CoordinateBean;
import com.evtevia.jysoft.powermonitor.bean.OrganizationBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.component.BaseListDialog;
import com.evtevia.jysoft.powermonitor.database.OrganizationDao;
import com.evtevia.jysoft.powermonitor.util.StringUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneWorkActivity extends RefreshListViewActivity<WorkGroupTaskBean> implements View.OnClickListener {
    /**
     * Local organization lookups, used only by initOrgData to resolve the user's own org and the
     * org ids passed in by the launching screen.
     */
    private OrganizationDao orgDao = new OrganizationDao(AppApplication.getContext());

    /**
     * Holds only the most recently shown wait dialog; dismissWaitingDlg nulls it, so a second
     * dismiss from another callback does nothing.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Count of normal list pages loaded since the last full refresh; requestData multiplies it by
     * the page size to get startNo, and only a successful response increments it.
     */
    private int curPageIdx = 0;
    /**
     * Count of search result pages loaded; zero means no search is active, and requestData uses a
     * non-zero value to route load-more calls to searchWork instead of the normal list.
     */
    private int searchIdx = 0;
    /**
     * Display labels for the chosen filters, kept so a newly built popup can show the last choice
     * instead of the default first entry.
     */
    private String statusValue = "";
    private String partValue = "";
    private String equipValue = "";
    private String ticketValue = "";
    private String riskValue = "";
    /**
     * Organization filter sent as orgId on list requests; the confirm button overwrites it with
     * chooseId.
     */
    private String orgId = "";
    /**
     * Comma-joined status codes sent as the status parameter; it starts with the same string as
     * the "全部" entry of getStatusList, so the default and "all" mean the same query.
     */
    private String statusStr = "1,2,3,7,5,4";
    /**
     * When true, the next getPopData call skips its wait dialog; getPopData sets it false after
     * every call and resetData sets it true again.
     */
    private boolean isFirst = true;
    /**
     * Filter keys sent as source, bzxz and deviceFlag in the fromType 0 and 1 queries; an empty
     * string is the key of each list's "全部" entry.
     */
    private String ticketType = "";
    private String bzxz = "";
    private String deviceFlag = "";
    /**
     * Org id picked in the popup; every level that displays or selects an org overwrites it, so
     * the last write, normally the deepest level, wins when confirm copies it into orgId.
     */
    private String chooseId = "";
    /**
     * The user's own org id; searches are scoped to it rather than to the filter's orgId.
     */
    private String searchOrgId = "";
    /**
     * Risk level key sent as riskLevel; fromType 1 preloads it from the launching intent.
     */
    private String riskLevel = "";
    /**
     * Request parameter name that carries the search text; the search-condition dialog replaces it
     * with the chosen entry's key, and the default matches the first entry of getSearchList.
     */
    private String searchCondition = "workNo";
    /**
     * Supervision filter key, sent under the parameter name sfbdc.
     */
    private String supervisionKey = "";
    /**
     * Endpoint for the current list request, chosen from fromType just before each request is
     * built.
     */
    private String url="";
    /**
     * Timestamp captured on each full refresh and resent on later pages, so every page of one
     * listing carries the same timestamp value.
     */
    private long currentTime;
    private static final String FROMTYPE = "fromType";
    /**
     * Query mode read from the intent in initOrgData: 0 when the extra is absent, 1 for the
     * org-and-risk launch, and 3 for the org-and-time-range launch; case 2 reads only a time
     * range.
     */
    private int fromType=0;

    /**
     * Opens the screen with no extras, so fromType stays 0 and the list is filtered by the org
     * looked up with code "01".
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, SceneWorkActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens the screen in mode 1 for one org and one risk key; initOrgData then also narrows
     * statusStr and preselects the org chain.
     */
    public static void getInstance(Context context, String orgId, String risk) {
        Intent intent = new Intent(context, SceneWorkActivity.class);
        intent.putExtra("orgId", orgId);
        intent.putExtra(FROMTYPE, 1);
        intent.putExtra("risk", risk);
        context.startActivity(intent);
    }

    /**
     * Opens the screen in mode 3 for one org over a start and end time, which are passed through
     * unchanged as request parameters.
     */
    public static void getInstance(Context context, String orgId, String startTime, String endTime) {
        Intent intent = new Intent(context, SceneWorkActivity.class);
        intent.putExtra("orgId", orgId);
        intent.putExtra(FROMTYPE, 3);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        context.startActivity(intent);
    }

    @Override
    protected void initView() {
        // Marks the user role as supervisor while this screen is open; the navigation click and
        // onDestroy both write an empty value back.
        AppHelper.saveKeyValue("user_role_code", "supervisor");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("现场作业");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow clears the saved role before finishing, so the role is reset even before
        // onDestroy runs.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveKeyValue("user_role_code", "");
                finish();
            }
        });
        et_search = (EditText) findViewById(R.id.search_edit_id);
        // Only shows or hides the clear button; typing does not start a search, which runs only
        // when the search text view is tapped.
        et_search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    delete_btn.setVisibility(View.VISIBLE);
                } else {
                    delete_btn.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

        });
        delete_btn = (ImageView) findViewById(R.id.iv_clear_search);
        View tvSearch=findViewById(R.id.tv_search);
        // Resetting searchIdx makes searchWork fetch the first result page, so a new search always
        // starts from startNo 0.
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchIdx=0;
                searchWork(et_search.getText().toString());
            }
        });
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_search.setText("");
            }
        });
        View tvTick = findViewById(R.id.ll_search_condition);
        tvSearchCondition = (TextView) findViewById(R.id.tv_search_condition);
        tvSearchCondition.setText(getResources().getString(R.string.search_work_no));
        // Picking a condition changes only the parameter name and the hint; the current text is
        // not searched again until the search view is tapped.
        tvTick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConditionDialog.getInstance(SceneWorkActivity.this, getSearchList()
                        , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                            @Override
                            public void itemClick(int position, ConditionBean conditionBean, View view) {
                                et_search.setHint(conditionBean.getValue()+"模糊查询");
                                searchCondition = conditionBean.getKey();
                                tvSearchCondition.setText(conditionBean.getValue());
                            }
                        }).show();
            }
        });
        appbar = findViewById(R.id.appbar);
        // The filter button lives in a custom action view that onCreateOptionsMenu installs, so it
        // has to be inflated here, before the menu is created.
        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        TextView changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setVisibility(View.VISIBLE);
        changeStatusBtn.setText("筛选");
        changeStatusBtn.setOnClickListener(this);
        // The first listing is requested here, after the views the callbacks touch have been
        // bound.
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
    }

    /**
     * The org fields must be resolved before the request, because requestData reads fromType,
     * orgId and the time range directly from fields.
     */
    private void initData() {
        initOrgData();
        requestData(1, 0, getPageCount());
    }

    private String startTime = "";
    private String endTime = "";

    /**
     * Fills the query fields from the launching intent and the local org table, and prefills the
     * popup's org beans in modes 1 and 3.
     */
    private void initOrgData() {
        String selfOrgCode = AppHelper.getKeyValue("user_org_code");
        try {
            OrganizationBean orgBean = orgDao.getOrgByCode(selfOrgCode);
            // Searches use the user's own org, read from the saved "user_org_code", and not the
            // filter org.
            searchOrgId = orgBean.getId();
            // fromType is read only after the first lookup succeeds; if that lookup throws, the
            // catch leaves fromType, orgId and the other fields at their previous values.
            fromType = getIntent().getIntExtra(FROMTYPE, 0);
            switch (fromType){
                // With no mode extra, the list is filtered by the org found with the fixed code
                // "01".
                case 0:
                    OrganizationBean provinceOrg = orgDao.getOrgByCode("01");
                    orgId = provinceOrg.getId();
                    break;
                // Mode 1 takes orgId and the risk key from the intent, and turns the key into a
                // label through AppHelper so the popup can show it.
                case 1:
                    String orgId = getIntent().getStringExtra("orgId");
                    String risk = getIntent().getStringExtra("risk");
                    this.orgId = orgId;
                    this.riskLevel = risk;
                    riskValue = AppHelper.getRiskLevel(SceneWorkActivity.this,risk);
                    // Mode 1 narrows the status filter to three codes instead of the default six.
                    statusStr = "1,2,3";
                    OrganizationBean org = orgDao.getOrgById(orgId);
                    String code = org.getCode();
                    // The code's length decides where the org goes: a 4-character code fills
                    // cityBean, a 6-character code fills countyBean plus its parent as cityBean,
                    // and any other length fills neither, leaving only orgId set.
                    if (code.length() == 4) {
                        OrganizationBean pOrg = orgDao.getOrgByCode("01");
                        provinceBean = new ConditionBean(pOrg.getCode(), pOrg.getName(), pOrg.getId());
                        provinceEnable = provinceBean == null;
                        cityBean = new ConditionBean(org.getCode(), org.getName(), org.getId());
                    } else if (code.length() == 6) {
                        OrganizationBean pOrg = orgDao.getOrgByCode("01");
                        provinceBean = new ConditionBean(pOrg.getCode(), pOrg.getName(), pOrg.getId());
                        provinceEnable = provinceBean == null;
                        countyBean = new ConditionBean(org.getCode(), org.getName(), org.getId());
                        // The parent is looked up by id so that the city row of the popup shows
                        // the county's own parent.
                        OrganizationBean cityOrgBean=orgDao.getOrgById(org.getParentId());
                        cityBean = new ConditionBean(cityOrgBean.getCode(), cityOrgBean.getName(), cityOrgBean.getId());
                    }
                    break;
                // Mode 2 reads only the time range; orgId keeps its initial empty value, and the
                // request for this mode sends no orgId.
                case 2:

                    startTime = getIntent().getStringExtra("startTime");
                    endTime = getIntent().getStringExtra("endTime");

                    break;
                // Mode 3 repeats the mode 1 org handling, without the risk and status changes, and
                // then stores the time range.
                case 3:
                    String orgI = getIntent().getStringExtra("orgId");
                    this.orgId = orgI;
                    OrganizationBean orgData = orgDao.getOrgById(orgI);
                    String codeData = orgData.getCode();
                    if (codeData.length() == 4) {
                        OrganizationBean pOrg = orgDao.getOrgByCode("01");
                        provinceBean = new ConditionBean(pOrg.getCode(), pOrg.getName(), pOrg.getId());
                        provinceEnable = provinceBean == null;
                        cityBean = new ConditionBean(orgData.getCode(), orgData.getName(), orgData.getId());
                    } else if (codeData.length() == 6) {
                        OrganizationBean pOrg = orgDao.getOrgByCode("01");
                        provinceBean = new ConditionBean(pOrg.getCode(), pOrg.getName(), pOrg.getId());
                        provinceEnable = provinceBean == null;
                        countyBean = new ConditionBean(orgData.getCode(), orgData.getName(), orgData.getId());
                        OrganizationBean cityOrgBean=orgDao.getOrgById(orgData.getParentId());
                        cityBean = new ConditionBean(cityOrgBean.getCode(), cityOrgBean.getName(), cityOrgBean.getId());
                    }
                    startTime = getIntent().getStringExtra("startTime");
                    endTime = getIntent().getStringExtra("endTime");
                    break;
            }
        } catch (Exception e) {
            // Any exception, for example a lookup that finds no org, is only logged, and the
            // statements after the failing one in the switch are skipped.
            LogUtil.e("", e);
        }
    }

    /**
     * Runs a fuzzy search on the field named by searchCondition and pages by searchIdx; it is
     * reached from the search tap and from load-more while searchIdx is above zero.
     */
    private void searchWork(String searchText) {
        // The first page of a search replaces the list; later pages are appended to it.
        final int reqType = searchIdx == 0 ? 1 : 2;
        // With empty text no request is sent; the base finish hook runs and both load-state fields
        // go back to 0, so a load-more that landed here ends without waiting for a response.
        if (StringUtils.isEmpty(searchText)){
            ToastUtil.showToast("请输入查询内容");
            executeOnLoadFinish();
            loadLatestState = 0;
            loadMoreState = 0;
            return;
        }
        // Page size is fixed at 20 here, the same value getPageCount returns for the normal list.
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put(searchCondition, searchText);
        params.put("maxNum", "20");
        params.put("orgId", searchOrgId);
        // startNo counts rows, not pages: with searchIdx 2 it sends "40", the offset of the third
        // page.
        params.put("startNo", "" + searchIdx * 20);
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SEARCH_WORK,
                new VolleyJSONObjectListener(SceneWorkActivity.this, true) {

                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                        // Failures post what -1 with the request type in arg1, so the handler can
                        // tell which kind of load failed.
                        Message msg = mHandler.obtainMessage(-1);
                        msg.arg1 = reqType;
                        msg.sendToTarget();
                    }

                    @Override
                    public void success(JSONObject response) {
                        // searchIdx advances only on success, so after a failure the next
                        // load-more asks for the same offset again.
                        searchIdx++;
                        dismissWaitingDlg();
                        // JSON parsing runs off the main thread and the result is posted to
                        // mHandler with the request type as the message code; a null response
                        // gives a null list.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<WorkGroupTaskBean> latestTasks = parseJsonData(response);
                                Message msg = mHandler.obtainMessage(reqType);
                                msg.obj = latestTasks;
                                msg.sendToTarget();

                            }
                        }).start();
                    }
                }, new VolleyStrErrorListener(SceneWorkActivity.this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
                Message msg = mHandler.obtainMessage(-1);
                msg.arg1 = reqType;
                msg.sendToTarget();
            }
        }, params);
        // Caching is off so every page and search reflects current server data.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        // The dialog is shown after the request is queued, and it cannot be cancelled, so the user
        // waits until a callback dismisses it.
        waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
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
        return R.layout.layout_scene_work;
    }

    /**
     * reqType 1 rebuilds the listing from offset 0 with a wait dialog; reqType 2 continues the
     * active search if one is running, or else fetches the next normal page with no dialog.
     */
    @Override
    protected void requestData(final int reqType, long modifyTime, int count) {
        // A full refresh resets both counters, which also ends any active search, so the next
        // load-more pages the normal list again.
        if (reqType == 1) {
            curPageIdx = 0;
            searchIdx = 0;
            Map<String, String> params = new HashMap<>();
            // Modes 0 and 1 send the full filter set, mode 2 sends only the paging and time range,
            // and mode 3 adds orgId and timeFlag to the mode 2 parameters.
            switch (fromType){
                case 0:case 1:
                    // A new timestamp is taken only on a full refresh; the reqType 2 branch reuses
                    // it.
                    currentTime=System.currentTimeMillis();
                    params.put("timestamp", currentTime+"");
                    params.put("type", "2");
                    params.put("maxNum", "" + count);
                    // curPageIdx was just set to 0, so the first page always starts at offset 0.
                    params.put("startNo", "" + curPageIdx * count);
                    params.put("orgId", orgId);
                    params.put("status", statusStr);
                    params.put("subCompanyFlg", "1");
                    params.put("bzxz", bzxz);
                    params.put("deviceFlag", deviceFlag);
                    params.put("source", ticketType);
                    params.put("riskLevel", riskLevel);
                    params.put("sfbdc", supervisionKey);
                    params.put("accessToken", AppHelper.getAccessToken());
                    break;
                case 2:
                    params.put("maxNum", "" + count);
                    params.put("startNo", "" + curPageIdx * count);
                    params.put("startTime", startTime);
                    params.put("endTime", endTime);
                    params.put("accessToken", AppHelper.getAccessToken());
                    break;
                case 3:
                    params.put("maxNum", "" + count);
                    params.put("startNo", "" + curPageIdx * count);
                    params.put("startTime", startTime);
                    params.put("endTime", endTime);
                    params.put("orgId", orgId);
                    params.put("timeFlag", "1");
                    params.put("accessToken", AppHelper.getAccessToken());
                    break;
            }

            // Mode 0 uses the general task endpoint, mode 1 the risky-works list, and modes 2 and
            // 3 share the statistics list endpoint.
            switch (fromType) {
                case 0:
                    url=Constants.SERVICE_FIND_WORK_TASK;
                    break;
                case 1:
                    url=Constants.SERVICE_FIND_RISKY_WORKS_LIST;
                    break;
                case 2:
                case 3:
                    url=Constants.SERVICE_FIND_RISK_WORKS_STATISTICS_LIST;
                    break;
            }
            CustomPostRequest newsReq = new CustomPostRequest(url,
                    new VolleyJSONObjectListener(SceneWorkActivity.this, true) {

                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                            Message msg = mHandler.obtainMessage(-1);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(JSONObject response) {
                            dismissWaitingDlg();
                            // Incremented on success before parsing, so the next load-more asks
                            // for offset curPageIdx * count, for example 1 * 20 = 20 after the
                            // first page.
                            curPageIdx++;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<WorkGroupTaskBean> latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();

                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(SceneWorkActivity.this, true) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    dismissWaitingDlg();
                    Message msg = mHandler.obtainMessage(-1);
                    msg.arg1 = reqType;
                    msg.sendToTarget();
                }
            }, params);
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
            waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (reqType == 2 && searchIdx > 0) {
            searchWork(et_search.getText().toString());
        } else if (reqType == 2) {
            Map<String, String> params = new HashMap<>();
            switch (fromType){
                case 0:case 1:
                    // Resending the timestamp from the last full refresh keeps all pages of one
                    // listing on the same timestamp value.
                    params.put("timestamp", currentTime+"");
                    params.put("type", "2");
                    params.put("maxNum", "" + count);
                    params.put("startNo", "" + curPageIdx * count);
                    params.put("orgId", orgId);
                    params.put("status", statusStr);
                    params.put("subCompanyFlg", "1");
                    params.put("bzxz", bzxz);
                    params.put("deviceFlag", deviceFlag);
                    params.put("source", ticketType);
                    params.put("riskLevel", riskLevel);
                    params.put("sfbdc", supervisionKey);
                    params.put("accessToken", AppHelper.getAccessToken());
                    break;
                case 2:
                    params.put("maxNum", "" + count);
                    params.put("startNo", "" + curPageIdx * count);
                    params.put("startTime", startTime);
                    params.put("endTime", endTime);
                    params.put("accessToken", AppHelper.getAccessToken());
                    break;
                case 3:
                    params.put("maxNum", "" + count);
                    params.put("startNo", "" + curPageIdx * count);
                    params.put("startTime", startTime);
                    params.put("endTime", endTime);
                    params.put("orgId", orgId);
                    params.put("timeFlag", "1");
                    params.put("accessToken", AppHelper.getAccessToken());
                    break;
            }
            switch (fromType) {
                case 0:
                    url=Constants.SERVICE_FIND_WORK_TASK;
                    break;
                case 1:
                    url=Constants.SERVICE_FIND_RISKY_WORKS_LIST;
                    break;
                case 2:
                case 3:
                    url=Constants.SERVICE_FIND_RISK_WORKS_STATISTICS_LIST;
                    break;
            }
            CustomPostRequest newsReq = new CustomPostRequest(url,
                    new VolleyJSONObjectListener(SceneWorkActivity.this, true) {

                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                            Message msg = mHandler.obtainMessage(-1);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(JSONObject response) {
                            dismissWaitingDlg();
                            curPageIdx++;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<WorkGroupTaskBean> latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();

                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(SceneWorkActivity.this, true) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    dismissWaitingDlg();
                    Message msg = mHandler.obtainMessage(-1);
                    msg.arg1 = reqType;
                    msg.sendToTarget();
                }
            }, params);
            newsReq.setShouldCache(false);
            // Unlike a full refresh, no wait dialog is shown for a next page, although the
            // callbacks still call dismissWaitingDlg, which does nothing when waitingDlg is null.
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        }
    }

    /**
     * Nulling the field lets several callbacks call this without dismissing the same dialog twice.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Page size passed as count to requestData, and so used both as maxNum and as the multiplier
     * for startNo.
     */
    @Override
    protected int getPageCount() {
        return 20;
    }

    @Override
    protected ListBaseAdapter<WorkGroupTaskBean> createListViewAdapter() {
        SupervisorWorkListAdapter adapter = new SupervisorWorkListAdapter(SceneWorkActivity.this);
        return adapter;
    }

    /**
     * A null item yields 0 instead of throwing; the same holds for the modify time below.
     */
    @Override
    protected long getItemCreateTime(WorkGroupTaskBean item) {
        return item != null ? item.getCreateTime() : 0;
    }

    @Override
    protected long getItemModifyTime(WorkGroupTaskBean item) {
        return item != null ? item.getModifyTime() : 0;
    }

    /**
     * Search views bound in initView; they are package-visible rather than private.
     */
    EditText et_search;
    private TextView tvSearchCondition;
    ImageView delete_btn;
    private View appbar;
    private View actionView;

    /**
     * Views inside the filter popup; each showPopWindow call rebinds them to the views of a newly
     * inflated popup.
     */
    private TextView tvEquip;
    private TextView tvIsSupervision;
    private TextView tvCounty;
    private TextView tvTeam;
    private TextView tvProvince;
    private TextView tvCity;
    private TextView tvWorkAre;
    private TextView tvStatus;
    private TextView tvTicket;
    private TextView tvPart;
    private TextView tvRiskLevel;
    /**
     * Current org pick per level; null means no specific org at that level, so the popup shows
     * "全部".
     */
    private ConditionBean provinceBean;
    private ConditionBean cityBean;
    private ConditionBean countyBean;
    private ConditionBean workAreBean;
    private ConditionBean teamBean;
    /**
     * Child orgs fetched for each level; each holds a leading "全部" entry when the parent has more
     * than one child.
     */
    private List<ConditionBean> provinceList;
    private List<ConditionBean> cityList;
    private View llProvince, llCity, llCounty, llWorkAre, llTeam;
    /**
     * Whether each org row stays clickable when the popup is rebuilt; parseInitData sets them, and
     * a level fixed by the server is stored as false.
     */
    private boolean provinceEnable, cityEnable, countyEnable, workAreEnable, teamEnable;
    private List<ConditionBean> countyList;
    private List<ConditionBean> workAreList;
    private List<ConditionBean> teamList;

    /**
     * Search fields offered in the condition dialog; each key is sent as the parameter name that
     * carries the search text.
     */
    private List<ConditionBean> getSearchList() {
        List<ConditionBean> equipList = new ArrayList<>();
        equipList.add(new ConditionBean("workNo",getResources().getString(R.string.search_work_no)));
        equipList.add(new ConditionBean("content",getResources().getString(R.string.search_content)));
        equipList.add(new ConditionBean("place",getResources().getString(R.string.search_place)));
        equipList.add(new ConditionBean("workerName",getResources().getString(R.string.search_worker_name)));
        return equipList;
    }

    /**
     * Device filter; the key goes into deviceFlag, and "" for "全部" leaves the filter empty.
     */
    private List<ConditionBean> getEquipList() {
        List<ConditionBean> equipList = new ArrayList<>();
        equipList.add(new ConditionBean("", "全部"));
        equipList.add(new ConditionBean("1", getResources().getString(R.string.scene_work_yes)));
        equipList.add(new ConditionBean("0", getResources().getString(R.string.scene_work_no)));
        return equipList;
    }

    /**
     * Supervision filter; the key goes into supervisionKey, which is sent as sfbdc.
     */
    private List<ConditionBean> getSupervisionList() {
        List<ConditionBean> equipList = new ArrayList<>();
        equipList.add(new ConditionBean("", "全部"));
        equipList.add(new ConditionBean("2", getResources().getString(R.string.supervision_no)));
        equipList.add(new ConditionBean("1", getResources().getString(R.string.supervision_yes)));
        return equipList;
    }

    /**
     * Part filter; the key goes into bzxz.
     */
    private List<ConditionBean> getPartList() {
        List<ConditionBean> partList = new ArrayList<>();
        partList.add(new ConditionBean("", "全部"));
        partList.add(new ConditionBean("001", getResources().getString(R.string.scene_work_in)));
        partList.add(new ConditionBean("002", getResources().getString(R.string.scene_work_out)));
        partList.add(new ConditionBean("000", getResources().getString(R.string.scene_work_other)));
        return partList;
    }

    /**
     * Status filter; the "全部" key is the full comma-joined list, so choosing it restores the
     * default status set rather than sending an empty value.
     */
    private List<ConditionBean> getStatusList() {
        List<ConditionBean> statusList = new ArrayList<>();
        String statusStr = "1,2,3,7,5,4";
        statusList.add(new ConditionBean("" + statusStr, "全部"));
        statusList.add(new ConditionBean("1", getResources().getString(R.string.workgroup_task_status_plan)));
        statusList.add(new ConditionBean("2", getResources().getString(R.string.workgroup_task_status_begin)));
        statusList.add(new ConditionBean("3", getResources().getString(R.string.workgroup_task_status_end)));
        statusList.add(new ConditionBean("4", getResources().getString(R.string.workgroup_task_status_complete)));
        statusList.add(new ConditionBean("5", getResources().getString(R.string.workgroup_task_status_checked)));
        return statusList;
    }

    /**
     * Ticket source filter; the key goes into ticketType, which is sent as source.
     */
    private List<ConditionBean> getTicketType() {
        List<ConditionBean> equipList = new ArrayList<>();
        equipList.add(new ConditionBean("", "全部"));
        equipList.add(new ConditionBean("1", getResources().getString(R.string.ticket_source_neiwang)));
        equipList.add(new ConditionBean("2", getResources().getString(R.string.ticket_source_jijian)));
        equipList.add(new ConditionBean("3", getResources().getString(R.string.ticket_source_linshi)));
        equipList.add(new ConditionBean("4", getResources().getString(R.string.ticket_source_peiwang)));
        return equipList;
    }

    /**
     * Risk filter; the key goes into riskLevel and the label into riskValue.
     */
    private List<ConditionBean> getRiskLevel() {
        List<ConditionBean> equipList = new ArrayList<>();
        equipList.add(new ConditionBean("", "全部"));
        equipList.add(new ConditionBean("01", getResources().getString(R.string.risk_level_one)));
        equipList.add(new ConditionBean("02", getResources().getString(R.string.risk_level_two)));
        equipList.add(new ConditionBean("03", getResources().getString(R.string.risk_level_three)));
        equipList.add(new ConditionBean("04", getResources().getString(R.string.risk_level_four)));
        equipList.add(new ConditionBean("05", getResources().getString(R.string.risk_level_five)));
        equipList.add(new ConditionBean("06", getResources().getString(R.string.risk_level_six)));
        return equipList;
    }

    /**
     * The single menu item only hosts actionView, whose filter button uses this activity as its
     * click listener.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Handles the filter button and every row of the filter popup; rows are bound to this listener
     * in showPopWindow.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_status:
                goToDistribution();
                break;
            case R.id.ll_province:
                // The province dialog opens only once provinceList has entries, which only the
                // type 0 branch of parseJsonData creates.
                if (provinceList != null && provinceList.size() > 0) {
                    ConditionDialog.getInstance(SceneWorkActivity.this, provinceList
                            , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                                @Override
                                public void itemClick(int position, ConditionBean conditionBean, View view) {
                                    tvProvince.setText(conditionBean.getValue());
                                    chooseId = conditionBean.getId();
                                }
                            }).show();
                }
                break;
            case R.id.ll_city:
                // An empty cityList means the children have not been fetched yet, so the tap loads
                // them from provinceBean instead, and the user must tap again to see the dialog.
                if (cityList != null && cityList.size() > 0) {
                    ConditionDialog.getInstance(SceneWorkActivity.this, cityList
                            , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                                @Override
                                public void itemClick(int position, ConditionBean conditionBean, View view) {
                                    tvCity.setText(conditionBean.getValue());
                                    chooseId = conditionBean.getId();
                                    // Position 0 is the "全部" entry carrying the parent's id, so it
                                    // clears cityBean while chooseId still points at the province.
                                    cityBean = position != 0 ? conditionBean : null;
                                    if (position!=0) {
                                        getPopData(conditionBean, 2);
                                    }
                                    // A new city invalidates every lower pick, so county, work
                                    // area and team are cleared and must be fetched again.
                                    resetCountyData();
                                    resetWorkAreData();
                                    resetTeamData();
                                }
                            }).show();
                } else {
                    if (provinceBean != null) {
                        getPopData(provinceBean, 1);
                    }
                }
                break;
            case R.id.ll_county:
                if (countyList != null && countyList.size() > 0) {
                    ConditionDialog.getInstance(SceneWorkActivity.this, countyList
                            , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                                @Override
                                public void itemClick(int position, ConditionBean conditionBean, View view) {
                                    tvCounty.setText(conditionBean.getValue());
                                    chooseId = conditionBean.getId();
                                    countyBean = position != 0 ? conditionBean : null;
                                    if (position!=0) {
                                        getPopData(conditionBean, 3);
                                    }
                                    resetWorkAreData();
                                    resetTeamData();
                                }
                            }).show();
                } else {
                    // Each lower level needs its parent bean to fetch its list; without one the
                    // user is told to choose the level above first.
                    if (cityBean != null) {
                        getPopData(cityBean, 2);
                    } else {
                        ToastUtil.showToast("请先选择上一级组织机构");
                    }
                }
                break;
            case R.id.ll_work_are:
                if (workAreList != null && workAreList.size() > 0) {
                    ConditionDialog.getInstance(SceneWorkActivity.this, workAreList
                            , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                                @Override
                                public void itemClick(int position, ConditionBean conditionBean, View view) {
                                    tvWorkAre.setText(conditionBean.getValue());
                                    chooseId = conditionBean.getId();
                                    workAreBean = position != 0 ? conditionBean : null;
                                    if (position!=0) {
                                        getPopData(conditionBean, 4);
                                    }
                                    resetTeamData();
                                }
                            }).show();
                } else {
                    if (countyBean != null) {
                        getPopData(countyBean, 3);
                    } else {
                        ToastUtil.showToast("请先选择上一级组织机构");
                    }
                }
                break;
            case R.id.ll_team:
                if (teamList != null && teamList.size() > 0) {
                    ConditionDialog.getInstance(SceneWorkActivity.this, teamList
                            , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                                @Override
                                public void itemClick(int position, ConditionBean conditionBean, View view) {
                                    tvTeam.setText(conditionBean.getValue());
                                    chooseId = conditionBean.getId();
                                    // Team is the last level, so nothing below it is fetched;
                                    // unlike the upper levels, position 0 is kept here as
                                    // teamBean.
                                    teamBean = conditionBean;
                                }
                            }).show();
                } else {
                    if (workAreBean != null) {
                        getPopData(workAreBean, 4);
                    } else {
                        ToastUtil.showToast("请先选择上一级组织机构");
                    }
                }
                break;
            case R.id.ll_status:
                ConditionDialog.getInstance(SceneWorkActivity.this, getStatusList()
                        , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                            @Override
                            public void itemClick(int position, ConditionBean conditionBean, View view) {
                                tvStatus.setText(conditionBean.getValue());
                                // Picks are written to the query fields at once, so they apply to
                                // the next refresh even if the popup is later cancelled.
                                statusStr = conditionBean.getKey();
                                statusValue = conditionBean.getValue();
                            }
                        }).show();
                break;
            case R.id.ll_risk_level:
                ConditionDialog.getInstance(SceneWorkActivity.this, getRiskLevel()
                        , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                            @Override
                            public void itemClick(int position, ConditionBean conditionBean, View view) {
                                tvRiskLevel.setText(conditionBean.getValue());
                                riskValue = conditionBean.getValue();
                                riskLevel = conditionBean.getKey();
                            }
                        }).show();
                break;
            case R.id.ll_is_supervision:
                ConditionDialog.getInstance(SceneWorkActivity.this, getSupervisionList()
                        , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                            @Override
                            public void itemClick(int position, ConditionBean conditionBean, View view) {
                                tvIsSupervision.setText(conditionBean.getValue());
                                supervisionKey = conditionBean.getKey();
                                isSupervisionValue = conditionBean.getValue();
                            }
                        }).show();
                break;
            case R.id.ll_part:
                ConditionDialog.getInstance(SceneWorkActivity.this, getPartList()
                        , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                            @Override
                            public void itemClick(int position, ConditionBean conditionBean, View view) {
                                tvPart.setText(conditionBean.getValue());
                                partValue = conditionBean.getValue();
                                bzxz = conditionBean.getKey();
                            }
                        }).show();
                break;
            case R.id.ll_equip:
                ConditionDialog.getInstance(SceneWorkActivity.this, getEquipList()
                        , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                            @Override
                            public void itemClick(int position, ConditionBean conditionBean, View view) {
                                tvEquip.setText(conditionBean.getValue());
                                equipValue = conditionBean.getValue();
                                deviceFlag = conditionBean.getKey();
                            }
                        }).show();
                break;
            case R.id.ll_ticket_type:
                ConditionDialog.getInstance(SceneWorkActivity.this, getTicketType()
                        , new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                            @Override
                            public void itemClick(int position, ConditionBean conditionBean, View view) {
                                tvTicket.setText(conditionBean.getValue());
                                ticketValue = conditionBean.getValue();
                                ticketType = conditionBean.getKey();
                            }
                        }).show();
                break;
        }
    }

    /**
     * The popup must be built first because getInitData's callback and the branches below write to
     * the popup views it binds.
     */
    private void goToDistribution() {
        showPopWindow();
        // With no province known, the user's fixed org chain is fetched from the server; otherwise
        // the lower rows are re-enabled.
        if (provinceBean == null) {//省级
            getInitData();
        } else {
            if (countyBean == null) {//市级
                llCounty.setEnabled(true);
                tvCounty.setEnabled(true);
                llWorkAre.setEnabled(true);
                tvWorkAre.setEnabled(true);
                llTeam.setEnabled(true);
                tvTeam.setEnabled(true);
            } else {//县级及以下
                llWorkAre.setEnabled(true);
                tvWorkAre.setEnabled(true);
                llTeam.setEnabled(true);
                tvTeam.setEnabled(true);
            }
        }
    }

    /**
     * Clears every level below city and re-arms isFirst, so the next getPopData call runs without
     * a wait dialog.
     */
    public void resetData() {
        resetCountyData();
        resetWorkAreData();
        resetTeamData();
        isFirst = true;
    }

    /**
     * Each null check matters because the views exist only after showPopWindow has run at least
     * once.
     */
    public void resetCountyData() {
        if (countyList != null) {
            countyList.clear();
        }
        if (llCounty != null) {
            llCounty.setEnabled(true);
        }
        if (tvCounty != null) {
            tvCounty.setEnabled(true);
            tvCounty.setText("全部");
        }
        countyBean = null;
    }

    public void resetWorkAreData() {
        if (workAreList != null) {
            workAreList.clear();
        }
        if (llWorkAre != null) {
            llWorkAre.setEnabled(true);
        }
        if (tvWorkAre != null) {
            tvWorkAre.setEnabled(true);
            tvWorkAre.setText("全部");
        }
        workAreBean = null;
    }

    public void resetTeamData() {
        if (teamList != null) {
            teamList.clear();
        }
        if (llTeam != null) {
            llTeam.setEnabled(true);
        }
        if (tvTeam != null) {
            tvTeam.setEnabled(true);
            tvTeam.setText("全部");
        }
        teamBean = null;
    }

    /**
     * Requests the org chain the server assigns to the current user; parseInitData locks the
     * levels it returns.
     */
    private void getInitData() {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_FIND_INDEX_SUPERVISION_ORGS,
                new VolleyJSONObjectListener(SceneWorkActivity.this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        parseInitData(response);
                    }
                }, new VolleyStrErrorListener(SceneWorkActivity.this, true) {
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

    /**
     * Each level present in the response is shown, locked and made the current pick; because the
     * levels are processed top to bottom, chooseId ends at the deepest level given.
     */
    private void parseInitData(JSONObject response) {
        JSONObject object = response.optJSONObject("response");
        if (object != null) {
            JSONObject provenceObj = object.optJSONObject("provence");
            if (provenceObj != null) {
                llProvince.setEnabled(false);
                tvProvince.setEnabled(false);
                provinceBean = new ConditionBean(provenceObj.optString("orgCode"), provenceObj.optString("orgName"), provenceObj.optString("id"));
                tvProvince.setText(provinceBean.getValue());
                chooseId = provinceBean.getId();
            }
            // A level returned by the server is stored as not enabled, so later popups keep it
            // locked.
            provinceEnable = provenceObj == null;
            JSONObject cityObj = object.optJSONObject("city");
            if (cityObj != null) {
                llCity.setEnabled(false);
                tvCity.setEnabled(false);
                cityBean = new ConditionBean(cityObj.optString("orgCode"), cityObj.optString("orgName"), cityObj.optString("id"));
                tvCity.setText(cityBean.getValue());
                chooseId = cityBean.getId();
            } else {
                llCity.setEnabled(true);
                tvCity.setEnabled(true);
                tvCity.setText("全部");
            }
            cityEnable = cityObj == null;
            JSONObject countyObj = object.optJSONObject("county");
            if (countyObj != null) {
                llCounty.setEnabled(false);
                tvCounty.setEnabled(false);
                countyBean = new ConditionBean(countyObj.optString("orgCode"), countyObj.optString("orgName"), countyObj.optString("id"));
                tvCounty.setText(countyBean.getValue());
                chooseId = countyBean.getId();
            } else {
                llCounty.setEnabled(true);
                tvCounty.setEnabled(true);
                tvCounty.setText("全部");
            }
            countyEnable = countyObj == null;
            JSONObject gongquObj = object.optJSONObject("gongqu");
            if (gongquObj != null) {
                llWorkAre.setEnabled(false);
                tvWorkAre.setEnabled(false);
                workAreBean = new ConditionBean(gongquObj.optString("orgCode"), gongquObj.optString("orgName"), gongquObj.optString("id"));
                tvWorkAre.setText(workAreBean.getValue());
                chooseId = workAreBean.getId();
            } else {
                llWorkAre.setEnabled(true);
                tvWorkAre.setEnabled(true);
                tvWorkAre.setText("全部");
            }
            workAreEnable = gongquObj == null;
            JSONObject banzuObj = object.optJSONObject("banzu");
            if (banzuObj != null) {
                llTeam.setEnabled(false);
                tvTeam.setEnabled(false);
                teamBean = new ConditionBean(banzuObj.optString("orgCode"), banzuObj.optString("orgName"), banzuObj.optString("id"));
                tvTeam.setText(teamBean.getValue());
                chooseId = teamBean.getId();
            } else {
                llTeam.setEnabled(true);
                tvTeam.setEnabled(true);
                tvTeam.setText("全部");
            }
            teamEnable = banzuObj == null;
            // Children are fetched only for the first missing level below a contiguous run of
            // present levels; for example province and city present with county missing fetches
            // the city's children, and province missing fetches nothing.
            if (provenceObj == null || cityObj == null) {
                if (provenceObj != null && cityObj == null) {
                    getPopData(provinceBean, 1);
                }
            } else {
                if (countyObj == null) {
                    getPopData(cityBean, 2);
                } else {
                    if (gongquObj == null) {
                        getPopData(countyBean, 3);
                    } else {
                        if (banzuObj == null) {
                            getPopData(workAreBean, 4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the child orgs of bean by its org code; type tells parseJsonData which level the
     * children fill, from 0 for province up to 4 for team.
     */
    private void getPopData(final ConditionBean bean, final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("orgCode", bean.getKey());
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_FIND_SUPERVISION_ORGS,
                new VolleyJSONObjectListener(SceneWorkActivity.this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        parseJsonData(response, type, bean);
                    }
                }, new VolleyStrErrorListener(SceneWorkActivity.this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        // The first call after isFirst was set runs without a wait dialog; every call then clears
        // the flag.
        if (!isFirst) {
            waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        }
        isFirst = false;
    }

    /**
     * Fills the level list named by type from the response's child orgs, and keeps walking down
     * while a level has exactly one child.
     */
    private void parseJsonData(final JSONObject response, final int type, final ConditionBean bean) {
        JSONArray subSupervisionOrgs = response.optJSONObject("response").optJSONArray("subSupervisionOrgs");
        if (subSupervisionOrgs != null && subSupervisionOrgs.length() > 0) {
            switch (type) {
                // Type 0 fills the province list, shows its first entry, and immediately fetches
                // that province's children as type 1.
                case 0:
                    provinceList = new ArrayList<>();
                    for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                        JSONObject provinceObject = subSupervisionOrgs.optJSONObject(i);
                        provinceList.add(new ConditionBean(provinceObject.optString("orgCode"), provinceObject.optString("orgName"), provinceObject.optString("id")));
                    }
                    tvProvince.setText(provinceList.get(0).getValue());
                    getPopData(provinceList.get(0), 1);
                    break;
                case 1:
                    // With several children the row stays selectable and the user chooses; for
                    // example three cities give a four-entry cityList whose entry 0 is "全部".
                    if (subSupervisionOrgs.length() > 1) {
                        llCity.setEnabled(true);
                        tvCity.setEnabled(true);
                        cityList = new ArrayList<>();
                        // The "全部" entry reuses the parent's code and id, so picking it keeps
                        // filtering by the parent org.
                        cityList.add(new ConditionBean(bean.getKey(), "全部", bean.getId()));
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject cityObject = subSupervisionOrgs.optJSONObject(i);
                            cityList.add(new ConditionBean(cityObject.optString("orgCode"), cityObject.optString("orgName"), cityObject.optString("id")));
                        }
                        tvCity.setText(cityList.get(0).getValue());
                    } else {
                        // A single child needs no choice: the row is locked, the child becomes the
                        // pick and chooseId, and the next level is fetched from it.
                        llCity.setEnabled(false);
                        tvCity.setEnabled(false);
                        cityList = new ArrayList<>();
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject cityObject = subSupervisionOrgs.optJSONObject(i);
                            cityList.add(new ConditionBean(cityObject.optString("orgCode"), cityObject.optString("orgName"), cityObject.optString("id")));
                        }
                        cityBean = cityList.get(0);
                        tvCity.setText(cityBean.getValue());
                        chooseId = cityBean.getId();
                        getPopData(cityBean, 2);
                    }
                    break;
                case 2:
                    if (subSupervisionOrgs.length() > 1) {
                        llCounty.setEnabled(true);
                        tvCounty.setEnabled(true);
                        countyList = new ArrayList<>();
                        countyList.add(new ConditionBean(bean.getKey(), "全部", bean.getId()));
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject countyObject = subSupervisionOrgs.optJSONObject(i);
                            countyList.add(new ConditionBean(countyObject.optString("orgCode"), countyObject.optString("orgName"), countyObject.optString("id")));
                        }
                        tvCounty.setText(countyList.get(0).getValue());
                    } else {
                        llCounty.setEnabled(false);
                        tvCounty.setEnabled(false);
                        countyList = new ArrayList<>();
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject countyObject = subSupervisionOrgs.optJSONObject(i);
                            countyList.add(new ConditionBean(countyObject.optString("orgCode"), countyObject.optString("orgName"), countyObject.optString("id")));
                        }
                        countyBean = countyList.get(0);
                        tvCounty.setText(countyBean.getValue());
                        chooseId = countyBean.getId();
                        getPopData(countyBean, 3);
                    }
                    break;
                case 3:
                    if (subSupervisionOrgs.length() > 1) {
                        llWorkAre.setEnabled(true);
                        tvWorkAre.setEnabled(true);
                        workAreList = new ArrayList<>();
                        workAreList.add(new ConditionBean(bean.getKey(), "全部", bean.getId()));
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject workAreObject = subSupervisionOrgs.optJSONObject(i);
                            workAreList.add(new ConditionBean(workAreObject.optString("orgCode"), workAreObject.optString("orgName"), workAreObject.optString("id")));
                        }
                        tvWorkAre.setText(workAreList.get(0).getValue());
                    } else {
                        llWorkAre.setEnabled(false);
                        tvWorkAre.setEnabled(false);
                        workAreList = new ArrayList<>();
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject workAreObject = subSupervisionOrgs.optJSONObject(i);
                            workAreList.add(new ConditionBean(workAreObject.optString("orgCode"), workAreObject.optString("orgName"), workAreObject.optString("id")));
                        }
                        workAreBean = workAreList.get(0);
                        tvWorkAre.setText(workAreBean.getValue());
                        chooseId = workAreBean.getId();
                        getPopData(workAreBean, 4);
                    }
                    break;
                case 4:
                    if (subSupervisionOrgs.length() > 1) {
                        llTeam.setEnabled(true);
                        tvTeam.setEnabled(true);
                        teamList = new ArrayList<>();
                        teamList.add(new ConditionBean(bean.getKey(), "全部", bean.getId()));
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject teamObject = subSupervisionOrgs.optJSONObject(i);
                            teamList.add(new ConditionBean(teamObject.optString("orgCode"), teamObject.optString("orgName"), teamObject.optString("id")));
                        }
                        tvTeam.setText(teamList.get(0).getValue());
                    } else {
                        llTeam.setEnabled(false);
                        tvTeam.setEnabled(false);
                        teamList = new ArrayList<>();
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject teamObject = subSupervisionOrgs.optJSONObject(i);
                            teamList.add(new ConditionBean(teamObject.optString("orgCode"), teamObject.optString("orgName"), teamObject.optString("id")));
                        }
                        // At the team level a single child is only selected; no deeper fetch
                        // follows.
                        teamBean = teamList.get(0);
                        tvTeam.setText(teamBean.getValue());
                        chooseId = teamBean.getId();
                    }
                    break;
            }
        } else {
            // The cases fall through on purpose: with no children, the level named by type and
            // every level below it are disabled; for example type 2 disables county, work area and
            // team.
            switch (type) {
                case 0:
                case 1:
                    llCity.setEnabled(false);
                    tvCity.setEnabled(false);
                case 2:
                    llCounty.setEnabled(false);
                    tvCounty.setEnabled(false);
                case 3:
                    llWorkAre.setEnabled(false);
                    tvWorkAre.setEnabled(false);
                case 4:
                    llTeam.setEnabled(false);
                    tvTeam.setEnabled(false);
                    break;
            }

        }

    }

    /**
     * Label of the chosen supervision filter, shown when the popup is rebuilt; it starts as null,
     * which TextUtils.isEmpty treats as empty.
     */
    private String isSupervisionValue;

    /**
     * Builds a new filter popup each time, rebinds all popup view fields to it, and restores
     * labels and enabled state from the stored picks.
     */
    private void showPopWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_scene_choose, null);
        // The true flag makes the popup focusable, and with outside touches enabled, tapping
        // outside it dismisses it.
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffffff")));
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        llProvince = view.findViewById(R.id.ll_province);
        llProvince.setOnClickListener(this);
        tvProvince = (TextView) view.findViewById(R.id.tv_province);
        // Each present level overwrites chooseId in order, so the deepest known pick wins unless
        // the user chooses another row.
        if (provinceBean != null) {
            tvProvince.setText(provinceBean.getValue());
            chooseId = provinceBean.getId();
        }
        // Enabled state comes from the stored flags, so a level the server fixed stays locked
        // across popups.
        llProvince.setEnabled(provinceEnable);
        tvProvince.setEnabled(provinceEnable);
        llCity = view.findViewById(R.id.ll_city);
        llCity.setOnClickListener(this);
        tvCity = (TextView) view.findViewById(R.id.tv_city);
        if (cityBean != null) {
            tvCity.setText(cityBean.getValue());
            chooseId = cityBean.getId();
        }else{
            tvCity.setText("全部");
        }
        llCity.setEnabled(cityEnable);
        tvCity.setEnabled(cityEnable);
        llCounty = view.findViewById(R.id.ll_county);
        llCounty.setOnClickListener(this);
        tvCounty = (TextView) view.findViewById(R.id.tv_county);
        if (countyBean != null) {
            tvCounty.setText(countyBean.getValue());
            chooseId = countyBean.getId();
        }else{
            tvCounty.setText("全部");
        }
        llCounty.setEnabled(countyEnable);
        tvCounty.setEnabled(countyEnable);
        llWorkAre = view.findViewById(R.id.ll_work_are);
        llWorkAre.setOnClickListener(this);
        tvWorkAre = (TextView) view.findViewById(R.id.tv_work_are);
        if (workAreBean != null) {
            tvWorkAre.setText(workAreBean.getValue());
            chooseId = workAreBean.getId();
        }else{
            tvWorkAre.setText("全部");
        }
        llWorkAre.setEnabled(workAreEnable);
        tvWorkAre.setEnabled(workAreEnable);
        llTeam = view.findViewById(R.id.ll_team);
        llTeam.setOnClickListener(this);
        tvTeam = (TextView) view.findViewById(R.id.tv_team);
        if (teamBean != null) {
            tvTeam.setText(teamBean.getValue());
            chooseId = teamBean.getId();
        }else{
            tvTeam.setText("全部");
        }
        llTeam.setEnabled(teamEnable);
        tvTeam.setEnabled(teamEnable);
        View llStatus = view.findViewById(R.id.ll_status);
        llStatus.setOnClickListener(this);
        tvStatus = (TextView) view.findViewById(R.id.tv_status);
        // An empty stored label falls back to the first entry of the matching list, which is the
        // "全部" entry.
        if (TextUtils.isEmpty(statusValue)) {
            tvStatus.setText(getStatusList().get(0).getValue());
        } else {
            tvStatus.setText(statusValue);
        }
        View llIsSupervision = view.findViewById(R.id.ll_is_supervision);
        llIsSupervision.setOnClickListener(this);
        tvIsSupervision = (TextView) view.findViewById(R.id.tv_is_supervision);
        if (TextUtils.isEmpty(isSupervisionValue)) {
            tvIsSupervision.setText(getSupervisionList().get(0).getValue());
        } else {
            tvIsSupervision.setText(isSupervisionValue);
        }
        View llTicketType = view.findViewById(R.id.ll_ticket_type);
        llTicketType.setOnClickListener(this);
        tvTicket = (TextView) view.findViewById(R.id.tv_ticket_type);
        if (TextUtils.isEmpty(ticketValue)) {
            tvTicket.setText(getTicketType().get(0).getValue());
        } else {
            tvTicket.setText(ticketValue);
        }
        View llRiskLevel = view.findViewById(R.id.ll_risk_level);
        llRiskLevel.setOnClickListener(this);
        tvRiskLevel = (TextView) view.findViewById(R.id.tv_risk_level);
        if (TextUtils.isEmpty(riskValue)) {
            tvRiskLevel.setText(getRiskLevel().get(0).getValue());
        } else {
            tvRiskLevel.setText(riskValue);
        }
        View llPart = view.findViewById(R.id.ll_part);
        llPart.setOnClickListener(this);
        tvPart = (TextView) view.findViewById(R.id.tv_part);
        if (TextUtils.isEmpty(partValue)) {
            tvPart.setText(getPartList().get(0).getValue());
        } else {
            tvPart.setText(partValue);
        }
        View llEquip = view.findViewById(R.id.ll_equip);
        llEquip.setOnClickListener(this);
        tvEquip = (TextView) view.findViewById(R.id.tv_equip);
        if (TextUtils.isEmpty(equipValue)) {
            tvEquip.setText(getEquipList().get(0).getValue());
        } else {
            tvEquip.setText(equipValue);
        }
        View tvCancel = view.findViewById(R.id.btn_cancel);
        // Cancel only closes the popup; filter picks already written to fields stay in effect for
        // the next refresh.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        View tvConfirm = view.findViewById(R.id.btn_confirm);
        // Confirm is the only place the org pick is applied: orgId takes chooseId and a full
        // refresh restarts paging from offset 0.
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                orgId = chooseId;
                requestData(1, 0, getPageCount());
            }
        });
        // 在标题栏下方显示
        window.showAsDropDown(appbar);

    }

    /**
     * Returns null for a null response, and otherwise a list that is empty when "response" or
     * "workList" is missing or empty.
     */
    private List<WorkGroupTaskBean> parseJsonData(JSONObject response) {
        List<WorkGroupTaskBean> results = null;
        if (response == null) {
            results = null;
        } else {
            results = new ArrayList<WorkGroupTaskBean>();
            try {
                JSONObject dataObj = response.optJSONObject("response");
                if (dataObj != null) {
                    JSONArray taskArray = dataObj.optJSONArray("workList");
                    if (taskArray != null && taskArray.length() > 0) {
                        for (int i = 0; i < taskArray.length(); i++) {
                            WorkGroupTaskBean bean = parseTaskBean(taskArray.optJSONObject(i));
                            // Tasks that fail to parse come back as null and are skipped, so one
                            // bad entry does not drop the page.
                            if (bean != null) {
                                results.add(bean);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception here keeps the tasks already added before it.
                LogUtil.e("", e);
            }
        }
        return results;
    }

    /**
     * Copies task fields with the opt getters, which return defaults such as "" or 0 for missing
     * keys, so missing fields do not throw.
     */
    public WorkGroupTaskBean parseTaskBean(JSONObject taskObj) {
        WorkGroupTaskBean bean = null;
        if (taskObj == null) {
            bean = null;
        } else {
            bean = new WorkGroupTaskBean();
            try {
                bean.setWorkId(taskObj.optString("id"));
                bean.setWorkSheetNo(taskObj.optString("workNo"));//工作票编号
                bean.setChargeUid(taskObj.optString("workerUid"));//现场负责人编号
                bean.setChargeName(taskObj.optString("workerName"));//现场负责人姓名
                bean.setChargePhone(taskObj.optString("workerPhone"));//现场负责人电话
                bean.setOrgId(taskObj.optString("orgId"));//组织ID
                bean.setWorkAreaName(taskObj.optString("workAreaName"));//工区名称
                bean.setTeamName(taskObj.optString("teamName"));//班组
                bean.setCityOrgId(taskObj.optString("cityId"));//市级单位ID
                bean.setCityOrgName(taskObj.optString("cityName"));//市级单位名称
                bean.setCountyOrgId(taskObj.optString("countyId"));//县级单位ID
                bean.setCountyOrgName(taskObj.optString("countyName"));//县级单位名称
                bean.setAddress(taskObj.optString("content"));//作业内容
                bean.setPlanBeginDate(taskObj.optLong("planStartTime"));//计划开始时间
                bean.setPlanEndDate(taskObj.optLong("planEndTime"));//计划结束时间
                bean.setBeginDate(taskObj.optLong("factStartTime"));//实际开始时间
                bean.setEndDate(taskObj.optLong("factEndTime"));//实际结束时间
                bean.setBeginGeo(taskObj.optString("startCoordinate"));//开工坐标
                bean.setEndGeo(taskObj.optString("endCoordinate"));//完工位置
                bean.setLatestBeginDate(taskObj.optLong("lastStartTime"));//最后一次开始时间
                bean.setLatestEndDate(taskObj.optLong("lastStopTime"));//最后一次结束时间
                bean.setLatestBeginGeo(taskObj.optString("lastStartCoordinate"));//最后一次开始位置
                bean.setLatestEndGeo(taskObj.optString("lastStopCoordinate"));//最后一次结束位置
                bean.setWorkDuration(taskObj.optLong("duration"));//作业时长
                bean.setMaxDistance(taskObj.optDouble("maxDistance"));//最大距离
                bean.setStatus(taskObj.optInt("status"));//作业状态
                bean.setCreateTime(taskObj.optLong("createTime"));
                bean.setModifyTime(taskObj.optLong("modifyTime"));
                bean.setFiles(taskObj.optString("files"));
                bean.setWork_number(taskObj.optString("workerNumber"));
                bean.setTeam_number(taskObj.optString("teamNumber"));
                bean.setDevices(taskObj.optString("deviceWorkRels"));
                bean.setInspectFaces(taskObj.optString("inspectFaces"));
                bean.setSource(taskObj.optInt("source"));
                bean.setPlace(taskObj.optString("place"));
                bean.setTeamWorkers(taskObj.optString("teamWorkers"));
                bean.setRiskLevel(taskObj.optString("riskLevel"));
                bean.setPoweroff(taskObj.optString("poweroff"));
                bean.setSfbdc(taskObj.optString("sfbdc"));
                // Only the first coordinate becomes the current location, and later entries are
                // ignored.
                if (taskObj.has("coordinates")) {
                    JSONArray coordinateArray = taskObj.optJSONArray("coordinates");
                    if (coordinateArray != null && coordinateArray.length() > 0) {
                        JSONObject coordinateObj = coordinateArray.optJSONObject(0);
                        CoordinateBean coBean = new CoordinateBean();
                        coBean.setLatitude(coordinateObj.optDouble("latitude"));
                        // getDouble throws when longitude is missing or not a number; the catch
                        // then returns null and the whole task is skipped.
                        coBean.setLongitude(coordinateObj.getDouble("longitude"));
                        coBean.setCreateTime(coordinateObj.optLong("createTime"));
                        bean.setCurrentLoc(coBean);
                    }
                }
            } catch (Exception e) {
                LogUtil.e("", e);
                // Returning null on any exception signals the caller to skip this task.
                bean = null;
            }
        }

        return bean;
    }

    /**
     * Clears the saved role again so it does not stay "supervisor" after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppHelper.saveKeyValue("user_role_code", "");
    }

}
