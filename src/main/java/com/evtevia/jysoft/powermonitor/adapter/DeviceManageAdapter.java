/*
 * Binds managed devices into rows showing the name, online state, battery level and claim status.
 * Tapping the online icon opens one of two device screens, chosen by the device's class value and
 * passing the device number as "puid". Tapping the row itself opens the device detail screen with
 * the whole bean.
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

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.devicesManage.DeviceDetailActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.bean.DeviceListBean;
import com.evtevia.jysoft.powermonitor.mcu.McuActivity;
import com.evtevia.jysoft.powermonitor.mcu.McuCsActivity;

/**
 * 设备管理中的设备列表
 */
public class DeviceManageAdapter extends ListBaseAdapter<DeviceListBean> {
    public DeviceManageAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view=getLayoutInflater().inflate(R.layout.list_manage_devices,parent,false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final DeviceListBean item=getItem(position);
        ItemViewHolder holder=(ItemViewHolder) viewHolder;

        holder.tvEquipName.setText(item.getDeviceName());
        // A device status of "00" counts as online. The text, colour and icon visibility all use
        // this same test, so the three online cues always agree.
        holder.tvOnline.setText("00".equals(item.getDeviceStatus())?"在线":"离线");
        holder.tvOnline.setTextColor("00".equals(item.getDeviceStatus())?
                Color.parseColor("#6DD87A"):Color.parseColor("#9f9e9e"));
        holder.ivOnline.setVisibility("00".equals(item.getDeviceStatus())?
                View.VISIBLE:View.GONE);
        // The visibility check runs at click time, so an offline row, whose icon was set GONE
        // above, starts nothing. A class value of 0 opens `McuCsActivity`; every other value opens
        // `McuActivity`.
        holder.ivOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.ivOnline.getVisibility()==View.VISIBLE) {
                    if (item.getClazz() == 0) {
                        Intent intent = new Intent(mContext, McuCsActivity.class);
                        intent.putExtra("puid", item.getDeviceNo());
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, McuActivity.class);
                        intent.putExtra("puid", item.getDeviceNo());
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        // A null or empty charge shows blank, otherwise "%" is appended, so "85" becomes "85%".
        // Red is used only when the device is online and its battery flag equals 0x02. Offline
        // devices always show the dark grey.
        holder.tvPower.setText(TextUtils.isEmpty(item.getElectric())?"":item.getElectric()+"%");
        holder.tvPower.setTextColor(
                "00".equals(item.getDeviceStatus())
                && item.getBatteryFlag()==0x02?
                Color.parseColor("#ff0033"):Color.parseColor("#333333"));
        // Using status 1 or 2 shows "claimed". Every other value, including 0 and negatives, falls
        // to `default` and shows "unclaimed". Placing `default` first does not change which case
        // matches.
        switch (item.getUsingStatus()){
            default:
                holder.tvStatus.setText("未认领");
                holder.tvStatus.setBackgroundResource(R.drawable.status_wait_work);
                break;
            case 1:
            case 2:
                holder.tvStatus.setText("已认领");
                holder.tvStatus.setBackgroundResource(R.drawable.status_stop_work);
                break;
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static helper receives the full bean, so the detail screen gets the row's
                // data without any further lookup here.
                DeviceDetailActivity.getInstance(mContext,item);
            }
        });

    }

    static class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView tvEquipName;
        TextView tvOnline;
        ImageView ivOnline;
        TextView tvPower;
        View llOnline;
        TextView tvStatus;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvEquipName=(TextView) itemView.findViewById(R.id.tv_equip_name);
            tvOnline=(TextView) itemView.findViewById(R.id.tv_online);
            ivOnline=(ImageView) itemView.findViewById(R.id.iv_online);
            tvPower=(TextView) itemView.findViewById(R.id.tv_power);
            llOnline= itemView.findViewById(R.id.ll_online);
            tvStatus= (TextView) itemView.findViewById(R.id.tv_status);
        }
    }
}
