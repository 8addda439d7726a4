package com.evtevia.jysoft.powermonitor.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView的ViewHolder，持有绑定数据的回调
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * Keeps the item view and the listener given by the adapter, so both can be read back when
     * binding.
     */
    private View rootView;
    private ViewHolderInterface listener;

    public BaseViewHolder(View itemView, ViewHolderInterface listener) {
        super(itemView);
        this.rootView = itemView;
        this.listener = listener;
    }

    public View getRootView() {
        return rootView;
    }

    public ViewHolderInterface getListener() {
        return listener;
    }
}
