/*
 * Binds supervisor work tasks into list rows and opens a task's detail screen when a row is
 * tapped. createViewHolder inflates the row layout and wraps it in ItemViewHolder, which looks up
 * the child views once. bindItemHolder then fills those views from the WorkGroupTaskBean at the
 * given position. Holders are recycled, so most views are set on every bind, including the device
 * marker even when it ends up hidden. Tapping a row records the supervisor role through AppHelper
 * and then starts WorkDetailActivity with the tapped bean.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.WorkDetailActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.bean.DeviceWorkRelBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;

import java.util.List;

/**
 * getItem, mContext and getLayoutInflater used below are inherited from ListBaseAdapter.
 */
public class SupervisorWorkListAdapter extends ListBaseAdapter<WorkGroupTaskBean> {
    private OnGetSupervisionInfo mListener;
    public SupervisorWorkListAdapter(Context context) {
        super(context);


    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView and leaves attaching the row to the RecyclerView.
        View view = getLayoutInflater().inflate(R.layout.list_cell_supervisor_work, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final WorkGroupTaskBean bean = getItem(position);

        ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
        // With a non-empty place, address and place are shown unchanged; otherwise both views are
        // filled from address alone.
        if(!TextUtils.isEmpty(bean.getPlace())){
            itemHolder.addressTv.setText(bean.getAddress());
            itemHolder.tvLocation.setText(bean.getPlace());
        }else{
            // address and location are joined by "@" when no place is set
            final String address = bean.getAddress();
            // split drops trailing empty strings, so "A@B" gives address "A" and location "B", "A"
            // gives "A" and an empty location, and "@" gives an empty array, which blanks both.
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

        itemHolder.chargeNameTv.setText(bean.getChargeName());
        itemHolder.workNoTv.setText(bean.getWorkSheetNo());

        // Source 2 rows show the team name; every other source asks AppHelper for the organisation
        // name.
        if(bean.getSource()==2){
            itemHolder.orgNameTv.setText(bean.getTeamName());
        }else{
            itemHolder.orgNameTv.setText(AppHelper.getWorkTaskOrgName(bean));
        }

        // Planned start and end are both formatted with the same minute-precision pattern.
        itemHolder.tvPlanTime.setText(DateUtil.formatMs2String(bean.getPlanBeginDate(),"yyyy-MM-dd HH:mm"));
        itemHolder.tvEndTime.setText(DateUtil.formatMs2String(bean.getPlanEndDate(),"yyyy-MM-dd HH:mm"));
        itemHolder.statusTv.setText(AppHelper.getWorkStatusByCode(bean.getStatus(), mContext));
        // Resource id 0 clears the icon, so source 1 and any unlisted source show no icon, even on
        // a recycled row.
        switch (bean.getSource()){
            case 1:
                itemHolder.ivSource.setImageResource(0);
                break;
            case 2: //机建
                itemHolder.ivSource.setImageResource(R.drawable.icon_jijian);
                break;
            case 3: //临时管理任务
                itemHolder.ivSource.setImageResource(R.drawable.icon_linshi);
                break;
            case 4://配网柔性化管理任务
                itemHolder.ivSource.setImageResource(R.drawable.icon_peiwang);
                break;
            default:
                itemHolder.ivSource.setImageResource(0);
                break;
        }


        // Codes 0 and 1 share one background. A code with no case, such as 6, sets no background
        // in this bind.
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

        // A null risk level leaves this view's text and colour as they were. Levels whose text
        // contains 一 or 二 are drawn dark grey (#333333), and all others red.
        if (bean.getRiskLevel() != null) {
            itemHolder.tvRiskLevel.setText(bean.getRiskLevel());
            if (bean.getRiskLevel().contains("一") ||bean.getRiskLevel().contains("二")) {
                itemHolder.tvRiskLevel.setTextColor(Color.parseColor("#333333"));
            } else {
                itemHolder.tvRiskLevel.setTextColor(Color.parseColor("#ff0000"));
            }
        }

        // TextUtils.isEmpty treats null and "" alike, so either counts as not yet supervised. Any
        // other value shows the supervised label and background.
        if(TextUtils.isEmpty(bean.getSfbdc())){
            itemHolder.tvSupervision.setText("未督察");
            itemHolder.tvSupervision.setBackgroundResource(R.drawable.status_no_supervision);
        }else{
            itemHolder.tvSupervision.setText("已督察");
            itemHolder.tvSupervision.setBackgroundResource(R.drawable.status_already_supervision);

        }
        // A new listener is set on every bind, which replaces the one from the row this holder
        // showed before.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is fetched again at click time by the position captured during bind, so
                // it is whatever the adapter holds at that index when the row is tapped.
                WorkGroupTaskBean tempBean = getItem(position);
                Intent intent = new Intent(mContext, WorkDetailActivity.class);
                intent.putExtra("workTaskBean",tempBean);
                intent.putExtra("isCreate",true);
                // The role is written before the activity is started.
                AppHelper.saveKeyValue("user_role_code","supervisor");
                mContext.startActivity(intent);
            }
        });

