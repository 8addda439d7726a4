/*
 * Shows one help-page image per string item, loading each into its row's ImageView with Glide. The
 * item string is appended to a fixed thumbnail path, and UrlUtil turns that path into a full URL
 * before loading.
 */
package com.evtevia.jysoft.powermonitor.adapter.useHelp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.AndroidApplication;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

/**
 * 使用帮助 详细图片信息
 */
public class UseHelpInfoAdapter extends ListBaseAdapter<String> {

    public UseHelpInfoAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.item_use_help_info, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        String item = getItem(position);
        // The application context ties the load to the app rather than to the hosting screen. The
        // loading gif shows until the image arrives, and img_load_fail_l replaces it if the load
        // fails. SOURCE caching keeps the downloaded original on disk, so a recycled row can be
        // refilled from disk.
        Glide.with(AndroidApplication.getContext())
                .load(UrlUtil.getFullUrl("thumbnails/a/"+item))
                .placeholder(R.drawable.img_gif_loading)
                .error(R.drawable.img_load_fail_l)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .into(holder.ivInfo);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivInfo;

        public ItemViewHolder(View itemView) {
            super(itemView);
            ivInfo = (ImageView) itemView.findViewById(R.id.iv_info);
        }
    }
}
