/*
 * Shows field-work statistics for one date as a list of organizations with a grand total, and lets
 * the user drill into an organization. Checking a radio button sets currentType (0–5) and calls
 * getData. getData posts the token, the date and an optional cityId, then sums six counters over
 * the returned rows. It sorts the rows in descending order by the counter that matches the type
 * and hands them to the adapter. Tapping a row whose value is nonzero pushes its orgid onto orgIds
 * and reloads, and the back label pops one level. orgId, orgIds and index together describe the
 * current drill level and are updated together.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.StatisticsWorkAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.StatisticsWorkBean;
import com.evtevia.jysoft.powermonitor.component.RadioGroupEx;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 现场作业统计Fragment
 */
public class StatisticsWorkFragment extends LazyLoadFragment implements OnItemClickListener, View.OnClickListener {

    private TextView tvAllNum, tvSceneNum;
    private TextView tvBack;//返回上一级
    private RadioGroupEx rgStatistics;
    private RadioButton rbPlan, rbStart, rbStop, rbWorker, rbTeam, rbNo;
    /**
     * Only type 0 shows this strip; every other type hides it.
     */
    private RelativeLayout rlStatus;
    private RecyclerView rvStatistics;

    /**
     * Inflated once and reused, so later onCreateView calls return the same view tree without
     * re-reading the arguments or rebuilding listeners.
     */
    private View view;
    /**
     * Non-null only between queuing a request and its first callback; dismissWaitingDlg sets it
     * back to null.
     */
    private ProgressDialog waitingDlg = null;
    private StatisticsWorkAdapter adapter;

    private String date;//日期

    /**
     * When empty, the request carries no cityId and returns the top level; otherwise it equals the
     * last entry of orgIds, because a row tap and the back handler both set it from that list.
     */
    private String orgId = "";//城市id，可以为空
    /**
     * Values 0 to 5 match the buttons plan, no, start, stop, worker and team in that order;
     * getData uses the same numbers to choose its sort key and which total to show.
     */
    private int currentType;//记录当前点击类型，重新刷新用
    /**
     * These six totals are zeroed at the start of every getData and rebuilt by adding up every
     * returned row.
     */
    private int allStatisticsCount;//计划的总数量
    private int allPlan;//全市计划总数
    private int allWorking;//全市开始总数
    private int allWorked;//全市暂停总数
    private int allWorkNum;//全市作业人员总数
    private int allTeamNum;//全市班组总数
    /**
     * Set to orgIds.size() after each row tap; the back handler decrements it and trims orgIds to
     * match.
     */
    private int index = 0;//下钻层级（点回退-1，点下一级+1）
    private LinkedList<String> orgIds = new LinkedList<>();//记录当前点击的orgId

    /**
     * The date travels in the arguments bundle under the key "date", and onCreateView reads it
     * back on first inflation.
     */
    public static StatisticsWorkFragment getInstance(String date) {
        Bundle bundle = new Bundle();
        bundle.putString("date", date);
        StatisticsWorkFragment fragment = new StatisticsWorkFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (null == view) {
            view = inflater.inflate(R.layout.fragment_work_statistics, container, false);
            // The date is read only when the view is first inflated and is sent as the createDate
            // request parameter on every load.
            date = getArguments().getString("date");
            initView(view);
        }
        return view;

    }

