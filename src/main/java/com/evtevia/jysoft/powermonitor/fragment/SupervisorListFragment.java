/*
 * Shows a paged, pull-to-refresh list of users with the supervisor roles for an organization
 * chosen through a city spinner and a county spinner. Once the activity exists, initSpinner reads
 * the user's own org code and fills the spinners from the local OrganizationDao according to the
 * code's length. The spinners' selection callbacks, or a direct call at county level, trigger
 * requestData. requestData posts a Volley request; the parsed result goes to the base class's
 * mHandler with what set to the request type, and a failure goes as REQUEST_ERROR with the type in
 * arg1. curPageIdx is shared by the first-page and next-page requests, so the next-page offset
 * depends on a first page having succeeded.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.SpinnerAdapter;
import com.evtevia.jysoft.powermonitor.adapter.SupervisorListAdapter;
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
import com.evtevia.jysoft.powermonitor.bean.UserBean;
import com.evtevia.jysoft.powermonitor.database.OrganizationDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SupervisorListFragment extends RefreshListViewFragment<UserBean> {

    private AppCompatSpinner citySpinner = null;
    private AppCompatSpinner countySpinner = null;
    private LinearLayout countySelectLL = null;

    private OrganizationDao orgDao = null;
    /**
     * Sent unchanged as the roleCodes parameter with every request, whichever page is asked for.
     */
    private String roleCodes = "supervisor,supervisionLeader";
    /**
     * Number of pages loaded so far, multiplied by the page size to form startNo. It is reset to 0
     * before a first-page request, set to 1 when that succeeds, and incremented on each successful
     * next-page request.
     */
    private int curPageIdx = 0;

    /**
     * Only the first-page request shows this dialog; it is nulled on dismissal so a second dismiss
     * call does nothing.
     */
    private ProgressDialog waitingDlg = null;//等待框

    public SupervisorListFragment() {
        // Uses the application context because a fragment is not yet attached to an activity when
        // it is constructed.
        orgDao = new OrganizationDao(AppApplication.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The spinners are filled only here, after initView has found them, and their selection
        // callbacks start the first load.
        initSpinner();
    }

    @Override
    protected void initView(View rootView) {
        citySpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner_city);
        countySpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner_county);
        countySelectLL = (LinearLayout) rootView.findViewById(R.id.county_select_ll);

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
        return R.layout.supervisor_list_fragment;
    }

    @Override
    protected void requestData(final int reqType, long modifyTime, final int count) {
        if (reqType == REQUEST_LATEST) {
            curPageIdx = 0;

            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "" + count);
            // Always 0 here because curPageIdx was just reset, so the first page starts at record
            // 0.
            params.put("startNo", "" + (curPageIdx * count));
            params.put("roleCodes", roleCodes);
            // An enabled city spinner exists only for province users, and its position 0 is the
            // province itself, so that id becomes the org. Otherwise the county spinner holds the
            // org: a city user's own city at position 0 or one of its children, or a county user's
            // single county.
            if (citySpinner.isEnabled() && citySpinner.getSelectedItemPosition() == 0) {
                params.put("subCompanyFlg", "1");
                params.put("orgId", ((SpinnerItem) citySpinner.getSelectedItem()).getKey());
            } else {
                params.put("orgId", ((SpinnerItem) countySpinner.getSelectedItem()).getKey());
                if (countySpinner.isEnabled() && countySpinner.getSelectedItemPosition() == 0) {
                    params.put("subCompanyFlg", "1");
                } else {
                    params.put("subCompanyFlg", "1");
                }
            }

            params.put("accessToken", AppHelper.getAccessToken());

            CustomPostRequest newsReq = new CustomPostRequest(Constants.HTTP_URL_NEW + Constants.SERVICE_TYPE_MOBILEAPI_NEW + "getSupervisiorListByOrg",
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                            final Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;//记录handlerType
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            dismissWaitingDlg();
                            // One page is now loaded, so the next-page request starts at count;
                            // with count 10 it asks for startNo 10.
                            curPageIdx = 1;
                            // Parsing runs on a new thread, and the list travels back through
                            // mHandler, which receives it with what equal to reqType.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<UserBean> latestUsers = AppHelper.parseUserJsonData(response);
                                    final Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestUsers;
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
                            final Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }
                    }, params
            );
            // Turns off Volley's response cache, so a refresh goes to the network instead of
            // returning a stored list.
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
            // The dialog is created after the request is queued. Volley delivers callbacks on the
            // main thread, which is busy running this code, so no callback can run before
            // waitingDlg is assigned.
            waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
            // The dialog can't be cancelled, so the screen stays blocked until the request
            // succeeds or fails and dismissWaitingDlg closes it.
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (reqType == REQUEST_LASTPAGE) {

            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "" + count);
            // The offset uses the page count from before this request succeeds. After the first
            // page (curPageIdx 1) with count 10, startNo is 10, then 20 after the next success.
            params.put("startNo", "" + (curPageIdx * count));
            params.put("roleCodes", roleCodes);
            if (citySpinner.isEnabled() && citySpinner.getSelectedItemPosition() == 0) {
                params.put("subCompanyFlg", "1");
                params.put("orgId", ((SpinnerItem) citySpinner.getSelectedItem()).getKey());
            } else {
                params.put("orgId", ((SpinnerItem) countySpinner.getSelectedItem()).getKey());
                if (countySpinner.isEnabled() && countySpinner.getSelectedItemPosition() == 0) {
                    params.put("subCompanyFlg", "1");
                } else {
                    params.put("subCompanyFlg", "1");
                }
            }

            params.put("accessToken", AppHelper.getAccessToken());

            CustomPostRequest newsReq = new CustomPostRequest(Constants.HTTP_URL_NEW + Constants.SERVICE_TYPE_MOBILEAPI_NEW + "getSupervisiorListByOrg",
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            // Next-page loads show no waiting dialog, so a failure only reports
                            // REQUEST_ERROR with the type in arg1.
                            final Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;//记录handlerType
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            LogUtil.d("从服务端获取上一页用户列表成功");

                            // Incremented on the main thread before parsing starts, so a further
                            // request already points past this page while the list is still being
                            // parsed.
                            curPageIdx++;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<UserBean> lastPageUsers = AppHelper.parseUserJsonData(response);
                                    final Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = lastPageUsers;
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
                            final Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }
                    }, params
            );
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        }
    }

    /**
     * Can be reached from both the fail and the error callbacks; the null check makes repeated
     * calls harmless.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    @Override
    protected int getPageCount() {
        // Page size passed to requestData as count, and so also the step between startNo values.
        return Constants.TASK_PAGE_CNT;
    }

    @Override
    protected ListBaseAdapter<UserBean> createListViewAdapter() {
        return new SupervisorListAdapter(getActivity());
    }

    @Override
    protected long getItemCreateTime(UserBean item) {
        // Users carry no timestamps here, so both times are reported to the base class as 0.
        return 0;
    }

    @Override
    protected long getItemModifyTime(UserBean item) {
        return 0;
    }

    private void initSpinner() {
        // The length of the org code decides the levels: 2 characters for a province, 4 for a
        // city, 6 or more for a county. Any other length fills no spinner and sends no request.
        // Any exception during setup is only logged, and the list is then never requested.
        String selfOrgCode = AppHelper.getKeyValue("user_org_code");
        LogUtil.d("自身orgCode:" + selfOrgCode);
        try {
            if (selfOrgCode.length() == 2) { //省公司，有省、市两级
                citySpinner.setEnabled(true);
                countySpinner.setEnabled(true);
                OrganizationBean provOrgBean = orgDao.getOrgByCode(selfOrgCode);

                List<OrganizationBean> cityOrgBeanList = orgDao.getOrgs(provOrgBean.getId(), "2");
                List<SpinnerItem> citySpinnerList = new ArrayList<>();
                // The province itself goes first, so city position 0 means its own level; its
                // child orgs follow.
                citySpinnerList.add(new SpinnerItem(provOrgBean.getId(), provOrgBean.getName()));
                for (OrganizationBean bean : cityOrgBeanList) {
                    citySpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
                }

                citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        LogUtil.d("citySpinner selected:" + position);
                        // At its own level the county row is hidden (INVISIBLE keeps its space),
                        // and the list for the province is requested.
                        if (position == 0) {//本级
                            countySelectLL.setVisibility(View.INVISIBLE);
                            requestData(REQUEST_LATEST, 0, getPageCount());
                        } else {//非本级
                            countySelectLL.setVisibility(View.VISIBLE);
                            // The county list is rebuilt for each city choice, with the city
                            // itself first and then its children, so county position 0 means the
                            // whole city.
                            SpinnerItem selectedCity = (SpinnerItem) citySpinner.getSelectedItem();
                            List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(selectedCity.getKey(), "2");
                            List<SpinnerItem> ctSpinnerList = new ArrayList<>();
                            ctSpinnerList.add(new SpinnerItem(selectedCity.getKey(), selectedCity.getValue()));
                            for (OrganizationBean bean : ctOrgBeanList) {
                                ctSpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
                            }
                            // The listener is attached before the new adapter is set, so the
                            // selection the spinner reports for that adapter reaches it and loads
                            // the list for that city.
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
                // Setting the adapter selects position 0, and the callback for that selection
                // makes the first request.
                setCitySpinner(citySpinnerList);

            } else if (selfOrgCode.length() == 4) { //市公司，有市、区两级
                // A city user can't change city. The disabled city spinner also makes requestData
                // take orgId from the county spinner.
                citySpinner.setEnabled(false);
                countySpinner.setEnabled(true);
                OrganizationBean cityOrgBean = orgDao.getOrgByCode(selfOrgCode);
                List<SpinnerItem> citySpinnerList = new ArrayList<>();
                citySpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                setCitySpinner(citySpinnerList);

                List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(cityOrgBean.getId(), "2");
                List<SpinnerItem> ctSpinnerList = new ArrayList<>();
                ctSpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                for (OrganizationBean bean : ctOrgBeanList) {
                    ctSpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
                }
                // Every county choice, including position 0 for the city itself, reloads the first
                // page.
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
            } else if (selfOrgCode.length() >= 6) { //县公司，只有一级
                citySpinner.setEnabled(false);
                countySpinner.setEnabled(false);
                // Only the first six characters identify the county, so longer codes map to the
                // county that contains them.
                String countyCode = selfOrgCode.substring(0, 6);
                OrganizationBean countyOrgBean = orgDao.getOrgByCode(countyCode);
                List<SpinnerItem> countySpinnerList = new ArrayList<>();
                countySpinnerList.add(new SpinnerItem(countyOrgBean.getId(), countyOrgBean.getName()));
                setCountySpinner(countySpinnerList);

                // The parent city is shown for display only; both spinners are disabled, so
                // requestData reads the county spinner.
                OrganizationBean cityOrgBean = orgDao.getOrgById(countyOrgBean.getParentId());
                List<SpinnerItem> citySpinnerList = new ArrayList<>();
                citySpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                setCitySpinner(citySpinnerList);

                // No selection listener is attached at this level, so the first load is started
                // directly.
                requestData(REQUEST_LATEST, 0, getPageCount());

            }
        } catch (Exception e) {
            LogUtil.e("", e);
        }
    }

    /**
     * Each call builds a new adapter, so the previous list is replaced entirely rather than
     * merged.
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
}
