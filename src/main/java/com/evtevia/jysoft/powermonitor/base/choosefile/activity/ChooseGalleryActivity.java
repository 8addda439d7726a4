/*
 * Lists the images or videos of one album in a grid, lets the user pick items, and returns the
 * picked paths. onCreate reads the album bean, request code and limit from the intent, chooses the
 * loader ID from the album's media type and sizes the grid cells. It then starts a loader whose
 * cursor rows become gallery beans in the adapter. Each tap on a cell refreshes the counter and
 * the button states from the adapter's selection list. The finish button returns that list to the
 * caller at once. The preview button first rejects oversized files, then opens the preview screen
 * and passes on its successful result unless the result asks to go back without sending.
 */
package com.evtevia.jysoft.powermonitor.base.choosefile.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooseConstant;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooseIntentManager;
import com.evtevia.jysoft.powermonitor.base.choosefile.adapter.ChooseGalleryAdapter;
import com.evtevia.jysoft.powermonitor.base.choosefile.bean.ChooseFolderBean;
import com.evtevia.jysoft.powermonitor.base.choosefile.bean.ChooseGalleryBean;
import com.evtevia.jysoft.powermonitor.base.choosefile.dao.ChooseDao;
import com.evtevia.jysoft.powermonitor.base.choosefile.util.ChooseResourceUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseGalleryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
							View.OnClickListener,  ChooseGalleryAdapter.OnGalleryClickListener{
	private GridView gridView = null;
	private ChooseGalleryAdapter mAdapter = null;
	
	/**
	 * Read from the intent as a serialized extra before anything else, because the loader ID,
	 * title, adapter and loader query all depend on it.
	 */
	private ChooseFolderBean mBean = null;
	private int loaderType = ChooseConstant.LOADER_GALLERY_TYPE_IMAGE;
	/**
	 * Given to the adapter together with the media type; defaults to 1 when the extra is absent.
	 */
	private int maxCount = 1;
	private int mRequestCode = -1;

	private TextView mBntFinish = null;
	private TextView mBntPreview = null;
	/**
	 * Badge showing how many items are selected; it is hidden while the count is zero.
	 */
	private TextView shareAccount = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ChooseResourceUtil.getLayoutByName(this, "choose_gallery_activity"));
		mBean = (ChooseFolderBean)getIntent().getSerializableExtra(ChooseConstant.KEY_CHOOSE_FOLDERBEAN);
		mRequestCode = getIntent().getIntExtra(ChooseConstant.KEY_REQUEST_CODE, -1);
		
		// loader ID
		if(mBean.getFolderType() == ChooseConstant.CHOOSE_TYPE_IMAGE){
			loaderType = ChooseConstant.LOADER_GALLERY_TYPE_IMAGE ;
		}else{
			loaderType = ChooseConstant.LOADER_GALLERY_TYPE_VIDEO;
		}
		
		// maxCount
		maxCount = getIntent().getIntExtra(ChooseConstant.KEY_MAX_COUNT, 1);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(mBean.getFolderName());
		setSupportActionBar(toolbar);
		// show the button on the left
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		shareAccount = (TextView)findViewById(ChooseResourceUtil.getIdByName(this, "share_account"));
		mBntFinish = (TextView)findViewById(ChooseResourceUtil.getIdByName(this, "bnt_share_photos"));
		mBntPreview = (TextView)findViewById(ChooseResourceUtil.getIdByName(this, "bnt_preview_photos"));
		
		mBntFinish.setOnClickListener(this);
		mBntPreview.setOnClickListener(this);
		
		// gridview
		gridView = (GridView)findViewById(ChooseResourceUtil.getIdByName(this, "gridview"));
		 // portrait screen (vertical display)  
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){  
			gridView.setNumColumns(ChooseConstant.GALLERY_COLUMN);
		}  else {  
			// landscape screen (horizontal display)  
			gridView.setNumColumns(ChooseConstant.GALLERY_COLUMN_LANDSCAPE);
		} 
		
		// adapter
		mAdapter = new ChooseGalleryAdapter(mBean.getFolderType(), maxCount);
		// The cell width is computed once here from the orientation at creation time.
		mAdapter.setGalleryWidth( getGridViewSize());

		mAdapter.setOnGalleryClickListener(this);
		gridView.setAdapter(mAdapter);
		LoaderManager.enableDebugLogging(false);
		// The loader ID is also the cursorID that ChooseDao uses to choose between the image and
		// video queries.
		getSupportLoaderManager().initLoader(loaderType, null, this);
		// Starts with both buttons disabled and the badge hidden, since nothing is selected yet.
		upDateBtnStatusByAccount(0);
	}
	
	private int getGridViewSize(){
		// The spacing comes from a dimension resource, in pixels.
		int mImageSpacing = getResources().getDimensionPixelSize
				(ChooseResourceUtil.getDimenByName(this, "choose_gallery_spacing"));
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){  
			// Portrait: screen width minus 3 gaps between 4 columns and 2 outer margins, divided
			// by 4 with integer division. With width 1080 and spacing 10: (1080 - 30 - 20) / 4 =
			// 257.
			return (ChooseDao.getScreenWidth(this) - mImageSpacing * (ChooseConstant.GALLERY_COLUMN - 1) - mImageSpacing * 2)/ChooseConstant.GALLERY_COLUMN;
		}else {
			// Landscape subtracts 4 inner gaps and 2 margins from the screen height and divides by
			// 5.
			return (ChooseDao.getScreenHeight(this) - mImageSpacing * (ChooseConstant.GALLERY_COLUMN_LANDSCAPE - 1) - mImageSpacing * 2)/ChooseConstant.GALLERY_COLUMN_LANDSCAPE;
		}
	}

	//selected picture number
	private void upDateBtnStatusByAccount(int account) {
		// A zero or negative count disables both buttons and hides the badge.
		if(account <= 0){
			shareAccount.setVisibility(View.GONE);
			mBntFinish.setClickable(false);
			mBntFinish.setTextColor(getResources().getColor(
					ChooseResourceUtil.getColorByName(this, "select_img_btn_disable")));
			mBntPreview.setClickable(false);
			mBntPreview.setTextColor(getResources().getColor(
					ChooseResourceUtil.getColorByName(this, "select_img_btn_disable")));
		}else{
			// The badge is made visible only when it is hidden, but the animation and text update
			// run on every positive count, so each tap that leaves items selected replays the
			// scale animation.
			if(View.GONE == shareAccount.getVisibility()) shareAccount.setVisibility(View.VISIBLE);
			mBntFinish.setClickable(true);
			mBntFinish.setTextColor(getResources().getColor(
					ChooseResourceUtil.getColorByName(this, "select_img_send_active")));
			mBntPreview.setClickable(true);
			mBntPreview.setTextColor(getResources().getColor(
					ChooseResourceUtil.getColorByName(this, "select_img_preview_active")));
			
			Animation scaleAnimation = AnimationUtils.loadAnimation(this,
					ChooseResourceUtil.getAnimByName(this, "img_selected_cnt_anim"));
			shareAccount.startAnimation(scaleAnimation);
			shareAccount.setText(String.valueOf(account));
		}
	}
	
	@Override
     public void onConfigurationChanged(Configuration newConfig) {  
      super.onConfigurationChanged(newConfig);  
       
      if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){  
        // landscape screen (horizontal display) 
		  gridView.setNumColumns(ChooseConstant.GALLERY_COLUMN_LANDSCAPE);
      }else{  
        // portrait screen (vertical display)    		
		  gridView.setNumColumns(ChooseConstant.GALLERY_COLUMN);
      }  
	  // Only the column count changes here; the cell width stays as computed in onCreate.
	  mAdapter.notifyDataSetChanged();
    }  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the loader under the same ID it was started with.
		getSupportLoaderManager().destroyLoader(loaderType);
	}
	
	@Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
      //如果是从预览或者发送的地方接收到返回信号
        if(resultCode == RESULT_OK && requestCode == mRequestCode){
	       	// Only a successful result under the request code this screen was opened with is
	       	// examined, and its back_code extra decides the outcome.
	       	String back_result=data.getStringExtra("back_code");
        	// The code return_without_send keeps this screen open with its current selection; any
        	// other code passes the preview's intent on as this screen's own result.
        	if(back_result.equals("return_without_send")){
        		//do nothing.
        	}else{
	        	setResult(RESULT_OK, data);
	         	finish();
        	}
        }
    }  
	
	/**
	 * Check file size if too large
	 * @param video_path
	 * @return
	 */
	private boolean checkFileOversize(String video_path) {
		// Null paths and files that do not exist count as not oversized.
		if(video_path != null){
			File video_file = new File(video_path);
			if((video_file !=null)&&(video_file.exists())){
				long signal_size = video_file.length();
				// The limit depends on the album type: 31457280 bytes for video, 10485760 for
				// anything else, and a file equal to the limit passes. For example, an
				// 11,000,000-byte image exceeds 10,485,760, so the photo_oversize toast is shown
				// and true is returned.
				if(mBean.getFolderType()==ChooseConstant.CHOOSE_TYPE_VIDEO){
					if(signal_size>ChooseConstant.MAX_VIDEO_FILE_SIZE){
						Toast.makeText(ChooseGalleryActivity.this,
								ChooseResourceUtil.getStringByName(this, "video_oversize"), Toast.LENGTH_SHORT).show();
						return true;
					}else{
						return false;
					}
				}else{
					if(signal_size>ChooseConstant.MAX_IMAGE_FILE_SIZE){
						Toast.makeText(ChooseGalleryActivity.this,
								ChooseResourceUtil.getStringByName(this, "photo_oversize"), Toast.LENGTH_SHORT).show();
						return true;
					}else{
						return false;
					}
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * check vedio if too large
	 * @param imagePaths
	 * @return
	 */
	private boolean checkVedioOversize(ArrayList<String> imagePaths) {
		// Checks every path against the album's limit, images as well as videos, and stops at the
		// first oversized one, so at most one toast appears; a null list gives false.
		if(imagePaths != null){
			for (String video_path : imagePaths) {
				if(checkFileOversize(video_path)){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int cursorID, Bundle args) {
		// The query is limited to the album's folder ID, while cursorID selects the media type.
		return ChooseDao.doLoaderGallery(this, mBean.getFolderId(), cursorID);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each cursor the loader delivers replaces the adapter's data with freshly parsed beans.
		mAdapter.setData(ChooseDao.parseCursorToGalleryBean(cursor));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onClick(View v) {
		// Compares against IDs resolved by name at click time, the same names used to find the
		// buttons in onCreate.
		if(v.getId() == ChooseResourceUtil.getIdByName(this, "bnt_share_photos")){
			LogUtil.d("选择图片/视频 页面,点击 完成 按钮");  
			completeChoice();
		}else if(v.getId() == ChooseResourceUtil.getIdByName(this, "bnt_preview_photos")){
			LogUtil.d("选择图片/视频 页面,点击 图片/视频 进入预览/播放 页面"); 
			doPreview();
		}
	}

	/**
	 * 完成选择-图片,视频
	 */
	private void completeChoice() {
		// Unlike doPreview, completing runs no size check, and the selection is returned as it is.
		ArrayList<String> imagePaths=mAdapter.getChoosedList();
		//return result
		Intent intent=new Intent();
		// KEY_RESULT_DATA is the extra ChooseFolderActivity reads when it forwards the paths to
		// ChooserManager.
		intent.putStringArrayListExtra(ChooseConstant.KEY_RESULT_DATA, imagePaths);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * 预览按钮
	 */
	protected void doPreview() {
		ArrayList<String> imagePaths=mAdapter.getChoosedList();
		//skip the preview if a file is larger than the threshold
		if(checkVedioOversize(imagePaths)){
			return ;
		}
		// The request code passed along is the one onActivityResult compares against when the
		// preview returns.
		ChooseIntentManager.startPreviewActivityForResult(this, mRequestCode, imagePaths, mBean.getFolderType());
	}

	/**
	 * Grid 点击事件
	 */
	@Override
	public void onGalleryClick(ChooseGalleryBean bean) {
		// The count is read from the adapter's selection list after the tap, and a null list is
		// treated as zero.
		List<String> mList = mAdapter.getChoosedList();
		if(mList==null){
			upDateBtnStatusByAccount(0);
		}else{
			upDateBtnStatusByAccount(mList.size());
		}
	}
}
