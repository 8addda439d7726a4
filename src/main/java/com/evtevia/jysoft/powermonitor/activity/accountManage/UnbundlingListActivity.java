/*
 * Shows a paged list of unbinding applications from the server, lets account managers search them
 * by applicant name and filter them by organization and status, and submits approve or reject
 * decisions. initView binds the views and calls initData. initData builds city and county option
 * lists from the local organization table, based on the length of the user's org code, then loads
 * the first page. Every list request posts orgCode, the search text, clzt and a startNo offset.
 * Each reply is parsed on a worker thread and posted to mHandler under the request type, or under
 * REQUEST_ERROR with that type in arg1. The filter popup stages its choice in chooseCode and
 * copies it into orgCode only when Confirm is tapped.
 */
package com.evtevia.jysoft.powermonitor.activity.accountManage;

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
import com.evtevia.jysoft.powermonitor.adapter.accountManage.UnbundlingAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewActivity;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.ConditionBean;
import com.evtevia.jysoft.powermonitor.bean.OrganizationBean;
import com.evtevia.jysoft.powermonitor.bean.UnbundlingBean;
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

/**
 * 设备解绑列表
 */
public class UnbundlingListActivity extends RefreshListViewActivity<UnbundlingBean>
        implements View.OnClickListener {
    /**
     * Anchor view under which the filter popup drops down.
     */
    private View appbar;
    /**
     * Toolbar action view holding the filter button. onCreateOptionsMenu attaches it, so it has to
     * be inflated before the menu is built.
     */
    private View actionView;

    /**
     * Its text is sent as sqrxm by every requestData call, so a typed but unsubmitted name also
     * filters refreshes and next-page loads.
     */
    EditText et_search;
    /**
     * Clear button, visible only while the search box holds text.
     */
    ImageView delete_btn;

    /**
     * Local organization lookup used to build the city and county candidates.
     */
    private OrganizationDao orgDao = new OrganizationDao(AppApplication.getContext());
    /**
     * The one blocking progress dialog currently shown; dismissWaitingDlg closes it and clears the
     * reference.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Pages loaded so far. requestData resets it to 0 for REQUEST_LATEST and adds one after each
     * successful reply; the next page starts at curPageIdx * count, e.g. 1 * 20 = 20 after the
     * first page.
     */
    private int curPageIdx = 0;
    /**
     * Page counter for name searches, reset to 0 when the search button is tapped and copied into
     * curPageIdx after each successful search.
     */
    private int searchIdx = 0;
    /**
     * Display text of the chosen status, shown again when the popup reopens; empty means nothing
     * was picked, so the first option is shown.
     */
    private String statusValue = "";

    /**
     * Set by initOrgData and later replaced by chooseCode when the popup filter is confirmed; sent
     * as orgcode in every list request.
     */
    private String orgCode = "";//当前用户所在部门的orgcode

    /**
     * For a province-level user it starts with 全部 keyed to the province code; for lower levels it
     * holds only the user's own city, which setCityState shows disabled.
     */
    private List<ConditionBean> cityList;//市级候选部门
    /**
     * Stays null for a province-level user until a city is picked and resetCountyData fills it.
     */
    private List<ConditionBean> countyList;//区县级候选部门

    /**
     * Status key sent as clzt: empty for all, otherwise the keys from getStatusList. It is set as
     * soon as a status is picked, so it also applies to later requests when the popup is
     * cancelled.
     */
    private String clzt = "";
    /**
     * Organization code staged by the popup. City and county picks and the default setters write
     * it, and Confirm copies it into orgCode.
     */
    private String chooseCode = "";
    /**
     * Display name of the last city pick; when set, the popup shows it instead of reapplying the
     * defaults.
     */
    private String cityChoose = "";
    /**
     * Display name of the last county pick, used the same way as cityChoose.
     */
    private String countyChoose = "";

    /**
     * These views belong to the popup layout and are rebound each time showPopWindow runs, so they
     * stay null until the popup is first opened.
     */
    private View llCity;
    private View llCounty;
    private TextView tvCity;
    private TextView tvCounty;
    private TextView tvStatus;


    /**
     * 跳转
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, UnbundlingListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initView() {
        String user_role = AppHelper.getKeyValue("user_role_codes");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // 初始化返回按钮
        toolbar.setTitle("设备解绑");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View llSearch = findViewById(R.id.search_area_id);
        et_search = (EditText) findViewById(R.id.search_edit_id);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear button for non-empty text and hides it otherwise.
                if (s.toString().length() > 0) {
                    delete_btn.setVisibility(View.VISIBLE);
                } else {
                    delete_btn.setVisibility(View.GONE);
                }

            }
        });
        delete_btn = (ImageView) findViewById(R.id.iv_clear_search);
        View tvSearch = findViewById(R.id.tv_search);
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the search page makes each tap of the search button fetch the first
                // page of results.
                searchIdx = 0;
                searchWork(et_search.getText().toString());
            }
        });
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empties the box; the list is not reloaded until the next request.
                et_search.setText("");
            }
        });
        appbar = findViewById(R.id.appbar);
        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        TextView changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);

        // Substring match on the comma-free role string, so any role code containing
        // accountManager qualifies.
        if (user_role.contains("accountManager")) {
            llSearch.setVisibility(View.VISIBLE);
            changeStatusBtn.setVisibility(View.VISIBLE);
        } else {
            llSearch.setVisibility(View.GONE);
            changeStatusBtn.setVisibility(View.GONE);
        }
        changeStatusBtn.setText("筛选");
        changeStatusBtn.setOnClickListener(this);
        initData();

    }

    /**
     * Builds the organization options first so that orgCode is set before the first page, offset 0
     * and size getPageCount(), is requested.
     */
    private void initData() {
        initOrgData();
        requestData(REQUEST_LATEST, 0, getPageCount());
    }

    /**
     * The length of user_org_code picks the level: 2 characters means province, 4 means city, 6 or
     * more means county. Any other length matches no branch, leaving both lists null and orgCode
     * empty. Any exception is logged and swallowed, keeping whatever fields were already assigned.
     */
    private void initOrgData() {
        String selfOrgCode = AppHelper.getKeyValue("user_org_code");

        try {
            if (selfOrgCode.length() == 2) {//省公司节点
                OrganizationBean provOrgBean = orgDao.getOrgByCode(selfOrgCode);
                List<OrganizationBean> cityOrgBeanList = orgDao.getOrgs(provOrgBean.getId(), "2");

                cityList = new ArrayList<>();
                // The leading 全部 entry carries the province's own code, so choosing it queries the
                // whole province.
                cityList.add(new ConditionBean(provOrgBean.getCode(), "全部"));
                for (OrganizationBean bean : cityOrgBeanList) {
                    cityList.add(new ConditionBean(bean.getCode(), bean.getName()));
                }

                orgCode = provOrgBean.getCode();
            } else if (selfOrgCode.length() == 4) {
                OrganizationBean cityOrgBean = orgDao.getOrgByCode(selfOrgCode);
                cityList = new ArrayList<>();
                // A city-level user gets a single fixed city entry, while the county list opens
                // with 全部 keyed to the city code, followed by the county children.
                cityList.add(new ConditionBean(cityOrgBean.getCode(), cityOrgBean.getName()));
                List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(cityOrgBean.getId(), "2");
                countyList = new ArrayList<>();
                countyList.add(new ConditionBean(cityOrgBean.getCode(), "全部"));
                for (OrganizationBean bean : ctOrgBeanList) {
                    countyList.add(new ConditionBean(bean.getCode(), bean.getName()));
                }


                orgCode = cityOrgBean.getCode();
            } else if (selfOrgCode.length() >= 6) {
                // A county-level user gets single-entry lists for both levels; the city is found
                // through the county's parent id.
                OrganizationBean countyOrgBean = orgDao.getOrgByCode(selfOrgCode);
                countyList = new ArrayList<>();
                countyList.add(new ConditionBean(countyOrgBean.getCode(), countyOrgBean.getName()));


                OrganizationBean cityOrgBean = orgDao.getOrgById(countyOrgBean.getParentId());
                cityList = new ArrayList<>();
                cityList.add(new ConditionBean(cityOrgBean.getCode(), cityOrgBean.getName()));

                orgCode = countyOrgBean.getCode();
            }
        } catch (Exception e) {
            LogUtil.e("", e);
        }
    }

    private void searchWork(String s) {
        // With an empty query no request is sent, and the base class's pending load is ended so
        // that a later refresh can start.
        if (StringUtils.isEmpty(s)) {//查询内容为空时
            ToastUtil.showToast("请输入查询内容");
            executeOnLoadFinish();
            loadLatestState = STATE_NONE;
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("accessToken", AppHelper.getAccessToken());
            // Page size fixed at 20, equal to getPageCount. startNo is searchIdx * 20, so the
            // first search sends 0.
            params.put("maxNum", "20");
            params.put("orgcode", orgCode);
            params.put("sqrxm", s);
            params.put("clzt", clzt);//可根据设备状态查询账户，非必填信息
            params.put("startNo", searchIdx * 20 + "");

            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SELECT_APPLICATIONS,
                    new VolleyJSONObjectListener(this, true) {

                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                            // Failures are reported as REQUEST_ERROR, with arg1 naming
                            // REQUEST_LATEST as the failed request type.
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = REQUEST_LATEST;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            // Advancing both counters lets a following REQUEST_LASTPAGE continue
                            // after the search results. After the first search page both are 1, so
                            // the next page sends startNo 20.
                            searchIdx++;
                            curPageIdx = searchIdx;
                            dismissWaitingDlg();
                            // Parsing runs off the main thread; the result is posted with the same
                            // message code as a fresh load.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<UnbundlingBean> latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(REQUEST_LATEST);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();

                        }
                    }, new VolleyStrErrorListener(this, true) {

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    dismissWaitingDlg();
                    Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                    msg.arg1 = REQUEST_LATEST;
                    msg.sendToTarget();
                }
            }, params);

            // Caching is turned off so every list load goes to the server.
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);

            // The dialog is not cancelable and ignores outside touches, so it stays up until a
            // success or error callback dismisses it.
            waitingDlg = DialogHelper.getWaitDialog(UnbundlingListActivity.this,
                    "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        }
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
        return R.layout.layout_unbundling_list;
    }

    @Override
    protected void requestData(final int reqType, final long modifyTime, final int count) {
        if (reqType == REQUEST_LATEST) {
            curPageIdx = 0;
            Map<String, String> params = new HashMap<String, String>();
            params.put("maxNum", count + "");
            params.put("startNo", curPageIdx * count + "");
            params.put("orgcode", orgCode);
            params.put("sqrxm", et_search.getText().toString());
            params.put("clzt", clzt);//可根据设备状态查询账户，非必填信息
            params.put("accessToken", AppHelper.getAccessToken());

            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SELECT_APPLICATIONS,
                    new VolleyJSONObjectListener(this, true) {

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
                            // Counted as soon as the reply arrives and before parsing, so the next
                            // page offset advances even if the body holds no rows.
                            curPageIdx++;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<UnbundlingBean> latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();

                        }
                    }, new VolleyStrErrorListener(this, true) {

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
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);

            waitingDlg = DialogHelper.getWaitDialog(UnbundlingListActivity.this,
                    "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (reqType == REQUEST_LASTPAGE) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("maxNum", count + "");
            params.put("startNo", curPageIdx * count + "");
            params.put("orgcode", orgCode);
            params.put("sqrxm", et_search.getText().toString());
            params.put("clzt", clzt);//可根据设备状态查询账户，非必填信息
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SELECT_APPLICATIONS,
                    new VolleyJSONObjectListener(this, true) {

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
                                    List<UnbundlingBean> latestTasks = parseJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();

                        }
                    }, new VolleyStrErrorListener(this, true) {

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
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        }
    }

    /**
     * The null check and reset mean that repeated calls from several callbacks do nothing after
     * the first.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    @Override
    protected int getPageCount() {
        return 20;
    }

    @Override
    protected ListBaseAdapter<UnbundlingBean> createListViewAdapter() {
        UnbundlingAdapter adapter = new UnbundlingAdapter(this);
        adapter.setOnLongClickListener(new UnbundlingAdapter.LongClickListener() {
            @Override
            public void onExamine(String reason, String agree, int applyId, String applyerId) {
                examine(reason, agree, applyId, applyerId);
            }
        });
        return adapter;
    }

    /**
     * Posts the decision with the reason as spsy, the agree flag as sfty, the application id and
     * the applicant id. The server message is always toasted, and only status "0" reloads the
     * first page. Failures just close the dialog and leave the list unchanged.
     */
    private void examine(String reason, String agree, int applyId, String applyerId) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("accessToken", AppHelper.getAccessToken());
        params.put("spsy", reason);
        params.put("sfty", agree);
        params.put("id", String.valueOf(applyId));
        params.put("sqrid", applyerId);

        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_DEAL_APPLICATIONS,
                new VolleyJSONObjectListener(this, true) {

                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(final JSONObject response) {
                        dismissWaitingDlg();
                        if (response != null) {
                            String status = response.optString("status");
                            String message = response.optString("message");
                            ToastUtil.showToast(message);
                            if ("0".equals(status)) {
                                requestData(REQUEST_LATEST, 0, getPageCount());
                            }

                        }
                    }
                }, new VolleyStrErrorListener(this, true) {

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);

        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        waitingDlg = DialogHelper.getWaitDialog(UnbundlingListActivity.this,
                "正在提交数据，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();

    }

    @Override
    protected long getItemCreateTime(UnbundlingBean item) {
        return 0;
    }

    @Override
    protected long getItemModifyTime(UnbundlingBean item) {
        return 0;
    }

    /**
     * The key goes to clzt and the text to statusValue. Index 0, 全部 with an empty key, is the
     * default shown in the popup.
     */
    private List<ConditionBean> getStatusList() {
        List<ConditionBean> statusList = new ArrayList<>();
        statusList.add(new ConditionBean("", "全部"));
        statusList.add(new ConditionBean("0", getResources().getString(R.string.unbund_no_process)));
        statusList.add(new ConditionBean("1", getResources().getString(R.string.unbund_agree)));
        statusList.add(new ConditionBean("2", getResources().getString(R.string.unbund_unagree)));
        return statusList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(1, 1, 1, "")
                .setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_status:
                goToDistribution();
                break;
            case R.id.ll_city:
                if (cityList != null && cityList.size() > 0) {
                    // Picking a city stages its code. Position 0 (全部, or the user's sole city)
                    // leaves the county list as it was, while any other position rebuilds it for
                    // that city.
                    ConditionDialog.getInstance(UnbundlingListActivity.this, cityList, new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                        @Override
                        public void itemClick(int position, ConditionBean conditionBean, View view) {
                            tvCity.setText(conditionBean.getValue());
                            chooseCode = conditionBean.getKey();
                            cityChoose = conditionBean.getValue();
                            if (position != 0) {
                                resetCountyData(conditionBean.getKey());
                            }
                        }
                    }).show();
                }
                break;
            case R.id.ll_county:
                // A province-level user has no county list until a city is picked, so the toast
                // asks for the upper level first.
                if (countyList != null && countyList.size() > 0) {
                    ConditionDialog.getInstance(UnbundlingListActivity.this, countyList, new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                        @Override
                        public void itemClick(int position, ConditionBean conditionBean, View view) {

                            tvCounty.setText(conditionBean.getValue());
                            // A county pick overwrites the city's staged code, so the narrower
                            // choice is what Confirm applies.
                            chooseCode = conditionBean.getKey();
                            countyChoose = conditionBean.getValue();
                        }
                    }).show();
                } else {
                    ToastUtil.showToast("请先选择上一级组织机构");
                }
                break;
            case R.id.ll_status:
                ConditionDialog.getInstance(UnbundlingListActivity.this, getStatusList(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean conditionBean, View view) {
                        tvStatus.setText(conditionBean.getValue());
                        // The status is applied to clzt immediately rather than on Confirm.
                        statusValue = conditionBean.getValue();
                        clzt = conditionBean.getKey();
                    }
                }).show();
                break;
        }
    }


    /**
     * Opens the filter popup.
     */
    private void goToDistribution() {
        showPopWindow();
    }

    /**
     * The parameter shadows the orgCode field, so the field itself is not touched here. The
     * existing county list instance is cleared and refilled, starting with 全部 keyed to the city
     * code. setCountyState then stages that city code, and disables the county row when the city
     * has no children.
     */
    public void resetCountyData(String orgCode) {
        OrganizationBean cityOrgBean = orgDao.getOrgByCode(orgCode);
        List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(cityOrgBean.getId(), "2");
        if (countyList != null) {
            countyList.clear();
        } else {
            countyList = new ArrayList<>();
        }
        countyList.add(new ConditionBean(cityOrgBean.getCode(), "全部"));
        for (OrganizationBean bean : ctOrgBeanList) {
            countyList.add(new ConditionBean(bean.getCode(), bean.getName()));
        }

        setCountyState();
    }

    /**
     * A fresh popup is built on every open; it takes focus and closes on outside touch. Previous
     * picks are restored, or the defaults are applied when none exist. Cancel only closes the
     * popup, but any picks already written to chooseCode and clzt remain.
     */
    private void showPopWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_unbundling_choose, null);
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that the outside-touch setting takes effect on older
        // Android releases.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffffff")));
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        //省
        TextView tvProvince = (TextView) view.findViewById(R.id.tv_province);
        // The province row shows fixed text and cannot be tapped.
        tvProvince.setText("示例单位");
        tvProvince.setEnabled(false);


        //市、区筛选
        llCity = view.findViewById(R.id.ll_city);
        llCity.setOnClickListener(this);
        tvCity = (TextView) view.findViewById(R.id.tv_city);
        // Defaults are applied city first and county second. Both write chooseCode, so the county
        // default wins; for a county-level user the staged code ends up as the county's own code.
        if (TextUtils.isEmpty(cityChoose)) {
            setCityState();
        } else {
            tvCity.setText(cityChoose);
        }


        llCounty = view.findViewById(R.id.ll_county);
        llCounty.setOnClickListener(this);
        tvCounty = (TextView) view.findViewById(R.id.tv_county);
        if (TextUtils.isEmpty(countyChoose)) {
            setCountyState();
        } else {
            tvCounty.setText(countyChoose);
        }


        //状态筛选
        View llStatus = view.findViewById(R.id.ll_status);
        llStatus.setOnClickListener(this);
        tvStatus = (TextView) view.findViewById(R.id.tv_status);
        // With no status picked yet, the first option, 全部, is shown.
        if (TextUtils.isEmpty(statusValue)) {
            tvStatus.setText(getStatusList().get(0).getValue());
        } else {
            tvStatus.setText(statusValue);
        }


        //底部按钮
        View tvCancel = view.findViewById(R.id.btn_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });

        View tvConfirm = view.findViewById(R.id.btn_confirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the staged organization; the current clzt and search text also apply,
                // because requestData reads them.
                window.dismiss();
                orgCode = chooseCode;
                requestData(REQUEST_LATEST, 0, getPageCount());
            }
        });

        window.showAsDropDown(appbar);
    }

    /**
     * More than one entry makes the row selectable, with the first entry preselected; for example,
     * a province with 3 cities gives 4 entries. A single entry is shown but disabled. A null list
     * shows 全部, disabled, and leaves chooseCode as it was.
     */
    private void setCityState() {
        if (cityList != null) {
            if (cityList.size() > 1) {
                tvCity.setText(cityList.get(0).getValue());
                llCity.setEnabled(true);
                tvCity.setEnabled(true);
                chooseCode = cityList.get(0).getKey();
            } else if (cityList.size() > 0) {
                tvCity.setText(cityList.get(0).getValue());
                llCity.setEnabled(false);
                tvCity.setEnabled(false);
                chooseCode = cityList.get(0).getKey();
            }
        } else {
            tvCity.setText("全部");
            llCity.setEnabled(false);
            tvCity.setEnabled(false);
        }
    }

    /**
     * Same rules as setCityState. With a null list the row stays enabled whenever cities exist, so
     * tapping it shows the prompt to pick a city first.
     */
    private void setCountyState() {
        if (countyList != null) {
            if (countyList.size() > 1) {
                tvCounty.setText(countyList.get(0).getValue());
                llCounty.setEnabled(true);
                tvCounty.setEnabled(true);
                chooseCode = countyList.get(0).getKey();
            } else if (countyList.size() > 0) {
                tvCounty.setText(countyList.get(0).getValue());
                llCounty.setEnabled(false);
                tvCounty.setEnabled(false);
                chooseCode = countyList.get(0).getKey();
            }
        } else {
            tvCounty.setText("全部");
            if (cityList != null && cityList.size() > 0) {
                llCounty.setEnabled(true);
                tvCounty.setEnabled(true);
            } else {
                llCounty.setEnabled(false);
                tvCounty.setEnabled(false);
            }
        }
    }

    /**
     * Expects the rows at response.list. A null reply gives null, missing parts give an empty
     * list, and null or unparsable items are skipped. Runs on the worker thread and reads no
     * fields, and any exception is logged and returns the rows parsed so far.
     */
    private List<UnbundlingBean> parseJsonData(JSONObject response) {
        List<UnbundlingBean> results;
        if (response == null) {
            results = null;
        } else {
            results = new ArrayList<UnbundlingBean>();
            try {
                JSONObject dataObj = response.optJSONObject("response");
                if (dataObj != null) {
                    JSONArray taskArray = dataObj.optJSONArray("list");
                    if (taskArray != null && taskArray.length() > 0) {
                        for (int i = 0; i < taskArray.length(); i++) {
                            UnbundlingBean bean = parseTaskBean(taskArray.optJSONObject(i));
                            if (bean != null) {
                                results.add(bean);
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
     * Missing keys fall back to the opt defaults, 0 for the numbers and an empty string for the
     * text fields. A null input gives null, and any exception also gives null so the caller skips
     * the row.
     */
    public static UnbundlingBean parseTaskBean(JSONObject taskObj) {
        UnbundlingBean bean;
        if (taskObj == null) {
            bean = null;
        } else {
            bean = new UnbundlingBean();
            try {
                bean.setId(taskObj.optInt("id"));
                bean.setSqrid(taskObj.optString("sqrid"));
                bean.setSqrxm(taskObj.optString("sqrxm"));
                bean.setOrgid(taskObj.optString("orgid"));
                bean.setOrgcode(taskObj.optString("orgcode"));
                bean.setOrgname(taskObj.optString("orgname"));
                bean.setSqsy(taskObj.optString("sqsy"));
                bean.setSqsj(taskObj.optString("sqsj"));
                bean.setSprid(taskObj.optString("sprid"));
                bean.setSprxm(taskObj.optString("sprxm"));
                bean.setSpsj(taskObj.optString("spsj"));
                bean.setSpsy(taskObj.optString("spsy"));
                bean.setSfty(taskObj.optInt("sfty"));
                bean.setMobileInfo(taskObj.optString("mobileInfo"));
            } catch (Exception e) {
                bean = null;
            }
        }

        return bean;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