    /**
     * Binds the views, attaches the back handler and the type-change listener, and sets up a
     * vertical list whose row taps arrive at onItemClick.
     */
    private void initView(View view) {
        tvAllNum = (TextView) view.findViewById(R.id.tv_all_num);
        tvSceneNum = (TextView) view.findViewById(R.id.tv_scene_num);

        rgStatistics = (RadioGroupEx) view.findViewById(R.id.rg_statistics);
        rbPlan = (RadioButton) view.findViewById(R.id.rb_plan);
        rbStart = (RadioButton) view.findViewById(R.id.rb_start);
        rbStop = (RadioButton) view.findViewById(R.id.rb_stop);
        rbWorker = (RadioButton) view.findViewById(R.id.rb_worker);
        rbTeam = (RadioButton) view.findViewById(R.id.rb_team);
        rbNo = (RadioButton) view.findViewById(R.id.rb_no);
        tvBack = (TextView) view.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(this);
        rlStatus = (RelativeLayout) view.findViewById(R.id.rl_status);
        // Each branch puts the button's text in the total label, records the type and reloads.
        // orgId is kept, so switching type stays at the current drill level. The back label is
        // shown only while index is above 0.
        rgStatistics.setOnCheckedChangeListener(new RadioGroupEx.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroupEx group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_plan:
                        tvAllNum.setText(rbPlan.getText().toString() + ":");
                        currentType = 0;
                        getData(currentType);
                        // Type 0 is the only type that makes the status strip visible.
                        rlStatus.setVisibility(View.VISIBLE);

                        if (index == 0) {
                            tvBack.setVisibility(View.GONE);
                        } else {
                            tvBack.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.rb_no:
                        tvAllNum.setText(rbNo.getText().toString() + ":");
                        currentType = 1;
                        getData(currentType);
                        rlStatus.setVisibility(View.GONE);

                        if (index == 0) {
                            tvBack.setVisibility(View.GONE);
                        } else {
                            tvBack.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.rb_start:
                        tvAllNum.setText(rbStart.getText().toString() + ":");
                        currentType = 2;
                        getData(currentType);
                        rlStatus.setVisibility(View.GONE);

                        if (index == 0) {
                            tvBack.setVisibility(View.GONE);
                        } else {
                            tvBack.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.rb_stop:
                        tvAllNum.setText(rbStop.getText().toString() + ":");
                        currentType = 3;
                        getData(currentType);
                        rlStatus.setVisibility(View.GONE);

                        if (index == 0) {
                            tvBack.setVisibility(View.GONE);
                        } else {
                            tvBack.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.rb_worker:
                        tvAllNum.setText(rbWorker.getText().toString() + ":");
                        currentType = 4;
                        getData(currentType);
                        rlStatus.setVisibility(View.GONE);

                        if (index == 0) {
                            tvBack.setVisibility(View.GONE);
                        } else {
                            tvBack.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.rb_team:
                        tvAllNum.setText(rbTeam.getText().toString() + ":");
                        currentType = 5;
                        getData(currentType);
                        rlStatus.setVisibility(View.GONE);

                        if (index == 0) {
                            tvBack.setVisibility(View.GONE);
                        } else {
                            tvBack.setVisibility(View.VISIBLE);
                        }
                        break;

                }
            }
        });

        rvStatistics = (RecyclerView) view.findViewById(R.id.rv_statistics);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvStatistics.setLayoutManager(layoutManager);
        adapter = new StatisticsWorkAdapter(getActivity());
        // Row taps are delivered to onItemClick, which drills down.
        adapter.setOnItemClickListener(this);
        rvStatistics.setAdapter(adapter);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * This method sends no request itself. The first load happens when checking rbPlan reaches the
     * listener set in initView, which selects type 0.
     */
    @Override
    protected void onFragmentFirstVisible() {
        super.onFragmentFirstVisible();
        rbPlan.setChecked(true);
    }

    /**
     * The counters are zeroed first because the success callback adds into them; without this,
     * totals from an earlier response would carry over into the new ones.
     */
    private void getData(final int type) {
        allStatisticsCount = 0;
        allPlan = 0;
        allWorking = 0;
        allWorked = 0;
        allWorkNum = 0;
        allTeamNum = 0;
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("createDate", date);//查询的日期
        // Without an orgId the cityId key is left out entirely, and that is how the top level is
        // requested.
        if (!TextUtils.isEmpty(orgId)) {
            params.put("cityId", orgId);
        }

        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_WORK_STATISTICS_CITY, new VolleyJSONObjectListener(getActivity(), true) {

            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(JSONObject response) {
                // The dialog is closed before parsing, so it does not stay up when parsing throws
                // or the status is not "0".
                dismissWaitingDlg();
                try {
                    String status = response.optString("status");
                    // Any status other than "0", or a missing response object, leaves the list and
                    // the total label as they were.
                    if ("0".equals(status)) {
                        JSONObject jsonObject = response.optJSONObject("response");
                        if (jsonObject != null) {
                            JSONArray retMap = jsonObject.optJSONArray("retMap");
                            List<StatisticsWorkBean> data = new ArrayList<>();
                            if (retMap != null && retMap.length() > 0) {
                                for (int i = 0; i < retMap.length(); i++) {
                                    // With org.json, optInt falls back to 0 and optString to an
                                    // empty string, so a missing field counts as zero in the
                                    // totals and in the sort.
                                    JSONObject object = retMap.optJSONObject(i);

                                    StatisticsWorkBean workBean = new StatisticsWorkBean();
                                    workBean.setWorked(object.optInt("worked"));
                                    workBean.setOrgname(object.optString("orgname"));
                                    workBean.setInwork(object.optInt("inwork"));
                                    workBean.setWorkernumber(object.optInt("workernumber"));
                                    workBean.setPlanwork(object.optInt("planwork"));
                                    workBean.setStatisticsCount(object.optInt("statisticsCount"));
                                    workBean.setOrgid(object.optString("orgid"));
                                    workBean.setCreateDate(object.optString("createDate"));
                                    workBean.setTeamnumber(object.optInt("teamnumber"));

                                    data.add(workBean);

                                    // Every row adds to all six totals whatever the type, but only
                                    // the total matching the type is shown. For example, rows with
                                    // statisticsCount 3 and 7 give allStatisticsCount 10.
                                    allStatisticsCount = allStatisticsCount + workBean.getStatisticsCount();
                                    allPlan = allPlan + workBean.getPlanwork();
                                    allWorking = allWorking + workBean.getInwork();
                                    allWorked = allWorked + workBean.getWorked();
                                    allWorkNum = allWorkNum + workBean.getWorkernumber();
                                    allTeamNum = allTeamNum + workBean.getTeamnumber();
                                }
                                // Each case sorts by its own counter as rhs minus lhs, which gives
                                // descending order: rows with 3 and 7 end up as 7, then 3. It then
                                // writes the matching total into the label.
                                switch (type) {
                                    case 0:
                                        Collections.sort(data, new Comparator<StatisticsWorkBean>() {
                                            @Override
                                            public int compare(StatisticsWorkBean lhs, StatisticsWorkBean rhs) {
                                                return rhs.getStatisticsCount() - lhs.getStatisticsCount();
                                            }
                                        });
                                        tvSceneNum.setText(String.valueOf(allStatisticsCount));
                                        break;
                                    case 1:
                                        Collections.sort(data, new Comparator<StatisticsWorkBean>() {
                                            @Override
                                            public int compare(StatisticsWorkBean lhs, StatisticsWorkBean rhs) {
                                                return rhs.getPlanwork() - lhs.getPlanwork();
                                            }
                                        });
                                        tvSceneNum.setText(String.valueOf(allPlan));
                                        break;
                                    case 2:
                                        Collections.sort(data, new Comparator<StatisticsWorkBean>() {
                                            @Override
                                            public int compare(StatisticsWorkBean lhs, StatisticsWorkBean rhs) {
                                                return rhs.getInwork() - lhs.getInwork();
                                            }
                                        });
                                        tvSceneNum.setText(String.valueOf(allWorking));
                                        break;
                                    case 3:
                                        Collections.sort(data, new Comparator<StatisticsWorkBean>() {
                                            @Override
                                            public int compare(StatisticsWorkBean lhs, StatisticsWorkBean rhs) {
                                                return rhs.getWorked() - lhs.getWorked();
                                            }
                                        });
                                        tvSceneNum.setText(String.valueOf(allWorked));
                                        break;
                                    case 4:
                                        Collections.sort(data, new Comparator<StatisticsWorkBean>() {
                                            @Override
                                            public int compare(StatisticsWorkBean lhs, StatisticsWorkBean rhs) {
                                                return rhs.getWorkernumber() - lhs.getWorkernumber();
                                            }
                                        });
                                        tvSceneNum.setText(String.valueOf(allWorkNum));
                                        break;
                                    case 5:
                                        Collections.sort(data, new Comparator<StatisticsWorkBean>() {
                                            @Override
                                            public int compare(StatisticsWorkBean lhs, StatisticsWorkBean rhs) {
                                                return rhs.getTeamnumber() - lhs.getTeamnumber();
                                            }
                                        });
                                        tvSceneNum.setText(String.valueOf(allTeamNum));
                                        break;
                                }
                            } else {
                                // An absent or empty retMap shows 0 and a toast. The adapter still
                                // receives the empty list, which replaces the old rows.
                                tvSceneNum.setText("0");
                                ToastUtil.showToast("暂无数据");
                            }
                            // The adapter keeps the type of the last successful load, and
                            // onItemClick reads the type from the adapter, not from currentType.
                            adapter.setType(type);
                            adapter.setData(data);

                        }
                    }
                } catch (Exception e) {
                    // A parsing exception is only logged. The list and label keep their earlier
                    // content, and the dialog has already been closed.
                    LogUtil.e("Exception", e);
                }

            }
        }, new VolleyStrErrorListener(getActivity(), true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        // Caching is off, so every type switch and drill step fetches fresh numbers.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        // The dialog is shown after the request is queued. Volley delivers callbacks on the main
        // thread, which this method also runs on, so a callback's dismissal cannot run before this
        // show.
        waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
        waitingDlg.show();
    }

    /**
     * Setting the field to null after dismissing means a later call for the same request finds
     * nothing to close.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Drills into the tapped organization only when its value for the adapter's type is above
     * zero. A zero row makes no request and leaves orgIds unchanged, so index keeps its size.
     */
    @Override
    public void onItemClick(int position, View contentView) {
        StatisticsWorkBean item = adapter.getItem(position);
        int type = adapter.getType();
        // For example, with type 2 a row with inwork 0 is ignored. A row with inwork 4 and orgid X
        // sets orgId to X, pushes X and reloads type 2 for X.
        switch (type) {
            case 0:
                if (item.getStatisticsCount() > 0) {
                    currentType = type;
                    tvBack.setVisibility(View.VISIBLE);
                    orgId = item.getOrgid();
                    orgIds.add(orgId);
                    getData(currentType);

                }
                break;
            case 1:
                if (item.getPlanwork() > 0) {
                    currentType = type;
                    tvBack.setVisibility(View.VISIBLE);
                    orgId = item.getOrgid();
                    orgIds.add(orgId);
                    getData(currentType);
                }
                break;
            case 2:
                if (item.getInwork() > 0) {
                    currentType = type;
                    tvBack.setVisibility(View.VISIBLE);
                    orgId = item.getOrgid();
                    orgIds.add(orgId);
                    getData(currentType);
                }
                break;
            case 3:
                if (item.getWorked() > 0) {
                    currentType = type;
                    tvBack.setVisibility(View.VISIBLE);
                    orgId = item.getOrgid();
                    orgIds.add(orgId);
                    getData(currentType);
                }
                break;
            case 4:
                if (item.getWorkernumber() > 0) {
                    currentType = type;
                    tvBack.setVisibility(View.VISIBLE);
                    orgId = item.getOrgid();
                    orgIds.add(orgId);
                    getData(currentType);
                }
                break;
            case 5:
                if (item.getTeamnumber() > 0) {
                    currentType = type;
                    tvBack.setVisibility(View.VISIBLE);
                    orgId = item.getOrgid();
                    orgIds.add(orgId);
                    getData(currentType);
                }
                break;
        }
        // 层级只随实际下钻的orgId栈变化
        index = orgIds.size();

    }

    /**
     * Steps up one level. When index reaches 0, it returns to the top level by clearing orgId and
     * the list; otherwise it drops the current organization and reuses the previous one. For
     * example, orgIds [A, B] with index 2 becomes [A] with orgId A and index 1, and one more tap
     * clears both.
     */
    @Override
    public void onClick(View v) {
        index--;
        if (index == 0) {
            tvBack.setVisibility(View.GONE);
            orgId = "";
            orgIds.clear();

        } else {
            tvBack.setVisibility(View.VISIBLE);
            orgIds.removeLast();
            orgId = orgIds.getLast();
        }
        // Reloads with the type that was already active, so the sort order and total label stay
        // the same while moving up.
        getData(currentType);
    }
}
