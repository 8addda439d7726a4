/*
 * Backs a grid of media items and keeps the current selection as a list of path strings in
 * imgPathList. Each bind sizes the cell to imgSize, shows the check mark when the item's path is
 * selected, and loads the thumbnail with Glide. A tap on the image runs doSelectItem. That method
 * deselects an already chosen path, replaces the selection when only one item may be chosen, or
 * otherwise appends up to mMaxCount. Every change redraws the grid and reports the tapped bean to
 * the listener.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooseConstant;
import com.evtevia.jysoft.powermonitor.base.choosefile.bean.ChooseGalleryBean;
import com.evtevia.jysoft.powermonitor.base.choosefile.util.ChooseResourceUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**选择照片的adapter->
* ChooseGalleryAdapter
*
*/
public class ChooseGalleryAdapter extends BaseAdapter {
    /**
     * Shared across getView calls and rebound to each row's holder.
     */
    private GalleryViewHolder viewHolder = null;
    private List<ChooseGalleryBean> mData = null;

    private OnGalleryClickListener mListener = null;
    private int mChooseType = ChooseConstant.CHOOSE_TYPE_IMAGE;
    /**
     * A value of 1 selects single mode in DoSingleSelete; larger values allow that many paths in
     * DoMultiSelect.
     */
    private int mMaxCount = 1;
    /**
     * Cell width and height in pixels, used until setGalleryWidth replaces it.
     */
    private int imgSize = 166;
    /**
     * The selection is keyed by path, so two beans with the same path share one checked state.
     */
    private ArrayList<String> imgPathList = new ArrayList<String>();

    /**
     * 初始化数据
     *
     * @param _chooseType
     * @param _maxCount
     */
    public ChooseGalleryAdapter(int _chooseType, int _maxCount) {
        mChooseType = _chooseType;
        mMaxCount = _maxCount;
    }

    /**
     * 设置图片的宽度
     *
     * @param _width
     */
    public void setGalleryWidth(int _width) {
        imgSize = _width;
    }

    /**
     * 注册一个点击事件
     *
     * @param listener
     */
    public void setOnGalleryClickListener(OnGalleryClickListener listener) {
        mListener = listener;
    }

    public interface OnGalleryClickListener {

        /**
         * 回调点击的item
         *
         * @param galleryBean
         */
        void onGalleryClick(ChooseGalleryBean galleryBean);
    }

    public ArrayList<String> getChoosedList() {
        // Returns the adapter's own list. Later taps change what the caller holds, and edits by
        // the caller change the check marks on the next bind.
        return imgPathList;
    }

