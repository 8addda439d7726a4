package com.evtevia.jysoft.powermonitor.base.choosefile.adapter;

import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.evtevia.jysoft.powermonitor.base.choosefile.util.ChooseResourceUtil;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * 预览界面的全屏翻页：每页一张可缩放的本地图片（视频显示其画面）
 */
public class ChoosePreviewPagerAdapter extends PagerAdapter {
	private ArrayList<String> mItems = new ArrayList<String>();

	/**
	 * 传入null按空列表处理
	 */
	public void setItems(ArrayList<String> items) {
		// Keeps the given list without copying.
		mItems = items == null ? new ArrayList<String>() : items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the PhotoView itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(container.getContext());
		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Loading through the media store also yields a frame for video files.
		Glide.with(container.getContext())
				.loadFromMediaStore(Uri.fromFile(new File(mItems.get(position))))
				.fitCenter()
				.error(ChooseResourceUtil.getDrawableByName(container.getContext(), "empty_photo"))
				.dontAnimate()
				.into(photoView);
		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		// Cancels the load before removal so it cannot finish into a detached view.
		Glide.clear(view);
		container.removeView(view);
	}
}
