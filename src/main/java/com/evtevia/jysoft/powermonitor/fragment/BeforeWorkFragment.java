/*
 * Builds a lazily filled pager page that shows task files as square thumbnail tiles, grouped into
 * work-ticket, safety and power-off sections. The file list and a detail bean come from the
 * arguments. On the first visible call, the power section is shown or hidden from the detail bean
 * and initData rebuilds every section. For each list entry, initData parses its JSON content and
 * passes it to setWorkTicket. That method skips entries whose status is not 0, builds a tile,
 * loads the image through showImage and adds the tile to the section chosen by the entry's type.
 * Tapping a picture tile opens either the picture screen or a photo viewer, with the URL list from
 * getImgUrlList.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.PictureActivity;
import com.evtevia.jysoft.powermonitor.base.component.photoview.ViewPhotosActivity;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.component.ScrollFitViewPager;
import com.evtevia.jysoft.powermonitor.database.TaskDataTable;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 工作前.
 */
@SuppressLint("ValidFragment")
public class BeforeWorkFragment extends LazyLoadFragment {
    /**
     * Cached root view. onCreateView inflates it only once and returns the same instance whenever
     * the pager recreates the page's view.
     */
    private View view;
    private LinearLayout llWorkTicket, llSafe, llPowerOff;
    private View llShowPower;
    private List<TaskDataBean> data;
    private WorkGroupTaskBean detailTaskBean;
    /**
     * Tile side in pixels. The value 240 is used only until onCreateView computes it from the
     * screen width.
     */
    private int screenSize = 240;
    /**
     * Insertion counters, one per section. initData resets them together with removeAllViews, so
     * each addView at counter position appends tiles in data order.
     */
    private int workTicketIndex = 0;
    private int workSafeIndex = 0;
    private int powerOffIndex = 0;
    private ScrollFitViewPager mVp;
    private int mPosition;

    /**
     * Empty constructor is needed for the system to re-create the fragment; mVp is then taken in
     * onCreateView.
     */
    public BeforeWorkFragment (){}

    /**
     * Lets the pager supply itself and this page's index, so the page can register its view in
     * onCreateView.
     */
    public BeforeWorkFragment(ScrollFitViewPager viewPager, int position) {
        mVp = viewPager;
        mPosition = position;
    }

    /**
     * Puts only the file list into the arguments. onCreateView also reads "detailBean" and
     * "position" from the same bundle.
     */
    public static BeforeWorkFragment getInstance(List<TaskDataBean> data) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("data", (ArrayList<? extends Parcelable>) data);
        BeforeWorkFragment fragment = new BeforeWorkFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are read and views are bound only on the first inflation. Later calls reuse
        // the cached view and the fields read the first time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_before_work, container, false);
            Bundle bundle = getArguments();
            data = bundle.getParcelableArrayList("data");
            detailTaskBean = bundle.getParcelable("detailBean");
            initView(view);

            int screenWidth = AndroidUtil.getDeviceSize(getActivity()).x;

