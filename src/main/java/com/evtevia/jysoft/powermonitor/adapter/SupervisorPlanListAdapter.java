/*
 * Shows supervision plan tasks in list_cell_supervisor rows, in the same shape as the inspect
 * list. The user role is read once in the constructor and then decides both what a tap opens and
 * whether a long press offers deletion. A long press by a supervisor or supervision leader shows a
 * one-item "删除" (delete) dialog. Choosing it passes the task id to the LongClickListener set from
 * outside, and the adapter itself does not change its data.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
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
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;

public class SupervisorPlanListAdapter extends ListBaseAdapter<SupervisionTaskBean> {


    private String textIndentPrefix = AppApplication.getContext().getString(R.string.text_indent_prefix);

    /**
     * This may be null. In that case choosing delete in the dialog does nothing.
     */
    private LongClickListener listener;

    /**
     * This is overwritten in the constructor with the stored role. A later change of the stored
     * role does not reach this adapter until a new instance is made.
     */
    private String roleCode = "";


    public SupervisorPlanListAdapter(Context context) {
        super(context);
        roleCode = AppHelper.getKeyValue("user_role_code");
    }

    /**
     * The listener is read only when a dialog option is chosen, so it can be set or replaced any
     * time before that.
     */
    public void setOnLongClickListner(LongClickListener listener) {
        this.listener = listener;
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
        // Status 1 gets the waiting background, 2 and 3 the started one, and 4 and 5 the ended
        // one. Other values keep the recycled view's background.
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
        holder.workNoTv.setText(bean.getWorkNo());

        holder.workerNameTv.setText(bean.getWorkerName());
        holder.workerOrgNameTv.setText(AppHelper.getInspectWorkerOrgName(bean));

        // Without a limit, trailing empty parts are dropped. "@" or "@@" gives an empty array and
        // takes the else branch, "Street 5@" gives one part, and "" gives one empty part.
        String[] split = bean.getWorkContent().split("@");
        if(split.length>0){
            holder.workAddress.setText(split[0]);
            if(split.length>1) {
                holder.tvLocation.setText(split[1]);
            }else{
                holder.tvLocation.setText("");
            }
        }else{
            holder.workAddress.setText("");
            holder.tvLocation.setText("");
        }
        holder.planDateTv.setText(DateUtil.formatMs2String(bean.getPlanDate(), "yyyy-MM-dd HH:mm"));


        //设置监听
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the role read in the constructor, not the one stored at tap time.
                if ("supervisor".equals(roleCode)) {
                    AppHelper.gotoInspectActivity(mContext, getItem(position));
                } else {
                    Intent intent = new Intent(mContext, InspectTaskDetailActivity.class);
                    intent.putExtra("inspectTaskBean", getItem(position));
                    mContext.startActivity(intent);
                }
            }
        });

        //设置监听
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only these two roles get the delete dialog and consume the long press.
                if ("supervisor".equals(roleCode) || "supervisionLeader".equals(roleCode)) {
                    // The options array has a single entry, so the index passed to the click
                    // handler for delete is 0.
                    AlertDialog.Builder builder = DialogHelper.getSelectDialog(mContext, new String[]{"删除"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                switch (which) {
                                    case 0:
                                        // Sends the id of the bean captured when the row was
                                        // bound, while a tap looks the item up again by position.
                                        listener.onDelete(bean.getId());
                                        break;
                                }
                            }

                        }
                    }, false);
                    builder.show();
                    return true;
                }
                // Returning false leaves the long press unconsumed for other roles, so the view may
                // still handle it further.
                return false;
            }
        });

    }

    /**
     * Caches the row views once per created row so binding only sets their text and background.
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

    /**
     * Called with the task id when delete is chosen. Removing the item from the data and
     * refreshing the list are left to the implementer.
     */
    public interface LongClickListener {
        void onDelete(String id);
    }

}
