/*
 * Shows the device's albums of one media type in a grid and opens the item-selection screen for
 * the album the user taps. initData reads the media type, request code and maximum count from the
 * launching intent and picks the loader ID. onCreate then starts a cursor loader under that ID,
 * and its rows are turned into album beans for the adapter. When the selection screen comes back
 * with a result under the same request code, the chosen paths go to ChooserManager's callbacks and
 * this screen closes.
 */
package com.evtevia.jysoft.powermonitor.base.choosefile.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooseConstant;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooseIntentManager;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooserManager;
import com.evtevia.jysoft.powermonitor.base.choosefile.adapter.ChooseFolderAdapter;
import com.evtevia.jysoft.powermonitor.base.choosefile.bean.ChooseFolderBean;
import com.evtevia.jysoft.powermonitor.base.choosefile.dao.ChooseDao;
import com.evtevia.jysoft.powermonitor.base.choosefile.util.ChooseResourceUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

/**
 * 功能：相册选择界面
 * 行为： {@link ChooseFolderBean} ： 相册Bean
 */
public class ChooseFolderActivity extends BaseActivity implements
		 LoaderManager.LoaderCallbacks<Cursor>, ChooseFolderAdapter.OnFolderClickListener  {
	
	private GridView gridView = null;
	private ChooseFolderAdapter mAdapter = null;
	
	/**
	 * Passed on unchanged to the selection screen as its selection limit; defaults to 1 when the
	 * extra is absent.
	 */
	private int mMaxCount = 1;
	protected int folderType = ChooseConstant.CHOOSE_TYPE_IMAGE;
	protected int mRequestCode = -1;
	/**
	 * Stays -1 until initData runs, so initData must come before initLoader in onCreate.
	 */
	protected int loaderID = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ChooseResourceUtil.getLayoutByName(this, "choose_folder_activity"));
		initData();
		initView();
		LoaderManager.enableDebugLogging(false);
		// The loader ID also arrives as cursorID in onCreateLoader, which tells ChooseDao whether
		// to query images or videos.
		getSupportLoaderManager().initLoader(loaderID, null, this);
	}

	private void initData() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("相册");
		setSupportActionBar(toolbar);
		// show the button on the left
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//get folder type and Request Code
		folderType = getIntent().getIntExtra(ChooseConstant.KEY_CHOOSE_TYPE, ChooseConstant.CHOOSE_TYPE_IMAGE);
		mRequestCode = getIntent().getIntExtra(ChooseConstant.KEY_REQUEST_CODE, -1);
		
		// loader ID
		if(folderType == ChooseConstant.CHOOSE_TYPE_IMAGE){
			// Any type other than image, including an unknown value, falls back to the video
			// loader.
			loaderID = ChooseConstant.LOADER_FOLDER_TYPE_IMAGE;
		}else{
			loaderID = ChooseConstant.LOADER_FOLDER_TYPE_VIDEO;
		}
		mMaxCount = getIntent().getIntExtra(ChooseConstant.KEY_MAX_COUNT ,1);
		LogUtil.d("folderType=" + folderType + "|mRequestCode=" + mRequestCode + 
				"|loaderID=" + loaderID + "|mMaxCount=" + mMaxCount);  
	}

	private void initView() {
		// gridview
		gridView = (GridView)findViewById(ChooseResourceUtil.getIdByName(this, "gridview"));
		
		// The column count follows the orientation at creation; onConfigurationChanged keeps it in
		// step when the activity handles rotation itself.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){  
			 // portrait screen (vertical display)  
			gridView.setNumColumns(ChooseConstant.FOLDER_COLUMN);
		}  else {  
			// landscape screen (horizontal display)  
			gridView.setNumColumns(ChooseConstant.FOLDER_COLUMN_LANDSCAPE);
		} 
		
		gridView.setColumnWidth( getResources().getDimensionPixelSize(
				ChooseResourceUtil.getDimenByName(this, "choose_folder_show_size")) );
		// adapter: no-data
		mAdapter = new ChooseFolderAdapter();
		mAdapter.setOnFolderClickListener(this);
		gridView.setAdapter(mAdapter);
	}
	
	@Override
	 public void onConfigurationChanged(Configuration newConfig) {  
	  super.onConfigurationChanged(newConfig);  
	   
	  if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){  
	    // landscape screen (horizontal display)  
		  gridView.setNumColumns(ChooseConstant.FOLDER_COLUMN_LANDSCAPE);
	  }else{  
	    // portrait screen (vertical display)  
		  gridView.setNumColumns(ChooseConstant.FOLDER_COLUMN);
	  }  
	  
	  // Redraws the cells so they lay out under the new column count.
	  mAdapter.notifyDataSetChanged();
	  LogUtil.end("");
	 }
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the loader under the same ID it was started with.
		getSupportLoaderManager().destroyLoader(loaderID);
	}
	
	@Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
         
       //如果是从预览或者发送的地方接收到返回信号
         if(resultCode == RESULT_OK && requestCode == mRequestCode){
         	// Only a successful result carrying the request code this screen was opened with is
         	// forwarded; any other result, including a cancel, leaves the album list open.
         	LogUtil.d("mRequestCode=" + mRequestCode + 
        			 "data=" + data.getStringArrayListExtra(ChooseConstant.KEY_RESULT_DATA));
         	// 发送回调
         	ChooserManager.getInstance(getApplicationContext()).StartCallback
         	(requestCode, data.getStringArrayListExtra(ChooseConstant.KEY_RESULT_DATA));
         	// Closing here sends the user back to the caller instead of the album list.
         	finish();
         }
    }  

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(loader.getId() == ChooseConstant.LOADER_FOLDER_TYPE_IMAGE ||
				loader.getId() == ChooseConstant.LOADER_FOLDER_TYPE_VIDEO){
			// Cursors from other loader IDs are ignored, and the type read from the intent tells
			// the parser how to build the beans.
			mAdapter.setDate(ChooseDao.parseCursorToForderBean(cursor, folderType));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int cursorID, Bundle args) {
		return ChooseDao.doLoaderFolder(this, cursorID);
	}
	
	/**
	 * Folder listener
	 * @param bean
	 */
	@Override
	public void onClick( ChooseFolderBean bean) {
		// The tapped album bean is handed on so the selection screen can query only that album.
		ChooseIntentManager.startChooseGalleryActivityForResult(this, mRequestCode, bean, mMaxCount);
	}
}
