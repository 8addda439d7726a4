/*
 * Shows personnel search results in a RecyclerView with name, masked ID number, creator, face
 * photo and audit status. ListBaseAdapter calls createViewHolder to inflate a row and cache its
 * views, then bindItemHolder to fill them. The ID number is decrypted before masking, with a
 * fallback when decryption throws; tapping the photo opens a photo viewer.
 */
package com.evtevia.jysoft.powermonitor.adapter.personnel;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.AndroidApplication;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.component.photoview.ViewPhotosActivity;
import com.evtevia.jysoft.powermonitor.bean.PersonnelListBean;
import com.evtevia.jysoft.powermonitor.util.AESUtils;
import com.evtevia.jysoft.powermonitor.util.StringUtils;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

import java.util.ArrayList;

public class PersonnelSearchAdapter extends ListBaseAdapter<PersonnelListBean> {

    public PersonnelSearchAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View itemView = getLayoutInflater().inflate(R.layout.layout_personnel_search, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, final int position) {
        final PersonnelListBean item = getItem(position);
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.tvName.setText(item.getName());
        try {
            // Decrypts the stored ID number with a fixed key, then passes it through
            // StringUtils.hideId before display.
            String idcardNumber = AESUtils.decryptForJS(item.getIdcardNumber(), "YOUR_AES_KEY");
            viewHolder.tvIdCard.setText(StringUtils.hideId(idcardNumber));
        } catch (Exception e) {
            // not decryptable: show the stored value, masked when it is longer than an ID number
            if (item.getIdcardNumber().length() > 18) {
                viewHolder.tvIdCard.setText(StringUtils.hideId(item.getIdcardNumber()));
            } else {
                viewHolder.tvIdCard.setText(item.getIdcardNumber());
            }
            // The fallback text is set before the trace is printed, so a failed decryption still
            // leaves the row filled.
            e.printStackTrace();
        }
        viewHolder.tvCreator.setText(item.getCreator());
        // Each bind sets a new listener, replacing the one from the row's previous item; it
        // captures the final item so a tap opens that person's photo.
        viewHolder.ivHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> paths = new ArrayList<>();
                paths.add(UrlUtil.getFullUrlNew(item.getFaceImg()));
                Intent intent = new Intent(view.getContext(), ViewPhotosActivity.class);
                intent.putStringArrayListExtra("photos_list", paths);
                // The list holds one URL, so start index 0 points at it.
                intent.putExtra("photos_select_index", 0);
                view.getContext().startActivity(intent);
            }
        });
        // Loads the same full URL the viewer gets, showing a placeholder until it arrives and
        // caching on disk; the application context ties the request to the app rather than the
        // row's activity.
        Glide.with(AndroidApplication.getContext()).load(UrlUtil.getFullUrlNew(item.getFaceImg())).placeholder(R.drawable.empty_photo).diskCacheStrategy(DiskCacheStrategy.ALL).crossFade().into(viewHolder.ivHead);
        // faceId 0 marks a failed audit and any other value a passed one; both branches set text
        // and color, so reused rows are fully reset.
        if (item.getFaceId() == 0) {
            viewHolder.tvStatus.setText("审核未通过");
            viewHolder.tvStatus.setTextColor(AndroidApplication.getContext().getResources().getColor(R.color.bg_audit_fail));
        } else {
            viewHolder.tvStatus.setText("审核通过");
            viewHolder.tvStatus.setTextColor(AndroidApplication.getContext().getResources().getColor(R.color.bg_supervise_start_work));
        }
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its adapter; the five views are
     * found once per inflated row.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvIdCard;
        TextView tvCreator;
        ImageView ivHead;
        TextView tvStatus;

        public ItemViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvIdCard = (TextView) view.findViewById(R.id.tv_id_card);
            tvCreator = (TextView) view.findViewById(R.id.tv_creator);
            ivHead = (ImageView) view.findViewById(R.id.iv_head);
            tvStatus = (TextView) view.findViewById(R.id.tv_status);
        }
    }
}
