/*
 * Binds a list of ChooseFolderBean items to rows. Each row shows a cover image loaded with Glide,
 * the folder name with its item count, and a video icon for any folder type other than image. The
 * background frame changes with the count. A tap on the background image forwards that row's bean
 * to the listener registered through setOnFolderClickListener. setDate replaces the list and
 * triggers a redraw.
 */
package com.evtevia.jysoft.powermonitor.base.choosefile.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooseConstant;
import com.evtevia.jysoft.powermonitor.base.choosefile.bean.ChooseFolderBean;
import com.evtevia.jysoft.powermonitor.base.choosefile.util.ChooseResourceUtil;

import java.io.File;
import java.util.List;

/**
 * 描述：文件夹适配器<br>
 * <p/>
 * 继承关系： extends BaseAdapter
 */
public class ChooseFolderAdapter extends BaseAdapter {
    /**
     * Shared across getView calls; it is rebound to the holder of whichever row is being built or
     * recycled.
     */
    private FolderViewHolder viewHolder = null;
    private List<ChooseFolderBean> mData = null;
    private OnFolderClickListener mListener = null;


    /**
     * @param _listener 文件夹点击事件
     */
    public void setOnFolderClickListener(OnFolderClickListener _listener) {
        // May stay null, in which case folder taps do nothing.
        mListener = _listener;
    }

    /**
     * 文件夹点击事件
     *
     */
    public interface OnFolderClickListener {
        void onClick(ChooseFolderBean folder);
    }

    /**
     * @param _data 设置数据
     */
    public void setDate(List<ChooseFolderBean> _data) {
        // The list is kept by reference; null gives zero rows.
        mData = _data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the bean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ChooseResourceUtil.getLayoutByName(parent.getContext(), "choose_folder_adapter"), parent, false);
            viewHolder = new FolderViewHolder();
            viewHolder.imageBg = (ImageView) convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "image_bg"));
            viewHolder.videoIcon = (ImageView) convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "video_icon"));
            viewHolder.imageTarget = (ImageView) convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "image_target"));
            viewHolder.bucketName = (TextView) convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "bucket_name"));
            //获取图片背景边界
            viewHolder.imageBgMagin = parent.getContext().getResources().getDimensionPixelSize(ChooseResourceUtil.getDimenByName(parent.getContext(), "choose_folder_bg_margin"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FolderViewHolder) convertView.getTag();
        }
        // Icon visibility is set on every bind, since a recycled row may have shown the other
        // type. CHOOSE_TYPE_IMAGE hides the icon.
        if (mData.get(position).getFolderType() == ChooseConstant.CHOOSE_TYPE_IMAGE) {
            viewHolder.videoIcon.setVisibility(View.GONE);
        } else {
            viewHolder.videoIcon.setVisibility(View.VISIBLE);
        }

        // E.g. a folder named Camera with 12 items reads "Camera(12)".
        viewHolder.bucketName.setText(mData.get(position).getFolderName() + "(" + mData.get(position).getFolderCnt() + ")");
        // The cast requires imageBg's parent in the row layout to be a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.imageBg.getLayoutParams();
        //如果图片数为1，需要设置外边框
        if (mData.get(position).getFolderCnt() > 1) {
            //如果图片数量大于1，图片放置到框内
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.rightMargin = 0;
            lp.bottomMargin = 0;
            viewHolder.imageBg.setLayoutParams(lp);
            viewHolder.imageBg.setImageResource(ChooseResourceUtil.getDrawableByName(parent.getContext(), "bucket_img_bg"));
        } else {
            // Counts of 1 or less, including 0, inset the image by the cached margin on every side
            // and fill it white. All four margins are set in both branches so a recycled row never
            // keeps the other branch's values.
            lp.leftMargin = viewHolder.imageBgMagin;
            lp.topMargin = viewHolder.imageBgMagin;
            lp.rightMargin = viewHolder.imageBgMagin;
            lp.bottomMargin = viewHolder.imageBgMagin;
            //图片数量不大于1，需要将图片放置到图片内
            viewHolder.imageBg.setLayoutParams(lp);
            viewHolder.imageBg.setImageResource(android.R.color.white);
        }
        // The cover path comes from getFolderBackground; the empty_photo drawable shows until
        // Glide finishes loading.
        Glide.with(parent.getContext()).loadFromMediaStore(Uri.fromFile(new File(mData.get(position).getFolderBackground(parent.getContext()))))
                .centerCrop().placeholder(ChooseResourceUtil.getDrawableByName(parent.getContext(), "empty_photo")).crossFade().into(viewHolder.imageTarget);
        // A new listener is attached on each bind; at tap time it reads mData using the captured
        // position.
        viewHolder.imageBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClick(mData.get(position));
                }
            }
        });
        return convertView;
    }

    private static class FolderViewHolder {
        ImageView imageTarget;
        ImageView imageBg;
        TextView bucketName;
        ImageView videoIcon;
        int imageBgMagin;
    }
}
