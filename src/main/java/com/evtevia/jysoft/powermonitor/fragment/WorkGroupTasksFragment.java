package com.evtevia.jysoft.powermonitor.fragment;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.NoDismissButtonHandler;
import com.evtevia.jysoft.powermonitor.adapter.ConditionDialog;
import com.evtevia.jysoft.powermonitor.adapter.WorkGroupTaskAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.ConditionBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.bean.WorkPlanBean;
import com.evtevia.jysoft.powermonitor.bean.event.WorkScanEvent;
import com.evtevia.jysoft.powermonitor.component.BaseListDialog;
import com.evtevia.jysoft.powermonitor.component.BottomDatePicker;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskDao;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskTable;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工作负责人 -- 工作任务 -- 按状态的任务列表
 */
public class WorkGroupTasksFragment extends RefreshListViewFragment<WorkGroupTaskBean> {

    private static final int REQUEST_CODE_SCAN_PLAN = 15;

    private WorkGroupTaskDao taskDao = new WorkGroupTaskDao(AppApplication.getContext());
    public int[] currentStatus = {0, 1};
    public String status = "0,1";
    /** 是否可以新建任务 */
    public boolean editable = false;
    private int curPageIdx = 0;//当前页
    private ProgressDialog waitingDlg = null;
    private ConditionBean ticketTypeBean;
    private String suffix = "▼-";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissWaitingDlg();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 新建任务或从任务详情返回时刷新列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WorkScanEvent event) {
        refreshData();
    }

    private void loadData() {
        LogUtil.d("loadData");
        refreshData();
    }

    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * 先显示本地任务，再从服务端刷新
     */
    private void refreshData() {
        showLocalTasks();
        if (loadLatestState != STATE_REFRESH) {
            requestData(REQUEST_LATEST, 0L, getPageCount());
        }
    }

    private void showLocalTasks() {
        List<WorkGroupTaskBean> taskList = taskDao.queryLastPageTask(0L, getPageCount(), currentStatus);
        Message msg = mHandler.obtainMessage(REQUEST_INIT);
        msg.obj = taskList;
        msg.sendToTarget();
    }

    @Override
    protected void initView(View rootView) {
        View fab = rootView.findViewById(R.id.fab);
        if (editable) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.getSelectDialog(getActivity(), new String[]{"扫描工作计划", "新建临时任务"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                                intent.putExtra("tip", "请扫描工作计划二维码");
                                getActivity().startActivityForResult(intent, REQUEST_CODE_SCAN_PLAN);
                            } else {
                                showAddTaskDialog(null);
                            }
                        }
                    }, false).show();
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN_PLAN && resultCode == Activity.RESULT_OK && data != null) {
            String planNo = data.getStringExtra("result");
            LogUtil.d("扫描结果:" + planNo);
            if (!TextUtils.isEmpty(planNo)) {
                checkWorkPlan(planNo.trim());
            }
        }
    }

    /**
     * 根据计划编号查询工作计划
     */
    private void checkWorkPlan(String planNo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("jhbh", planNo);
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_CHECK_WORK_PLAN,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        JSONObject dataObj = response.optJSONObject("response");
                        JSONObject planObj = dataObj != null ? dataObj.optJSONObject("workPlan") : null;
                        if (planObj == null) {
                            Toast.makeText(getActivity(), "未查询到该工作计划", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        WorkPlanBean plan = new WorkPlanBean();
                        plan.setJhbh(planObj.optString("jhbh"));
                        plan.setGzdd(planObj.optString("gzdd"));
                        plan.setGznr(planObj.optString("gznr"));
                        plan.setJhkgsj(planObj.optLong("jhkgsj"));
                        plan.setJhwgsj(planObj.optLong("jhwgsj"));
                        plan.setJhcyrs(planObj.optInt("jhcyrs"));
                        plan.setZybzs(planObj.optInt("zybzs"));
                        plan.setFzrmc(planObj.optString("fzrmc"));
                        plan.setDwfx(planObj.optString("dwfx"));
                        plan.setSftd(planObj.optString("sftd"));
                        showAddTaskDialog(plan);
                    }
                }, new VolleyStrErrorListener(getActivity(), true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在查询工作计划，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * 新建工作任务（新建状态，编辑后上报）
     *
     * @param plan 扫描得到的工作计划，为null时新建临时任务
     */
    private void showAddTaskDialog(final WorkPlanBean plan) {
        AlertDialog.Builder addDlgBuilder = DialogHelper.getDialog(getActivity());
        View inputView = getActivity().getLayoutInflater().inflate(R.layout.add_task_dialog, null);
        final TextView workNoPreTv = (TextView) inputView.findViewById(R.id.work_no_prefix_tv);
        final AppCompatEditText workSheetNoEdit = (AppCompatEditText) inputView.findViewById(R.id.work_sheet_no_edit);
        final AppCompatEditText etWorkNum = (AppCompatEditText) inputView.findViewById(R.id.et_work_num);
        final AppCompatEditText etTeamNum = (AppCompatEditText) inputView.findViewById(R.id.et_team_num);
        final AppCompatEditText addressEdit = (AppCompatEditText) inputView.findViewById(R.id.address_edit);
        final AppCompatEditText edtLocation = (AppCompatEditText) inputView.findViewById(R.id.edt_location);
        final AppCompatEditText planBeginDateEdit = (AppCompatEditText) inputView.findViewById(R.id.plan_begin_date_edit);
        final AppCompatEditText planEndDateEdit = (AppCompatEditText) inputView.findViewById(R.id.plan_end_date_edit);

        final String workNoPrefixStr = AppHelper.getWorkNoPrefix();
        ticketTypeBean = getWorkNoTypeList().get(0);
        workNoPreTv.setText(String.format("%s%s%s", workNoPrefixStr, ticketTypeBean.getValue(), suffix));
        inputView.findViewById(R.id.prefix_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConditionDialog.getInstance(getActivity(), getWorkNoTypeList(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean bean, View view) {
                        workNoPreTv.setText(String.format("%s%s%s", workNoPrefixStr, bean.getValue(), suffix));
                        ticketTypeBean = bean;
                    }
                }).show();
            }
        });

        workSheetNoEdit.setEnabled(false);
        if (plan != null) {
            //计划任务的内容以工作计划为准
            workSheetNoEdit.setText(plan.getJhbh());
            etWorkNum.setText(String.valueOf(plan.getJhcyrs()));
            etTeamNum.setText(String.valueOf(plan.getZybzs()));
            addressEdit.setText(plan.getGznr());
            edtLocation.setText(plan.getGzdd());
            planBeginDateEdit.setText(DateUtil.formatMs2String(plan.getJhkgsj(), "yyyy-MM-dd HH:mm"));
            planEndDateEdit.setText(DateUtil.formatMs2String(plan.getJhwgsj(), "yyyy-MM-dd HH:mm"));
            etWorkNum.setEnabled(false);
            etTeamNum.setEnabled(false);
            addressEdit.setEnabled(false);
            edtLocation.setEnabled(false);
            planBeginDateEdit.setEnabled(false);
            planEndDateEdit.setEnabled(false);
        } else {
            workSheetNoEdit.setHint("计划编号由系统自动生成");
            planBeginDateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDate(planBeginDateEdit, 8);
                }
            });
            planEndDateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDate(planEndDateEdit, 18);
                }
            });
        }

        addDlgBuilder.setView(inputView, 20, 50, 20, 5);
        addDlgBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String location = edtLocation.getText().toString().trim().replaceAll("@", "");
                if (TextUtils.isEmpty(location)) {
                    Toast.makeText(getActivity(), "请输入地点", Toast.LENGTH_SHORT).show();
                    edtLocation.setText("");
                    edtLocation.requestFocus();
                    return;
                }
                String address = addressEdit.getText().toString().trim().replaceAll("@", "");
                if (TextUtils.isEmpty(address)) {
                    Toast.makeText(getActivity(), "请输入地点和内容", Toast.LENGTH_SHORT).show();
                    addressEdit.setText("");
                    addressEdit.requestFocus();
                    return;
                }
                String workNum = etWorkNum.getText().toString().trim();
                if (TextUtils.isEmpty(workNum)) {
                    Toast.makeText(getActivity(), "请输入工作人数", Toast.LENGTH_SHORT).show();
                    etWorkNum.setText("");
                    etWorkNum.requestFocus();
                    return;
                }
                String teamNum = etTeamNum.getText().toString().trim();
                if (TextUtils.isEmpty(teamNum)) {
                    Toast.makeText(getActivity(), "请输入班组数", Toast.LENGTH_SHORT).show();
                    etTeamNum.setText("");
                    etTeamNum.requestFocus();
                    return;
                }

                long now = System.currentTimeMillis();
                ContentValues value = new ContentValues();
                value.put("work_id", CommonUtil.getUUID());
                //计划任务的编号带计划编号（多于3段），临时任务的编号由系统生成
                value.put("work_sheet_no", workNoPrefixStr + ticketTypeBean.getValue() + "-" + (plan != null ? plan.getJhbh() : ""));
                value.put("work_no_type", ticketTypeBean.getKey());
                value.put("charge_uid", AppHelper.getKeyValue(AppHelper.USER_KEY_UID));
                value.put("charge_name", AppHelper.getKeyValue(AppHelper.USER_KEY_NAME));
                value.put("orgId", AppHelper.getKeyValue(AppHelper.USER_KEY_ORGID));
                value.put("city_org_id", AppHelper.getKeyValue(AppHelper.USER_KEY_CITY_ORGID));
                value.put("city_org_name", AppHelper.getKeyValue(AppHelper.USER_KEY_CITY_ORGNAME));
                value.put("county_org_id", AppHelper.getKeyValue(AppHelper.USER_KEY_COUNTY_ORGID));
                value.put("county_org_name", AppHelper.getKeyValue(AppHelper.USER_KEY_COUNTY_ORGNAME));
                value.put("address", address + "@" + location);
                value.put("plan_begin_date", DateUtil.formatString2Long(planBeginDateEdit.getEditableText().toString(), "yyyy-MM-dd HH:mm"));
                value.put("plan_end_date", DateUtil.formatString2Long(planEndDateEdit.getEditableText().toString(), "yyyy-MM-dd HH:mm"));
                value.put("work_number", workNum);
                value.put("team_number", teamNum);
                value.put("status", WorkGroupTaskTable.STATUS_NEW);
                value.put("source", plan != null ? 1 : 3);
                if (plan != null) {
                    value.put("power_off", plan.getSftd());
                }
                value.put("create_time", now);
                value.put("modify_time", now);
                if (taskDao.addTask(value, WorkGroupTaskTable.SYNCED_FALSE)) {
                    dialog.dismiss();
                    Toast.makeText(getActivity(), "新建工作任务成功", Toast.LENGTH_SHORT).show();
                    //回到待开工任务列表
                    EventBus.getDefault().post(new WorkScanEvent(1));
                } else {
                    Toast.makeText(getActivity(), "新建工作任务失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        AlertDialog dialog = addDlgBuilder.create();
        NoDismissButtonHandler.setNoDismissHandler(dialog);
        dialog.show();
    }

    private void selectDate(final AppCompatEditText dateEdit, int defaultHour) {
        BottomDatePicker datePicker = new BottomDatePicker(getActivity(), true);
        datePicker.setOnDateSelectListener(new BottomDatePicker.OnDateSelectListener() {
            @Override
            public void onSelected(int year, int month, int day, int hour, int minute) {
                String date = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day) + " " + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
                dateEdit.setText(date);
            }
        });
        String oriDateStr = dateEdit.getEditableText().toString();
        if (TextUtils.isEmpty(oriDateStr)) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, defaultHour);
            calendar.set(Calendar.MINUTE, 0);
            datePicker.setDate(calendar.getTime());
        } else {
            datePicker.setDate(DateUtil.formatString2Date(oriDateStr, "yyyy-MM-dd HH:mm"));
        }
        datePicker.show();
    }

    private List<ConditionBean> getWorkNoTypeList() {
        String roleCode = AppHelper.getRoleCode();
        List<ConditionBean> typeArray = new ArrayList<>();
        if ("teamWorker".equals(roleCode)) //班组人员
        {
            typeArray.add(new ConditionBean("1", "一票"));
            typeArray.add(new ConditionBean("2", "二票"));
            typeArray.add(new ConditionBean("3", "带电"));
            typeArray.add(new ConditionBean("4", "低压"));
            typeArray.add(new ConditionBean("5", "抢修"));
            typeArray.add(new ConditionBean("6", "卡片"));
            typeArray.add(new ConditionBean("7", "操作票"));
            typeArray.add(new ConditionBean("8", "基建施工作业A票"));
            typeArray.add(new ConditionBean("10", "基建施工作业B票"));
            typeArray.add(new ConditionBean("9", "配网施工作业票"));
            typeArray.add(new ConditionBean("11", "电力通信工作票"));
            typeArray.add(new ConditionBean("12", "电力监控工作票"));
            typeArray.add(new ConditionBean("13", "信息工作票"));
            typeArray.add(new ConditionBean("14", "信息工作任务单"));
        } else {
            typeArray.add(new ConditionBean("7", "操作票"));
        }
        return typeArray;
    }

    /**
     * 删除工作任务：服务端删除成功后删除本地记录
     */
    private void deleteWork(final String workId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("workId", workId);
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_DELETE_WORKGROUP_TASK,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        taskDao.deleteTaskByWorkId(workId);
                        Toast.makeText(getActivity(), "删除工作任务成功", Toast.LENGTH_SHORT).show();
                        showLocalTasks();
                    }
                }, new VolleyStrErrorListener(getActivity(), true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在删除工作任务，请稍候...");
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
        return R.layout.workgroup_tasks_fragment;
    }

    @Override
    protected void requestData(final int reqType, final long modifyTime, final int count) {
        if (reqType == REQUEST_LATEST) {//刷新请求
            curPageIdx = 0;
            Map<String, String> params = new HashMap<String, String>();
            params.put("maxNum", "" + count);//最大个数
            params.put("orgId", getQueryOrgId());//查询单位
            params.put("subCompanyFlg", "0");
            params.put("status", status);//查询状态
            params.put("accessToken", AppHelper.getAccessToken());
            params.put("startNo", "" + curPageIdx * count);//起始记录序号，首页从0开始
            params.put("coordinateFlg", "0");

            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_QUERY_WORKGROUP_TASK2,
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
                            LogUtil.d("从服务端获取最新工作任务成功");
                            curPageIdx = 1;
                            dismissWaitingDlg();
                            //在子线程中保存并查询
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    taskDao.deleteTaskByStatu(getServerStatus());
                                    // 保存工作任务
                                    parseInsertJsonData(response);
                                    List<WorkGroupTaskBean> latestTasks = taskDao.queryLastPageTask(0L, count, currentStatus);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = latestTasks;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(getActivity(), true) {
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
            waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        } else if (reqType == REQUEST_LASTPAGE) {//加载更多
            Map<String, String> params = new HashMap<String, String>();
            params.put("maxNum", "" + count);//最大个数
            params.put("orgId", getQueryOrgId());//查询单位
            params.put("subCompanyFlg", "0");
            params.put("status", status);//查询状态
            params.put("accessToken", AppHelper.getAccessToken());
            params.put("startNo", "" + curPageIdx * count);//起始记录序号，首页从0开始
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_QUERY_WORKGROUP_TASK2,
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
                            curPageIdx += 1; //页数+1
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    parseInsertJsonData(response);
                                    List<WorkGroupTaskBean> lastPageTasks = taskDao.queryLastPageTask(modifyTime, count, currentStatus);
                                    Message msg = mHandler.obtainMessage(reqType);
                                    msg.obj = lastPageTasks;
                                    msg.arg1 = 0;
                                    msg.sendToTarget();
                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(getActivity(), true) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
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
     * 服务端所管的状态：新建状态的任务只在本地，刷新时保留
     */
    private int[] getServerStatus() {
        List<Integer> serverStatus = new ArrayList<>();
        for (int s : currentStatus) {
            if (s != WorkGroupTaskTable.STATUS_NEW) {
                serverStatus.add(s);
            }
        }
        int[] result = new int[serverStatus.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = serverStatus.get(i);
        }
        return result;
    }

    @Override
    protected int getPageCount() {
        return Constants.TASK_PAGE_CNT;
    }

    @Override
    protected ListBaseAdapter<WorkGroupTaskBean> createListViewAdapter() {
        WorkGroupTaskAdapter adapter = new WorkGroupTaskAdapter(getActivity(), editable);
        adapter.setOnLongClickListner(new WorkGroupTaskAdapter.LongClickListener() {
            @Override
            public void onDelete(String taskId, int status) {
                if (status == WorkGroupTaskTable.STATUS_NEW) {
                    //新建状态的任务尚未上报，只删除本地记录
                    taskDao.deleteTaskByWorkId(taskId);
                    Toast.makeText(getActivity(), "删除工作任务成功", Toast.LENGTH_SHORT).show();
                    showLocalTasks();
                } else {
                    deleteWork(taskId);
                }
            }

            @Override
            public void onEdit(WorkGroupTaskBean bean) {
            }

            @Override
            public void onCancel(String wordId) {
                deleteWork(wordId);
            }
        });
        return adapter;
    }

    @Override
    protected long getItemCreateTime(WorkGroupTaskBean item) {
        return item != null ? item.getCreateTime() : 0;
    }

    @Override
    protected long getItemModifyTime(WorkGroupTaskBean item) {
        return item != null ? item.getModifyTime() : 0;
    }

    /**
     * 查询单位：工作负责人查询不指定班组Id
     */
    private String getQueryOrgId() {
        String userRoleCode = AppHelper.getKeyValue("user_role_code");
        if ("teamWorker".equals(userRoleCode) || "opworker".equals(userRoleCode)) {
            return "";
        } else {
            return AppHelper.getKeyValue("user_org_id");
        }
    }

    /**
     * 解析工作任务json数据并插入数据库
     */
    private void parseInsertJsonData(JSONObject response) {
        if (response != null) {
            JSONObject dataObj = response.optJSONObject("response");
            if (dataObj != null) {
                JSONArray taskArray = dataObj.optJSONArray("workList");
                if (taskArray != null && taskArray.length() > 0) {
                    for (int i = 0; i < taskArray.length(); i++) {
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
     * 解析json数据对象封装成数据库记录
     */
    public ContentValues parseJsonObj(JSONObject taskObj) {
        if (taskObj == null) return null;
        try {
            ContentValues values = new ContentValues();
            values.put("work_id", taskObj.optString("id"));
            values.put("work_sheet_no", taskObj.optString("workNo"));
            values.put("work_no_type", taskObj.optString("ticketType"));
            values.put("charge_uid", taskObj.optString("workerUid"));
            values.put("charge_name", taskObj.optString("workerName"));
            values.put("orgId", taskObj.optString("orgId"));
            values.put("workAreaName", taskObj.optString("workAreaName"));
            values.put("teamName", taskObj.optString("teamName"));
            values.put("city_org_id", taskObj.optString("cityId"));
            values.put("city_org_name", taskObj.optString("cityName"));
            values.put("county_org_id", taskObj.optString("countyId"));
            values.put("county_org_name", taskObj.optString("countyName"));
            values.put("address", taskObj.optString("content"));
            values.put("plan_begin_date", taskObj.optLong("planStartTime"));
            values.put("plan_end_date", taskObj.optLong("planEndTime"));
            values.put("begin_date", taskObj.optLong("factStartTime"));
            values.put("end_date", taskObj.optLong("factEndTime"));
            values.put("begin_geo", taskObj.optString("startCoordinate"));
            values.put("end_geo", taskObj.optString("endCoordinate"));
            values.put("latest_begin_date", taskObj.optLong("lastStartTime"));
            values.put("latest_end_date", taskObj.optLong("lastStopTime"));
            values.put("latest_begin_geo", taskObj.optString("lastStartCoordinate"));
            values.put("latest_end_geo", taskObj.optString("lastStopCoordinate"));
            values.put("work_duration", taskObj.optLong("duration"));
            values.put("max_distance", taskObj.optDouble("maxDistance"));
            values.put("status", taskObj.optInt("status"));
            values.put("create_time", taskObj.optLong("createTime"));
            values.put("modify_time", taskObj.optLong("modifyTime"));
            values.put("files", taskObj.optString("files"));
            values.put("work_number", taskObj.optString("workerNumber"));
            values.put("team_number", taskObj.optString("teamNumber"));
            values.put("devices", taskObj.optString("deviceWorkRels"));
            values.put("inspect_faces", taskObj.optString("inspectFaces"));
            values.put("inside_status", taskObj.optString("insideStatus"));
            values.put("source", taskObj.optInt("source"));
            values.put("place", taskObj.optString("place"));
            values.put("team_workers", taskObj.optString("teamWorkers"));
            values.put("risk_level", taskObj.optString("riskLevel"));
            values.put("power_off", taskObj.optString("poweroff"));
            return values;
        } catch (Exception e) {
            LogUtil.e("", e);
        }
        return null;
    }
}
