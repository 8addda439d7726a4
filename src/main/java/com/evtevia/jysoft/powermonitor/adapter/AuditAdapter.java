/*
 * Binds work-group tasks into rows of an audit list, reusing `WorkGroupTaskAdapter.ItemViewHolder`
 * for both holder creation and binding. Each row shows the sheet number, the person in charge, an
 * address split into address and location, a status label with a coloured background, and a device
 * icon decided from the task's parsed devices. Tapping a row saves that task through
 * `WorkGroupTaskDao`. It then opens either the task detail screen or the checking screen,
 * depending on the stored user role code.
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
import com.evtevia.jysoft.powermonitor.bean.DeviceWorkRelBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskDao;

import java.util.List;

/**
 * 作业班组任务列表，审核
 */
public class AuditAdapter extends ListBaseAdapter<WorkGroupTaskBean> {

    /**
     * Built from the application context rather than the adapter's context, and shared by every
     * row's click handler, so each tapped task is written through the same DAO.
     */
    private WorkGroupTaskDao taskDao=new WorkGroupTaskDao(AppApplication.getContext());

    public AuditAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view=getLayoutInflater().inflate(R.layout.list_audit_task,parent,false);
        // The holder comes from `WorkGroupTaskAdapter`. `bindItemHolder` casts to that same type,
        // so the layout inflated here must contain the view ids that holder looks up.
        return new WorkGroupTaskAdapter.ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final WorkGroupTaskBean bean=getItem(position);
        WorkGroupTaskAdapter.ItemViewHolder holder=(WorkGroupTaskAdapter.ItemViewHolder) viewHolder;
        holder.workSheetNoTv.setText(bean.getWorkSheetNo());
        holder.chargeNameTv.setText(bean.getChargeName());
        // With a place set, address and place are shown as they are. Without one, the address is
        // read as "address@location": "North St 5@Yard B" gives "North St 5" and "Yard B", and
        // "North St 5" alone gives an empty location. Every branch sets both views, so a recycled
        // holder never keeps the last row's text.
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
                // This branch is reached when the address consists only of "@" characters. For
                // example, "@" splits into two empty strings, and `split` drops trailing empty
                // strings, which leaves a zero-length array.
                holder.addressTv.setText("");
                holder.tvLocation.setText("");
            }
        }
        // The label text comes from `AppHelper` by status code. The switch below only chooses the
        // background.
        holder.statusTv.setText(AppHelper.getWorkStatusByCode(bean.getStatus(),mContext));

        // Codes 0 and 1 share one background. Codes 2–5 and 7 each have their own. Any other code
        // leaves the background the holder already had.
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

        // The click re-reads the item at the bound position, saves it locally, and passes only its
        // work id in the intent. "teamWorker" and "opworker" go to the detail screen and
        // "teamleader" goes to the checking screen. Any other role still saves the task but opens
        // nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkGroupTaskBean bean=getItem(position);
                taskDao.addOrUpdateTask(taskDao.parseTaskBean(bean));

                String roleCode= AppHelper.getKeyValue("user_role_code");
                if ("teamWorker".equals(roleCode)
                        || "opworker".equals(roleCode)){
                    Intent intent=new Intent(mContext,WorkGroupTaskDetailActivity.class);
                    intent.putExtra("workTaskId",bean.getWorkId());
                    mContext.startActivity(intent);
                }else if ("teamleader".equals(roleCode)){
                    Intent intent=new Intent(mContext,CheckingActivity.class);
                    intent.putExtra("workTaskId",bean.getWorkId());
                    mContext.startActivity(intent);
                }
            }
        });

        // During work (status 2 or 3), a device qualifies only if it is non-null, has `overStatus`
        // "00" and has a device object. In any other status, any non-null device with a device
        // object qualifies. Each non-qualifying device sets the icon GONE until a qualifying one
        // sets it VISIBLE and breaks. For example, status 2 with `overStatus` values ["01", "00"]
        // ends VISIBLE, while a null or empty list ends GONE.
        List<DeviceWorkRelBean> devices=AppHelper.parseDevicesBean(bean.getDevices());
        if (devices!=null && devices.size()>0){
            // The icon is shown when any device qualifies; the loop stops at the first such
            // device.
            for (DeviceWorkRelBean device:devices ) {
                if (bean.getStatus() ==2
                        || bean.getStatus()==3){
                    if (device!=null && "00".equals(device.getOverStatus())
                            && device.getDevice() !=null ){
                        holder.ivDevice.setVisibility(View.VISIBLE);
                        break;
                    }else
                        holder.ivDevice.setVisibility(View.GONE);
                }else {
                    if (device != null && device.getDevice() != null) {
                        holder.ivDevice.setVisibility(View.VISIBLE);
                        break;
                    } else
                        holder.ivDevice.setVisibility(View.GONE);
                }
            }
        }else
            holder.ivDevice.setVisibility(View.GONE);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView tvLocation;
        TextView addressTv;
        TextView statusTv;
        TextView workSheetNoTv;
        TextView chargeNameTv;
        ImageView ivDevice;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvLocation=(TextView) itemView.findViewById(R.id.tv_location);
            addressTv=(TextView) itemView.findViewById(R.id.tv_address);
            statusTv=(TextView) itemView.findViewById(R.id.tv_status);
            workSheetNoTv=(TextView) itemView.findViewById(R.id.tv_work_sheet_no);
            chargeNameTv=(TextView)itemView.findViewById(R.id.tv_charge_name);
            ivDevice=(ImageView)itemView.findViewById(R.id.iv_device);
        }
    }
}
