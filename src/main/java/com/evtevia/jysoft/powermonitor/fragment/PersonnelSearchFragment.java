/*
 * Searches a remote list of ID-card records by name and shows them in a paged, pull-to-refresh
 * list. The search button calls requestData with REQUEST_LATEST, and any other request type loads
 * the next page. requestData builds a POST from the trimmed name, access token, page size and
 * start offset, queues it on the app's request queue, and posts either the parsed list or
 * REQUEST_ERROR to the inherited mHandler, tagged with the request type. curPageIdx is shared by
 * both branches and sets the next start offset. Only the first-page request shows a blocking wait
 * dialog, and both of its callbacks dismiss it.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.personnel.PersonnelSearchAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.PersonnelListBean;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 人员查询
 */
public class PersonnelSearchFragment extends RefreshListViewFragment<PersonnelListBean> {
    /**
     * The query is reread from this field on every request, so text edited between pages changes
     * the name sent for later pages.
     */
    private EditText etName;
    /**
     * Non-null only while a first-page request is waiting; dismissWaitingDlg sets it back to null.
     */
    private ProgressDialog waitingDlg = null;
    /**
     * Counts the pages loaded for the current search, so the next page's startNo is curPageIdx *
     * count. With count 20, the first success sets it to 1, making the next startNo 20, and after
     * that 40.
     */
    private int curPageIdx = 0;

    public static PersonnelSearchFragment getInstance() {
        return new PersonnelSearchFragment();
    }

