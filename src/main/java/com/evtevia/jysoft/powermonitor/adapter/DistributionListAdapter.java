/*
 * Single-choice list of users for assigning a work team member. `mPosition` holds the checked row,
 * and binding checks only the row at that position. A row click is only reported to the
 * `CallbackListener`. The selection changes only when the caller invokes `setCheck`, which toggles
 * the position and redraws every row.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.bean.UserBean;

/**
 * 选择作业班成员Activity的ListRecyclerView的adapter
 */
public class DistributionListAdapter extends ListBaseAdapter<UserBean> {

    private CallbackListener listener;
    /**
     * -1 means no row is checked. Only one row can be checked at a time.
     */
    private int mPosition=-1;
    private Activity mActivity;

    public DistributionListAdapter(Activity activity) {
        super(activity);
        this.mActivity=activity;
    }

    public void setCallbackListener(CallbackListener listener){
        this.listener=listener;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view=getLayoutInflater().inflate(R.layout.item_distribution_list,parent,false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        UserBean bean=getItem(position);
        ItemViewHolder holder=(ItemViewHolder) viewHolder;

        holder.realNameTv.setText(bean.getRealName());

        // The checkbox is set both ways so a recycled holder does not carry over the previous
        // row's checked state.
        if (mPosition==position){
            holder.cbOrg.setChecked(true);
        }else {
            holder.cbOrg.setChecked(false);
        }

        holder.tvOrgName.setText(bean.getOrgName());

        // This only reports the click. Nothing is checked until the listener's owner calls
        // `setCheck` with the position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserBean bean=getItem(position);
                if (listener!=null){
                    listener.onItemClick(bean,position);
                }
            }
        });

    }

    /**
     * 切换选中的位置，再次选中同一位置则取消选中
     */
    public void setCheck(int position){
        // With `mPosition` at 2, `setCheck(2)` clears it to -1 and `setCheck(5)` moves it to 5.
        // Full redrawing is needed so the previously checked row is unchecked as well.
        if (mPosition==position){
            mPosition=-1;
        }else {
            mPosition=position;
        }
        notifyDataSetChanged();

    }

    static class ItemViewHolder extends RecyclerView.ViewHolder{
        CheckBox cbOrg;
        TextView realNameTv;
        TextView tvOrgName;

        public ItemViewHolder(View itemView) {
            super(itemView);
            cbOrg=(CheckBox)itemView.findViewById(R.id.cb_org);
            realNameTv=(TextView) itemView.findViewById(R.id.tv_real_name);
            tvOrgName=(TextView)itemView.findViewById(R.id.tv_org_name);
        }
    }

    /**
     * Receives the tapped user together with its adapter position, which can be passed back to
     * `setCheck`.
     */
    public interface CallbackListener{
        void onItemClick(UserBean bean,int position);
    }
}
