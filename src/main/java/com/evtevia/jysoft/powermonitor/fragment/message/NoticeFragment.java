/*
 * Lists notice history in a pull-to-refresh list and opens a notice's detail screen when an item
 * is tapped. onViewCreated and each swipe refresh call initData. initData queues a request for up
 * to 30 notices, shows a blocking wait dialog, and on success parses the JSON into NoticeBean
 * objects with nested NoticeDetailBean lists for the adapter. The success, failure and network
 * error callbacks each dismiss the wait dialog and stop the refresh spinner.
 */
package com.evtevia.jysoft.powermonitor.fragment.message;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.message.NoticeDetailActivity;
import com.evtevia.jysoft.powermonitor.adapter.message.NoticeHistoryAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.NoticeBean;
import com.evtevia.jysoft.powermonitor.bean.NoticeDetailBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeFragment extends BaseFragment implements OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private NoticeHistoryAdapter adapter;

    /**
     * Held from the moment initData shows it until a request callback dismisses it.
     */
    private ProgressDialog waitingDlg = null;

    private SwipeRefreshLayout sr;

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static NoticeFragment newInstance() {

        Bundle args = new Bundle();

        NoticeFragment fragment = new NoticeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice, container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {
        sr = (SwipeRefreshLayout) view.findViewById(R.id.sr);
        // Starts without the spinner; it appears only when the user pulls, and closeRefresh hides
        // it again.
        sr.setRefreshing(false);
        sr.setColorSchemeResources(
                R.color.swiperefresh_color1, R.color.swiperefresh_color2,
                R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        sr.setOnRefreshListener(this);

        RecyclerView rvNotice = (RecyclerView) view.findViewById(R.id.rv_notice);
        rvNotice.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new NoticeHistoryAdapter(getContext());
        adapter.setOnItemClickListener(this);
        rvNotice.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    /**
     * Sends the token and query parameters to the history endpoint; caching is turned off, so each
     * refresh goes to the server.
     */
    private void initData() {
        Map<String, String> params = new HashMap<>();
        params.put("maxNum", "30");
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("needDetailsFlg", "1");
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_NOTICE_HISTORY,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                        closeRefresh();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        closeRefresh();
                        LogUtil.d("从服务端获取最新工作任务成功");
                        // Expected shape is {"response": {"noticeList": [...]}}; if the list is
                        // missing or empty, the adapter keeps whatever data it showed before.
                        if (response != null) {
                            JSONObject dataObj = response.optJSONObject("response");
                            if (dataObj != null) {
                                JSONArray noticeList = dataObj.optJSONArray("noticeList");
                                if (noticeList != null && noticeList.length() > 0) {
                                    List<NoticeBean> noticeBeans = new ArrayList<>();
                                    for (int i = 0; i < noticeList.length(); i++) {
                                        JSONObject jsonObject = noticeList.optJSONObject(i);
                                        NoticeBean noticeBean = new NoticeBean();
                                        // The optString calls yield "" for a missing key and
                                        // optLong yields 0, so absent fields don't throw.
                                        noticeBean.setId(jsonObject.optString("id"));
                                        noticeBean.setType(jsonObject.optString("type"));
                                        noticeBean.setTitle(jsonObject.optString("title"));
                                        noticeBean.setCreateby(jsonObject.optString("createby"));
                                        noticeBean.setCreateTime(jsonObject.optLong("createTime"));
                                        noticeBean.setNoticeNum(jsonObject.optString("noticeNum"));

                                        JSONArray noticeDetails = jsonObject.optJSONArray("noticeDetails");
                                        // Notices with no attachment array keep noticeDetails
                                        // unset, which MessageDialog treats as having no
                                        // attachment.
                                        if (noticeDetails != null && noticeDetails.length() > 0) {
                                            List<NoticeDetailBean> noticeDetailBeans = new ArrayList<>();
                                            for (int j = 0; j < noticeDetails.length(); j++) {
                                                NoticeDetailBean detailBean = new NoticeDetailBean();
                                                JSONObject object = noticeDetails.optJSONObject(j);
                                                detailBean.setId(object.optString("id"));
                                                detailBean.setNoticeId(object.optString("noticeId"));
                                                detailBean.setSrcUrl(object.optString("srcUrl"));
                                                detailBean.setViewUrl(object.optString("viewUrl"));
                                                detailBean.setFileName(object.optString("fileName"));
                                                noticeDetailBeans.add(detailBean);
                                            }
                                            noticeBean.setNoticeDetails(noticeDetailBeans);
                                        }
                                        noticeBeans.add(noticeBean);
                                    }

                                    adapter.setData(noticeBeans);
                                }
                            }
                        }
                    }
                }, new VolleyStrErrorListener(getActivity(), true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
                closeRefresh();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        // Shown after the request is queued and cannot be cancelled by the user, so only the
        // callbacks close it; during a swipe refresh it appears alongside the spinner.
        waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    @Override
    public void onItemClick(int position, View contentView) {
        NoticeBean item = adapter.getItem(position);
        NoticeDetailActivity.getInstance(getActivity(), item);
    }

    @Override
    public void onRefresh() {
        initData();
    }

    private void closeRefresh() {
        // The null check covers a call made before initView has assigned sr.
        if (sr != null) {
            sr.setRefreshing(false);
        }
    }
}