    @Override
    protected void initView(View rootView) {
        etName = (EditText) rootView.findViewById(R.id.et_name);
        View tvSearch = rootView.findViewById(R.id.tv_search);
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchName = etName.getText().toString().trim();
                // The same empty check is repeated in requestData, which also guards calls that do
                // not come from this button.
                if (TextUtils.isEmpty(searchName)) {
                    ToastUtil.showToast("请输入查询内容");
                } else {
                    // The modifyTime argument is passed as 0 because requestData never reads it.
                    requestData(REQUEST_LATEST, 0, getPageCount());

                }
            }
        });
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
        return R.layout.fragment_personnel_search;
    }

    @Override
    protected void requestData(final int reqType, long modifyTime, int count) {
        String searchName = etName.getText().toString().trim();
        // On an empty query no request is queued and no message reaches mHandler for this call.
        if (TextUtils.isEmpty(searchName)) {
            ToastUtil.showToast("请输入查询内容");
        } else {
            // Refresh from the first page, otherwise load the next page
            if (reqType == REQUEST_LATEST) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("maxNum", count + "");
                params.put("accessToken", AppHelper.getAccessToken());
                params.put("name", etName.getText().toString().trim());
                // The first page always starts at offset 0, whatever curPageIdx holds.
                params.put("startNo", 0 + "");

                CustomPostRequest newsReq = new CustomPostRequest(
                        Constants.SERVICE_FIND_IDCARD_LIST,
                        new VolleyJSONObjectListener(getActivity(), true) {
                            @Override
                            protected void fail() {
                                super.fail();
                                dismissWaitingDlg();
                                // arg1 carries the request type so the handler can tell a failed
                                // refresh from a failed page load.
                                Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                                msg.arg1 = reqType;
                                msg.sendToTarget();
                            }

                            @Override
                            public void success(JSONObject response) {
                                // The index is reset only on success, so a failed refresh leaves
                                // the previous search's page index in place.
                                curPageIdx = 1;
                                dismissWaitingDlg();
                                // The parsed list may be null when the response has no records,
                                // and it is posted to the handler as it is.
                                List<PersonnelListBean> list = parseData(response);
                                Message msg = mHandler.obtainMessage(reqType);
                                msg.obj = list;
                                msg.sendToTarget();
                            }
                        }, new VolleyStrErrorListener(getActivity(), true) {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        super.onErrorResponse(arg0);
                        dismissWaitingDlg();
                        Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                        msg.arg1 = reqType;
                        msg.sendToTarget();
                    }
                }, params);

                // Caching is turned off so each search goes to the server, and the TAG groups this
                // request with the fragment's other queued requests.
                newsReq.setShouldCache(false);
                AppApplication.getApp().addToRequestQueue(newsReq, TAG);
                waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
                // Neither the back key nor a touch outside can close the dialog, so only the
                // success, fail or error callbacks dismiss it.
                waitingDlg.setCancelable(false);
                waitingDlg.setCanceledOnTouchOutside(false);
                waitingDlg.show();
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("maxNum", count + "");
                params.put("accessToken", AppHelper.getAccessToken());
                params.put("name", etName.getText().toString().trim());
                // The offset continues from the pages already loaded. For example, with curPageIdx
                // 2 and count 20 it asks for records starting at 40.
                params.put("startNo", curPageIdx * count + "");

                CustomPostRequest newsReq = new CustomPostRequest(
                        Constants.SERVICE_FIND_IDCARD_LIST,
                        new VolleyJSONObjectListener(getActivity(), true) {
                            @Override
                            protected void fail() {
                                // This branch shows no wait dialog, so there is nothing to dismiss
                                // here.
                                super.fail();
                                Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                                msg.arg1 = reqType;
                                msg.sendToTarget();
                            }

                            @Override
                            public void success(JSONObject response) {
                                // The index advances only on success, so after a failure the next
                                // load asks for the same offset again.
                                curPageIdx++;
                                List<PersonnelListBean> list = parseData(response);
                                Message msg = mHandler.obtainMessage(reqType);
                                msg.obj = list;
                                msg.sendToTarget();
                            }
                        }, new VolleyStrErrorListener(getActivity(), true) {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        super.onErrorResponse(arg0);
                        Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                        msg.arg1 = reqType;
                        msg.sendToTarget();
                    }
                }, params);

                newsReq.setShouldCache(false);
                AppApplication.getApp().addToRequestQueue(newsReq, TAG);
            }
        }

    }

    /**
     * Returns null when the response is null, has no "response" object, or its "idcardList" is
     * missing or empty. Otherwise it builds one bean per array element, in order.
     */
    private List<PersonnelListBean> parseData(JSONObject response) {
        List<PersonnelListBean> list = null;

        if (response != null) {
            JSONObject dataObj = response.optJSONObject("response");
            if (dataObj != null) {
                JSONArray idcardList = dataObj.optJSONArray("idcardList");
                if (idcardList != null && idcardList.length() > 0) {
                    list = new ArrayList<PersonnelListBean>();
                    for (int i = 0; i < idcardList.length(); i++) {
                        JSONObject jsonObject = idcardList.optJSONObject(i);
                        PersonnelListBean bean = new PersonnelListBean();
                        // Missing fields fall back to the org.json opt defaults: 0 for numbers and
                        // an empty string for strings.
                        bean.setId(jsonObject.optInt("id"));
                        bean.setAddress(jsonObject.optString("address"));
                        bean.setGender(jsonObject.optString("gender"));
                        bean.setIdcardNumber(jsonObject.optString("idcardNumber"));
                        bean.setName(jsonObject.optString("name"));
                        bean.setRace(jsonObject.optString("race"));
                        bean.setInssuedBy(jsonObject.optString("inssuedBy"));
                        // Validity and creation dates are read as raw long values and become 0
                        // when absent.
                        bean.setValidDateStart(jsonObject.optLong("validDateStart"));

                        bean.setValidDateEnd(jsonObject.optLong("validDateEnd"));
                        bean.setIdcardImg(jsonObject.optString("idcardImg"));
                        bean.setFaceImg(jsonObject.optString("faceImg"));
                        bean.setCreatorId(jsonObject.optString("creatorId"));
                        bean.setCreateDate(jsonObject.optLong("createDate"));
                        bean.setFaceId(jsonObject.optInt("faceId"));
                        bean.setCreator(jsonObject.optString("creator"));
                        list.add(bean);
                    }
                }
            }
        }
        return list;
    }

    private void dismissWaitingDlg() {
        // The null check makes repeated calls harmless, since success, fail and the error listener
        // each call this method.
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    @Override
    protected int getPageCount() {
        // This value is also sent as maxNum and used as the page stride when the start offset is
        // computed.
        return Constants.TASK_PAGE_CNT;
    }

    @Override
    protected ListBaseAdapter<PersonnelListBean> createListViewAdapter() {
        return new PersonnelSearchAdapter(getActivity());
    }

    @Override
    protected long getItemCreateTime(PersonnelListBean item) {
        // Always 0, because this search never passes item times to its requests.
        return 0;
    }

    @Override
    protected long getItemModifyTime(PersonnelListBean item) {
        // Always 0, matching the modifyTime that requestData ignores.
        return 0;
    }
}
