/*
 * Binds DeviceUsingBean rows that show a device's name, online state, battery level and
 * organisation. The device status code "00" sets the online text, its colour and the online icon,
 * and the icon's visibility then decides whether tapping the online area opens McuCsActivity
 * (clazz 0) or McuActivity (any other clazz), with the device number passed as "puid". The address
 * area opens DeviceMapActivity only when both coordinates are present, which is also read back
 * from an icon's visibility. A long press shows a confirmation dialog, and confirming passes the
 * item to the listener set through setOnGetBackDeviceListener.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.devicesManage.DeviceMapActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.bean.DeviceUsingBean;
import com.evtevia.jysoft.powermonitor.mcu.McuActivity;
import com.evtevia.jysoft.powermonitor.mcu.McuCsActivity;

public class MyDeviceAdapter extends ListBaseAdapter<DeviceUsingBean> {

    public MyDeviceAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.list_my_devices, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final DeviceUsingBean item = getItem(position);

        final ItemViewHolder holder = (ItemViewHolder) viewHolder;
        holder.tvEquipName.setText(item.getDeviceName());

        // The literal comes first in each comparison, so a null status is shown as offline instead
        // of throwing.
        holder.tvOnline.setText( "00".equals(item.getDeviceStatus())?"在线":"离线");
        holder.tvOnline.setTextColor("00".equals(item.getDeviceStatus())?Color.parseColor("#6DD87A"):Color.parseColor("#9f9e9e"));
        // Both branches set the visibility, so a recycled row that was online is reset when it is
        // rebound. The click handler below reads this value back.
        holder.ivOnline.setVisibility("00".equals(item.getDeviceStatus())?View.VISIBLE:View.GONE);
        holder.llOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler checks the icon rather than the status again, so taps on an offline
                // row do nothing.
                if (holder.ivOnline.getVisibility() == View.VISIBLE) {
                    // Only clazz 0 goes to McuCsActivity. Every other value, negative ones
                    // included, goes to McuActivity.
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

        // TextUtils.isEmpty treats null and "" the same way. If either coordinate is missing, the
        // icon is hidden, and the click handler then ignores taps.
        if (TextUtils.isEmpty(item.getLatitude()) || TextUtils.isEmpty(item.getLongtitude())) {
            //设备无坐标，地址不能点
            holder.ivAddress.setVisibility(View.GONE);
        } else {
            holder.ivAddress.setVisibility(View.VISIBLE);
        }
        holder.llAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.ivAddress.getVisibility() == View.VISIBLE) {
                    DeviceMapActivity.getInstance(mContext, item);
                }
            }
        });

        // A non-empty value gets a percent sign: "85" is shown as "85%". An empty or null value
        // clears the text so a recycled row does not keep an old reading.
        holder.tvPower.setText(TextUtils.isEmpty(item.getElectric())?"":item.getElectric() + "%");

        holder.tvSubordinate.setText(item.getOrgName());

        //长按 用于归还设备
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The dialog keeps the item captured at bind time and passes that item on confirm.
                AlertDialog.Builder builder = DialogHelper.getConfirmDialog(mContext, "确认归还" + item.getDeviceName() + "?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The listener is read when the user confirms, so one set after binding is
                        // still used. If none is set, confirming only closes the dialog.
                        if(mListener != null) {
                            mListener.onGetBackDevice(item);
                        }
                    }
                });
                builder.show();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }
    /**
     * Looks up each row's child views once per inflated layout so binding can reuse them.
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
            llOnline = itemView.findViewById(R.id.ll_online);
        }
    }

    /**
     * Null until setOnGetBackDeviceListener is called.
     */
    private OnGetBackDeviceListener mListener;
    public interface OnGetBackDeviceListener{
        void onGetBackDevice(DeviceUsingBean bean);
    }
    /**
     * Replaces any earlier listener. Passing null turns the hand-back callback off.
     */
    public void setOnGetBackDeviceListener(OnGetBackDeviceListener listener) {
        mListener = listener;
    }
}
