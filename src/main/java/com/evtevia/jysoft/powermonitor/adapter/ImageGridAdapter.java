/*
 * Feeds a grid of attachment thumbnails for images, videos and audio, each held in a TaskDataBean
 * whose content is a JSON object. getView parses that JSON on every bind and sizes the cell from
 * the width computed in the constructor. It then loads a local file or a remote thumbnail through
 * Glide and sets a click handler that opens a viewer, plays audio or starts a download. When
 * editable, one extra cell after the items acts as an add button and calls back through
 * ImageGridListener. setImgList and setEditable only store values, so callers refresh the grid
 * themselves.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.PictureActivity;
import com.evtevia.jysoft.powermonitor.activity.VideoActivity;
import com.evtevia.jysoft.powermonitor.base.component.photoview.ViewPhotosActivity;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.NetWorkUtil;
import com.evtevia.jysoft.powermonitor.base.util.PathUtil;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.service.PmDownloadManager;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 显示图片、视频和音频缩略图的网格Adapter
 */
public class ImageGridAdapter extends BaseAdapter {

    /**
     * A committed value of 1 shows iv_committed only while this is true.
     */
    private boolean isShowUploadFlag = false;
    private ImageGridListener listener;

    private LayoutInflater layoutInflater = null;

    /**
     * Items in grid order; while null, only the add cell can be shown, and only if editable.
     */
    private List<TaskDataBean> imgList = null;

    private boolean editable = false;

    /**
     * Cell width and height in px; the constructor replaces the 240 default.
     */
    private int imgSize = 240;

