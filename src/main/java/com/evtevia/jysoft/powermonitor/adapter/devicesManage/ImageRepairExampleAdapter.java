/*
 * Feeds a grid of square thumbnails from a list of ImageRepairBean, using the
 * img_repair_example_item layout and URLs from UrlUtil.getDeviceRepairExampleUrl. In editable mode
 * one trailing cell calls ImageGridListener.onAddAction. Tapping any image opens
 * ViewPhotosActivity on the full URL list, starting at the tapped image. Unlike the cells built
 * here, ivCommitted is looked up but its visibility is never changed.
 */
package com.evtevia.jysoft.powermonitor.adapter.devicesManage;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.component.photoview.ViewPhotosActivity;
import com.evtevia.jysoft.powermonitor.bean.ImageRepairBean;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 带加号的图片列表Adapter
 *
 */
public class ImageRepairExampleAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater = null;
	private boolean editable = false;
	private int imgSize = 240;
	private List<ImageRepairBean> imgList = null;
	private ImageGridListener listener;

	public interface ImageGridListener {
		void onAddAction();
	}

	public ImageRepairExampleAdapter(Context context, boolean editable) {
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.editable = editable;
		int screenWidth = AndroidUtil.getDeviceSize(context).x;
		// The width less 70 dp is split across four columns. A width of 720 with dp2px returning
		// 140 gives (720 - 140) / 4 = 145, and integer division drops any remainder.
		imgSize = (screenWidth - AndroidUtil.dp2px(context, 70)) / 4;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setImageGridListener(ImageGridListener listener) {
		this.listener = listener;
	}

	public void setImgList(List<ImageRepairBean> imgList) {
		this.imgList = imgList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list gives one add cell when editable, or none. Otherwise editable mode appends
		// one cell, so 2 images give 3 cells with the add cell at position 2.
		if (null == imgList) {
			return editable ? 1 : 0;
		}
		return editable ? imgList.size() + 1 : imgList.size();
	}

	@Override
	public Object getItem(int position) {
		return imgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View curView = convertView;
		ImgViewHolder viewHolder;
		if (convertView == null) {
			curView = layoutInflater.inflate(R.layout.img_repair_example_item, parent, false);
			viewHolder = new ImgViewHolder();
			viewHolder.imageTarget = (ImageView) curView.findViewById(R.id.image_target);
			viewHolder.ivCommitted = (ImageView) curView.findViewById(R.id.iv_committed);
			curView.setTag(viewHolder);
		} else {
			viewHolder = (ImgViewHolder) curView.getTag();
		}
		// Size is reapplied on each call, so recycled cells stay imgSize square. The cast relies
		// on image_target's parent being a RelativeLayout.
		RelativeLayout.LayoutParams imgLp = (RelativeLayout.LayoutParams) viewHolder.imageTarget.getLayoutParams();
		imgLp.width = imgSize;
		imgLp.height = imgSize;
		viewHolder.imageTarget.setLayoutParams(imgLp);
		// Content is bound on every call, so a recycled cell always shows the item at its current
		// position.
		{
			// Only in editable mode is the last position the add cell, shown with the
			// img_add_selector placeholder. Taps reach the listener only if one has been set.
			if (editable && position == getCount() - 1) {/*可编辑模式，且在最后一个item位置*/
				Glide.with(parent.getContext())
					.load("")
					.placeholder(R.drawable.img_add_selector)
					.crossFade()
					.into(viewHolder.imageTarget);
				viewHolder.imageTarget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onAddAction();
						}
					}
				});
			} else {
				// Positions before the add cell index straight into imgList, and
				// DiskCacheStrategy.ALL keeps both source and resized images in Glide's disk
				// cache.
				final ImageRepairBean bean = imgList.get(position);
				Glide.with(parent.getContext())
					.load(UrlUtil.getDeviceRepairExampleUrl(bean.getThumbnail()))
					.placeholder(R.drawable.empty_photo)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.crossFade()
					.into(viewHolder.imageTarget);
				viewHolder.imageTarget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The list is rebuilt at tap time from the current imgList. The start
						// index is the first URL equal to this bean's URL; duplicates pick the
						// first, no match falls back to 0, and an empty list starts nothing.
						ArrayList<String> imgUrlList = getImgUrlList();
						if (null != imgUrlList && imgUrlList.size() > 0) {
							int clickPos = 0;
							for (int i = 0; i < imgUrlList.size(); i++) {
								if (UrlUtil.getDeviceRepairExampleUrl(bean.getThumbnail()).equals(imgUrlList.get(i))) {
									clickPos = i;
									break;
								}
							}
							Intent intent = new Intent(v.getContext(), ViewPhotosActivity.class);
							intent.putStringArrayListExtra("photos_list", imgUrlList);
							intent.putExtra("photos_select_index", clickPos);
							v.getContext().startActivity(intent);
						}
					}
				});
			}
		}
		return curView;
	}

	/**
	 * Builds a fresh, never-null list of example URLs in imgList order, which is empty when
	 * imgList is null or empty.
	 */
	public ArrayList<String> getImgUrlList() {
		ArrayList<String> imgUrlList = new ArrayList<>();
		if (null != imgList && imgList.size() > 0) {
			for (ImageRepairBean bean : imgList) {
				imgUrlList.add(UrlUtil.getDeviceRepairExampleUrl(bean.getThumbnail()));
			}
		}
		return imgUrlList;
	}

	private static class ImgViewHolder {
		ImageView imageTarget;
		ImageView ivCommitted;
	}

}
