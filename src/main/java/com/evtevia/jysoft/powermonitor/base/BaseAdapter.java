/*
 * A generic RecyclerView adapter over a List<T> that inflates rows from a layout id chosen per
 * view type. It hands row setup to initView on the holder's listener, and each holder is built
 * with this adapter. The adapter is also every row's click listener. Binding stores the position
 * as a view tag, and onClick reads it back and forwards it to the OnItemClickListener. Subclasses
 * supply getLayoutId.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevia.jysoft.powermonitor.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> implements ViewHolderInterface, View.OnClickListener {

    public static final String TAG = "BaseAdapter";

    protected LayoutInflater inflate = null;
    protected List<T> list = null;

    private Context context;
    public BaseAdapter(Context context) {
        this.context = context;
        inflate = LayoutInflater.from(context);
        list = new ArrayList<>();
    }

    public final Context getContext() {
        return context;
    }

    public T getItem(int position) {
        return list.get(position);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A layout id of 0 returns a holder with an empty zero-size view, so the row is skipped.
        if (getLayoutId(viewType) == 0) {
            View empty = new View(parent.getContext());
            empty.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            return new BaseViewHolder(empty, this);
        }
        return new BaseViewHolder(inflate.inflate(getLayoutId(viewType), parent, false), this);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Rows with layout id 0 get no tag, listener or setup, matching the empty holder created
        // above.
        if (holder != null && getLayoutId(holder.getItemViewType()) != 0){
            // The tag is rewritten on every bind, so a recycled view reports its current position
            // when clicked.
            holder.getRootView().setTag(R.id.recycler_list_position_tag, position);
            holder.getRootView().setOnClickListener(this);
            holder.getListener().initView(position, holder.getRootView());
        }
    }

    @Override
    public int getItemCount() {
        // Counting requires a list; after setData(null) the next count throws, although getData
        // would replace the null with an empty list.
        if (list == null) throw new NullPointerException("list不能能为空");
        return list.size();
    }

    private OnItemClickListener onItemClickListener;

    @Override
    public void onClick(View v) {
        // Reads back the position stored at bind time; the click is dropped when no listener is
        // set.
        int position = (int) v.getTag(R.id.recycler_list_position_tag);
        if (getOnItemClickListener() != null) {
            getOnItemClickListener().onItemClick(position, v);
        }
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setData(List<T> data){
        // The given list is kept by reference, so later changes to it need another notify call
        // before they show.
        this.list = data;
        notifyDataSetChanged();
    }

    public List<T> getData(){
        if (list == null) list = new ArrayList<>();
        return list;
    }

    // 返回0时不创建条目布局
    public abstract int getLayoutId(int viewType);
}
