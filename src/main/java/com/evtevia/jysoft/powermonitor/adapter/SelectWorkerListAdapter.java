/*
 * Lists UserBean workers by organisation and real name. Tapping a row logs the name and passes
 * that user to the CallbackListener, if one is set.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.UserBean;

public class SelectWorkerListAdapter extends ListBaseAdapter<UserBean> {
    private Activity mActivity;
    private CallbackListener listener;
    public SelectWorkerListAdapter(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    /**
     * The listener is read at tap time. While it is null, taps are only logged.
     */
    public void setCallbackListener(CallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.list_cell_worker, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        UserBean item = getItem(position);

        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        holder.orgTv.setText(item.getOrgName());
        holder.realNameTv.setText(item.getRealName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the user again by the position captured when the row was bound.
                UserBean bean = getItem(position);
                LogUtil.d("选择worker:" + bean.getRealName());
                if(listener != null){
                    listener.onItemClick(bean);
                }
            }
        });
    }



    static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView orgTv;
        TextView realNameTv;

        public ItemViewHolder(View itemView) {
            super(itemView);

            orgTv = itemView.findViewById(R.id.tv_org);
            realNameTv = itemView.findViewById(R.id.tv_real_name);
        }
    }
    /**
     * Receives the user chosen by a row tap.
     */
    public interface CallbackListener{
        void onItemClick(UserBean bean);
    }
}
