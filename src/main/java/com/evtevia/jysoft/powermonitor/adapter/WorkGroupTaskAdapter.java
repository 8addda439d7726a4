/*
 * Binds work-group tasks into list rows and routes taps and long presses on them. createViewHolder
 * inflates the row, and ItemViewHolder looks up its views once. bindItemHolder fills the views
 * from the bean at the position and attaches click and long-click listeners. A tap first writes
 * the task to the local database through the shared WorkGroupTaskDao and then opens a screen
 * chosen by the role stored through AppHelper. A long press shows a one-option dialog whose choice
 * goes to the LongClickListener set through setOnLongClickListner: a delete for status 0, a cancel
 * for any other status.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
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
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.bean.DeviceWorkRelBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskDao;

import java.util.List;

public class WorkGroupTaskAdapter extends ListBaseAdapter<WorkGroupTaskBean> {
    private LongClickListener listener;
    private OnItemClickListener mListener;
    /**
     * Set once from the constructor; false unless the caller passes true.
     */
    private boolean editable = false;
    /**
     * Built when the adapter is created and shared by every row's click handler.
     */
    private WorkGroupTaskDao taskDao = new WorkGroupTaskDao(AppApplication.getContext());
    public WorkGroupTaskAdapter(Context context,boolean editable) {
        super(context);
        this.editable = editable;
    }


    /**
     * Replaces any earlier long-press callback. With none set, choosing the dialog option does
     * nothing.
     */
    public void setOnLongClickListner(LongClickListener listener){
        this.listener = listener;
    }
    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.list_cell_workgroup_task, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final WorkGroupTaskBean bean = getItem(position);

        ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
        itemHolder.workSheetNoTv.setText(bean.getWorkSheetNo());

        itemHolder.chargeNameTv.setText(bean.getChargeName());
        // A non-empty place shows address and place unchanged; otherwise address is split on "@".
        if(!TextUtils.isEmpty(bean.getPlace())){
            itemHolder.addressTv.setText(bean.getAddress());
            itemHolder.tvLocation.setText(bean.getPlace());
        }else{
            // address and location are joined by "@" when no place is set
            final String address = bean.getAddress();
            // "A@B" gives "A" and "B", and "A" gives "A" and an empty location. "@" splits to an
            // empty array because trailing empty strings are dropped, which blanks both views.
            String[] addresses = address.split("@");
            if(addresses.length>0){
                itemHolder.addressTv.setText(addresses[0]);
                if(addresses.length>1){
                    itemHolder.tvLocation.setText(addresses[1]);
                }else {
                    itemHolder.tvLocation.setText("");
                }

            }else{
                itemHolder.addressTv.setText("");
                itemHolder.tvLocation.setText("");
            }

        }

        // Planned start and end are formatted with the same minute-precision pattern.
        itemHolder.tvPlanTime.setText(DateUtil.formatMs2String(bean.getPlanBeginDate(),"yyyy-MM-dd HH:mm"));
        itemHolder.tvEndTime.setText(DateUtil.formatMs2String(bean.getPlanEndDate(),"yyyy-MM-dd HH:mm"));
        // The label text comes from AppHelper; the switch below only picks its background.
        itemHolder.statusTv.setText(AppHelper.getWorkStatusByCode(bean.getStatus(), mContext));

        // Codes 0 and 1 share a background. A code with no case, such as 6, sets no background in
        // this bind.
        switch (bean.getStatus()) {
            case 0:
            case 1: //待执行
                itemHolder.statusTv.setBackgroundResource(R.drawable.status_wait_work);
                break;
            case 2: //执行中
                itemHolder.statusTv.setBackgroundResource(R.drawable.status_start_work);
                break;
            case 3: //中止
                itemHolder.statusTv.setBackgroundResource(R.drawable.status_stop_work);
                break;
            case 4: //已执行，待审核
                itemHolder.statusTv.setBackgroundResource(R.drawable.status_end_work);
                break;
            case 5: //已审核
                itemHolder.statusTv.setBackgroundResource(R.drawable.status_audit_pass);
                break;
            case 7:
                itemHolder.statusTv.setBackgroundResource(R.drawable.status_audit_fail);
                break;
        }

        // Replaced on every bind, so a recycled holder does not keep the previous row's handler.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the item at the bound position when the row is tapped. This local bean
                // shadows the one captured at bind.
                WorkGroupTaskBean bean = getItem(position);
                // The task is saved before any role check, so it is stored even when the role
                // matches none of the branches below.
                taskDao.addOrUpdateTask(taskDao.parseTaskBean(bean));
                String roleCode = AppHelper.getKeyValue("user_role_code");
                // Workers get the task detail screen and team leaders the checking screen, and
                // both receive only the work id. Any other role, or none, opens nothing.
                if("teamWorker".equals(roleCode)|| "opworker".equals(roleCode)){
                    Intent intent = new Intent(mContext, WorkGroupTaskDetailActivity.class);
                    intent.putExtra("workTaskId",bean.getWorkId());
                    mContext.startActivity(intent);
                }else if("teamleader".equals(roleCode)){
                    Intent intent = new Intent(mContext, CheckingActivity.class);
                    intent.putExtra("workTaskId",bean.getWorkId());
                    mContext.startActivity(intent);
                }
            }
        });
        // Unlike the tap handler, this uses the bean captured at bind time.
        itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Both branches show the same single option. Status 0 reports a delete with the id
                // and status, and any other status reports a cancel with the id only.
                if(bean.getStatus()==0){
                    AlertDialog.Builder builder = DialogHelper.getSelectDialog(mContext, new String[]{"删除"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(listener != null){
                                // which is the index of the chosen option, and 0 is the only one
                                // offered.
                                if(which == 0){
                                    listener.onDelete(bean.getWorkId(),bean.getStatus());

                                }
                            }
                        }
                    }, false);
                    builder.show();
                }else{
                    AlertDialog.Builder builder = DialogHelper.getSelectDialog(mContext, new String[]{"删除"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(listener != null){
                                if(which == 0) {
                                    listener.onCancel(bean.getWorkId());

                                }

                            }
                        }
                    }, false);
                    builder.show();
                }
                // Returning true consumes the long press so the row click does not also fire.
                return true;
            }
        });

        // The icon is shown when any device qualifies; the loop stops at the first such device.
        // For statuses 2 and 3 it must also have overStatus "00".
        List<DeviceWorkRelBean> devices = AppHelper.parseDevicesBean(bean.getDevices());
        if(devices!=null&&devices.size()>0){
            // Every non-qualifying device hides the icon, so the icon ends hidden when none
            // qualify, which resets a recycled row. Outside statuses 2 and 3, any non-null device
            // qualifies.
            for (DeviceWorkRelBean deviceBean:devices) {
                if(bean.getStatus() == 2 || bean.getStatus() == 3){
                    if(deviceBean != null && "00".equals(deviceBean.getOverStatus()) && deviceBean.getDevice() != null){
                        itemHolder.ivDevice.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        itemHolder.ivDevice.setVisibility(View.GONE);
                    }
                }else{
                    if(deviceBean != null && deviceBean.getDevice() != null){
                        itemHolder.ivDevice.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        itemHolder.ivDevice.setVisibility(View.GONE);
                    }
                }


            }
        }else{
            // A null or empty parsed device list hides the icon.
            itemHolder.ivDevice.setVisibility(View.GONE);
        }

    }
    /**
     * Stores the listener and replaces any earlier one.
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }

    /**
     * Callbacks from the long-press dialog. onDelete receives the work id and status, and onCancel
     * the work id.
     */
    public interface LongClickListener{
        void onDelete(String taskId,int status);
        void onEdit(WorkGroupTaskBean bean);
        void onCancel(String wordId);
    }
    /**
     * Child views of one row, looked up once when the holder is created.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView statusTv;
        TextView workSheetNoTv;
        TextView chargeNameTv;
        TextView addressTv;
        TextView tvLocation;
        TextView tvPlanTime;
        TextView tvEndTime;
        ImageView ivDevice;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvLocation = (TextView) itemView.findViewById(R.id.tv_location);
            addressTv = (TextView) itemView.findViewById(R.id.tv_address);
            statusTv = (TextView) itemView.findViewById(R.id.tv_status);
            workSheetNoTv = (TextView)itemView.findViewById(R.id.tv_work_sheet_no);
            chargeNameTv = (TextView)itemView.findViewById(R.id.tv_charge_name);
            ivDevice = (ImageView) itemView.findViewById(R.id.iv_device);
            tvPlanTime = (TextView) itemView.findViewById(R.id.tv_plan_time);
            tvEndTime = (TextView) itemView.findViewById(R.id.tv_end_time);
        }
    }
}
