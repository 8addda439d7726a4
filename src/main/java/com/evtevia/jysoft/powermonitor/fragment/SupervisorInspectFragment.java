/*
 * Shows a pull-to-refresh, paged list of supervision tasks fetched from the server. Tasks are
 * filtered by status and by either a supervisor uid or an organization picked in the city and
 * county spinners. onActivityCreated picks the mode: with no uid and an org id, initSpinner fills
 * the spinners from the local organization table and their selection callbacks start loading;
 * otherwise it loads at once. requestData builds POST parameters and queues a Volley request. Each
 * success parses the JSON off the main thread and posts the list to mHandler with the request type
 * as what, while failures post REQUEST_ERROR. curPageIdx is shared by all requests and sets the
 * start offset of each page.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.SpinnerAdapter;
import com.evtevia.jysoft.powermonitor.adapter.SupervisorInspectListAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.OrganizationBean;
import com.evtevia.jysoft.powermonitor.bean.SpinnerItem;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.evtevia.jysoft.powermonitor.database.OrganizationDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SupervisorInspectFragment extends RefreshListViewFragment<SupervisionTaskBean> {

    /**
     * Empty means the list is chosen by organization (when orgId is set); non-empty sends this uid
     * and leaves the spinners hidden and unused.
     */
    public String supervisorUid = "";
    public String orgId = "";
    /**
     * Sent unchanged as the "status" parameter on every request; kept across recreation together
     * with supervisorUid.
     */
    public String statusStr = "4,5";
    private LinearLayout orgLL = null;
    private AppCompatSpinner citySpinner = null;
    private AppCompatSpinner countySpinner = null;
    private LinearLayout countySelectLL = null;
    /**
     * Number of pages received so far; startNo is curPageIdx * count, so with count 10 and one
     * latest page loaded the next-page request asks from startNo 10.
     */
    private int curPageIdx = 0;
    /**
     * Non-null only between showing the wait dialog for a latest request and dismissWaitingDlg;
     * next-page requests never set it.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Built from the application context at field setup, so it exists before any view and outlives
     * the hosting activity.
     */
    private OrganizationDao orgDao = new OrganizationDao(AppApplication.getContext());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation, so the field defaults stay; on recreation the saved value wins
        // and the default is only the fallback for a missing key.
        if (savedInstanceState != null) {
            statusStr = savedInstanceState.getString("statusStr", statusStr);
            supervisorUid = savedInstanceState.getString("supervisorUid", supervisorUid);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("statusStr", statusStr);
        outState.putString("supervisorUid", supervisorUid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // orgLL comes from initView; if that has not run by now this line throws. For province and
        // city accounts the first load is left to the spinner selection callbacks that fire once
        // their adapters are set.
        if (TextUtils.isEmpty(supervisorUid) && !TextUtils.isEmpty(orgId)) {
            orgLL.setVisibility(View.VISIBLE);
            initSpinner();
        } else {
            orgLL.setVisibility(View.GONE);
            requestData(REQUEST_LATEST, 0, getPageCount());
        }
    }

    /**
     * Lets outside code restart the list from the first page with the current filters and spinner
     * choices.
     */
    public void reloadData() {
        requestData(REQUEST_LATEST, 0, getPageCount());
    }

    @Override
    protected void initView(View rootView) {
        orgLL = rootView.findViewById(R.id.org_ll);
        citySpinner = rootView.findViewById(R.id.spinner_city);
        countySpinner = rootView.findViewById(R.id.spinner_county);
        countySelectLL = rootView.findViewById(R.id.county_select_ll);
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
        return R.layout.supervisor_inspect_fragment;
    }

    /**
     * modifyTime is not read; REQUEST_LATEST restarts from page zero behind a blocking wait
     * dialog, REQUEST_LASTPAGE appends the next page quietly, and other types do nothing.
     */
    @Override
    protected void requestData(final int reqType, long modifyTime, int count) {
        String url;
        if (reqType == REQUEST_LATEST) {
            // refresh
            curPageIdx = 0;
            url = Constants.SERVICE_GET_SUPERVISION_TASK;
            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "" + count);
            params.put("startNo", "" + (curPageIdx * count));
            params.put("status", statusStr);
            params.put("accessToken", AppHelper.getAccessToken());

            // When both supervisorUid and orgId are empty, neither an org nor a supervisor filter
            // is sent.
            if (TextUtils.isEmpty(supervisorUid)) {
                if (!TextUtils.isEmpty(orgId)) {
                    // Position 0 of an enabled city spinner is the province entry, so the request
                    // uses the province id with flag 0, e.g. a province account with nothing
                    // narrowed.
                    if (citySpinner.isEnabled() && citySpinner.getSelectedItemPosition() == 0) {
                        params.put("subCompanyFlg", "0");
                        params.put("orgId", ((SpinnerItem) citySpinner.getSelectedItem()).getKey());
                    } else {
                        // The first county entry stands for the chosen city itself, so position 0
                        // sends flag 0 with the city id. A real county, or a disabled county
                        // spinner as for county accounts, sends flag 1.
                        if ((countySpinner.isEnabled() && countySpinner.getSelectedItemPosition() == 0)) {
                            params.put("subCompanyFlg", "0");
                        } else {
                            params.put("subCompanyFlg", "1");
                        }

                        Object selectedCountyObj = countySpinner.getSelectedItem();
                        // getSelectedItem is null when the county spinner has no adapter or no
                        // items; then nothing is queued, no dialog is shown and no handler message
                        // is posted.
                        if (selectedCountyObj == null) {
                            return;
                        }
                        params.put("orgId", ((SpinnerItem) selectedCountyObj).getKey());
                    }
                }
            } else {
                params.put("supervisorUid", supervisorUid);
            }

            // Both failure paths dismiss the dialog and post REQUEST_ERROR with the request type
            // in arg1, so the handler can tell which load failed.
            CustomPostRequest newsReq = new CustomPostRequest(
                    url,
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
                            LogUtil.d("从服务端获取最新督察任务成功");
                            // Advanced on the main thread before parsing, so a next-page request
                            // issued right after a refresh already starts at count.
                            curPageIdx++;
                            dismissWaitingDlg();
                            // Parsing runs on a new thread and the result goes back through
                            // mHandler. The second argument is true only when no org id is set,
                            // i.e. in supervisor mode or with no filter at all.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<SupervisionTaskBean> latestTasks = AppHelper.parseInspectJsonData(response, TextUtils.isEmpty(orgId));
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

            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
            // Shown after the request is queued and made non-cancelable, so the user waits until a
            // success or error callback dismisses it.
            waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();

        } else if (reqType == REQUEST_LASTPAGE) {
            Map<String, String> params = new HashMap<>();
            // Uses the modify time of the last item in the adapter, or 0 when the list is empty,
            // because getItemModifyTime maps null to 0.
            params.put("timestamp", "" + getItemModifyTime(mAdapter.getBottomItem()));
            // Same org and supervisor selection rules as the refresh branch, plus this timestamp
            // and a type value of "2".
            params.put("type", "2");
            params.put("maxNum", "" + count);
            params.put("startNo", "" + (curPageIdx * count));

            if (TextUtils.isEmpty(supervisorUid)) {
                if (!TextUtils.isEmpty(orgId)) {
                    if (citySpinner.isEnabled() && citySpinner.getSelectedItemPosition() == 0) {
                        params.put("subCompanyFlg", "0");

                        params.put("orgId", ((SpinnerItem) citySpinner.getSelectedItem()).getKey());
                    } else {
                        if ((countySpinner.isEnabled() && countySpinner.getSelectedItemPosition() == 0)) {
                            params.put("subCompanyFlg", "0");
                        } else {
                            params.put("subCompanyFlg", "1");
                        }

                        Object selectedCountyObj = countySpinner.getSelectedItem();
                        if (selectedCountyObj == null) {
                            return;
                        }
                        params.put("orgId", ((SpinnerItem) selectedCountyObj).getKey());
                    }
                }
            } else {
                params.put("supervisorUid", supervisorUid);
            }

            url = Constants.SERVICE_GET_SUPERVISION_TASK;
            params.put("status", statusStr);
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(
                    url,
                    new VolleyJSONObjectListener(getActivity(), true) {
                        // Unlike the refresh branch there is no dialog to dismiss; only the error
                        // message is posted.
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
                            // Each page success moves the offset forward by one page, e.g. count
                            // 10 and curPageIdx 2 make the next startNo 30.
                            curPageIdx++;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<SupervisionTaskBean> lastPageTasks = AppHelper.parseInspectJsonData(response, TextUtils.isEmpty(orgId));
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = lastPageTasks;
                                    // arg1 is set to 0 explicitly for next-page results, while
                                    // refresh results leave it at its default.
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

    /**
     * Safe to call from any callback and more than once, because the field is cleared after the
     * first dismissal.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    @Override
    protected int getPageCount() {
        return Constants.TASK_PAGE_CNT;
    }

    @Override
    protected ListBaseAdapter<SupervisionTaskBean> createListViewAdapter() {
        return new SupervisorInspectListAdapter(getActivity());
    }

    @Override
    protected long getItemCreateTime(SupervisionTaskBean item) {
        // A null item counts as time 0 instead of throwing.
        return item != null ? item.getCreateTime() : 0;
    }

    @Override
    protected long getItemModifyTime(SupervisionTaskBean item) {
        return item != null ? item.getModifyTime() : 0;
    }

    /**
     * Chooses the spinner setup by the length of the stored org code: 2 means province, 4 means
     * city, and 6 or more means county, using its first six characters. Other lengths fill nothing
     * and send no request. Any exception, such as a missing code or a lookup returning null, is
     * logged and leaves the list unloaded.
     */
    private void initSpinner() {
        String selfOrgCode = AppHelper.getKeyValue("user_org_code");
        LogUtil.d("自身orgCode:" + selfOrgCode);
        try {
            if (selfOrgCode.length() == 2) { //如果是省公司的账号
                // Both spinners are usable for a province account: the city list first, then
                // counties of the chosen city.
                citySpinner.setEnabled(true);
                countySpinner.setEnabled(true);
                OrganizationBean provOrgBean = orgDao.getOrgByCode(selfOrgCode);
                List<OrganizationBean> cityOrgBeanList = orgDao.getOrgs(provOrgBean.getId(), "2");
                final List<SpinnerItem> citySpinnerList = new ArrayList<>();
                // The province itself is entry 0, so that position means the whole province in
                // requestData.
                citySpinnerList.add(new SpinnerItem(provOrgBean.getId(), provOrgBean.getName()));
                for (OrganizationBean bean : cityOrgBeanList) {
                    citySpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
                }

                citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        LogUtil.d("citySpinner selected:" + position);
                        // INVISIBLE hides the county row but keeps its space, and the load uses
                        // the province entry.
                        if (position == 0) {
                            countySelectLL.setVisibility(View.INVISIBLE);
                            requestData(REQUEST_LATEST, 0, getPageCount());
                        } else {
                            countySelectLL.setVisibility(View.VISIBLE);
                            // No request is sent here directly. Replacing the county adapter below
                            // resets its selection, and the county listener then loads the data.
                            SpinnerItem selectedCity = (SpinnerItem)citySpinner.getSelectedItem();
                            List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(selectedCity.getKey(), "2");
                            final List<SpinnerItem> ctSpinnerList = new ArrayList<>();
                            // The chosen city is put first, so county position 0 filters by the
                            // whole city.
                            ctSpinnerList.add(new SpinnerItem(selectedCity.getKey(), selectedCity.getValue()));
                            for (OrganizationBean bean : ctOrgBeanList) {
                                ctSpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
                            }
                            // A fresh listener is set each time a city is chosen; every county
                            // pick reloads from the first page.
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
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                setCitySpinner(citySpinnerList);
            } else if (selfOrgCode.length() == 4) { //如果是地市账号
                // A city account cannot change city, so the city spinner holds a single disabled
                // entry and only the county spinner drives reloads.
                citySpinner.setEnabled(false);
                countySpinner.setEnabled(true);
                OrganizationBean cityOrgBean = orgDao.getOrgByCode(selfOrgCode);
                final List<SpinnerItem> citySpinnerList = new ArrayList<>();
                citySpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                setCitySpinner(citySpinnerList);

                List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(cityOrgBean.getId(), "2");
                final List<SpinnerItem> ctSpinnerList = new ArrayList<>();
                // As for the province flow, entry 0 is the city itself, so the initial selection
                // lists the whole city.
                ctSpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                for (OrganizationBean bean : ctOrgBeanList) {
                    ctSpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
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
            } else if (selfOrgCode.length() >= 6) { //如果是区县账号
                // Both spinners are disabled with one entry each, so nothing fires a selection
                // reload and the data is requested directly at the end.
                citySpinner.setEnabled(false);
                countySpinner.setEnabled(false);
                String countyCode = selfOrgCode.substring(0, 6);
                OrganizationBean countyOrgBean = orgDao.getOrgByCode(countyCode);
                final List<SpinnerItem> countySpinnerList = new ArrayList<>();
                countySpinnerList.add(new SpinnerItem(countyOrgBean.getId(), countyOrgBean.getName()));
                setCountySpinner(countySpinnerList);

                // The city shown is found through the county's parent id, not derived from the
                // code.
                OrganizationBean cityOrgBean = orgDao.getOrgById(countyOrgBean.getParentId());
                final List<SpinnerItem> citySpinnerList = new ArrayList<>();
                citySpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                setCitySpinner(citySpinnerList);
                requestData(REQUEST_LATEST, 0, getPageCount());
            }
        } catch (Exception e) {
            LogUtil.e("", e);
        }
    }

    /**
     * Each call builds a new adapter, replacing the old list and resetting the selection to its
     * first item.
     */
    private void setCitySpinner(List<SpinnerItem> dataList) {
        SpinnerAdapter citySpinnerAdapter = new SpinnerAdapter(getActivity());
        citySpinnerAdapter.setDataList(dataList);
        citySpinner.setAdapter(citySpinnerAdapter);
    }

    /**
     * Same as setCitySpinner for the county spinner; replacing the adapter is what triggers the
     * county listener's reload.
     */
    private void setCountySpinner(List<SpinnerItem> dataList) {
        SpinnerAdapter ctSpinnerAdapter = new SpinnerAdapter(getActivity());
        ctSpinnerAdapter.setDataList(dataList);
        countySpinner.setAdapter(ctSpinnerAdapter);
    }
}
