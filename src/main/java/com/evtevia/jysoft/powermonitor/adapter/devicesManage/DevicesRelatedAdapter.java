/*
 * Binds device rows for a RecyclerView through ListBaseAdapter, showing each device's name, an
 * online or offline label and the value of getDliang().
 */
package com.evtevia.jysoft.powermonitor.adapter.devicesManage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.bean.DeviceRelatedBean;

public class DevicesRelatedAdapter extends ListBaseAdapter<DeviceRelatedBean> {

	public DevicesRelatedAdapter(Context context) {
		super(context);
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
		final View view = getLayoutInflater().inflate(R.layout.item_devices_related, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void bindItemHolder(RecyclerView.ViewHolder viewHolder, int position) {
		final DeviceRelatedBean item = getItem(position);
		final ItemViewHolder holder = (ItemViewHolder) viewHolder;

		holder.tvName.setText(item.getDeviceName());
		// Only a status of exactly "00" is shown as online; any other code, null included, shows
		// offline.
		if ("00".equals(item.getDeviceStatus())) {
			holder.tvStatus.setText("在线");
		} else {
			holder.tvStatus.setText("离线");
		}
		holder.tvPower.setText(item.getDliang());
	}

	/**
	 * Caches the three value fields so that binding does no view lookups.
	 */
	static class ItemViewHolder extends RecyclerView.ViewHolder {
		TextView tvName;
		TextView tvStatus;
		TextView tvPower;

		public ItemViewHolder(View itemView) {
			super(itemView);
			tvName = (TextView) itemView.findViewById(R.id.tv_name_value);
			tvStatus = (TextView) itemView.findViewById(R.id.tv_status_value);
			tvPower = (TextView) itemView.findViewById(R.id.tv_power_value);
		}
	} /*end ItemViewHolder */
}
