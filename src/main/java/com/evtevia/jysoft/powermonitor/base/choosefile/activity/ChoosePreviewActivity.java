/*
 * Shows a set of file paths handed in through the intent as full-size pages in a ViewPager, along
 * with a horizontal thumbnail strip, an index counter, a file-size label and a send button.
 * onCreate reads the extras and dimensions first, then builds the views. The current index
 * mIndexImage is the shared state that the grid click handler, the pager callbacks and
 * upViewByDataIndex all read and write; each passes the previous index so the old thumbnail
 * highlight can be cleared. Pressing send returns the whole incoming list to the caller with
 * RESULT_OK. The video button, shown only for the video type, plays the current page's file.
 */
package com.evtevia.jysoft.powermonitor.base.choosefile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooseConstant;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooseIntentManager;
import com.evtevia.jysoft.powermonitor.base.choosefile.adapter.ChoosePreviewGridAdapter;
import com.evtevia.jysoft.powermonitor.base.choosefile.adapter.ChoosePreviewPagerAdapter;
import com.evtevia.jysoft.powermonitor.base.choosefile.dao.ChooseDao;
import com.evtevia.jysoft.powermonitor.base.choosefile.util.ChooseResourceUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.util.ArrayList;

/**
 * 描述：图片预览界面<br>
 *
 * 详细:
 *     1.图片预览界面主要展示已选择的图片列表 <br>
 *     2.可以预览全部图片<br>
 *     3.点击判断是否有已选图片，如果有已选择的图片，则返回图片信息列表给选择的Activity<br>
 *
 * 继承关系： extends BaseActivity
 */
public class ChoosePreviewActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{
    /** 成功选择后，返回当前界面  */
    public static final String BACK_CODE="back_code";
    /**
     * Value that doSelectItem's caller receives under BACK_CODE when doChooseSuccessd returns the
     * list.
     */
    public static final  String RETURN_AFTER_SEND="return_after_send";
    public static final  String RETURN_WITHOUT_SEND="return_without_send";
    /**获取传递进来的照片列表 */
    private ArrayList<String> mListPhotoPath=null;
    /** 选择的类型*/
    private int chooseType=ChooseConstant.CHOOSE_TYPE_IMAGE;