    /**
     * 获取数据
     *
     * @param _data
     */
    public void setData(List<ChooseGalleryBean> _data) {
        // Expects a non-null list, since its size is logged before it is stored.
        LogUtil.d("_data" + _data.size());
        mData = _data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ChooseResourceUtil.getLayoutByName(parent.getContext(), "choose_gallery_adapter"), parent, false);
            viewHolder = new GalleryViewHolder();
            viewHolder.imgArea = (FrameLayout) convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "img_area"));
            viewHolder.imageTarget = (ImageView) convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "image_target"));
            viewHolder.videoIcon = (ImageView) convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "video_icon"));
            // Only CHOOSE_TYPE_VIDEO forces the icon visible, and only on first inflate. Otherwise
            // the layout's own visibility stands.
            if (mChooseType == ChooseConstant.CHOOSE_TYPE_VIDEO) {
                viewHolder.videoIcon.setVisibility(View.VISIBLE);
            }
            viewHolder.checkboxImg = (ImageView) convertView.findViewById(ChooseResourceUtil.getIdByName(parent.getContext(), "checkbox_img"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GalleryViewHolder) convertView.getTag();
        }

        //重新设置图片宽和高
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.imgArea.getLayoutParams();
        // Applied on every bind so recycled cells pick up a width changed through setGalleryWidth.
        // The cast requires imgArea's parent to be a LinearLayout.
        lp.width = imgSize;
        lp.height = imgSize;
        viewHolder.imgArea.setLayoutParams(lp);
 		//判断是不是已经选过这张图片了
        if (isChecked(mData.get(pos).getGalleryPath())) {
            // Visibility is set in both branches so a recycled cell never keeps another item's
            // check mark.
            viewHolder.checkboxImg.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkboxImg.setVisibility(View.GONE);
        }
        Glide.with(parent.getContext()).loadFromMediaStore(Uri.fromFile(new File(mData.get(pos).getGalleryPath())))
                .centerCrop().placeholder(ChooseResourceUtil.getDrawableByName(parent.getContext(), "empty_photo")).crossFade().into(viewHolder.imageTarget);
        
        // The listener is rebuilt on each bind and reads mData at tap time using the captured
        // position.
        viewHolder.imageTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             	//先判断是从选中状态到非选中状态
            	doSelectItem(v.getContext(),mData.get(pos));
            }
        });
        return convertView;
    }
    
    
    

    private boolean isChecked(String imagePath) {
    	// contains compares with String.equals in a linear scan of the selection.
    	return imgPathList.contains(imagePath);
	}

    /**
     * 
     * 点击选择的结果
     * @param mContext
     * @param bean
     *
     */
	private void doSelectItem(Context mContext,ChooseGalleryBean  bean) {
		// Deselect is tried first, so in single mode tapping the chosen item clears the selection
		// instead of re-adding it.
		if(DoSelete2UnSelete(bean)){
			return;
		}
		// Single mode example: with max 1 and A chosen, tapping B leaves the list as [B].
		if(DoSingleSelete(bean)){
			return;
		}
		DoMultiSelect(mContext,bean);
	}
	

	/**
	 * 已经选过这张图片了，改为非选中状态
	 * @return
	 *
	 */
	private boolean DoSelete2UnSelete(ChooseGalleryBean bean) {
		boolean isDo=false;
		if (isChecked(bean.getGalleryPath())) {
     		// Removes the first path equal to this one.
     		imgPathList.remove(bean.getGalleryPath());
     		isDo=true;
     		notifyDataSetChanged();
     		if (mListener != null) {
            	mListener.onGalleryClick(bean);
            }
		}
		return isDo;
	}

	/**
	 * 只能单选
	 * @param bean
	 * @return
	 *
	 */
	private boolean DoSingleSelete(ChooseGalleryBean bean) {
		boolean isDo=false;
		// Only a count of exactly 1 means single mode. 0 or a negative count falls through to
		// DoMultiSelect, where size >= max already holds, so every new path is rejected.
		if(		mMaxCount == 1){
			isDo=true;
			imgPathList.clear();
			imgPathList.add(bean.getGalleryPath());
	   		notifyDataSetChanged();
	   		if (mListener != null) {
            	mListener.onGalleryClick(bean);
            }
		}
		return isDo;		
	}

	/**
	 * 多选
	 * @param bean
	 *
	 */
	private void DoMultiSelect(Context context,ChooseGalleryBean bean) {
		// At the limit nothing is added and the listener is not called. CHOOSE_TYPE_IMAGE names
		// photos in the message; any other type names videos.
		if(		imgPathList.size() >= mMaxCount){
			if (mChooseType == ChooseConstant.CHOOSE_TYPE_IMAGE) {
	            showToast(context,"您最多只能选择" + mMaxCount + "张照片");
	        } else {
	        	 showToast(context,"您最多只能选择" + mMaxCount + "个视频");
	        }
		}else{
			// E.g. with max 3 and 2 chosen, the third path is added; tapping a fourth new image
			// then shows "您最多只能选择3张照片".
			imgPathList.add(bean.getGalleryPath());
	   		notifyDataSetChanged();
	   		if (mListener != null) {
            	mListener.onGalleryClick(bean);
            }
		}
	}
	
	/**
	 * @param string
	 */
	private void showToast(Context mContext,String string) {
		// Shows a short toast and logs the same text.
		Toast.makeText(mContext,string, Toast.LENGTH_SHORT).show();
		LogUtil.d(string);
	}

    private static class GalleryViewHolder {
        ImageView imageTarget;
        FrameLayout imgArea;
        ImageView videoIcon;
        ImageView checkboxImg;
    }
}
