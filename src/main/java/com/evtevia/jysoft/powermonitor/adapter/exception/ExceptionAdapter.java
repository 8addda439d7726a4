/*
 * Lists ExceptionBean records in a RecyclerView, each with its time, exception name and work
 * number, plus a hidden section that can be opened. Only one row is open at a time. The opened
 * field holds its position, and a tap on a row opens or closes it. Each row adds a thumbnail for
 * every image in the record, loaded with Glide from Constants.HTTP_FILE_EXCEPTION_PREFIX plus the
 * image path. Tapping a thumbnail opens ViewPhotosActivity with all of that record's image URLs
 * and the tapped one's index. Tapping the info area opens WorkDetailActivity with the record's
 * workId.
 */
package com.evtevia.jysoft.powermonitor.adapter.exception;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.WorkDetailActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.component.photoview.ViewPhotosActivity;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.bean.ExceptionBean;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

public class ExceptionAdapter extends ListBaseAdapter<ExceptionBean> {
    /**
     * Position of the open row, or -1 when no row is open; changed only by the row click handler.
     */
    private int opened = -1;
    /**
     * Side of each square thumbnail in pixels; the constructor always replaces this starting
     * value.
     */
    private int imgSize = 240;

    public ExceptionAdapter(Context context) {
        super(context);
        Point point = AndroidUtil.getDeviceSize(context);
        int width = point.x;
        // Fits four thumbnails across the screen after taking off 70 dp. For example, on a
        // 1080-pixel wide screen where dp2px(context, 70) returns 210, the size is (1080 - 210) /
        // 4 = 217.
        imgSize = (width - AndroidUtil.dp2px(context, 70)) / 4;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.item_exception_handling, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;
        final ExceptionBean item = getItem(position);
        // Both time fields show the same exceptionTime, formatted to the minute.
        holder.tvTime.setText(DateUtil.formatMs2String(item.getExceptionTime(), "yyyy-MM-dd HH:mm"));
        holder.tvReason.setText(item.getExceptionName());
        holder.tvExceptionType.setText(item.getExceptionName());
        holder.tvExceptionTime.setText(DateUtil.formatMs2String(item.getExceptionTime(), "yyyy-MM-dd HH:mm"));
        holder.tvWorkNum.setText(item.getWorkNo());
        // Rows are recycled, so the open section is set to visible or gone on every bind, not only
        // when the row is opened.
        if (position == opened) {
            holder.llContent.setVisibility(View.VISIBLE);
        } else {
            holder.llContent.setVisibility(View.GONE);
        }

        final List<ExceptionBean.ImageBean> imageList = item.getImageList();
        // Clears thumbnails left from the item this recycled holder showed before; without this,
        // images from several records would pile up.
        holder.llPhoto.removeAllViews();
        if (imageList != null && imageList.size() > 0) {
            for (int i = 0; i < imageList.size(); i++) {
                final int index = i;
                ImageView img = new ImageView(mContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgSize, imgSize);
                // The 5-pixel margin on each side takes up part of the 70 dp kept back when
                // imgSize was worked out.
                params.setMargins(5, 5, 5, 5);
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                img.setLayoutParams(params);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the URL list when the tap happens, from the imageList captured
                        // for this row, in the same order as the thumbnails.
                        final ArrayList<String> imgUrlList = getImgUrlList(imageList);
                        if (imgUrlList != null && imgUrlList.size() > 0) {
                            // Picks the first URL equal to the tapped image's URL, so the index
                            // matches the thumbnail unless an earlier image has the same path. For
                            // example, with paths a, b, a, tapping the third thumbnail gives index
                            // 0. The index stays 0 if nothing matches.
                            int clickPos = 0;
                            for (int i = 0; i < imgUrlList.size(); i++) {
                                if ((Constants.HTTP_FILE_EXCEPTION_PREFIX + imageList.get(index).getExceptionViewPath()).equals(imgUrlList.get(i))) {
                                    clickPos = i;
                                    break;
                                }
                            }
                            Intent intent = new Intent(v.getContext(), ViewPhotosActivity.class);
                            // ViewPhotosActivity gets the URLs under "photos_list" and the start
                            // index under "photos_select_index".
                            intent.putStringArrayListExtra("photos_list", imgUrlList);
                            intent.putExtra("photos_select_index", clickPos);
                            v.getContext().startActivity(intent);
                        }
                    }
                });
                // Glide shows empty_photo until the image has loaded, caches it on disk, and fades
                // it in.
                Glide.with(mContext)
                        .load(Constants.HTTP_FILE_EXCEPTION_PREFIX + imageList.get(i)
                                .getExceptionViewPath())
                        .placeholder(R.drawable.empty_photo)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .into(img);
                holder.llPhoto.addView(img);
            }
        }

        // The click opens the work detail for this row's record; the listener is set again on each
        // bind so it uses the current item.
        holder.llInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(v.getContext(), WorkDetailActivity.class);
                i.putExtra("workId", item.getWorkId());
                v.getContext().startActivity(i);
            }
        });

        // Reads the holder's adapter position at click time rather than the bound position, which
        // may be stale after inserts or moves. Tapping the open row closes it. Tapping another row
        // redraws the old open row closed and the new one open.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened == holder.getAdapterPosition()) {
                    opened = -1;
                    notifyItemChanged(holder.getAdapterPosition());
                } else {
                    int oldOpened = opened;
                    opened = holder.getAdapterPosition();
                    notifyItemChanged(oldOpened);
                    notifyItemChanged(opened);
                }
            }
        });
    }

    /**
     * Joins the prefix to each image path, keeping the order of imageList; an empty imageList
     * gives an empty list.
     */
    private ArrayList<String> getImgUrlList(List<ExceptionBean.ImageBean> imageList) {
        final ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < imageList.size(); i++) {
            list.add(Constants.HTTP_FILE_EXCEPTION_PREFIX + imageList.get(i).getExceptionViewPath());
        }
        return list;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvTime;
        TextView tvReason;
        View llContent;

        TextView tvExceptionType;
        TextView tvExceptionTime;
        TextView tvWorkNum;
        TextView tvWorkerName;
        TextView tvWorkerContact;
        LinearLayout llPhoto;

        View llInfo;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            tvReason = (TextView) itemView.findViewById(R.id.tv_reason);
            llContent = itemView.findViewById(R.id.ll_content);

            tvExceptionType = (TextView) itemView.findViewById(R.id.tv_exception_type);
            tvExceptionTime = (TextView) itemView.findViewById(R.id.tv_exception_time);
            tvWorkNum = (TextView) itemView.findViewById(R.id.tv_work_num);
            tvWorkerName = (TextView) itemView.findViewById(R.id.tv_worker_name);
            tvWorkerContact = (TextView) itemView.findViewById(R.id.tv_worker_contact);
            llInfo = itemView.findViewById(R.id.ll_info);
            llPhoto = (LinearLayout) itemView.findViewById(R.id.ll_photo);
        }
    }
}
