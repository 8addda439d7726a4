/*
 * Binds DeviceApplyBean rows that show a device's application: name, online state, battery,
 * organisation, review state and request type. Status "00" shows the online text, colour and icon,
 * and tapping that icon opens McuCsActivity for clazz 0 or McuActivity otherwise, passing the
 * device number as "puid". The address area opens DeviceApplyMapActivity only when both
 * coordinates are present. The review-state text comes from AppHelper, with a background chosen by
 * applyStatus, and applyType selects a collection-request or return-request label.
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
import com.evtevia.jysoft.powermonitor.activity.devicesManage.DeviceApplyMapActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.bean.DeviceApplyBean;
import com.evtevia.jysoft.powermonitor.mcu.McuActivity;
import com.evtevia.jysoft.powermonitor.mcu.McuCsActivity;

public class MyDeviceApplyAdapter extends ListBaseAdapter<DeviceApplyBean> {

    public MyDeviceApplyAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.list_my_apply_devices, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final DeviceApplyBean item = getItem(position);

        final ItemViewHolder holder = (ItemViewHolder)viewHolder;
        holder.tvEquipName.setText(item.getDeviceName());

        // Comparing against the literal keeps a null status on the offline branch.
        holder.tvOnline.setText( "00".equals(item.getDeviceStatus())?"在线":"离线");
        holder.tvOnline.setTextColor("00".equals(item.getDeviceStatus())?Color.parseColor("#6DD87A"):Color.parseColor("#9f9e9e"));
        holder.ivOnline.setVisibility("00".equals(item.getDeviceStatus())?View.VISIBLE:View.GONE);
        // The click listener sits on the icon itself, and a GONE view takes no touches. The
        // visibility test inside is a second guard that matches the status set above.
        holder.ivOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.ivOnline.getVisibility() == View.VISIBLE) {
                    // clazz 0 opens McuCsActivity. Any other value opens McuActivity.
                    if (item.getClazz() == 0) {
                        Intent intentMcuCs = new Intent(mContext, McuCsActivity.class);
                        intentMcuCs.putExtra("puid",item.getDeviceNo());
                        mContext.startActivity(intentMcuCs);
                    } else {
                        Intent intentMcu = new Intent(mContext, McuActivity.class);
                        intentMcu.putExtra("puid",item.getDeviceNo());
                        mContext.startActivity(intentMcu);
                    }
                }
            }
        });

        // Null and "" both count as a missing coordinate, and a missing coordinate hides the
        // address icon.
        if (TextUtils.isEmpty(item.getLatitude()) || TextUtils.isEmpty(item.getLongtitude())) {
            //设备无坐标，地址不能点
            holder.ivAddress.setVisibility(View.GONE);
        } else {
            holder.ivAddress.setVisibility(View.VISIBLE);
        }
        holder.llAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps go through only when the icon is visible, meaning both coordinates were
                // present at bind time.
                if (holder.ivAddress.getVisibility() == View.VISIBLE) {
                    DeviceApplyMapActivity.getInstance(mContext, item);
                }
            }
        });

        // "60" is shown as "60%". An empty value clears the text so a recycled row does not keep
        // an old reading.
        holder.tvPower.setText(TextUtils.isEmpty(item.getElectric())?"":item.getElectric() + "%");

        // 0待审核，1审核通过，2审核不通过
        holder.tvStatus.setText(AppHelper.getDeviceStatusByCode(item.getApplyStatus(),mContext));
        // Only codes 0, 1 and 2 set a background. Any other code leaves whatever background the
        // view already had.
        switch (item.getApplyStatus()){
            case 0:
                holder.tvStatus.setBackgroundResource(R.drawable.status_device_checking);
                break;
            case 1:
                holder.tvStatus.setBackgroundResource(R.drawable.status_device_checked);
                break;
            case 2:
                holder.tvStatus.setBackgroundResource(R.drawable.status_device_check_fail);
                break;
            default:
                break;
        }

        holder.tvSubordinate.setText(item.getOrgName());
        // Type 1 shows the collection-request label and type 2 the return-request label. Any other
        // type clears the text but leaves the previous background.
        switch (item.getApplyType()){
            case 1:
                holder.tvApplyStatus.setText("领用申请");
                holder.tvApplyStatus.setBackgroundResource(R.drawable.status_stop_work);
                break;
            case 2:
                holder.tvApplyStatus.setText("归还申请");
                holder.tvApplyStatus.setBackgroundResource(R.drawable.status_device_checking);
                break;
            default:
                holder.tvApplyStatus.setText("");
                break;
        }

    }

    /**
     * Caches each row's child views once per inflated layout, including the request-type label.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvEquipName;
        TextView tvOnline;
        ImageView ivOnline;
        View llAddress;
        TextView tvPower;
        TextView tvStatus;
        TextView tvSubordinate;
        View ivAddress;
        TextView tvApplyStatus;
        View llOnline;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvEquipName = itemView.findViewById(R.id.tv_equip_name);
            tvOnline = itemView.findViewById(R.id.tv_online);
            ivOnline = itemView.findViewById(R.id.iv_online);
            llAddress = itemView.findViewById(R.id.ll_address);
            tvPower = itemView.findViewById(R.id.tv_power);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvSubordinate = itemView.findViewById(R.id.tv_subordinate);
            ivAddress = itemView.findViewById(R.id.iv_address);
            tvApplyStatus = itemView.findViewById(R.id.tv_apply_status);
            llOnline = itemView.findViewById(R.id.ll_online);
        }
    }
}
