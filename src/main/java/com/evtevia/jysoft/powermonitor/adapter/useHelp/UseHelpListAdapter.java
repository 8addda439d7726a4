/*
 * Lists UseHelpListBean entries by their version name and forwards row taps to the shared base
 * OnItemClickListener, which is set through setOnItemClickListener.
 */
package com.evtevia.jysoft.powermonitor.adapter.useHelp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.bean.UseHelpListBean;

public class UseHelpListAdapter extends ListBaseAdapter<UseHelpListBean> {

    /**
     * This is the base package listener, whose onItemClick takes the position first and the view
     * second, the reverse of the RiskRemind adapter's own interfaces.
     */
    private OnItemClickListener mListener;

    public UseHelpListAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.item_use_help_list, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        UseHelpListBean item = getItem(position);
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        holder.tvVersion.setText(item.getVersionName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set the tap is dropped; otherwise the listener gets the
                // position captured when the row was last bound.
                if (mListener != null)
                    mListener.onItemClick(position, v);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvVersion;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvVersion = (TextView) itemView.findViewById(R.id.tv_version);
        }
    }
}
