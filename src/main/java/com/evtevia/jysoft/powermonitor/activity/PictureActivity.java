/*
 * Shows one task image full screen with pinch-zoom, taken from a TaskDataBean passed in the intent
 * whose content is a JSON string. The source is chosen in order: an existing local file, then the
 * original named by fileName, then the thumbnail URL. For remote images the isOld extra picks
 * UrlUtil.getFullUrl or getFullUrlNew. Tapping the image slides the app bar out of view or back.
 */
package com.evtevia.jysoft.powermonitor.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

import org.json.JSONObject;

public class PictureActivity extends BaseActivity {

	private PhotoView photoView;
	private LinearLayout appBarLayout;
	/**
	 * isHidden tracks the app bar's current slide state; isOld comes from the intent and defaults
	 * to false.
	 */
	private boolean isHidden = false, isOld;
	private TaskDataBean taskDataBean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.picture);
		
		isOld = getIntent().getBooleanExtra("isOld", false);
		// A failed unparcel is only logged, leaving taskDataBean null so the activity finishes.
		try{
			taskDataBean = getIntent().getParcelableExtra("taskDataBean");
		}catch(Exception e){
			LogUtil.e("", e);
		}
		if(taskDataBean == null){
			finish();
		}
		
		initView();
		
		initData();
	}

	private void initView() {
		appBarLayout = (LinearLayout) findViewById(R.id.appbar);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("查看图片");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		photoView = (PhotoView) findViewById(R.id.iv_pic);
		photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) {
				hideOrShowToolbar();
			}
		});
	}
	
	private void initData(){
		// Each value stays empty if the JSON cannot be parsed, so the fileName and thumbnail
		// branches are then skipped.
		String fileName = "", thumbUrl = "", localPath = "";
		try{
			JSONObject imgObj = new JSONObject(taskDataBean.getContent());
			fileName = imgObj.optString("fileName");
			imgObj.optInt("fileExtend");
			localPath = imgObj.optString("localPath");
			thumbUrl = imgObj.optString("thumbnail");
		}catch(Exception e){
			LogUtil.e("Exception", e);
		}
		if(CommonUtil.existFile(localPath)){
			//本地图片是否存在
			LogUtil.d("本地图片存在，加载本地图片:" + localPath);
			Glide.with(PictureActivity.this)
					.load(localPath)
					.error(R.drawable.empty_photo)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.crossFade()
					.into(photoView);
		}else if(!TextUtils.isEmpty(fileName)){
			//原图是否存在
			LogUtil.d("原图存在，显示原图:" + fileName);
			
			// Both branches use the same load options; only the URL builder differs.
			if(isOld){
				Glide.with(PictureActivity.this)
						.load(UrlUtil.getFullUrl(fileName))
						.error(R.drawable.empty_photo)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.crossFade()
						.into(photoView);
			}else{
				Glide.with(PictureActivity.this)
						.load(UrlUtil.getFullUrlNew(fileName))
						.error(R.drawable.empty_photo)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.crossFade()
						.into(photoView);
			}
		}else if(!TextUtils.isEmpty(thumbUrl)){
			LogUtil.d("缩略图链接存在，显示缩略图:" + thumbUrl);
			
			if(isOld){
				// For thumbnails empty_photo is a placeholder shown while loading, whereas the
				// original-image branches show it only as the error image.
				Glide.with(PictureActivity.this)
						.load(UrlUtil.getFullUrl(thumbUrl))
						.placeholder(R.drawable.empty_photo)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.crossFade()
						.into(photoView);
			}else{
				Glide.with(PictureActivity.this)
						.load(UrlUtil.getFullUrlNew(thumbUrl))
						.placeholder(R.drawable.empty_photo)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.crossFade()
						.into(photoView);
			}
		}else{
			LogUtil.d("localPath和thumbUrl都为空的场合，可能是本地图片上传之前已被删除，");
		}
	}
	
	private void hideOrShowToolbar() {
		// Slides the bar up by its own height to hide it, e.g. a 56 px bar moves to -56, and back
		// to 0 to show it; the flag flips right after the animation starts, so the next tap
		// reverses it.
		appBarLayout.animate()
				.translationY(isHidden ? 0 : -appBarLayout.getHeight())
				.setInterpolator(new DecelerateInterpolator(2))
				.start();

		isHidden = !isHidden;
	}
}
