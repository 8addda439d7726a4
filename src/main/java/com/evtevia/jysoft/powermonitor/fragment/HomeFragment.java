package com.evtevia.jysoft.powermonitor.fragment;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.FunctionEditActivity;
import com.evtevia.jysoft.powermonitor.activity.accountManage.UnbundlingListActivity;
import com.evtevia.jysoft.powermonitor.activity.devicesManage.DeviceManageActivity;
import com.evtevia.jysoft.powermonitor.activity.devicesManage.MyDeviceActivity;
import com.evtevia.jysoft.powermonitor.activity.exception.ExceptionHandlingActivity;
import com.evtevia.jysoft.powermonitor.activity.jobForeman.JobForemanAuditActivity;
import com.evtevia.jysoft.powermonitor.activity.jobForeman.JobForemanDistributionActivity;
import com.evtevia.jysoft.powermonitor.activity.jobForeman.JobForemanSceneActivity;
import com.evtevia.jysoft.powermonitor.activity.performance.PerformanceActivity;
import com.evtevia.jysoft.powermonitor.activity.personnel.PersonnelListActivity;
import com.evtevia.jysoft.powermonitor.activity.risk.RiskRemindActivity;
import com.evtevia.jysoft.powermonitor.activity.statistics.StatisticsActivity;
import com.evtevia.jysoft.powermonitor.activity.superviseList.SuperviseListActivity;
import com.evtevia.jysoft.powermonitor.activity.superviseManage.DistributionActivity;
import com.evtevia.jysoft.powermonitor.activity.superviseManage.SceneWorkActivity;
import com.evtevia.jysoft.powermonitor.activity.superviseManage.SuperviseManageActivity;
import com.evtevia.jysoft.powermonitor.activity.useHelp.UseHelpActivity;
import com.evtevia.jysoft.powermonitor.activity.workingController.WorkingControllerActivity;
import com.evtevia.jysoft.powermonitor.adapter.FunctionAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.FunctionItem;
import com.evtevia.jysoft.powermonitor.bean.NoticeBean;
import com.evtevia.jysoft.powermonitor.bean.NoticeDetailBean;
import com.evtevia.jysoft.powermonitor.component.SpaceItemDecoration;
import com.evtevia.jysoft.powermonitor.fragment.message.MessageDialog;
import com.evtevia.jysoft.powermonitor.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements OnItemClickListener {

    private FunctionAdapter adapter;

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initView(view);
        initData();
        return view;
    }

    private void initData() {
        String roleCodes = AppHelper.getKeyValue("user_role_codes");
      if (roleCodes.contains("teamleader")) {
        Map<String, String> params = new HashMap<>();
        params.put("maxNum", "10");
        params.put("orgId",  AppHelper.getKeyValue("user_org_id"));
        params.put("subCompanyFlg", "0");
        params.put("status", "4");
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("startNo", "0");
        params.put("coordinateFlg", "0");
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_QUERY_WORKGROUP_TASK2,
            new VolleyJSONObjectListener(getActivity(), true) {
                @Override
                protected void fail() {
                    super.fail();
                }

                @Override
                public void success(JSONObject response) {
                    if (response != null) {
                        JSONObject dataObj = response.optJSONObject("response");
                        if (dataObj != null) {
                            JSONArray taskArray = dataObj.optJSONArray("workList");
                            if (taskArray != null&&taskArray.length()>0) {
                               adapter.setShow(true);
                            }
                        }
                    }
                }
            },
            new VolleyStrErrorListener(getActivity(), true) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                }
            },
            params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
      }
        initMessage();
    }

    /***
     * 获取最新消息
     */
    private void initMessage() {
        Map<String, String> params = new HashMap<>();
        params.put("maxNum", "30");
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("needDetailsFlg", "1");
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_NOTICE_UNREAD,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();
                    }

                    @Override
                    public void success(JSONObject response) {
                        if (response != null) {
                            JSONObject dataObj = response.optJSONObject("response");
                            if (dataObj != null) {
                                JSONArray noticeList = dataObj.optJSONArray("noticeList");
                                if (noticeList != null && noticeList.length() > 0) {
                                    ArrayList<NoticeBean> noticeBeans = new ArrayList<>();
                                    for (int i = 0; i < noticeList.length(); i++) {
                                        JSONObject jsonObject = noticeList.optJSONObject(i);
                                        NoticeBean noticeBean = new NoticeBean();
                                        noticeBean.setId(jsonObject.optString("id"));
                                        noticeBean.setType(jsonObject.optString("type"));
                                        noticeBean.setTitle(jsonObject.optString("title"));
                                        noticeBean.setCreateby(jsonObject.optString("createby"));
                                        noticeBean.setCreateTime(jsonObject.optLong("createTime"));
                                        noticeBean.setNoticeNum(jsonObject.optString("noticeNum"));
                                        JSONArray noticeDetails = jsonObject.optJSONArray("noticeDetails");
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
                                    MessageDialog dialog = MessageDialog.getInstance(noticeBeans);
                                    dialog.show(getChildFragmentManager(), "messageDialog");
                                    dialog.setCancelable(false);
                                }
                            }
                        }
                    }
                },
                new VolleyStrErrorListener(getActivity(), true) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                    }
                },
                params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    private void initView(View view) {
        adapter = new FunctionAdapter(getActivity());
        RecyclerView rv_function = (RecyclerView) view.findViewById(R.id.rv_function);
        rv_function.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        SpaceItemDecoration spaceDecorationAll = new SpaceItemDecoration(4,dip2px(getActivity()));
        rv_function.addItemDecoration(spaceDecorationAll);
        rv_function.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppHelper.removeKey("use_function");
    }

    @Override
    public void onResume() {
        super.onResume();
        String modeName = AppHelper.getKeyValue("modelName");
        if (TextUtils.isEmpty(modeName)) {//默认样式
            adapter.setData(adapter.initData());
            List<FunctionItem> items = adapter.initData();
            items.remove(items.size() - 1);
            AppHelper.saveKeyValue("use_function", JsonUtils.toJSONString(items));
            AppHelper.saveKeyValue("all_function", "");
        } else {
            List<FunctionItem> functionItems = adapter.initData(modeName);
            AppHelper.saveKeyValue("use_function", JsonUtils.toJSONString(functionItems));
            functionItems.add(new FunctionItem(getContext().getString(R.string.function_edit), R.drawable.icon_function_edit, 0, 1));
            adapter.setData(functionItems);
            AppHelper.saveKeyValue("all_function", modeName);
        }
    }

    public int dip2px(Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (5 * scale + 0.5f);
    }

    @Override
    public void onItemClick(int position, View contentView) {
        FunctionItem item = adapter.getItem(position);
        switch (item.getUrl()) {
            case R.drawable.icon_account_binding:
                MyDeviceActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_account_manage:
                UnbundlingListActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_equipment_management:
                DeviceManageActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_exception_handling:
                ExceptionHandlingActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_function_edit:
                FunctionEditActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_job_audit:
                //任务审核
                adapter.setIsShow(false);
                JobForemanAuditActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_job_distribution:
                //监护分配
                DistributionActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_job_scene:
                JobForemanSceneActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_job_site:
                //现场作业
                SceneWorkActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_performance_rankings:
                PerformanceActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_personnel_allotment:
                PersonnelListActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_risk_remind:
                RiskRemindActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_statistical_analysis:
                StatisticsActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_supervisory_execute:
                SuperviseManageActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_supervisory_manage:
                SuperviseListActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_use_help:
                UseHelpActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_work_distribution:
                JobForemanDistributionActivity.getInstance(getActivity());
                break;
            case R.drawable.icon_work_tasks:
                WorkingControllerActivity.getInstance(getActivity());
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppHelper.removeKey("use_function");
    }

}
