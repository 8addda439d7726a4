/*
 * Lists users as rows showing their real name, organisation and check-in state. Tapping a row
 * opens SupervisorTaskActivity for that user. ItemViewHolder caches the three text views, and
 * bindItemHolder sets their text and the status background from the bean.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.SupervisorTaskActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.UserBean;

public class SupervisorListAdapter extends ListBaseAdapter<UserBean> {
    public SupervisorListAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.list_cell_supervisor_list, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        final UserBean bean = getItem(position);
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        holder.nameTv.setText(bean.getRealName());
        holder.orgNameTv.setText(bean.getOrgName());
        // Only a check-in status of exactly 1 reads as on duty ("上班"). Every other value,
        // including 0 or an unknown code, shows as off duty ("下班"), and the background below
        // follows the same test.
        holder.statusTv.setText(bean.getCheckInStatus() == 1 ? "上班" : "下班");
        if(bean.getCheckInStatus() == 1){
            holder.statusTv.setBackgroundResource(R.drawable.status_supervise_start_work);
        }else{
            holder.statusTv.setBackgroundResource(R.drawable.status_supervise_stop_work);
        }
        // The uid and status are copied into finals at bind time, so the tap sends the values the
        // row was bound with, not a fresh lookup.
        final String uid = bean.getUid();
        final int checkInStatus = bean.getCheckInStatus();

        //设置监听
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("跳转到督察任务列表界面");
                // The target screen receives the user id as "supervisorUid" and the int status as
                // "checkInStatus". The keys must match what that activity reads.
                Intent intent = new Intent(mContext, SupervisorTaskActivity.class);
                intent.putExtra("supervisorUid", uid);
                intent.putExtra("checkInStatus", checkInStatus);
                mContext.startActivity(intent);
            }
        });

    }

    /**
     * Caches the name, organisation and status views once per created row.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameTv;
        TextView orgNameTv;
        TextView statusTv;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameTv = (TextView) itemView.findViewById(R.id.tv_name);
            orgNameTv = (TextView) itemView.findViewById(R.id.tv_org_name);
            statusTv = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }

}