    /**选中的序号*/
    private int mIndexImage=0;
    /** 显示是否显示播放视频按钮*/
    private ImageView videoTag=null;
    /** 显示当前序号/图片总数*/
    private TextView mTextViewInfo=null;
    /** 分享按钮*/
    private TextView mBntShare=null;
    /** 标记选择的图片数*/
    private TextView shareAccount=null;
    /** 显示图片文件大小*/
    private TextView fileSize=null;
    /** 图片列表布局*/
    private LinearLayout galleryView=null;
    /** 放置图片*/
    private GridView gridview=null;
    /** 放置图片适配器*/
    private ChoosePreviewGridAdapter gridAdapter=null;
    /** 放置图片View的容器*/
    private HorizontalScrollView scrollView=null;
    /** 放置图片View的容器*/
    private ViewPager mViewPager=null;
    /** 放置图片View的容器*/
    private ChoosePreviewPagerAdapter mAdapter=null;
    /** 放置图片*/
    private RelativeLayout mImageContainer=null;
    /** 布局尺寸*/
    private int thumbnailSize=0;
    /** Space between thumbnails*/
    private int thumbnailSpacing=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ChooseResourceUtil.getLayoutByName(this, "choose_preview_activity"));
        // initData must run first, because initView reads the path list, the choose type and the
        // thumbnail dimensions that initData loads.
        initData();
        initView();
    }

    private void initData(){
        // May be null when the extra is absent; initBtn then counts zero items and initGridView
        // skips all grid and page setup.
        mListPhotoPath=getIntent().getStringArrayListExtra("key.preview.data");
        // CHOOSE_TYPE_VIDEO shows the play-video button; any other value hides it.
        chooseType=getIntent().getIntExtra("key.choose.type",ChooseConstant.CHOOSE_TYPE_IMAGE);

        // These two pixel sizes feed the strip width in setLinearLayoutWidth and the scroll offset
        // in onPageSelected; one thumbnail slot is their sum.
        thumbnailSize = getResources().getDimensionPixelSize(ChooseResourceUtil.getDimenByName(this,"image_thumbnail_size"));
        thumbnailSpacing = getResources().getDimensionPixelSize(ChooseResourceUtil.getDimenByName(this,"gallery_column_spacing"));
    }


    private void initView(){
        Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("预览");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fileSize=(TextView) findViewById(ChooseResourceUtil.getIdByName(this,"file_size"));
        scrollView=(HorizontalScrollView) findViewById(ChooseResourceUtil.getIdByName(this,"scroll_view"));
        mTextViewInfo=(TextView) findViewById(ChooseResourceUtil.getIdByName(this,"text_info"));
        videoTag=(ImageView) findViewById(ChooseResourceUtil.getIdByName(this,"tag_video"));
        // Only the video type gets the click listener, so onClick's tag_video branch is reachable
        // only then.
        if (chooseType==ChooseConstant.CHOOSE_TYPE_VIDEO){
            videoTag.setVisibility(View.VISIBLE);
            videoTag.setOnClickListener(this);
        }else{
            videoTag.setVisibility(View.INVISIBLE);
        }
        mImageContainer=(RelativeLayout) findViewById(ChooseResourceUtil.getIdByName(this,"image_container"));
        mViewPager=new ViewPager(this);
        mAdapter=new ChoosePreviewPagerAdapter();
        mAdapter.setItems(mListPhotoPath);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
        // The pager is built in code and added at child index 0, so it is drawn beneath any other
        // children the container's layout declares.
        mImageContainer.addView(mViewPager,0);
        // Must run after the pager exists, because initGridView ends in showImage, which calls
        // mViewPager.setCurrentItem.
        initGridView();
        initBtn();

    }


    private void initBtn(){
        shareAccount=(TextView) findViewById(ChooseResourceUtil.getIdByName(this,"share_account"));
        mBntShare=(TextView) findViewById(ChooseResourceUtil.getIdByName(this,"bnt_share_photos"));
        mBntShare.setOnClickListener(this);
        // A null list counts as 0, which greys out the send button and makes it unclickable.
        upDateBtnStatusByAccount(mListPhotoPath==null?0:mListPhotoPath.size());
    }


    private void initGridView(){
        // With no paths nothing here runs, so gridview and gridAdapter stay null and showImage is
        // never called from here.
        if (mListPhotoPath!=null&&mListPhotoPath.size()>0){
            gridview=(GridView) findViewById(ChooseResourceUtil.getIdByName(this,"image_grid"));
            galleryView=(LinearLayout) findViewById(ChooseResourceUtil.getIdByName(this,"gallery_parent"));
            setLinearLayoutWidth(mListPhotoPath.size(),galleryView);
            gridAdapter=new ChoosePreviewGridAdapter(getBaseContext());
            gridview.setAdapter(gridAdapter);
            gridAdapter.setData(mListPhotoPath);
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id){
                    // Keeps the old index so showImage can clear that thumbnail's highlight before
                    // moving the pager.
                    int preIndex=mIndexImage;
                    mIndexImage=position;
                    showImage(preIndex);
                }
            });
            // With one item the strip and the "1/1" counter are hidden; because upViewByDataIndex
            // checks the strip's visibility, no thumbnail highlighting happens afterwards.
            if (mListPhotoPath.size()==1){
                scrollView.setVisibility(View.GONE);
                mTextViewInfo.setVisibility(View.INVISIBLE);
            }
            // -1 means there is no previous selection, so the range check in upViewByDataIndex
            // skips the un-highlight step.
            showImage(-1);
        }
    }


    /**
     * @param childCount 子视图个数
     * @param linearlayout 待设置LinearLayout
     */
    private void setLinearLayoutWidth(int childCount,LinearLayout linearlayout){
        // The cast requires the strip's parent to be a FrameLayout; any other parent type throws a
        // ClassCastException.
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) linearlayout
                .getLayoutParams();
        // Example: 4 paths with 100 px thumbnails and 10 px spacing give 4 * 110 = 440 px.
        int linearLayoutWidth = childCount
                * (thumbnailSize + thumbnailSpacing);
        //设置横向Layout长度
        params.width = linearLayoutWidth;
        linearlayout.setLayoutParams(params);
    }


    private void showImage(int preIndex){
        // Labels are refreshed from mIndexImage, which the caller has already set, before the
        // pager is moved to the same index.
        upViewByDataIndex(preIndex);
        mViewPager.setCurrentItem(mIndexImage);
    }


    /**
     * 根据选择的index,更新控件内容
     * @param preIndex
     */
    private void upViewByDataIndex(int preIndex){
        // Requires a non-null list and mIndexImage within its range. A size of 0 is treated as a
        // missing file; 15728640 bytes is 15 * 1024 * 1024, so a 20 MiB file gets the red warning
        // while a 10 MiB file keeps the normal colour.
        long size=ChooseDao.getFileSize(mListPhotoPath.get(mIndexImage));
        if (size!=0&&size<=15728640L){
            fileSize.setTextColor(getResources().getColor(ChooseResourceUtil.getColorByName(this,"share_txt_color")));
        }else{
            //视频大小超出限制及文件大小为0 出现警报
            fileSize.setTextColor(Color.RED);
        }
        if (size==0){
            fileSize.setText(ChooseResourceUtil.getStringByName(this,"file_no_exist"));
        }else{
            fileSize.setText(ChooseDao.getFileSizeString(size));
        }
        // Shown one-based, e.g. index 2 of 5 paths reads "3/5".
        mTextViewInfo.setText((mIndexImage+1)+"/"+mListPhotoPath.size());

        //标记GridView 当前选择的图片
        if (scrollView.getVisibility()==View.VISIBLE){
            //取消当前选择
            if (gridview!=null&&gridAdapter!=null){
                // Guards the old index, so the initial -1 or any out-of-range value skips the
                // un-highlight.
                if ((preIndex<mListPhotoPath.size())&&preIndex>-1){
                    setThumbnailSelected(preIndex,false);
                }
                //当前选中变色
                setThumbnailSelected(mIndexImage,true);
            }
            if (gridAdapter!=null){
                // Also passes the index to the adapter, in addition to the direct background
                // change on rows that are laid out.
                gridAdapter.setSeclected(mIndexImage);
            }
        }


    }


    private void setThumbnailSelected(int index,boolean selected){
        // getChildAt counts only the grid's current child views, so an index with no child returns
        // null and nothing is recoloured.
        View preView=gridview.getChildAt(index);
        if(preView!=null){
            View thumbnail_layout=preView.findViewById(ChooseResourceUtil.getIdByName(this,"thumbnail_layout"));
            if (selected){
                thumbnail_layout.setBackgroundColor(getResources().getColor(ChooseResourceUtil.getColorByName(this,"grid_select_bg")));
            }else {
                thumbnail_layout.setBackgroundColor(getResources().getColor(ChooseResourceUtil.getColorByName(this,"share_pic_bg")));
            }
        }
    }




    /**
     * 这里根据选择的图片数量，更新Button的状态<br>
     * 1、根据选择的数量，显示当前已选择几张图片
     * 如果为0显示为灰色不可点击状态
     * 如果数量大于0,显示为可以点击状态，数量由小变大
     * @param account 已选择的图片数
     *
     */
    private void upDateBtnStatusByAccount(int account){
        // Zero or negative counts hide the badge and disable clicks. Positive counts enable the
        // button, reveal the badge if it was gone, play the scale animation and show the number;
        // e.g. 3 paths show "3".
        if (account<=0){
            shareAccount.setVisibility(View.GONE);
            mBntShare.setClickable(false);
            mBntShare.setTextColor(getResources().getColor(ChooseResourceUtil.getColorByName(this,"select_img_btn_disable")));
        }else {
            mBntShare.setClickable(true);
            mBntShare.setTextColor(getResources().getColor(ChooseResourceUtil.getColorByName(this,"select_img_send_active")));
            if (View.GONE==shareAccount.getVisibility()){
                shareAccount.setVisibility(View.VISIBLE);
            }
            // 加载动画
            Animation scaleAnimation = AnimationUtils
                    .loadAnimation(this,ChooseResourceUtil.getAnimByName(this,"img_selected_cnt_anim"));
            // 添加动画
            shareAccount.startAnimation(scaleAnimation);
            shareAccount.setText(String.valueOf(account));
        }
    }

    /**
     * 成功选择图片，返回SelctActivity界面
     */
    private void doChooseSuccessd(){
        LogUtil.d("点击发送按钮");
        // A null or empty list only shows a toast, and the screen stays open.
        if (mListPhotoPath==null||mListPhotoPath.size()==0){
            Toast.makeText(getApplicationContext(), "没有选择文件，无法分享", Toast.LENGTH_SHORT).show();
            LogUtil.d("没有选择文件，无法分享");
        }else {
            Intent intent=new Intent();
            // The caller reads the list under this key; it is the full incoming list, since
            // nothing on this screen removes entries.
            intent.putStringArrayListExtra("key.result.date", mListPhotoPath);
            intent.putExtra(BACK_CODE, RETURN_AFTER_SEND);
            setResult(RESULT_OK, intent);
            finish();

        }
    }

    @Override
    public void onClick(View v) {
        // Taps rejected by the double-click check are only logged, whichever view they came from.
        if (ChooseDao.isFastDoubleClick()){
            LogUtil.d("快速点击");
        }else if (ChooseResourceUtil.getIdByName(this,"tag_video")==v.getId()){
            LogUtil.d("播放视频");
            // Uses the pager's current item, not mIndexImage, to pick the file to play.
            ChooseIntentManager.playVideo(getBaseContext(),mListPhotoPath.get(mViewPager.getCurrentItem()));
        }else if (ChooseResourceUtil.getIdByName(this,"bnt_share_photos")==v.getId()){
            doChooseSuccessd();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        LogUtil.d("pageListener onPageSelected:"+position);
        if (scrollView.getVisibility()==View.VISIBLE){
            // Scrolls the strip so it starts two thumbnail slots before mIndexImage; e.g. 100 px
            // thumbnails, 10 px spacing and index 5 give an x offset of 330.
            scrollView.scrollTo((thumbnailSize + thumbnailSpacing) * (mIndexImage-2), scrollView.getScrollY());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtil.d("pageListener onPageScrollStateChanged:" + state);
        // Runs on each scroll-state change. It copies the pager's current item into mIndexImage
        // and refreshes the labels and highlight, passing the old index so that highlight can be
        // cleared.
        int preIndex=mIndexImage;
        mIndexImage=mViewPager.getCurrentItem();
        upViewByDataIndex(preIndex);
    }
}
