/*
 * Shows a ranked list of workers' working time, where the third column is either a day count or an
 * hour count depending on a mode set from outside. createViewHolder inflates the row and caches
 * its views; bindItemHolder reads the mode on every bind, so after setType the list must be
 * rebound for visible rows to switch.
 */
package com.evtevia.jysoft.powermonitor.adapter.performance;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.bean.WorkTimeBean;

public class WorkTimeAdapter extends ListBaseAdapter<WorkTimeBean> {
    /**
     * Display mode: 0, the default for an int field, selects day counts; any other value selects
     * hour counts.
     */
    private int type;

    public WorkTimeAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.item_work_time, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        WorkTimeBean bean = getItem(position);
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.tvRank.setText(bean.getRanking() + "");
        viewHolder.tvNanme.setText(bean.getWorkerName());
        // The mode is checked per row, so one list never mixes both counts unless setType is
        // called between binds.
        if (type == 0) {
            viewHolder.tvTime.setText(bean.getDayCounts());
        } else {
            viewHolder.tvTime.setText(bean.getHourCounts());
        }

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

    public void setType(int type) {
        this.type = type;
    }
}
