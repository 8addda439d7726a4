/*
 * Lists users with role code teamWorker in the logged-in user's org, so one can be picked to
 * receive a task, and keeps track of the picked row. onActivityCreated asks for the first page.
 * requestData posts paging, role and org parameters, then parses the users on a background thread
 * with AppHelper.parseUserJsonData and posts them to mHandler under the request type, or posts
 * REQUEST_ERROR on failure. Taps in the adapter toggle mPosition, and getData returns the user at
 * that position or null.
 */
package com.evtevia.jysoft.powermonitor.fragment.jobForeman;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.DistributionListAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.UserBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 选择分配人员的列表
 */

public class DistributionListFragment extends RefreshListViewFragment<UserBean> {
    private TextView tvWorkName;
    /**
     * Fixed role filter sent as roleCodes in every request.
     */
    private String roleCodes = "teamWorker";
    /**
     * Pages loaded so far; startNo is curPageIdx * count, as with the task list.
     */
    private int curPageIdx = 0;
    /**
     * Adapter position of the picked user; -1 means nothing is picked.
     */
    private int mPosition = -1;
    private ProgressDialog waitingDlg = null;

    /**
     * Stores workName in the arguments. initView reads it back with getArguments(), so a fragment
     * created without this method has no arguments and fails there.
     */
    public static DistributionListFragment getInstance(String workName) {
        Bundle bundle = new Bundle();
        bundle.putString("workName", workName);
        DistributionListFragment fragment = new DistributionListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initView(View rootView) {
        String workName = getArguments().getString("workName");
        tvWorkName = (TextView) rootView.findViewById(R.id.tv_work_name);
        tvWorkName.setText(workName);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests the first page straight from the server; no cached data is shown first.
        requestData(REQUEST_LATEST, 0, getPageCount());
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
        return R.layout.fragment_distribution_list;
    }

    /**
     * Only REQUEST_LATEST and REQUEST_LASTPAGE send a request; any other type does nothing.
     */
    @Override
    protected void requestData(final int reqType, long modifyTime, final int count) {
        if (reqType == REQUEST_LATEST) {
            curPageIdx = 0;
            Map<String, String> params = new HashMap<String, String>();
            params.put("maxNum", "" + count);
            // curPageIdx was just reset, so startNo is 0.
            params.put("startNo", "" + (curPageIdx * count));
            params.put("roleCodes", roleCodes);
            params.put("orgId", AppHelper.getKeyValue("user_org_id"));
            params.put("subCompanyFlg", "0");
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_USERLIST_BY_ORG,
                    new VolleyJSONObjectListener(getActivity(), true) {
                        @Override
                        protected void fail() {
                            super.fail();
                            dismissWaitingDlg();
                            // arg1 tells the base handler which request type failed.
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            LogUtil.d("从服务端获取用户列表成功");
                            // Set before parsing, so a next-page request made after this point
                            // starts at the second page.
                            curPageIdx = 1;
                            dismissWaitingDlg();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Parsing runs off the main thread; the list goes back through
                                    // mHandler.
                                    List<UserBean> latestUsers = AppHelper.parseUserJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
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
                            Message msg = mHandler.obtainMessage(REQUEST_ERROR);
                            msg.arg1 = reqType;
                            msg.sendToTarget();
                        }
                    },
                    params);
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
            // Non-cancelable dialog, shown only for the first page and closed by either callback.
            waitingDlg = DialogHelper.getWaitDialog(getActivity(),
                    "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (reqType == REQUEST_LASTPAGE) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("maxNum", "" + count);
            params.put("startNo", "" + (curPageIdx * count));
            params.put("roleCodes", roleCodes);
            params.put("orgId", AppHelper.getKeyValue("user_org_id"));
            params.put("subCompanyFlg", "0");
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_USERLIST_BY_ORG,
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
                            LogUtil.d("从服务端获取上一页用户列表成功");
                            // Advances only on success, so a failed page is retried with the same
                            // startNo.
                            curPageIdx++;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<UserBean> lastPageUsers = AppHelper.parseUserJsonData(response);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = lastPageUsers;
                                    // Unlike the first-page message, this one sets arg1 to 0
                                    // explicitly.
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
     * Resets the field to null after dismissing, so later calls from the other callback do
     * nothing.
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
    protected ListBaseAdapter<UserBean> createListViewAdapter() {
        final DistributionListAdapter adapter = new DistributionListAdapter(getActivity());
        adapter.setCallbackListener(new DistributionListAdapter.CallbackListener() {
            @Override
            public void onItemClick(UserBean data, int position) {
                // setCheck is handed the tapped position and mPosition is toggled. Example: tap
                // row 2 and mPosition becomes 2; tap row 2 again and it goes back to -1; tap row 3
                // and it becomes 3.
                adapter.setCheck(position);
                if (mPosition == position)
                    mPosition = -1;
                else
                    mPosition = position;
            }
        });
        return adapter;
    }

    @Override
    protected long getItemCreateTime(UserBean item) {
        return item != null ? item.getCreateTime() : 0;
    }

    @Override
    protected long getItemModifyTime(UserBean item) {
        // Always 0, whatever the item.
        return 0;
    }

    public UserBean getData() {
        // Returns null when nothing is picked; otherwise it looks up the stored position in the
        // base adapter's current items.
        return mPosition == -1 ? null : mAdapter.getItem(mPosition);
    }
}
