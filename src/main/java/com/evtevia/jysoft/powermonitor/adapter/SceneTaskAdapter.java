/*
 * Binds WorkGroupTaskBean work tasks into rows that show the sheet number, person in charge,
 * address and place, planned start and end, a status badge and a device icon. Tapping a row saves
 * the task to the local database through WorkGroupTaskDao, then opens a screen based on the stored
 * user role code. The device icon depends on the task's device relations, parsed by AppHelper, and
 * on the task status.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.CheckingActivity;
import com.evtevia.jysoft.powermonitor.activity.WorkGroupTaskDetailActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.bean.DeviceWorkRelBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskDao;

import java.util.List;

public class SceneTaskAdapter extends ListBaseAdapter<WorkGroupTaskBean> {
    /**
     * Built once per adapter with the application context, and shared by every row's click
     * handler.
     */
    private WorkGroupTaskDao taskDao = new WorkGroupTaskDao(AppApplication.getContext());
    public SceneTaskAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.list_cell_workgroup_task, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        WorkGroupTaskBean item = getItem(position);

        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        holder.workSheetNoTv.setText(item.getWorkSheetNo());
        holder.chargeNameTv.setText(item.getChargeName());
        // When a place is set, address and place are used as given. Otherwise the address is split
        // on "@": "Main St@Bay 3" gives address "Main St" and location "Bay 3".
        if (!TextUtils.isEmpty(item.getPlace())) {
            holder.addressTv.setText(item.getAddress());
            holder.tvLocation.setText(item.getPlace());
        } else {
            String[] split = item.getAddress().split("@");
            // String.split drops trailing empty parts. "@" therefore yields an empty array and
            // falls to the branch that clears both fields, while "" yields one empty part.
            if (split.length > 0) {
                holder.addressTv.setText(split[0]);
                // Without an "@", the location is cleared so a recycled row shows nothing stale.
                // In "a@b@c" the "c" part is ignored.
                if (split.length > 1) {
                    holder.tvLocation.setText(split[1]);
                } else {
                    holder.tvLocation.setText("");
                }
            } else {
                holder.addressTv.setText("");
                holder.tvLocation.setText("");
            }
        }
        // The planned millisecond times are formatted down to the minute, e.g. "2020-01-05 14:30".
        holder.tvPlanTime.setText(DateUtil.formatMs2String(item.getPlanBeginDate(),"yyyy-MM-dd HH:mm"));
        holder.tvEndTime.setText(DateUtil.formatMs2String(item.getPlanEndDate(),"yyyy-MM-dd HH:mm"));
        holder.statusTv.setText(AppHelper.getWorkStatusByCode(item.getStatus(),mContext));
        // Codes 0 and 1 share one badge. Codes 6 and any unlisted value leave the existing
        // background untouched.
        switch (item.getStatus()){
            case 0:
            case 1:
                holder.statusTv.setBackgroundResource(R.drawable.status_wait_work);
                break;
            case 2:
                holder.statusTv.setBackgroundResource(R.drawable.status_start_work);
                break;
            case 3:
                holder.statusTv.setBackgroundResource(R.drawable.status_stop_work);
                break;
            case 4:
                holder.statusTv.setBackgroundResource(R.drawable.status_end_work);
                break;
            case 5:
                holder.statusTv.setBackgroundResource(R.drawable.status_audit_pass);
                break;
            case 7:
                holder.statusTv.setBackgroundResource(R.drawable.status_audit_fail);
                break;
            default:
                break;
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the item at the position captured at bind time, then saves it before
                // any screen opens.
                WorkGroupTaskBean bean =getItem(position);

                /* 存到数据库 */
                taskDao.addOrUpdateTask(taskDao.parseTaskBean(bean));

                // "teamWorker" and "opworker" open the task detail, and "teamleader" opens the
                // checking screen. Any other role, or a missing one, still saves the task but
                // opens nothing.
                String roleCode = AppHelper.getKeyValue("user_role_code");
                if ("teamWorker".equals(roleCode) || "opworker".equals(roleCode)){
                    Intent workGroupTaskDetailIntent = new Intent(mContext, WorkGroupTaskDetailActivity.class);
                    workGroupTaskDetailIntent.putExtra("workTaskId",bean.getWorkId());
                    mContext.startActivity(workGroupTaskDetailIntent);
                }else if ("teamleader".equals(roleCode)){
                    Intent checkingActivityIntent = new Intent(mContext, CheckingActivity.class);
                    checkingActivityIntent.putExtra("workTaskId",bean.getWorkId());
                    mContext.startActivity(checkingActivityIntent);
                }
            }
        });

        // The device icon is shown when any relation qualifies; the loop stops at the first such
        // relation.
        List<DeviceWorkRelBean> relBeans = AppHelper.parseDevicesBean(item.getDevices());
        // A null or empty relation list hides the icon.
        if (relBeans != null && relBeans.size() > 0) {
            for (DeviceWorkRelBean relBean : relBeans) {
                // For status 2 or 3, a relation counts only if its overStatus is "00" and it has a
                // device. For other statuses, a device alone is enough. Example: with status 2 and
                // relations [device with overStatus "01"], the icon stays hidden; with status 4,
                // the same list shows it.
                if (item.getStatus() == 2 || item.getStatus() == 3) {
                    if (relBean != null && "00".equals(relBean.getOverStatus()) && relBean.getDevice() != null) {
                        holder.ivDevice.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        holder.ivDevice.setVisibility(View.GONE);
                    }
                } else {
                    if (relBean != null && relBean.getDevice() != null) {
                        //设置图标可见
                        holder.ivDevice.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        holder.ivDevice.setVisibility(View.GONE);
                    }
                }

            }
        } else {
            holder.ivDevice.setVisibility(View.GONE);
        }

    }

    /**
     * Caches the row's text views and device icon once per inflated layout.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvLocation;
        TextView addressTv;
        TextView statusTv;
        TextView workSheetNoTv;
        TextView chargeNameTv;
        ImageView ivDevice;
        TextView tvPlanTime;
        TextView tvEndTime;

        public ItemViewHolder(View itemView) {
            super(itemView);

            tvLocation = itemView.findViewById(R.id.tv_location);
            addressTv = itemView.findViewById(R.id.tv_address);
            statusTv = itemView.findViewById(R.id.tv_status);
            workSheetNoTv = itemView.findViewById(R.id.tv_work_sheet_no);
            chargeNameTv = itemView.findViewById(R.id.tv_charge_name);
            ivDevice = itemView.findViewById(R.id.iv_device);
            tvPlanTime = itemView.findViewById(R.id.tv_plan_time);
            tvEndTime = itemView.findViewById(R.id.tv_end_time);

        }
    }
}
