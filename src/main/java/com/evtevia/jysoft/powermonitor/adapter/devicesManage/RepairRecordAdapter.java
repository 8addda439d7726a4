/*
 * Binds repair-record rows for a RecyclerView through ListBaseAdapter. Each row shows the record's
 * name, description and creation time, and a tap passes the record id with the adapter's context
 * to RepairInfoActivity.getInstance.
 */
package com.evtevia.jysoft.powermonitor.adapter.devicesManage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.devicesManage.RepairInfoActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.bean.RepairRecordListBean;

public class RepairRecordAdapter extends ListBaseAdapter<RepairRecordListBean> {

	public RepairRecordAdapter(Context context) {
		super(context);
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
		final View view = getLayoutInflater().inflate(R.layout.list_repair_record, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void bindItemHolder(RecyclerView.ViewHolder viewHolder, int position) {
		final ItemViewHolder holder = (ItemViewHolder) viewHolder;

		final RepairRecordListBean item = getItem(position);
		holder.tvQuestion.setText(item.getName());
		holder.tvDescribe.setText(item.getRepairdesc());
		// getCreatedate() goes to DateUtil.formatMs2String with the pattern yyyy-MM-dd HH:mm, so
		// rows show minutes but no seconds.
		holder.tvTime.setText(DateUtil.formatMs2String(item.getCreatedate(), "yyyy-MM-dd HH:mm"));
		// The click listener is replaced on every bind, so a recycled row always passes the id of
		// the item bound to it now.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RepairInfoActivity.getInstance(mContext, item.getId());
			}
		});
	}

	/**
	 * Holds the three text fields, looked up once when the row is created.
	 */
	static class ItemViewHolder extends RecyclerView.ViewHolder {
		TextView tvQuestion;
		TextView tvDescribe;
		TextView tvTime;

		public ItemViewHolder(View itemView) {
			super(itemView);
			tvQuestion = (TextView) itemView.findViewById(R.id.tv_question);
			tvDescribe = (TextView) itemView.findViewById(R.id.tv_describe);
			tvTime = (TextView) itemView.findViewById(R.id.tv_time);
		}
	} /*end ItemViewHolder */
}
