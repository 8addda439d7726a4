/*
 * Shows device battery-level alerts in a RecyclerView, one row per ElectricityAlertBean with
 * device name, level and creation time. The ListBaseAdapter base calls createViewHolder to inflate
 * a row and cache its three TextViews, then bindItemHolder to fill them from the item at the given
 * position.
 */
package com.evtevia.jysoft.powermonitor.adapter.message;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.bean.ElectricityAlertBean;

/**
 * des: 设备电量预警
 */

public class ElectricityAlertAdapter extends ListBaseAdapter<ElectricityAlertBean> {
    public ElectricityAlertAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.list_electricity_alert, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        ElectricityAlertBean bean = getItem(position);
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.tvEquipName.setText(bean.getDeviceName());
        // The doubled percent sign is a literal in the format string, so a level of 85 displays as
        // "85%".
        viewHolder.tvElectricity.setText(String.format("%s%%", bean.getElectric()));
        viewHolder.tvTime.setText(bean.getCreateTime());
    }

    /**
     * Finds the row's views once at creation, so rebinding a recycled row skips findViewById.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvEquipName;
        TextView tvElectricity;
        TextView tvTime;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvEquipName = (TextView) itemView.findViewById(R.id.tv_equip_name);
            tvElectricity = (TextView) itemView.findViewById(R.id.tv_electricity);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
