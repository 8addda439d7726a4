/*
 * Shows a list of FunctionItem rows, each with a name, an icon and a delete icon, in a
 * RecyclerView. setDel shows or hides the delete icon on every row at once. A click on a delete
 * icon goes to the RecycleCallBack passed to the constructor, along with that row's current
 * adapter position. setData only stores the list, so the caller has to refresh the adapter after
 * changing it.
 */
package com.evtevia.jysoft.powermonitor.adapter.drag;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.bean.FunctionItem;

import java.util.List;

public class DragAdapter extends RecyclerView.Adapter<DragAdapter.DragHolder> {

    private RecycleCallBack mRecycleClick;

    /**
     * When true, every bound row shows its delete icon; setDel redraws all rows so the change
     * shows at once.
     */
    private boolean isDel = false;

    private List<FunctionItem> list;

    public DragAdapter(RecycleCallBack click) {
        mRecycleClick = click;
    }

    /**
     * Keeps the caller's list reference and does not notify; getItemCount reports 0 while it is
     * null.
     */
    public void setData(List<FunctionItem> data) {
        list = data;
    }

    public void setDel(boolean isDel) {
        this.isDel = isDel;
        notifyDataSetChanged();
    }

    @Override
    public DragHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_function,parent,false);
        return new DragHolder(view,mRecycleClick);
    }

    @Override
    public void onBindViewHolder(DragHolder holder, int position) {
        holder.text.setText(list.get(position).getName());
        holder.ivIcon.setImageResource(list.get(position).getUrl());
        if(isDel){
            holder.del.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout in
            // both modes.
            holder.del.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return list==null?0:list.size();
    }

    /**
     * No bounds or null check, so an out-of-range position or an unset list throws.
     */
    public FunctionItem getItem(int position) {
        return list.get(position);
    }

    public class DragHolder extends RecyclerView.ViewHolder implements View.OnClickListener,DragHolderCallBack {
        private RecycleCallBack mClick;

        public TextView text;
        public ImageView del;
        ImageView ivIcon;



        public DragHolder(View itemView, RecycleCallBack click) {
            super(itemView);
            mClick = click;
            text = itemView.findViewById(R.id.tv_name);
            del = itemView.findViewById(R.id.iv_del);
            ivIcon=itemView.findViewById(R.id.icon);
            del.setOnClickListener(this);
        }


        @Override
        public void onSelect() {
        }

        @Override
        public void onClear() {
        }


        @Override
        public void onClick(View v) {
            // The position is read at click time, so it follows any moves since binding;
            // RecyclerView gives -1 for a holder no longer in the adapter.
            if (mClick != null)
                mClick.itemOnClick(getAdapterPosition(),v);
        }
    }
}
