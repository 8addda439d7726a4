/*
 * Renders a ranking of workers by work count in a RecyclerView. ListBaseAdapter asks
 * createViewHolder to inflate a row and cache its rank, name and count views, then bindItemHolder
 * fills them from the WorkNumBean at that position.
 */
package com.evtevia.jysoft.powermonitor.adapter.performance;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.bean.WorkNumBean;

public class WorkNumAdapter extends ListBaseAdapter<WorkNumBean> {
    public WorkNumAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.item_work_num, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        WorkNumBean bean = getItem(position);
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        // Concatenating with "" hands setText text; a bare int would be looked up as a string
        // resource id instead.
        viewHolder.tvRank.setText(bean.getRanking() + "");
        viewHolder.tvNanme.setText(bean.getWorkerName());
        // tvTime holds the work count in this list, not a time, converted to text the same way as
        // the rank.
        viewHolder.tvTime.setText(bean.getWorkNum() + "");
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvRank;
        TextView tvNanme;
        TextView tvTime;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvRank = (TextView) itemView.findViewById(R.id.tv_rank);
            tvNanme = (TextView) itemView.findViewById(R.id.tv_name);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