    public ImageGridAdapter(Context con, boolean canEdit) {
        layoutInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        editable = canEdit;
        //按屏幕宽度计算缩略图大小，每行4个
        Point size = AndroidUtil.getDeviceSize(con);
        // With a 1080 px wide screen and dp2px returning 210, each cell is (1080 - 210) / 4 = 217
        // px, the integer division dropping the half.
        imgSize = (size.x - AndroidUtil.dp2px(con, 70)) / 4;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setImageGridListener(ImageGridListener imgeGridListener) {
        this.listener = imgeGridListener;
    }

    public void setImgList(List<TaskDataBean> imgList) {
        this.imgList = imgList;
    }

    @Override
    public int getCount() {
        if (imgList == null) {
            return editable ? 1 : 0; //可编辑时固定的「添加照片按钮」
        } else {
            // With three items and editable true there are 4 cells: positions 0 to 2 for items and
            // 3 for the add cell.
            return editable ? imgList.size() + 1 : imgList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Valid only for positions below imgList.size(); the trailing add cell has no backing
        // item.
        return imgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View curView = convertView;
        ImgViewHolder vh;
        if (curView == null) {
            curView = layoutInflater.inflate(R.layout.img_grid_item, parent, false);
            vh = new ImgViewHolder();
            vh.imageTarget = (ImageView) curView.findViewById(R.id.image_target);
            vh.videoIcon = (ImageView) curView.findViewById(R.id.video_icon);
            vh.timeTv = (TextView) curView.findViewById(R.id.time_tv);
            vh.ivCommitted = (ImageView) curView.findViewById(R.id.iv_committed);
            curView.setTag(vh);
        } else {
            vh = (ImgViewHolder) curView.getTag();
        }

        // The cast needs image_target's parent in img_grid_item to be a RelativeLayout. Size is
        // set on every bind so recycled cells get the current size.
        RelativeLayout.LayoutParams imgLp = (RelativeLayout.LayoutParams) vh.imageTarget.getLayoutParams();
        imgLp.width = imgSize;
        imgLp.height = imgSize;
        vh.imageTarget.setLayoutParams(imgLp);


        // Content is bound on every call, so a recycled cell always shows the item at its current
        // position.
        { // 每次都加载当前position的内容
            // The add cell is always the last position. With imgList null and editable true,
            // position 0 is that cell, so imgList is never read.
            if (editable && position == getCount() - 1) { // 可编辑时最后一格显示加号图片

                Glide.with(parent.getContext())
                        .load("")
                        .placeholder(R.drawable.img_add_selector)
                        .crossFade()
                        .into(vh.imageTarget);

                vh.videoIcon.setVisibility(View.GONE);

                // Reset on each bind because a recycled ImageView may still carry an item's click
                // handler.
                vh.imageTarget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 点击添加图片或视频
                        LogUtil.d("添加图片或视频");
                        if (listener != null) {
                            listener.onAddAction();
                        }
                    }
                });
                // INVISIBLE hides the time text but keeps its space in the layout.
                vh.timeTv.setVisibility(View.INVISIBLE);
            } else { // 已有文件加载

                final TaskDataBean dataBean = imgList.get(position);
                int committed = dataBean.getCommitted();
                // 0 hides the committed marker; 1 shows it only when isShowUploadFlag is set.
                if (committed == 0) {
                    vh.ivCommitted.setVisibility(View.GONE);
                } else if (committed == 1 && isShowUploadFlag) {
                    vh.ivCommitted.setVisibility(View.VISIBLE);
                }
                String fileName = "",
                        localPath = "";
                int fileType = 0;
                String thumbUrl = "";
                long time = 0;
                // Missing keys come back as empty strings or 0 from the opt methods, and a
                // createDate of 0 or less falls back to the bean's create time. If the content is
                // not valid JSON, every value keeps its default, so fileType 0 matches no branch
                // below and time stays 0.
                try {
                    JSONObject imgObj = new JSONObject(dataBean.getContent());
                    fileName = imgObj.optString("fileName");
                    fileType = imgObj.optInt("fileExtend");
                    localPath = imgObj.optString("localPath");
                    thumbUrl = imgObj.optString("thumbnail");
                    time = imgObj.optLong("createDate");
                    if (time <= 0) {
                        time = dataBean.getCreateTime();
                    }
                } catch (Exception e) {
                    LogUtil.e("Exception", e);
                }

                // fileName and localPath are reassigned inside the try block, so the anonymous
                // listeners need these final copies to capture them.
                final String tempFileName = fileName;
                final String tempLocalPath = localPath;

                // A local copy is preferred over the remote thumbnail for display.
                if (fileType == 2) { // 视频文件
                    vh.videoIcon.setVisibility(View.VISIBLE);
                    if (CommonUtil.existFile(localPath)) {
                        Glide.with(parent.getContext())
                                .load(localPath)
                                .placeholder(R.drawable.empty_photo)
                                .crossFade()
                                .into(vh.imageTarget);
                    } else {
                        Glide.with(parent.getContext())
                                .load(UrlUtil.getFullUrl(thumbUrl))
                                .placeholder(R.drawable.empty_photo)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .crossFade()
                                .into(vh.imageTarget);
                    }
                    vh.imageTarget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LogUtil.d("视频点击事件");
                            // The same local-file test decides whether VideoActivity gets the
                            // local path with fileType 1 or the remote name with fileType 2. It
                            // runs again at click time, so a file deleted after binding falls back
                            // to the remote name. With neither a local file nor a remote name, the
                            // tap does nothing.
                            if (CommonUtil.existFile(tempLocalPath)) {
                                LogUtil.d("播放本地视频:" + tempLocalPath);
                                Intent i = new Intent(view.getContext(), VideoActivity.class);
                                i.putExtra("fileType", 1);
                                i.putExtra("fileName", tempLocalPath);
                                view.getContext().startActivity(i);
                            } else {
                                if (!TextUtils.isEmpty(tempFileName)) {
                                    LogUtil.d("播放网络视频:" + tempFileName);
                                    Intent i = new Intent(view.getContext(), VideoActivity.class);
                                    i.putExtra("fileType", 2);
                                    i.putExtra("fileName", tempFileName);
                                    view.getContext().startActivity(i);
                                }
                            }
                        }
                    });
                } else if (fileType == 1) { // 图片文件
                    vh.videoIcon.setVisibility(View.GONE);
                    if (CommonUtil.existFile(localPath)) {
                        // thumbnail(0.2f) makes Glide first show a version at 20% of full size
                        // while the full image loads.
                        Glide.with(parent.getContext())
                                .load(localPath)
                                .thumbnail(0.2f)
                                .placeholder(R.drawable.empty_photo)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .crossFade()
                                .into(vh.imageTarget);
                    } else {
                        Glide.with(parent.getContext())
                                .load(UrlUtil.getFullUrl(thumbUrl))
                                .placeholder(R.drawable.empty_photo)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .crossFade()
                                .into(vh.imageTarget);
                    }
                    vh.imageTarget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LogUtil.d("图片点击事件");
                            // An empty remote name means there is no URL to view, so
                            // PictureActivity receives the whole bean instead.
                            if (TextUtils.isEmpty(tempFileName)) {
                                //如果没有网络图片，就直接查看本地初始图片
                                Intent i = new Intent(view.getContext(), PictureActivity.class);
                                i.putExtra("isOld", true);
                                i.putExtra("taskDataBean", dataBean);
                                view.getContext().startActivity(i);
                            } else {
                                //网络图片通过ViewPhotosActivity查看
                                ArrayList<String> imgUrlList = getImgUrlList();
                                // The viewer gets every remote image in the grid, not just this
                                // one. With items [image A, video B, image C] and C tapped,
                                // photos_list is [A, C] and the loop below finds index 1.
                                if (imgUrlList != null && imgUrlList.size() > 0) {
                                    //拿到当前点击的这张图在当前图片List中的位置，照片查看跳转到这个
                                    int clickPos = 0;
                                    // clickPos stays 0 when the tapped URL is not found, so the
                                    // viewer opens at the first photo.
                                    for (int i = 0; i < imgUrlList.size(); i++) {
                                        if (UrlUtil.getFullUrl(tempFileName)
                                                .equals(imgUrlList.get(i))) {
                                            clickPos = i;
                                            break;
                                        }
                                    }
                                    Intent intent = new Intent(view.getContext(), ViewPhotosActivity.class);
                                    intent.putStringArrayListExtra("photos_list", imgUrlList);
                                    //这里是跳转的时候设定要显示哪一张
                                    intent.putExtra("photos_select_index", clickPos);
                                    view.getContext().startActivity(intent);
                                } else {
                                    //如果没有网络图片，就直接查看本地初始图片
                                    Intent i = new Intent(view.getContext(), PictureActivity.class);
                                    i.putExtra("isOld", true);
                                    i.putExtra("taskDataBean", dataBean);
                                    view.getContext().startActivity(i);
                                }
                            }
                        }
                    });
                } else if (fileType == 3) { // 音频文件
                    vh.videoIcon.setVisibility(View.GONE);
                    // Audio cells always show the fixed audio_icon placeholder instead of a
                    // thumbnail.
                    Glide.with(parent.getContext())
                            .load("")
                            .placeholder(R.drawable.audio_icon)
                            .crossFade()
                            .into(vh.imageTarget);
                    vh.imageTarget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LogUtil.d("音频点击事件");
                            // Tries the item's own local path first, then a copy under the record
                            // directory named after the URL's file name, then a download. A tap
                            // that starts a download plays nothing, so the user taps again once
                            // the file exists.
                            if (CommonUtil.existFile(tempLocalPath)) {
                                CommonUtil.playLocalAudio(view.getContext(), tempLocalPath);
                            } else {
                                if (!TextUtils.isEmpty(tempFileName)) {
                                    String fileName = PathUtil.getUrlFileName(tempFileName);
                                    LogUtil.d("文件名：" + fileName);

                                    File downLoadFile = new File(CommonUtil.getRecordDir() + File.separator + fileName);
                                    if (downLoadFile.exists()) {
                                        LogUtil.d("文件已下载，直接播放");
                                        CommonUtil.playLocalAudio(view.getContext(), downLoadFile.getAbsolutePath());
                                    } else {
                                        String httpAudio = UrlUtil.getFullUrl(tempFileName);
                                        LogUtil.d("在线音频：" + httpAudio);
                                        // Checked by full URL, so repeated taps during a download
                                        // only show a toast and do not call downloadFile again.
                                        if (PmDownloadManager.getInstance().isDownloading(httpAudio)) {
                                            LogUtil.d("正在下载录音");
                                            Toast.makeText(view.getContext(), "录音文件正在下载，请稍后点击播放", Toast.LENGTH_LONG).show();
                                        } else {
                                            LogUtil.d("开始下载录音");
                                            // A download starts only when checkAndTip returns
                                            // true.
                                            if (NetWorkUtil.checkAndTip(view.getContext())) {
                                                Toast.makeText(view.getContext(), "开始下载录音，稍后再次点击开始播放", Toast.LENGTH_LONG).show();
                                                PmDownloadManager.getInstance().downloadFile(view.getContext(), httpAudio);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                // Item cells make the time visible again, undoing the INVISIBLE set when this view
                // last served as the add cell.
                vh.timeTv.setVisibility(View.VISIBLE);
                vh.timeTv.setText(DateUtil.formatMs2String(time, "yyyy-MM-dd HH:mm"));
            }
        }
        return curView;
    }

    public void setShowUploadFlag(boolean showUploadFlag) {
        isShowUploadFlag = showUploadFlag;
    }

    /**
     * Stored in the cell's tag, so findViewById runs only when a new cell is inflated.
     */
    private static class ImgViewHolder {
        ImageView imageTarget;
        ImageView videoIcon;
        ImageView ivCommitted;
        TextView timeTv;
    }


    /**
     * 添加图片或视频事件的监听器，由使用此Adapter的View实现动作
     */
    public interface ImageGridListener {
        /**
         * Called when the add cell is tapped; nothing happens if no listener has been set.
         */
        void onAddAction();
    }


    /**
     * 功能：查看大图时，生成一个Item为图片路径String的ArrayList
     *
     * @return 图片路径列表
     */
    private ArrayList<String> getImgUrlList() {
        // Returns an empty list, not null, when there are no items.
        ArrayList<String> imgUrlList = new ArrayList<>();
        if (imgList != null && imgList.size() > 0) {
            for (TaskDataBean taskDataBean : imgList) {
                try {
                    JSONObject imgObj = new JSONObject(taskDataBean.getContent());
                    String fileName = imgObj.optString("fileName");
                    int fileType = imgObj.optInt("fileExtend");
                    LogUtil.d("fileName:" + fileName);
                    // Only images with a remote name are included, in imgList order. The index
                    // therefore follows the order of remote images, not grid positions, and items
                    // whose JSON fails to parse are skipped.
                    if (fileType == 1 && !TextUtils.isEmpty(fileName)) {
                        imgUrlList.add(UrlUtil.getFullUrl(fileName));
                    }
                } catch (Exception e) {
                    LogUtil.e("Exception", e);
                }
            }
        }
        return imgUrlList;
    }
}