        // The marker is shown when any device qualifies; the loop stops at the first such device.
        List<DeviceWorkRelBean> devices = AppHelper.parseDevicesBean(bean.getDevices());
        // For statuses 2 and 3 a device counts only if its overStatus is "00" and its device is
        // non-null. For all other statuses a non-null device is enough.
        if(devices!=null&&devices.size()>0){
            for (DeviceWorkRelBean deviceBean:devices) {
                if(bean.getStatus() == 2 || bean.getStatus() == 3){
                    if(deviceBean != null && "00".equals(deviceBean.getOverStatus()) && deviceBean.getDevice() != null){
                        itemHolder.ivDevice.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        // Each non-qualifying device hides the marker, so it ends hidden when none
                        // qualify, which resets whatever a recycled row showed.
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
            // A null or empty parsed device list hides the marker.
            itemHolder.ivDevice.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces any previously set callback.
     */
    public void setOnGetSupervisionInfo(OnGetSupervisionInfo listener){
        mListener = listener;
    }

    public interface OnGetSupervisionInfo {
        void onGetSuperVisionInfo(String name);
    }

    /**
     * Holds one row's child views, found by id once when the holder is created so binds avoid
     * repeated lookups.
     */
    static  class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView chargeNameTv;
        TextView orgNameTv;
        TextView workNoTv;
        TextView statusTv;
        TextView tvRiskLevel;
        TextView addressTv;
        TextView tvSupervision;
        TextView tvLocation;
        TextView tvPlanTime;
        TextView tvEndTime;
        ImageView ivDevice;
        ImageView ivSource;
        View llSupervision;

        public ItemViewHolder(View itemView) {
            super(itemView);
            chargeNameTv = (TextView)itemView.findViewById(R.id.tv_charge_name);
            orgNameTv = (TextView)itemView.findViewById(R.id.tv_org_name);
            workNoTv = (TextView)itemView.findViewById(R.id.tv_work_no);
            statusTv = (TextView)itemView.findViewById(R.id.tv_status);
            tvRiskLevel = (TextView)itemView.findViewById(R.id.tv_risk_level);
            addressTv = (TextView)itemView.findViewById(R.id.tv_address);
            tvSupervision = (TextView)itemView.findViewById(R.id.tv_supervision);
            tvLocation = (TextView)itemView.findViewById(R.id.tv_location);
            tvPlanTime = (TextView)itemView.findViewById(R.id.tv_plan_time);
            tvEndTime = (TextView)itemView.findViewById(R.id.tv_end_time);
            ivDevice = (ImageView)itemView.findViewById(R.id.iv_device);
            ivSource = (ImageView)itemView.findViewById(R.id.iv_source);
            llSupervision = itemView.findViewById(R.id.ll_supervision);
        }
    }
}