            // Four tiles share the width that is left after 70dp is taken off. For example, on a
            // 1080px screen where dp2px returns 210, (1080 - 210) / 4 = 217px per tile.
            screenSize = (screenWidth - AndroidUtil.dp2px(getActivity(), 70)) / 4;
            // Registers this page's view with the pager when mVp was set by the two-argument
            // constructor. A page that the system re-created (after a rotation) takes the pager
            // from its container and the position from its arguments.
            if (mVp == null && container instanceof ScrollFitViewPager) {
                mVp = (ScrollFitViewPager) container;
                mPosition = bundle.getInt("position");
            }
            if (mVp != null) {
                mVp.setObjectForPosition(view, mPosition);
            }
        }

        return view;
    }


    private void initView(View v) {
        llWorkTicket = v.findViewById(R.id.ll_work_ticket);
        llSafe = v.findViewById(R.id.ll_safe);
        llShowPower = v.findViewById(R.id.ll_show_power);
        llPowerOff = v.findViewById(R.id.ll_power_off);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Filling the sections is deferred until the page first becomes visible. detailBean must
     * already be in the arguments here, because its power-off flag is read without a null check.
     */
    @Override
    protected void onFragmentFirstVisible() {
        super.onFragmentFirstVisible();
        // Only the exact value "Y" shows the power section. Any other value, or null, hides it.
        if ("Y".equals(detailTaskBean.getPoweroff())) {
            llShowPower.setVisibility(View.VISIBLE);
        } else {
            llShowPower.setVisibility(View.GONE);
        }

        initData();

    }

    /**
     * Clears all three sections and resets their counters before rebuilding them, so running it
     * again does not duplicate tiles.
     */
    private void initData() {
        llWorkTicket.removeAllViews();
        llSafe.removeAllViews();
        llPowerOff.removeAllViews();

        workTicketIndex = 0;
        workSafeIndex = 0;
        powerOffIndex = 0;
        if (null != data && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                TaskDataBean bean = data.get(i);

                // These defaults, with fileType 1, survive only if the JSON fails to parse. Valid
                // JSON that lacks "fileExtend" gives fileType 0 through optInt, and missing
                // strings become empty.
                String fileName = "";
                int fileType = 1;
                String localPath = "";
                String thumbUrl = "";
                String face = "";
                try {
                    JSONObject imgObj = new JSONObject(bean.getContent());
                    fileName = imgObj.optString("fileName");
                    fileType = imgObj.optInt("fileExtend");
                    localPath = imgObj.optString("localPath");
                    thumbUrl = imgObj.optString("thumbnail");
                    face = imgObj.optString("face");
                } catch (Exception e) {
                    LogUtil.e("Exception", e);
                }

                // The entry's own fileType picks the section. The fileType parsed from the content
                // picks how the image is shown and whether tapping it does anything.
                setWorkTicket(bean.getFileType(), bean.getFileStatus(), bean, fileType, fileName, localPath, thumbUrl, face);
            }
        }
    }

    /**
     * Builds one tile for an entry whose status is 0. Any other status returns before anything is
     * inflated.
     */
    private void setWorkTicket(int type, int fileStatus, TaskDataBean bean, int fileType, String fileName, String localPath, String thumbUrl, String face) {
        if (fileStatus != 0) {
            return;
        }
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_work, null);
        TextView tvTime = view.findViewById(R.id.tv_time);
        ImageView imgeTarget = view.findViewById(R.id.image_target);
        ImageView videoIcon = view.findViewById(R.id.video_icon);
        ImageView ivCommitted = view.findViewById(R.id.iv_committed);

        // Forces the thumbnail into a square of screenSize by screenSize, so four tiles fit across
        // one row.
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) imgeTarget.getLayoutParams());
        params.width = screenSize;
        params.height = screenSize;
        imgeTarget.setLayoutParams(params);

        tvTime.setText(DateUtil.formatMs2String(bean.getCreateTime(), "yyyy-MM-dd HH:mm"));

        int committed = bean.getCommitted();
        // The committed badge appears only for COMMITTED_TRUE. Any other value hides it.
        if (committed == TaskDataTable.COMMITTED_TRUE) {
            ivCommitted.setVisibility(View.VISIBLE);
        } else {
            ivCommitted.setVisibility(View.GONE);
        }

        showImage(imgeTarget, videoIcon, fileType, fileName, localPath, thumbUrl, face);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only picture tiles (content type 1) react to taps. A tile without a file name
                // opens PictureActivity with the whole bean. Otherwise the photo viewer opens at
                // the tapped image.
                if (fileType == 1) {
                    if (TextUtils.isEmpty(fileName)) {
                        Intent intent = new Intent(getActivity(), PictureActivity.class);
                        intent.putExtra("taskDataBean", bean);
                        getActivity().startActivity(intent);
                    } else {
                        ArrayList<String> imgUrlList = getImgUrlList();
                        if (imgUrlList != null && imgUrlList.size() > 0) {
                            int clickPos = 0;

                            // The tapped file is found by comparing the last "/" segment of its
                            // name with that of each URL in the list. If nothing matches, the
                            // viewer starts at index 0.
                            String[] name = fileName.split("/");
                            for (int i = 0; i < imgUrlList.size(); i++) {
                                String[] choose = imgUrlList.get(i).split("/");
                                String s = choose[choose.length - 1];
                                if (name[name.length - 1].equals(s)) {
                                    clickPos = i;
                                    break;
                                }
                            }

                            Intent intent = new Intent(v.getContext(), ViewPhotosActivity.class);
                            intent.putStringArrayListExtra("photos_list", imgUrlList);
                            intent.putExtra("photos_select_index", clickPos);
                            v.getContext().startActivity(intent);
                        }
                    }
                }
            }
        });

        // Types 1 and 2 go to the work-ticket and safety sections, and type 5 goes to power-off.
        // Types 3 and 4 build a tile that is never added. Any other type falls back to the
        // work-ticket section.
        switch (type) {
            case 1:
                llWorkTicket.addView(view, workTicketIndex);
                workTicketIndex++;
                break;
            case 2:
                llSafe.addView(view, workSafeIndex);
                workSafeIndex++;
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                llPowerOff.addView(view, powerOffIndex);
                powerOffIndex++;
                break;
            default:
                llWorkTicket.addView(view, workTicketIndex);
                workTicketIndex++;
                break;
        }
    }

    /**
     * Acts only for type 1. A "face" URL wins first, then an existing local file, then the remote
     * file name. For other types the image and the video icon are left as the layout defines them.
     */
    private void showImage(ImageView imageTarget, ImageView videoIcon, int fileType, String fileName, String localPath, String thumbUrl, String face) {
        if (fileType == 1) {
            videoIcon.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(face)) {
                Glide.with(getActivity()).load(UrlUtil.getFullUrlNew(face))
                        .placeholder(R.drawable.empty_photo)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .into(imageTarget);
            } else {
                if (CommonUtil.existFile(localPath)) {
                    // A local file loads a 20%-size preview first, and the full image replaces it
                    // when ready.
                    Glide.with(getActivity()).load(localPath)
                            .thumbnail(0.2f)
                            .placeholder(R.drawable.empty_photo)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .crossFade()
                            .into(imageTarget);
                } else {
                    Glide.with(getActivity()).load(UrlUtil.getFullUrlNew(fileName))
                            .placeholder(R.drawable.empty_photo)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .crossFade()
                            .into(imageTarget);
                }
            }
        }
    }

    /**
     * Collects viewer URLs in data order. It applies the same outer status-0 filter as
     * setWorkTicket, so list positions follow the shown tiles that have images. Entries whose
     * content fails to parse are skipped.
     */
    private ArrayList<String> getImgUrlList() {
        ArrayList<String> imgUrlList = new ArrayList<>();
        if (null == data || data.size() < 1) {
            return imgUrlList;
        }
        for (TaskDataBean taskDataBean : data) {
            if (taskDataBean.getFileStatus() != 0) {
                continue;
            }
            try {
                JSONObject imgObj = new JSONObject(taskDataBean.getContent());
                String fileName = imgObj.optString("fileName");
                int fileType = imgObj.optInt("fileExtend");
                // The JSON's own fileStatus is read with optInt, so a missing key counts as 0 and
                // still passes the check below.
                int fileStatus = imgObj.optInt("fileStatus");
                String face = imgObj.optString("face");
                // A face URL is taken regardless of fileExtend. Without one, only type-1 entries
                // with a non-empty file name are added.
                if (!TextUtils.isEmpty(face)) {
                    imgUrlList.add(UrlUtil.getFullUrlNew(face));
                } else {
                    if ((fileType == 1) && (!TextUtils.isEmpty(fileName)) && (fileStatus == 0)) {
                        imgUrlList.add(UrlUtil.getFullUrlNew(fileName));
                    }
                }
            } catch (Exception e) {
                LogUtil.e("Exception", e);
            }
        }
        return imgUrlList;
    }
}
