/*
 * Adapts supervision tasks to RecyclerView rows built from list_cell_supervisor. ItemViewHolder
 * looks up the row's views once, and bindItemHolder fills them from the bean at each position. The
 * work content string is split on "@" into an address and a location. A tap reads the user's role
 * at that moment and either opens the inspect flow for supervisors or opens the task detail screen
 * with the bean as an extra.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.InspectTaskDetailActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;

public class SupervisorInspectListAdapter extends ListBaseAdapter<SupervisionTaskBean> {

    /**
     * This string is resolved from the application context when the adapter instance is created,
     * not from the context passed to the constructor.
     */
    private String textIndentPrefix = AppApplication.getContext().getString(R.string.text_indent_prefix);

    public SupervisorInspectListAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.list_cell_supervisor, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        final SupervisionTaskBean bean = getItem(position);
        ItemViewHolder holder = (ItemViewHolder) viewHolder;

        holder.placeNameTv.setText(bean.getPlaceName());
        holder.statusTv.setText(AppHelper.getInspectNameByStatus(bean.getStatus()));
        holder.workNoTv.setText(bean.getWorkNo());

        holder.workerNameTv.setText(bean.getWorkerName());
        holder.workerOrgNameTv.setText(AppHelper.getInspectWorkerOrgName(bean));

        // A limit of -1 keeps trailing empty parts, and split always returns at least one element,
        // so split[0] exists. For example, "Street 5@Site B" gives the address "Street 5" and the
        // location "Site B". "Street 5@" gives an empty location. Any text after a second "@" is
        // not shown.
        String[] split = bean.getWorkContent().split("@", -1);
        holder.workAddress.setText(split[0]);
        if(split.length>1){
            holder.tvLocation.setText(split[1]);
        }else{
            // Without a "@" the location is cleared, so a recycled row never shows the previous
            // row's location.
            holder.tvLocation.setText("");
        }

        // Status 1 gets the waiting background, 2 and 3 the started one, and 4 and 5 the ended
        // one. Any other value keeps the recycled background.
        switch (bean.getStatus()) {
            case 1:
                holder.statusTv.setBackgroundResource(R.drawable.status_wait_work);
                break;
            case 2:
                holder.statusTv.setBackgroundResource(R.drawable.status_start_work);
                break;
            case 3:
                holder.statusTv.setBackgroundResource(R.drawable.status_start_work);
                break;
            case 4:
                holder.statusTv.setBackgroundResource(R.drawable.status_end_work);
                break;
            case 5:
                holder.statusTv.setBackgroundResource(R.drawable.status_end_work);
                break;
        }
        holder.planDateTv.setText(DateUtil.formatMs2String(bean.getPlanDate(), "yyyy-MM-dd HH:mm"));

        //设置监听
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The role is read again on every tap rather than at bind time. The item is looked
                // up with the position captured when the row was bound.
                String roleCode = AppHelper.getKeyValue("user_role_code");
                if ("supervisor".equals(roleCode)) {
                    AppHelper.gotoInspectActivity(mContext, getItem(position));
                } else {
                    Intent intent = new Intent(mContext, InspectTaskDetailActivity.class);
                    intent.putExtra("inspectTaskBean", getItem(position));
                    mContext.startActivity(intent);
                }
            }
        });

    }

    /**
     * Holds the row's text views so that findViewById runs once per created row instead of on
     * every bind.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView placeNameTv;
        TextView planDateTv;
        TextView statusTv;
        TextView workNoTv;
        TextView workerNameTv;
        TextView workerOrgNameTv;
        TextView workAddress;
        TextView tvLocation;

        public ItemViewHolder(View itemView) {
            super(itemView);
            placeNameTv = (TextView) itemView.findViewById(R.id.tv_place_name);
            planDateTv = (TextView) itemView.findViewById(R.id.tv_plan_date);
            statusTv = (TextView) itemView.findViewById(R.id.tv_status);
            workNoTv = (TextView) itemView.findViewById(R.id.tv_work_no);
            workerNameTv = (TextView) itemView.findViewById(R.id.tv_charge_name);
            workerOrgNameTv = (TextView) itemView.findViewById(R.id.tv_org_name);
            workAddress = (TextView) itemView.findViewById(R.id.tv_address);
            tvLocation = (TextView) itemView.findViewById(R.id.tv_location);
        }
    }


}
