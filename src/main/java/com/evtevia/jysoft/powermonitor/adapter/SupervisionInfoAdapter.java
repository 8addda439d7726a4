/*
 * Fills each row of a supervision task list from a SupervisionTaskBean. It shows the supervisor
 * name, type, source, worker organisation and the plan date to the minute. The status label gets
 * its text from AppHelper and a background chosen from the numeric status.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseAdapter;
import com.evtevia.jysoft.powermonitor.base.ViewHolder;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;

public class SupervisionInfoAdapter extends BaseAdapter<SupervisionTaskBean> {
    public SupervisionInfoAdapter(Context context) {
        super(context);
    }

    @Override
    public void initView(int position, View convertView) {
        SupervisionTaskBean bean = getItem(position);
        TextView planDateTv = ViewHolder.getView(convertView, R.id.tv_plan_date);
        TextView statusTv = ViewHolder.getView(convertView, R.id.tv_status);
        TextView supervisionName = ViewHolder.getView(convertView, R.id.tv_supervision_name);
        TextView workerOrgNameTv = ViewHolder.getView(convertView, R.id.tv_org_name);
        TextView tvDctype = ViewHolder.getView(convertView, R.id.tv_dctype);
        TextView tvSource = ViewHolder.getView(convertView, R.id.tv_source);

        supervisionName.setText(bean.getSupervisorName());
        tvDctype.setText(bean.getDctype());
        statusTv.setText(AppHelper.getInspectNameByStatus(bean.getStatus()));
        tvSource.setText(bean.getSupervisionSource());
        workerOrgNameTv.setText(AppHelper.getInspectWorkerOrgName(bean));
        // Status 1 gets the waiting background, 2 and 3 share the started background, and 4 and 5
        // share the ended background. Any other status sets no background, so a recycled row keeps
        // the one it had before.
        switch (bean.getStatus()) {
            case 1:
                statusTv.setBackgroundResource(R.drawable.status_wait_work);
                break;
            case 2:
                statusTv.setBackgroundResource(R.drawable.status_start_work);
                break;
            case 3:
                statusTv.setBackgroundResource(R.drawable.status_start_work);
                break;
            case 4:
                statusTv.setBackgroundResource(R.drawable.status_end_work);
                break;
            case 5:
                statusTv.setBackgroundResource(R.drawable.status_end_work);
                break;
        }
        // The plan date is treated as milliseconds and formatted down to the minute.
        planDateTv.setText(DateUtil.formatMs2String(bean.getPlanDate(), "yyyy-MM-dd HH:mm"));
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_supervision_info;
    }
}
