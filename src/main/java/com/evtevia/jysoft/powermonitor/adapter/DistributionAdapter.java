/*
 * Binds the work-team leader's task list, using the same address splitting and status backgrounds
 * as the audit list, plus the planned start time. A task with inside status "02" and status 1 is
 * labelled voided. Tapping a voided task shows a toast instead of opening anything. Tapping any
 * other task saves it through the DAO, then opens the member-assignment screen with its work id
 * and the name of the person in charge.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.jobForeman.DistributionListActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskDao;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

/**作业班长任务列表
 */

public class DistributionAdapter extends ListBaseAdapter<WorkGroupTaskBean> {

    /**
     * Created from the application context and shared by all row click handlers.
     */
    private WorkGroupTaskDao taskDao=new WorkGroupTaskDao(AppApplication.getContext());

    public DistributionAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view=getLayoutInflater().inflate(R.layout.list_distribution_workgroup_task,parent,false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, int position) {
        WorkGroupTaskBean bean=getItem(position);
        ItemViewHolder holder=(ItemViewHolder) viewHolder;

        holder.workSheetNoTv.setText(bean.getWorkSheetNo());
        holder.chargeNameTv.setText(bean.getChargeName());

        if (!TextUtils.isEmpty(bean.getPlace())){
            holder.addressTv.setText(bean.getAddress());
            holder.tvLocation.setText(bean.getPlace());
        }else {
            String addr=bean.getAddress();
            String[] addrs=addr.split("@");
            if (addrs.length > 0) {
                holder.addressTv.setText(addrs[0]);
                if (addrs.length>1){
                    holder.tvLocation.setText(addrs[1]);
                }else {
                    holder.tvLocation.setText("");
                }
            } else {
                holder.addressTv.setText("");
                holder.tvLocation.setText("");
            }
        }
        holder.statusTv.setText(AppHelper.getWorkStatusByCode(bean.getStatus(),mContext));

        // Statuses 0 and 1 share the waiting background. Codes without a case, such as 6, keep
        // whatever background the holder had before.
        switch (bean.getStatus()){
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
        }

        // This runs after the status text is set, so "已作废" (voided) replaces the normal label. The
        // background stays the status-1 one chosen above. The same two-part test guards the click
        // handler below.
        if ("02".equals(bean.getInsideStatus())
                && 1 ==bean.getStatus() ){
            holder.statusTv.setText("已作废");
        }

        // Formats the plan begin date with `DateUtil` to minute precision in the "yyyy-MM-dd
        // HH:mm" pattern.
        holder.tvTime.setText(DateUtil.formatMs2String(bean.getPlanBeginDate(),"yyyy-MM-dd HH:mm"));

        // The click re-reads the item at the position captured at bind time and repeats the void
        // test. A voided task therefore never reaches the DAO or the assignment screen.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkGroupTaskBean bean=getItem(position);
                if ("02".equals(bean.getInsideStatus())
                        && 1 == bean.getStatus()){
                    ToastUtil.showToast("内网计划系统已取消该计划");
                }else {
                    taskDao.addOrUpdateTask(taskDao.parseTaskBean(bean));
                    DistributionListActivity.getInstance(mContext,bean.getWorkId(),bean.getChargeName());
                }
            }
        });

    }

    static class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView tvLocation;
        TextView addressTv;
        TextView statusTv;
        TextView workSheetNoTv;
        TextView chargeNameTv;
        TextView tvTime;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvLocation=(TextView) itemView.findViewById(R.id.tv_location);
            addressTv=(TextView) itemView.findViewById(R.id.tv_address);
            statusTv=(TextView) itemView.findViewById(R.id.tv_status);
            workSheetNoTv=(TextView) itemView.findViewById(R.id.tv_work_sheet_no);
            chargeNameTv=(TextView)itemView.findViewById(R.id.tv_charge_name);
            tvTime=(TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
