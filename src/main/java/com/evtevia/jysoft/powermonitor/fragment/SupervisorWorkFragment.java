/*
 * Shows a paged list of work-group tasks fetched from a server, filtered by organization, task
 * status and, optionally, a work number typed into a search box. onActivityCreated calls
 * initSpinner, which fills the city and county spinners from the local OrganizationDao according
 * to the length of the user's organization code; their selection listeners, the status spinner and
 * the search controls built in initView all lead to requestData. requestData posts either a normal
 * task query or a work-number search through the app's Volley queue, for the first page
 * (REQUEST_LATEST) or the next page (REQUEST_LASTPAGE). Successful responses are parsed on a new
 * thread by parseJsonData and parseTaskBean, and the resulting list is posted to mHandler under
 * the request type; failures post REQUEST_ERROR with the type in arg1. The paging counters, the
 * shared timestamp, the search and loaded flags and the wait dialog are fields shared by all of
 * these callbacks.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.SpinnerAdapter;
import com.evtevia.jysoft.powermonitor.adapter.SupervisorWorkListAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.CoordinateBean;
import com.evtevia.jysoft.powermonitor.bean.OrganizationBean;
import com.evtevia.jysoft.powermonitor.bean.SpinnerItem;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.database.OrganizationDao;
import com.evtevia.jysoft.powermonitor.util.StringUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupervisorWorkFragment extends RefreshListViewFragment<WorkGroupTaskBean> {

    /**
     * The county spinner's selected item supplies the orgId of every request; while it has no
     * selection, requestData sends nothing.
     */
    private AppCompatSpinner citySpinner = null;
    private AppCompatSpinner countySpinner = null;
    private AppCompatSpinner stateSpinner = null;
    /**
     * Built when the field is initialized, from the application context, so it can be used before
     * the fragment has an activity.
     */
    private OrganizationDao orgDao = new OrganizationDao(AppApplication.getContext());

    /**
     * Pages of the normal query loaded so far: reset to 0 by a first-page request and incremented
     * on each success, with startNo = curPageIdx * requestCount; with requestCount 10, after two
     * successes the next page starts at 20.
     */
    private int curPageIdx = 0;
    /**
     * Pages of the work-number search loaded so far, at a fixed 20 per page: startNo = searchIdx *
     * 20, so after the first success (searchIdx 1) the next search page starts at 20.
     */
    private int searchIdx = 0;
    /**
     * True while the search area is open; it makes requestData send searches instead of the normal
     * query.
     */
    private boolean isSearch = false;
    /**
     * Key of the "全部" status entry, sent as the status parameter when no single status is chosen.
     */
    private String statusStr = "1,2,3,7,5,4";

    /**
     * Captured only when a normal first page is requested and sent again with every following
     * page, so all pages of one listing carry the same timestamp.
     */
    private long currentTime;
    /**
     * Set once a normal first-page query has finished, whether it succeeded, failed or errored;
     * until then status-spinner selections do not start a query.
     */
    private boolean isLoaded = false;
    /**
     * Modal wait dialog, created only by first-page requests and released by dismissWaitingDlg.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Set when the search text becomes non-empty; closing the search area reloads the normal list
     * only when it is set.
     */
    private boolean isInput = false;
    EditText et_search;
    TextView tv_search;
    RelativeLayout area_search;
    ImageView delete_btn;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initSpinner();
    }

    @Override
    protected void initView(View rootView) {
        citySpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner_city);
        countySpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner_county);
        stateSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner_state);
        et_search = (EditText) rootView.findViewById(R.id.search_edit_id);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only ever sets the flag; deleting the text again does not clear it, so a search
                // session that had any input counts as input.
                if (s.toString().length() > 0) {
                    isInput = true;
                }
            }
        });
        tv_search = (TextView) rootView.findViewById(R.id.start_search);
        area_search = (RelativeLayout) rootView.findViewById(R.id.search_area_id);
        delete_btn = (ImageView) rootView.findViewById(R.id.iv_clear_search);

        // Runs a search from its first page with the current text; an empty text is rejected
        // inside searchWork.
        View tvSearch = rootView.findViewById(R.id.tv_search);
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchIdx = 0;
                searchWork(et_search.getText().toString());
            }
        });
        // Toggles the search area. Opening it clears the text and switches requestData to search
        // mode; closing it hides the keyboard, leaves search mode and reloads the normal first
        // page if anything was typed.
        tv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchIdx = 0;
                if (area_search.getVisibility() == View.GONE) {
                    area_search.setVisibility(View.VISIBLE);
                    // Setting the text to empty fires afterTextChanged with length 0, which leaves
                    // isInput unchanged.
                    et_search.setText("");
                    isSearch = true;
                } else if (area_search.getVisibility() == View.VISIBLE) {
                    isSearch = false;
                    closeKeybord(et_search, getActivity());
                    area_search.setVisibility(View.GONE);
                    if (isInput) {
                        // isSearch is already false here, so this request is a normal query rather
                        // than a search.
                        requestData(REQUEST_LATEST, 0, getPageCount());
                        isInput = false;
                    }
                }
            }
        });
        // Only empties the box; no request is sent until a search or the closing of the search
        // area.
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_search.setText("");
            }
        });

    }

    /**
     * Sends the first page of a work-number search. Empty input shows a toast and ends the load
     * through executeOnLoadFinish and loadLatestState instead of sending anything. A non-empty
     * input is posted to the search service for the selected county, and the parsed result comes
     * back to mHandler under REQUEST_LATEST, the same message type as a normal first page. With no
     * county selected nothing happens.
     */
    private void searchWork(String searchContent) {
        if (StringUtils.isEmpty(searchContent)) {
            ToastUtil.showToast("请输入查询内容");
            executeOnLoadFinish();
            loadLatestState = STATE_NONE;
        } else {
            final SpinnerItem countyItem = (SpinnerItem) countySpinner.getSelectedItem();
            if (null != countyItem) {
                Map<String, String> searchParams = new HashMap<String, String>();
                searchParams.put("accessToken", AppHelper.getAccessToken());
                searchParams.put("orgId", countyItem.getKey());
                searchParams.put("workNo", searchContent);
                searchParams.put("maxNum", "20");
                // Callers set searchIdx to 0 just before, so this first page sends startNo "0".
                searchParams.put("startNo", searchIdx * 20 + "");
                CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SEARCH_WORK, new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                        android.os.Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                        msg.arg1 = REQUEST_LATEST;
                        msg.sendToTarget();
                    }

                    @Override
                    public void success(final JSONObject response) {
                        // Advanced before parsing so that a following REQUEST_LASTPAGE search asks
                        // for the next 20 rows.
                        searchIdx++;
                        dismissWaitingDlg();
                        // Parsing runs on a separate thread; only the finished list is handed to
                        // mHandler in a message.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Returns null only when response is null; otherwise a list,
                                // possibly empty.
                                List<WorkGroupTaskBean> latestTasks = parseJsonData(response);
                                android.os.Message msg = mHandler.obtainMessage(REQUEST_LATEST);
                                msg.obj = latestTasks;
                                msg.sendToTarget();
                            }
                        }).start();
                    }
                }, new VolleyStrErrorListener(getActivity(), true) {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        super.onErrorResponse(arg0);
                        dismissWaitingDlg();
                        android.os.Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                        msg.arg1 = REQUEST_LATEST;
                        msg.sendToTarget();
                    }

                }, searchParams);

                // Caching is turned off so every search reaches the server.
                newsReq.setShouldCache(false);
                AppApplication.getApp().addToRequestQueue(newsReq, TAG);
                // The dialog cannot be dismissed by the user; only the response callbacks close
                // it, through dismissWaitingDlg.
                waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
                waitingDlg.setCancelable(false);
                waitingDlg.setCanceledOnTouchOutside(false);
                waitingDlg.show();
            }
        }
    }

    /**
     * These four getters give the superclass the ids of the swipe-refresh layout, the list view,
     * the error layout and the fragment layout.
     */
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
        return R.layout.supervisor_work_fragment;
    }

    @Override
    protected void requestData(final int reqType, long modifyTime, final int requestCount) {
        final SpinnerItem countyItem = (SpinnerItem) countySpinner.getSelectedItem();
        if (null != countyItem) {
            if (reqType == REQUEST_LATEST) {//init loading
                // In search mode a first page is a new search from row 0 with the current text.
                if (isSearch) {
                    searchIdx = 0;
                    searchWork(et_search.getText().toString());
                } else {
                    curPageIdx = 0;
                    Map<String, String> searchParams = new HashMap<String, String>();
                    // Taken again for every first page and then reused by each following page.
                    currentTime = System.currentTimeMillis();
                    searchParams.put("timestamp", "" + currentTime);
                    searchParams.put("type", "2");
                    searchParams.put("maxNum", "" + requestCount);
                    // curPageIdx was just set to 0, so the first page always starts at row 0.
                    searchParams.put("startNo", "" + curPageIdx * requestCount);
                    searchParams.put("orgId", countyItem.getKey());
                    SpinnerItem taskStateItem = (SpinnerItem) stateSpinner.getSelectedItem();
                    // Either a single status code or, for "全部", the whole statusStr list.
                    searchParams.put("status", taskStateItem.getKey());

                    // In the county lists built by initSpinner, position 0 is "全部" and position 1
                    // is the city itself, both keyed to the city id; only position 1 sends
                    // subCompanyFlg "0". Example: a city user who picks position 0 sends the city
                    // id with "1", and position 1 sends the same id with "0". A disabled spinner,
                    // as for county users, always sends "1".
                    if (countySpinner.isEnabled() && (countySpinner.getSelectedItemPosition() == 1)) {
                        searchParams.put("subCompanyFlg", "0");
                    } else {
                        searchParams.put("subCompanyFlg", "1"); // 包含子组织
                    }
                    searchParams.put("accessToken", AppHelper.getAccessToken());

                    CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_QUERY_WORKGROUP_TASK, new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                            android.os.Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                            // Set on failure too, so the status spinner can trigger reloads even
                            // after a failed first load.
                            isLoaded = true;
                        }

                        @Override
                        public void success(final JSONObject response) {
                            dismissWaitingDlg();
                            LogUtil.d("从服务端获取最新工作任务成功");
                            isLoaded = true;
                            // Moves from 0 to 1, so the next page starts at requestCount.
                            curPageIdx++;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<WorkGroupTaskBean> latestTasks = parseJsonData(response);
                                    LogUtil.d("长度为" + latestTasks.size());
                                    android.os.Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(getActivity(), true) {
                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            super.onErrorResponse(arg0);
                            dismissWaitingDlg();
                            isLoaded = true;
                            android.os.Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                    }, searchParams);

                    newsReq.setShouldCache(false);
                    AppApplication.getApp().addToRequestQueue(newsReq, TAG);
                    waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
                    waitingDlg.setCancelable(false);
                    waitingDlg.setCanceledOnTouchOutside(false);
                    waitingDlg.show();
                }
            } else if (reqType == REQUEST_LASTPAGE) {//scroll pull to load more
                if (isSearch) {
                    String etString = et_search.getText().toString();
                    // An empty search still answers the load: a reqType message with a null list
                    // and arg1 0 is sent, so the pending next-page load is completed instead of
                    // left open.
                    if (StringUtils.isEmpty(etString)) {
                        ToastUtil.showToast("请输入查询内容");
                        android.os.Message msg = mHandler.obtainMessage(reqType);
                        msg.obj = null;
                        msg.arg1 = 0;
                        msg.sendToTarget();
                    } else {
                        Map<String, String> searchParams = new HashMap<String, String>();
                        searchParams.put("accessToken", AppHelper.getAccessToken());
                        searchParams.put("orgId", countyItem.getKey());
                        // Reads the box again, so editing the text between pages changes the query
                        // while searchIdx keeps counting from the earlier pages.
                        searchParams.put("workNo", et_search.getText().toString());
                        searchParams.put("maxNum", "20");
                        searchParams.put("startNo", searchIdx * 20 + "");
                        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SEARCH_WORK, new VolleyJSONObjectListener(getActivity(), true) {
                            @Override
                            protected void fail() {
                                super.fail();
                                android.os.Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                                msg.arg1 = reqType;
                                msg.sendToTarget();
                            }

                            @Override
                            public void success(final JSONObject response) {
                                searchIdx++;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<WorkGroupTaskBean> latestTasks = parseJsonData(response);
                                        LogUtil.d("长度为" + latestTasks.size());
                                        android.os.Message msg = mHandler.obtainMessage(reqType);
                                        msg.obj = latestTasks;
                                        msg.arg1 = 0;
                                        msg.sendToTarget();
                                    }
                                }).start();
                            }
                        }, new VolleyStrErrorListener(getActivity(), true) {
                            @Override
                            public void onErrorResponse(VolleyError arg0) {
                                super.onErrorResponse(arg0);
                                android.os.Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                                msg.arg1 = reqType;
                                msg.sendToTarget();
                            }

                        }, searchParams);
                        newsReq.setShouldCache(false);
                        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
                    }
                } else {
                    Map<String, String> searchParams = new HashMap<String, String>();
                    // Reuses the first page's timestamp rather than taking a new one.
                    searchParams.put("timestamp", "" + currentTime);
                    searchParams.put("type", "2");
                    searchParams.put("maxNum", "" + requestCount);
                    // curPageIdx was advanced by the earlier successes, so with requestCount 10
                    // and one page loaded this sends startNo "10".
                    searchParams.put("startNo", "" + curPageIdx * requestCount);
                    searchParams.put("orgId", countyItem.getKey());
                    SpinnerItem taskStateItem = (SpinnerItem) stateSpinner.getSelectedItem();
                    searchParams.put("status", taskStateItem.getKey());

                    if (countySpinner.isEnabled() && (countySpinner.getSelectedItemPosition() == 1)) {
                        searchParams.put("subCompanyFlg", "0");
                    } else {
                        searchParams.put("subCompanyFlg", "1"); // 包含子组织
                    }
                    searchParams.put("accessToken", AppHelper.getAccessToken());

                    CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_QUERY_WORKGROUP_TASK, new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            android.os.Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            LogUtil.d("从服务端获取上一页工作任务成功");
                            // Advanced on the callback before parsing, so the page after this one
                            // is requested from the next offset.
                            curPageIdx++;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<WorkGroupTaskBean> lastPageTasks = parseJsonData(response);
                                    LogUtil.d("长度为" + lastPageTasks.size());
                                    android.os.Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = lastPageTasks;
                                    msg.arg1 = 0;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(getActivity(), true) {
                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            super.onErrorResponse(arg0);
                            android.os.Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                    }, searchParams);

                    newsReq.setShouldCache(false);
                    AppApplication.getApp().addToRequestQueue(newsReq, TAG);
                }
            }
        }
    }

    /**
     * Both success and failure callbacks call this, and next-page requests create no dialog, so
     * the null check is needed; clearing the field makes a second call a no-op.
     */
    private void dismissWaitingDlg() {
        if (null != waitingDlg) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Page size passed as requestCount by every reload triggered from this fragment.
     */
    @Override
    protected int getPageCount() {
        return Constants.TASK_PAGE_CNT;
    }

    @Override
    protected ListBaseAdapter<WorkGroupTaskBean> createListViewAdapter() {
        return new SupervisorWorkListAdapter(getActivity());
    }

    @Override
    protected long getItemCreateTime(WorkGroupTaskBean info) {
        // A null item counts as created at time 0.
        return null == info ? 0 : info.getCreateTime();
    }

    @Override
    protected long getItemModifyTime(WorkGroupTaskBean info) {
        if (null != info) {
            info.getModifyTime();
        }
        return 0;
    }

    /**
     * Fills the status spinner and then the city and county spinners according to the length of
     * the user's organization code: 2 for a province, 4 for a city and 6 or more for a county, as
     * the branch comments say. Any other length leaves both organization spinners empty, so
     * requestData never sends anything. A null code throws at length(), and that or any failed
     * lookup is caught and logged, stopping the setup where it failed.
     */
    private void initSpinner() {
        String selfOrgCode = AppHelper.getKeyValue("user_org_code");
        // Done first so that requests started by the organization spinners can read a status
        // selection.
        setStateSpinnerData();
        try {
            if (selfOrgCode.length() == 2) { //省单位，可以切换市-县-全部
                citySpinner.setEnabled(true);
                countySpinner.setEnabled(true);
                final OrganizationBean provOrgBean = orgDao.getOrgByCode(selfOrgCode);
                // The province's own record comes first in citySpinnerList, so a province user can
                // query the whole province; each city selection rebuilds the county list below.
                List<OrganizationBean> cityOrgBeanList = orgDao.getOrgs(provOrgBean.getId(), "2");
                List<SpinnerItem> citySpinnerList = new ArrayList<>();
                citySpinnerList.add(new SpinnerItem(provOrgBean.getId(), provOrgBean.getName()));
                for (OrganizationBean cityBean : cityOrgBeanList) {
                    citySpinnerList.add(new SpinnerItem(cityBean.getId(), cityBean.getName()));
                }
                citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        LogUtil.d("citySpinner selected:" + position);
                        SpinnerItem selectedCityItem = (SpinnerItem) citySpinner.getSelectedItem();
                        List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(selectedCityItem.getKey(), "2");
                        List<SpinnerItem> ctSpinnerList = new ArrayList<>();
                        // The "全部" entry and the chosen entry share the chosen item's key;
                        // requestData tells them apart only by position, for subCompanyFlg.
                        ctSpinnerList.add(new SpinnerItem(selectedCityItem.getKey(), "全部"));
                        ctSpinnerList.add(new SpinnerItem(selectedCityItem.getKey(), selectedCityItem.getValue()));
                        for (OrganizationBean ctBean : ctOrgBeanList) {
                            ctSpinnerList.add(new SpinnerItem(ctBean.getId(), ctBean.getName()));
                        }
                        // Registered before the new county adapter is set, so a selection reported
                        // for the new list reaches requestData.
                        countySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                requestData(REQUEST_LATEST, 0, getPageCount());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        setCountySpinner(ctSpinnerList);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // The city adapter is set after its listener, so a selection reported for it
                // builds the county list and its listener.
                setCitySpinner(citySpinnerList);

            } else if (selfOrgCode.length() == 4) { //市组织,可以切换县-全部
                // A city user sees only their own city, while the county list offers "全部", the
                // city itself and the orgs returned for it.
                citySpinner.setEnabled(false);
                countySpinner.setEnabled(true);
                final OrganizationBean cityOrgBean = orgDao.getOrgByCode(selfOrgCode);
                List<SpinnerItem> citySpinnerList = new ArrayList<>();
                citySpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                setCitySpinner(citySpinnerList);

                List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(cityOrgBean.getId(), "2");
                List<SpinnerItem> ctSpinnerList = new ArrayList<>();
                ctSpinnerList.add(new SpinnerItem(cityOrgBean.getId(), "全部"));
                ctSpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                for (OrganizationBean ctBean : ctOrgBeanList) {
                    ctSpinnerList.add(new SpinnerItem(ctBean.getId(), ctBean.getName()));
                }
                countySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        requestData(REQUEST_LATEST, 0, getPageCount());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                setCountySpinner(ctSpinnerList);

            } else if (selfOrgCode.length() >= 6) { //县组织，不可切换
                // A county user can change neither spinner: the county list holds only their own
                // org and the city list only its parent.
                citySpinner.setEnabled(false);
                countySpinner.setEnabled(false);
                final OrganizationBean countyOrgBean = orgDao.getOrgByCode(selfOrgCode);
                List<SpinnerItem> countySpinnerList = new ArrayList<>();
                countySpinnerList.add(new SpinnerItem(countyOrgBean.getId(), countyOrgBean.getName()));
                setCountySpinner(countySpinnerList);

                OrganizationBean cityOrgBean = orgDao.getOrgById(countyOrgBean.getParentId());
                List<SpinnerItem> citySpinnerList = new ArrayList<>();
                citySpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                setCitySpinner(citySpinnerList);

                // No county listener is registered in this branch, so the first load is requested
                // directly.
                requestData(REQUEST_LATEST, 0, getPageCount());
            }
        } catch (Exception e) {
            LogUtil.e("", e);
        }

    }

    /**
     * The status list starts with "全部", whose key is statusStr, followed by the codes 1, 2, 3, 4
     * and 5 with their string resources. Its listener reloads the first page only after isLoaded
     * has been set.
     */
    private void setStateSpinnerData() {
        List<SpinnerItem> stSpinnerList = new ArrayList<>();
        stSpinnerList.add(new SpinnerItem(statusStr, "全部"));
        stSpinnerList.add(new SpinnerItem("1", getActivity().getResources().getString(R.string.workgroup_task_status_plan)));
        stSpinnerList.add(new SpinnerItem("2", getActivity().getResources().getString(R.string.workgroup_task_status_begin)));
        stSpinnerList.add(new SpinnerItem("3", getActivity().getResources().getString(R.string.workgroup_task_status_end)));
        stSpinnerList.add(new SpinnerItem("4", getActivity().getResources().getString(R.string.workgroup_task_status_complete)));
        stSpinnerList.add(new SpinnerItem("5", getActivity().getResources().getString(R.string.workgroup_task_status_checked)));
        setStateSpinner(stSpinnerList);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.d("stateSpinner selected:" + position);
                if (isLoaded) {
                    requestData(REQUEST_LATEST, 0, getPageCount());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Each of these three setters builds a new SpinnerAdapter around the given list and replaces
     * the spinner's current adapter.
     */
    private void setCitySpinner(List<SpinnerItem> dataList) {
        SpinnerAdapter citySpinnerAdapter = new SpinnerAdapter(getActivity());
        citySpinnerAdapter.setDataList(dataList);
        citySpinner.setAdapter(citySpinnerAdapter);
    }

    private void setCountySpinner(List<SpinnerItem> dataList) {
        SpinnerAdapter ctSpinnerAdapter = new SpinnerAdapter(getActivity());
        ctSpinnerAdapter.setDataList(dataList);
        countySpinner.setAdapter(ctSpinnerAdapter);
    }

    private void setStateSpinner(List<SpinnerItem> dataList) {
        SpinnerAdapter stSpinnerAdapter = new SpinnerAdapter(getActivity());
        stSpinnerAdapter.setDataList(dataList);
        stateSpinner.setAdapter(stSpinnerAdapter);
    }

    /**
     * A null response gives null; otherwise a list, possibly empty, of the tasks under "response"
     * → "workList". Null array elements and entries that parseTaskBean rejects are skipped; an
     * exception is logged and the tasks parsed so far are returned.
     */
    private List<WorkGroupTaskBean> parseJsonData(JSONObject response) {
        List<WorkGroupTaskBean> results = null;
        if (null == response) {
            return results;
        } else {
            results = new ArrayList<>();
            try {
                JSONObject dataObj = response.optJSONObject("response");
                if (null != dataObj) {
                    JSONArray taskArray = dataObj.optJSONArray("workList");
                    if (null != taskArray && taskArray.length() > 0) {
                        for (int index = 0; index < taskArray.length(); index++) {
                            JSONObject orgObj = taskArray.optJSONObject(index);
                            WorkGroupTaskBean workGroupTask = parseTaskBean(orgObj);
                            if (null != workGroupTask) {
                                results.add(workGroupTask);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e("", e);
            }

        }

        return results;
    }

    /**
     * Copies one task object into a WorkGroupTaskBean using the opt getters, so missing fields do
     * not fail: strings become "", longs and ints become 0 and maxDistance becomes NaN. A null
     * object gives null, and any exception while building the bean is logged and also gives null,
     * so the caller drops that task.
     */
    public static WorkGroupTaskBean parseTaskBean(JSONObject taskObj) {
        WorkGroupTaskBean workGroupTask = null;
        if (null == taskObj) {
            return workGroupTask;
        } else {
            workGroupTask = new WorkGroupTaskBean();
            try {
                workGroupTask.setWorkId(taskObj.optString("id"));
                workGroupTask.setWorkSheetNo(taskObj.optString("workNo"));

                workGroupTask.setChargeUid(taskObj.optString("workerUid"));
                workGroupTask.setChargeName(taskObj.optString("workerName"));
                workGroupTask.setChargePhone(taskObj.optString("workerPhone"));

                workGroupTask.setOrgId(taskObj.optString("orgId"));
                workGroupTask.setWorkAreaName(taskObj.optString("workAreaName"));
                workGroupTask.setTeamName(taskObj.optString("teamName"));

                workGroupTask.setCityOrgId(taskObj.optString("cityId"));
                workGroupTask.setCityOrgName(taskObj.optString("cityName"));
                workGroupTask.setCountyOrgId(taskObj.optString("countyId"));
                workGroupTask.setCountyOrgName(taskObj.optString("countyName"));

                workGroupTask.setAddress(taskObj.optString("content"));

                workGroupTask.setPlanBeginDate(taskObj.optLong("planStartTime"));
                workGroupTask.setPlanEndDate(taskObj.optLong("planEndTime"));
                workGroupTask.setBeginDate(taskObj.optLong("factStartTime"));
                workGroupTask.setEndDate(taskObj.optLong("factEndTime"));

                workGroupTask.setBeginGeo(taskObj.optString("startCoordinate"));
                workGroupTask.setEndGeo(taskObj.optString("endCoordinate"));

                workGroupTask.setLatestBeginDate(taskObj.optLong("lastStartTime"));
                workGroupTask.setLatestEndDate(taskObj.optLong("lastStopTime"));
                workGroupTask.setLatestBeginGeo(taskObj.optString("lastStartCoordinate"));
                workGroupTask.setLatestEndGeo(taskObj.optString("lastStopCoordinate"));

                workGroupTask.setWorkDuration(taskObj.optLong("duration"));
                workGroupTask.setMaxDistance(taskObj.optDouble("maxDistance"));

                workGroupTask.setStatus(taskObj.optInt("status"));
                workGroupTask.setCreateTime(taskObj.optLong("createTime"));
                workGroupTask.setModifyTime(taskObj.optLong("modifyTime"));
                workGroupTask.setFiles(taskObj.optString("files"));
                workGroupTask.setWork_number(taskObj.optString("workerNumber"));
                workGroupTask.setTeam_number(taskObj.optString("teamNumber"));
                workGroupTask.setDevices(taskObj.optString("deviceWorkRels"));
                workGroupTask.setInspectFaces(taskObj.optString("inspectFaces"));
                workGroupTask.setSource(taskObj.optInt("source"));
                workGroupTask.setPlace(taskObj.optString("place"));
                workGroupTask.setTeamWorkers(taskObj.optString("teamWorkers"));
                workGroupTask.setRiskLevel(taskObj.optString("riskLevel"));
                workGroupTask.setPoweroff(taskObj.optString("poweroff"));

                // Only the first entry of "coordinates" becomes the current location. Longitude is
                // read with getDouble, which throws when it is missing or not numeric, so such a
                // task, or one whose first entry is null, ends in the catch and is dropped as a
                // whole.
                if (taskObj.has("coordinates")) {
                    JSONArray coordinateArray = taskObj.optJSONArray("coordinates");
                    if (null != coordinateArray && coordinateArray.length() > 0) {
                        JSONObject coordinateObj = coordinateArray.optJSONObject(0);
                        CoordinateBean currentLoc = new CoordinateBean();
                        currentLoc.setLatitude(coordinateObj.optDouble("latitude"));
                        currentLoc.setLongitude(coordinateObj.getDouble("longitude"));
                        currentLoc.setCreateTime(coordinateObj.optLong("createTime"));
                        workGroupTask.setCurrentLoc(currentLoc);
                    }
                }


            } catch (Exception e) {
                LogUtil.e("", e);
                workGroupTask = null;
            }
            return workGroupTask;
        }
    }

    public static void closeKeybord(EditText mEditText, Context mContext) {
        // Hides the soft keyboard attached to the edit text's window; it needs a Context only to
        // reach the input method service.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

}
