package com.evtevia.jysoft.powermonitor.base.component.photoview;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * 查看大图：左右翻页浏览photos_list中的网络图片（可缩放），打开时显示第photos_select_index张，点击图片退出
 */
public class ViewPhotosActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Extra keys the caller must use: the list of image URLs and the page to open first.
	 */
	private static final String EXTRA_PHOTOS_LIST = "photos_list";
	private static final String EXTRA_SELECT_INDEX = "photos_select_index";

	private ArrayList<String> mPhotos;
	private ViewPager mViewPager;
	private TextView tvIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mPhotos = getIntent().getStringArrayListExtra(EXTRA_PHOTOS_LIST);
		if (mPhotos == null) {
			mPhotos = new ArrayList<String>();
		}
		int index = getIntent().getIntExtra(EXTRA_SELECT_INDEX, 0);
		LogUtil.d("photos:" + mPhotos.size() + "|index:" + index);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		mViewPager = new ViewPager(this);
		// With an id, the ViewPager can save and restore its current page.
		mViewPager.setId(ViewCompat.generateViewId());
		root.addView(mViewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		tvIndicator = new TextView(this);
		tvIndicator.setTextColor(Color.WHITE);
		tvIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// 20dp converted to pixels, e.g. 60 px on a density-3 screen.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.bottomMargin = margin;
		root.addView(tvIndicator, lp);
		setContentView(root);

		// The adapter must be set before setCurrentItem, which does nothing while the pager has no
		// adapter.
		mViewPager.setAdapter(new PhotosAdapter());
		mViewPager.addOnPageChangeListener(this);
		mViewPager.setCurrentItem(index, false);
		// The listener fires only when the page changes, so opening at index 0 would otherwise
		// leave the indicator unset.
		showIndicator(index);
	}

	private void showIndicator(int position) {
		// Shown only for two or more photos. For example, position 2 of 5 reads "3/5".
		if (mPhotos.size() > 1) {
			tvIndicator.setVisibility(View.VISIBLE);
			tvIndicator.setText((position + 1) + "/" + mPhotos.size());
		} else {
			tvIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		showIndicator(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class PhotosAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Tied to this activity, so pending loads stop when it is destroyed.
			Glide.with(ViewPhotosActivity.this)
					.load(mPhotos.get(position))
					.placeholder(R.drawable.empty_photo)
					.error(R.drawable.empty_photo)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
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
}
