/*
 * Builds the function list for the home grid from the role codes stored under "user_role_codes",
 * and binds one item's name and icon into each cell. The one-argument variants start from that
 * full list and drop its last entry. One filters out names found in a given string; the other
 * keeps every item and marks those names with type 1. The isShow flag decides whether the
 * job-audit cell shows its point.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseAdapter;
import com.evtevia.jysoft.powermonitor.base.ViewHolder;
import com.evtevia.jysoft.powermonitor.bean.FunctionItem;

import java.util.ArrayList;
import java.util.List;

public class FunctionAdapter extends BaseAdapter<FunctionItem> {

    /**
     * When true, only the cell whose name equals the job_audit string shows iv_point.
     */
    private boolean isShow;

    public FunctionAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_home_function;
    }

    @Override
    public void initView(int position, View convertView) {
        FunctionItem functionItem = getItem(position);
        ImageView ivIcon = ViewHolder.getView(convertView, R.id.iv_icon);
        TextView tvTitle = ViewHolder.getView(convertView, R.id.tv_title);
        ImageView ivPoint = ViewHolder.getView(convertView, R.id.iv_point);
        tvTitle.setText(functionItem.getName());
        ivIcon.setImageResource(functionItem.getUrl());
        // Both branches set visibility, so a recycled cell that showed the point loses it when
        // rebound to another item. The match is on display text, so it relies on the same string
        // resource used in initData.
        if (getContext().getString(R.string.job_audit).equals(functionItem.getName()) && isShow) {
            ivPoint.setVisibility(View.VISIBLE);
        } else {
            ivPoint.setVisibility(View.GONE);
        }
    }

    public List<FunctionItem> initData() {
        List<FunctionItem> list = new ArrayList<>();
        // Roles are tested with String.contains, a case-sensitive substring check, so "manager" is
        // not matched by "deviceManager". A role string with teamWorker and manager but none of
        // the other codes yields 1 + 6 + 3 = 10 items.
        String userRole = AppHelper.getKeyValue("user_role_codes");
        if (userRole.contains("teamWorker") && userRole.contains("teamleader")) {
            list.add(new FunctionItem(getContext().getString(R.string.work_tasks), R.drawable.icon_work_tasks, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.job_audit), R.drawable.icon_job_audit, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.job_scene), R.drawable.icon_job_scene, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.work_distribution), R.drawable.icon_work_distribution, 0, 1));
        } else {
            if (userRole.contains("teamWorker")) {
                list.add(new FunctionItem(getContext().getString(R.string.work_tasks), R.drawable.icon_work_tasks, 0, 1));
            }
            if (userRole.contains("teamleader")) {
                list.add(new FunctionItem(getContext().getString(R.string.job_audit), R.drawable.icon_job_audit, 0, 1));
                list.add(new FunctionItem(getContext().getString(R.string.job_scene), R.drawable.icon_job_scene, 0, 1));
                list.add(new FunctionItem(getContext().getString(R.string.work_distribution), R.drawable.icon_work_distribution, 0, 1));
            }
        }
        // The manager set is the supervisor set plus statistical_analysis and supervisory_manage;
        // the else-if keeps a user holding both roles from getting the shared items twice.
        if (userRole.contains("supervisionLeader") || userRole.contains("manager")) {
            list.add(new FunctionItem(getContext().getString(R.string.statistical_analysis), R.drawable.icon_statistical_analysis, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.job_distribution), R.drawable.icon_job_distribution, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.job_site), R.drawable.icon_job_site, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.supervisory_execute), R.drawable.icon_supervisory_execute, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.supervisory_manage), R.drawable.icon_supervisory_manage, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.risk_remind), R.drawable.icon_risk_remind, 0, 1));
        } else if (userRole.contains("supervisor")) {
            list.add(new FunctionItem(getContext().getString(R.string.job_distribution), R.drawable.icon_job_distribution, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.job_site), R.drawable.icon_job_site, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.supervisory_execute), R.drawable.icon_supervisory_execute, 0, 1));
            list.add(new FunctionItem(getContext().getString(R.string.risk_remind), R.drawable.icon_risk_remind, 0, 1));
        }
        if (userRole.contains("deviceManager")) {
            list.add(new FunctionItem(getContext().getString(R.string.equipment_management), R.drawable.icon_equipment_management, 0, 1));
        }
        // These three are added for every role set. function_edit is always last and the only
        // entry built with 3 instead of 0 as its third argument; the one-argument methods rely on
        // that when they remove the final element.
        list.add(new FunctionItem(getContext().getString(R.string.my_equipment), R.drawable.icon_account_binding, 0, 1));
        list.add(new FunctionItem(getContext().getString(R.string.personnel_allotment), R.drawable.icon_personnel_allotment, 0, 1));
        list.add(new FunctionItem(getContext().getString(R.string.function_edit), R.drawable.icon_function_edit, 3, 1));
        return list;
    }

    /**
     * Redraws at once; setIsShow below only stores the flag, so its caller must arrange a refresh
     * itself.
     */
    public void setShow(boolean show) {
        isShow = show;
        notifyDataSetChanged();
    }

    public void setIsShow(boolean show) {
        isShow = show;
    }

    /**
     * 返回名称不在myFunction中的功能项（不含编辑按钮）
     */
    public List<FunctionItem> initData(String myFunction) {
        // initData() builds new items on each call, so removing and filtering here leave no
        // earlier list changed.
        List<FunctionItem> list = new ArrayList<>();
        List<FunctionItem> allItems =
                initData();
        //移除编辑按钮
        allItems.remove(allItems.size() - 1);
        for (int i = 0; i < allItems.size(); i++) {
            FunctionItem item = allItems.get(i);
            // myFunction is searched as one string, so an item is dropped when its name appears
            // anywhere inside it, even as part of a longer name.
            if (!myFunction.contains(item.getName())) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 返回全部功能项（不含编辑按钮），名称在myFunction中的类型设为1
     */
    public List<FunctionItem> getAllData(String myFunction) {
        List<FunctionItem> list = new ArrayList<>();
        List<FunctionItem> allItems =
                initData();
        //移除编辑按钮
        allItems.remove(allItems.size() - 1);
        for (int i = 0; i < allItems.size(); i++) {
            FunctionItem item = allItems.get(i);
            // Same substring test as initData(String). Every item is returned, so the result
            // always has one entry fewer than initData(); only matches get setType(1).
            if (myFunction.contains(item.getName())) {
                item.setType(1);
                list.add(item);
            } else {
                list.add(item);
            }
        }
        return list;
    }
}
