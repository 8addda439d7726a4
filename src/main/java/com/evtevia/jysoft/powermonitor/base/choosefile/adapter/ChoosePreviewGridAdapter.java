/*
 * Shows a grid of thumbnails for a list of file paths and highlights one cell as the selected one.
 * getView inflates the cell layout and finds its views by resource name through
 * ChooseResourceUtil. It keeps them in a ViewHolder stored as the view's tag, so recycled cells
 * skip those lookups. Each image is loaded with Glide from a file Uri, and the cell background is
 * picked by comparing the position with the selected index.
 */
package com.evtevia.jysoft.powermonitor.base.choosefile.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evtevia.jysoft.powermonitor.base.choosefile.util.ChooseResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChoosePreviewGridAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater = null;
	/**
	 * Replaced as a whole by setData; a null list is tolerated by getCount, which then reports
	 * zero cells.
	 */
	private List<String> mData = new ArrayList<String>();
	private ViewHolder viewHolder;
	/**
	 * Starts at 0, so the first cell is highlighted until setSeclected is called.
	 */
	private int selectedNo = 0;

	public ChoosePreviewGridAdapter(Context context) {
	    layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	public void setData(List<String> path){
		mData = path;
		notifyDataSetChanged();
	}
	
	/**
	 * Only stores the index; the new highlight appears once the adapter is notified or the cells
	 * are redrawn.
	 */
	public void setSeclected(int index){
	    selectedNo = index;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(
			        ChooseResourceUtil.getLayoutByName(parent.getContext(), "choose_previewgrid_adapter"), parent, false);
			viewHolder = new ViewHolder();
			viewHolder.imageBg = convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "thumbnail_layout"));
			viewHolder.imageTarget = (ImageView) convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "thumbnail_image"));
			viewHolder.videoIcon = (ImageView) convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "thumbnail_video"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Glide.with(parent.getContext())
		  .loadFromMediaStore(Uri.fromFile(new File(mData.get(position))))
		  .centerCrop()
		  .placeholder(ChooseResourceUtil.getDrawableByName(parent.getContext(), "empty_photo"))
		  .crossFade()
		  .into(viewHolder.imageTarget);
		
		// Example: with selectedNo 2, only position 2 gets grid_select_bg; every other cell,
		// recycled ones included, is reset to share_pic_bg.
		if(selectedNo == position){
		    viewHolder.imageBg.setBackgroundColor(parent.getContext().getResources().getColor(ChooseResourceUtil.getColorByName(parent.getContext(), "grid_select_bg")));
		} else {
		    viewHolder.imageBg.setBackgroundColor(parent.getContext().getResources().getColor(ChooseResourceUtil.getColorByName(parent.getContext(), "share_pic_bg")));
		}
		
		return convertView;
	}

	private static class ViewHolder {
		private View imageBg;
		private ImageView imageTarget;
		private ImageView videoIcon;
	}
}
