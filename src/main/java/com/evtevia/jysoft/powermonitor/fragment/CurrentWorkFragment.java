/*
 * Shows the photos of one work task taken today, in three sections (work ticket, safety briefing,
 * power-off), and lets the user add, delete or re-identify them. The task id and the starting file
 * list come from the arguments. Each time the page becomes visible, initData rebuilds the rows
 * from the shared data list. New photos go through getServerTime and saveFile into the local
 * database, and two broadcasts are sent after the insert. The upload-result receiver and the
 * WorkStatusEvent handler call initFiles, which merges the local rows with the task's server file
 * list, keeps today's files and redraws.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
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
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.PictureActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.choosefile.ChooserManager;
import com.evtevia.jysoft.powermonitor.base.component.photoview.ViewPhotosActivity;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.bean.event.WorkMemberEvent;
import com.evtevia.jysoft.powermonitor.bean.event.WorkStatusEvent;
import com.evtevia.jysoft.powermonitor.component.ScrollFitViewPager;
import com.evtevia.jysoft.powermonitor.database.TaskDao;
import com.evtevia.jysoft.powermonitor.database.TaskDataTable;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskDao;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskTable;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.TimeUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The lint suppression allows the non-default constructor. The fragment handles clicks on the
 * three add buttons itself, and it receives album picks through the ChooserManager callback.
 */
@SuppressLint("ValidFragment")
public class CurrentWorkFragment extends LazyLoadFragment implements View.OnClickListener, ChooserManager.OnChooseCallBack {
    /**
     * Request code for the camera intent. onActivityResult matches on it to know that imgFile now
     * holds a new photo.
     */
    private static final int REQUEST_TAKE_PHOTO = 13;
    /**
     * Reads the task row, which carries the status, the poweroff flag, the workId and the server
     * file list. fileTaskDao reads and writes the per-file rows.
     */
    private WorkGroupTaskDao        taskDao     = new WorkGroupTaskDao(AppApplication.getContext());
    private TaskDao                 fileTaskDao = new TaskDao(AppApplication.getContext());
    private LinearLayout            llWorkTicket;
    private LinearLayout            llSafe;
    private TextView                tvWorkTicket;
    private TextView                tvWorkSafe;
    private WorkGroupTaskBean       taskBean;
    /**
     * Merged, sorted file list from the last initFiles run. It is written on that method's
     * background thread.
     */
    private List<TaskDataBean>      taskDatas;
    /**
     * Section code taken from the last add button tapped: 1 is ticket, 2 is safety, 5 is
     * power-off. saveFile stores it as file_type, so it must be set before the camera or album
     * flow returns.
     */
    private int                     workType         = 1;
    /**
     * Each counter equals the number of rows currently in its section. Rows are inserted at that
     * index, so they keep the order of data from top to bottom. initData resets the counters and
     * deleteFile decrements them.
     */
    private int                     workTicketIndex  = 0;
    private int                     workSafeIndex    = 0;
    private int                     powerOffIndex    = 0;
    /**
     * Side length of a thumbnail in pixels; onCreateView replaces the default. Example: on a 1080
     * px wide screen where 70dp is 210 px, (1080 - 210) / 4 = 217.
     */
    private int                     screenSize       = 240;
    private File                    imgFile;
    /**
     * The one waiting dialog shared by reUp, deleteFile and the upload flow. dismissWaitingDlg
     * nulls it, so a second dismiss does nothing.
     */
    private ProgressDialog waitingDlg = null;
    private MyBroadcastReceiver mMyBroadcastReceiver;
    /**
     * The files currently shown. It starts as the argument list, and initFiles and reUp clear and
     * refill it in place, so the same list instance stays referenced.
     */
    private List<TaskDataBean>      data;
    private String                  taskId;
    /**
     * Cached root view. Later onCreateView calls return it instead of inflating again, so the
     * arguments are read only once.
     */
    private View                    view;
    private LinearLayout            llPowerOff;
    private TextView                tvPowerOff;
    private View llShowPower;

    private ScrollFitViewPager mVp;
    private int mPosition;

    /**
     * Used when the system re-creates the fragment. mVp stays null then and is recovered from the
     * container in onCreateView.
     */
    public CurrentWorkFragment() {

    }

    public CurrentWorkFragment(ScrollFitViewPager viewPager, int position) {
        mVp = viewPager;
        mPosition = position;
    }

    /**
     * Packs the task id and file list into the arguments. The cast needs the passed list to be an
     * ArrayList at runtime. No "position" key is stored here, and Bundle.getInt returns 0 for a
     * missing key.
     */
    public static CurrentWorkFragment getInstance(String taskId, List<TaskDataBean> data) {
        Bundle        bundle = new Bundle();
        bundle.putString("taskId", taskId);
        bundle.putParcelableArrayList("data", (ArrayList<? extends Parcelable>) data);
        CurrentWorkFragment fragment = new CurrentWorkFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations are undone in onDestroy. The receiver gets the upload-result
        // broadcasts described in MyBroadcastReceiver.
        EventBus.getDefault().register(this);
        IntentFilter intentFilter = new IntentFilter("com.evtevia.jysoft.powermonitor.pic.committed");
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        getActivity().registerReceiver(mMyBroadcastReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_current_work, container, false);
            Bundle        bundle = getArguments();
            taskId = bundle.getString("taskId");
            data = bundle.getParcelableArrayList("data");
            // The task row is read synchronously on the main thread. Its status and poweroff flag
            // drive button and section visibility.
            taskBean = taskDao.getTaskById(taskId);
            initView(view);
            int screenWidth = AndroidUtil.getDeviceSize(getActivity()).x;
            // Four thumbnails per row after 70dp of margins; see the worked example on screenSize.
            screenSize = (screenWidth - AndroidUtil.dp2px(getActivity(),70)) / 4;
            // Album results arrive through onChoosed only while this callback is registered on the
            // shared ChooserManager.
            ChooserManager.getInstance(getActivity()).addOnChooseCallBack(this);

            // A page that the system re-created (after a rotation) takes the pager from its
            // container and the position from its arguments.
            if (mVp == null && container instanceof ScrollFitViewPager) {
                mVp = (ScrollFitViewPager) container;
                mPosition = bundle.getInt("position");
            }
            if (mVp != null) {
                // Registers this page's view with the pager under its position.
                mVp.setObjectForPosition(view, mPosition);
            }
        }
        return view;
    }

    /**
     * Binds the three section containers and their add buttons, plus the power section wrapper
     * that is hidden unless the task has the poweroff flag.
     */
    private void initView(View view) {
        llWorkTicket = view.findViewById(R.id.ll_work_ticket);
        llSafe = view.findViewById(R.id.ll_safe);
        tvWorkTicket = view.findViewById(R.id.tv_work_ticket);
        tvWorkSafe = view.findViewById(R.id.tv_work_safe);
        tvWorkTicket.setOnClickListener(this);
        tvWorkSafe.setOnClickListener(this);
        llShowPower = view.findViewById(R.id.ll_show_power);
        llPowerOff = view.findViewById(R.id.ll_power_off);
        tvPowerOff = view.findViewById(R.id.tv_power_off);
        tvPowerOff.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

    }

    @Override
    protected void onFragmentFirstVisible() {
        super.onFragmentFirstVisible();

    }

    /**
     * Runs on every change to visible. It re-applies the add-button visibility from the task
     * status, shows the power section only when poweroff is "Y" (null-safe via the literal's
     * equals), then rebuilds all rows from data without touching the database.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        if(isVisible) {
            if (taskBean.getStatus() == WorkGroupTaskTable.STATUS_BEGIN) {
                tvWorkTicket.setVisibility(View.VISIBLE);
                tvWorkSafe.setVisibility(View.VISIBLE);
                tvPowerOff.setVisibility(View.VISIBLE);
            } else {
                tvWorkTicket.setVisibility(View.GONE);
                tvWorkSafe.setVisibility(View.GONE);
                tvPowerOff.setVisibility(View.GONE);
            }
            if ("Y".equals(taskBean.getPoweroff())) {
                llShowPower.setVisibility(View.VISIBLE);
            } else {
                llShowPower.setVisibility(View.GONE);
            }
            initData();
        }
    }

    /**
     * Clears every section and resets the insert counters before drawing, so repeated calls never
     * duplicate rows. Each bean's content is parsed as JSON; if parsing fails, the defaults below
     * are kept and the row is still passed on.
     */
    private void initData() {
        llWorkTicket.removeAllViews();
        llSafe.removeAllViews();
        llPowerOff.removeAllViews();
        workTicketIndex = 0;
        workSafeIndex = 0;
        powerOffIndex = 0;
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                final TaskDataBean bean = data.get(i);
                String fileName = "";
                // optInt returns 0 when "fileExtend" is absent. showImage and the click handler
                // act only on 1, so such a row gets no image and no click action.
                int fileType = 1;
                String thumbUrl = "";
                String localPath = "";
                String face = "";
                try {
                    final JSONObject imgObj = new JSONObject(bean.getContent());
                    fileName = imgObj.optString("fileName");
                    fileType = imgObj.optInt("fileExtend");
                    localPath = imgObj.optString("localPath");
                    thumbUrl = imgObj.optString("thumbnail");
                    face = imgObj.optString("face");
                } catch (Exception e) {
                    LogUtil.e("Exception", e);
                }
                setWorkTicket(bean.getFileStatus(),bean.getFileType(),bean,fileType,fileName,localPath,thumbUrl,face, bean.getId());
            }
        }
    }

    /**
     * 工作记录
     */

    private void setWorkTicket(int fileStatus, int type, final TaskDataBean bean, final int fileType, final String fileName, final String localPath, final String thumbUrl, String face, final String id){
        // Only rows whose fileStatus is 0 and that are committed get a view. Any other row is
        // skipped without touching the counters.
        if(fileStatus == 0 && bean.getCommitted() == TaskDataTable.COMMITTED_TRUE) {
            View view;
            // Safety rows (type 2) use a layout with two extra actions: view the original, and
            // re-run identification through reUp.
            if (type == 2) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_work_safe, null);
                View tv_origin = view.findViewById(R.id.tv_origin);
                tv_origin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the photo viewer on a single-item list holding the full URL of
                        // fileName, starting at index 0.
                        ArrayList<String> imgUrlList = new ArrayList<>();
                        imgUrlList.add(UrlUtil.getFullUrlNew(fileName));
                        Intent intent = new Intent(v.getContext(), ViewPhotosActivity.class);
                        intent.putStringArrayListExtra("photos_list", imgUrlList);
                        intent.putExtra("photos_select_index", 0);
                        v.getContext().startActivity(intent);
                    }
                });
                View tv_reUp = view.findViewById(R.id.tv_reUp);
                tv_reUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        reUp(fileName);
                    }
                });
                // The two extra actions are offered only while the task is in STATUS_BEGIN,
                // matching the add buttons.
                if (taskBean.getStatus() == WorkGroupTaskTable.STATUS_BEGIN) {
                    tv_origin.setVisibility(View.VISIBLE);
                    tv_reUp.setVisibility(View.VISIBLE);
                } else {
                    tv_origin.setVisibility(View.GONE);
                    tv_reUp.setVisibility(View.GONE);
                }
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_work, null);
            }
            TextView  tvTime      = (TextView) view.findViewById(R.id.tv_time);
            ImageView imgeTarget  = (ImageView) view.findViewById(R.id.image_target);
            ImageView videoIcon  = (ImageView) view.findViewById(R.id.video_icon);
            ImageView ivCommitted = (ImageView) view.findViewById(R.id.iv_committed);

            // The cast requires the image's parent in both item layouts to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgeTarget.getLayoutParams();
            params.width = screenSize;
            params.height = screenSize;
            imgeTarget.setLayoutParams(params);

            tvTime.setText(DateUtil.formatMs2String(bean.getCreateTime(), "yyyy-MM-dd HH:mm"));
            if(bean.getCommitted() == TaskDataTable.COMMITTED_TRUE) {
                ivCommitted.setVisibility(View.VISIBLE);
            } else {
                ivCommitted.setVisibility(View.GONE);
            }

            showImage(imgeTarget, videoIcon, fileType, fileName, localPath, thumbUrl, face, id);

            // Deletion is offered only when the safety add button is visible, which
            // onFragmentVisibleChange and onEvent tie to STATUS_BEGIN. Returning true consumes the
            // long press so the click handler does not also run.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(tvWorkSafe.getVisibility() == View.VISIBLE) {
                        DialogHelper.getConfirmDialog(getActivity(), "确认删除该图片?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteFile(fileName, type, v, id);
                            }
                        }).show();
                    }
                    return true;
                }
            });

            // Only images (fileType 1) respond. A row with no server fileName opens
            // PictureActivity with the bean itself. Otherwise the gallery opens over every image
            // from getImgUrlList.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fileType == 1) {
                        if (TextUtils.isEmpty(fileName)) {
                            Intent i = new Intent(getActivity(), PictureActivity.class);
                            i.putExtra("taskDataBean", bean);
                            getActivity().startActivity(i);
                        } else {
                            ArrayList<String> imgUrlList = getImgUrlList();
                            if (imgUrlList != null && imgUrlList.size() > 0) {
                                int clickPos = 0;
                                // The clicked image is found by comparing last path segments.
                                // Example: fileName "a/b/x.jpg" matches a list entry ".../x.jpg"
                                // at index 3, so the viewer opens at 3. If nothing matches, for
                                // instance when the entry came from a face URL, it opens at 0.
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
            // Types 1, 2 and 5 go to their sections, and any unknown type goes to the ticket
            // section. For types 3 and 4 the row is built but not added anywhere.
            switch (type) {
                case 1:
                    llWorkTicket.addView(view, workTicketIndex);
                    workTicketIndex++;
                    break;
                case 2:
                    llSafe.addView(view,workSafeIndex);
                    workSafeIndex++;
                    break;
                case 3:
                    break;
                case 4:
                    break;
                case 5:
                    llPowerOff.addView(view,powerOffIndex);
                    powerOffIndex++;
                    break;
                default:
                    llWorkTicket.addView(view, workTicketIndex);
                    workTicketIndex++;
                    break;
            }
        }
    }

    /**
     * Asks the identification service to process fileName for this task's workId. On success it
     * posts the returned inspectFaces in a WorkMemberEvent, replaces data with today's files from
     * the response, and posts WorkStatusEvent, which this fragment's onEvent also receives. The
     * waiting dialog is closed on success, failure and error alike.
     */
    private void reUp(String fileName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("fileName", fileName);
        params.put("workId", taskBean.getWorkId());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_FILE_REIDENTIFICATION,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        if (response != null) {
                            JSONObject object = response.optJSONObject("response");
                            if (object != null) {
                                JSONObject work = object.optJSONObject("work");
                                if (work != null) {
                                    ToastUtil.showToast("上传成功");
                                    EventBus.getDefault().post(new WorkMemberEvent(work.optString("inspectFaces")));
                                    List<TaskDataBean> serverFiles = AppHelper.parseTaskFiles(work.optString("files"));
                                    if(serverFiles != null && serverFiles.size() > 0) {
                                        // data is replaced only when the response holds at least
                                        // one file; an empty or missing list leaves the current
                                        // rows in place.
                                        data.clear();
                                        for (int i = 0; i < serverFiles.size(); i++) {
                                            // Keeps only files created on the same day as now,
                                            // like the today filter in initFiles.
                                            if (TimeUtils.isSameDay(serverFiles.get(i).getCreateTime(), TimeUtils.getCurrentLongDay())) {
                                                data.add(serverFiles.get(i));
                                            }
                                        }
                                        EventBus.getDefault().post(new WorkStatusEvent(1));
                                    }
                                }
                            }
                        }

                    }
                }, new VolleyStrErrorListener(getActivity(), true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        // The dialog is shown right after enqueueing. Volley delivers responses on the main thread
        // after this method returns, so the callbacks find waitingDlg set.
        waitingDlg = DialogHelper.getWaitDialog(getActivity(),
                "正在重新上传，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * Asks the server to delete fileName. On success it removes the row view v from the section
     * chosen by the same type mapping as setWorkTicket, deletes the local row by id, and removes
     * the first bean with that id from data. On failure nothing is changed.
     */
    private void deleteFile(String fileName, int type, View v, String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("fileName", fileName);
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_DEL_WORK_FILE,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        switch (type) {
                            case 1:
                                llWorkTicket.removeView(v);
                                // Keeping the counter equal to the section's child count keeps the
                                // next addView index in range.
                                workTicketIndex--;
                                break;
                            case 2:
                                llSafe.removeView(v);
                                workSafeIndex--;
                                break;
                            case 3:
                                break;
                            case 4:
                                break;
                            case 5:
                                    llPowerOff.removeView(v);
                                    powerOffIndex--;
                                    break;
                            default:
                                llWorkTicket.removeView(v);
                                workTicketIndex--;
                                break;
                        }
                        // The local row is removed by id; the server copy was removed by the
                        // request that just succeeded.
                        fileTaskDao.deleteTaskData(id);
                        if (data != null) {
                            for (int i = 0; i < data.size(); i++) {
                                if (TextUtils.equals(id, data.get(i).getId())) {
                                    data.remove(i);
                                    break;
                                }
                            }
                        }
                        ToastUtil.showToast("删除成功");
                    }
                }, new VolleyStrErrorListener(getActivity(), true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        waitingDlg = DialogHelper.getWaitDialog(getActivity(),
                "正在删除，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * Draws only images (fileType 1), taking the first source available: the face URL, then the
     * local file if it still exists, then the server fileName. Memory and disk caching are off, so
     * an image replaced on the server is fetched again. The local file uses a 0.2 thumbnail to
     * decode faster.
     */
    private void showImage(ImageView imageTarget, ImageView videoIcon, int fileType, String fileName, String localPath, String thumbUrl, String face, String id) {
        if (fileType == 1) {
            videoIcon.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(face)){
                Glide.with(getActivity()).load(UrlUtil.getFullUrlNew(face))
                        .placeholder(R.drawable.empty_photo)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageTarget);
            }else {
                if (CommonUtil.existFile(localPath)) {
                    Glide.with(getActivity()).load(localPath)
                            .thumbnail(0.2f)
                            .placeholder(R.drawable.empty_photo)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imageTarget);
                } else {
                    Glide.with(getActivity()).load(UrlUtil.getFullUrlNew(fileName))
                            .placeholder(R.drawable.empty_photo)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imageTarget);
                }
            }

        }
    }

    /**
     * Builds the gallery list in data order from every bean with fileStatus 0, in all sections and
     * without a committed check. A face URL is preferred. Otherwise the fileName URL is used when
     * the JSON says image, has a name, and has fileStatus 0 (optInt gives 0 when that key is
     * absent).
     */
    private ArrayList<String> getImgUrlList() {
        ArrayList<String> imgUrlList = new ArrayList<>();
        if (data != null && data.size() > 0) {
            for (TaskDataBean taskDataBean : data) {
                if (taskDataBean.getFileStatus() == 0) {
                    try {
                        JSONObject imgObj = new JSONObject(taskDataBean.getContent());
                        String fileName = imgObj.optString("fileName");
                        int fileType = imgObj.optInt("fileExtend");
                        int fileStatus = imgObj.optInt("fileStatus");
                        String face = imgObj.optString("face");
                        if(!TextUtils.isEmpty(face)){
                            imgUrlList.add(UrlUtil.getFullUrlNew(face));
                        }else {
                            if (fileType == 1 && !TextUtils.isEmpty(fileName) && fileStatus == 0) {
                                imgUrlList.add(UrlUtil.getFullUrlNew(fileName));
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e("Exception", e);
                    }
                }
            }
        }
        return imgUrlList;
    }


    @Override
    public void onDestroy() {
        // Undoes the registrations from onCreate and onCreateView and closes any open waiting
        // dialog.
        getActivity().unregisterReceiver(mMyBroadcastReceiver);
        dismissWaitingDlg();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ChooserManager.getInstance(getActivity()).removeOnChooseCallBack(this);
    }

    /**
     * Reloads the task row and updates the add buttons at once. The rows are redrawn later, when
     * initFiles posts back to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WorkStatusEvent event){
        taskBean = taskDao.getTaskById(taskId);
        initFiles();
        if (taskBean.getStatus() == WorkGroupTaskTable.STATUS_BEGIN) {
            tvWorkTicket.setVisibility(View.VISIBLE);
            tvWorkSafe.setVisibility(View.VISIBLE);
            tvPowerOff.setVisibility(View.VISIBLE);
        } else {
            tvWorkTicket.setVisibility(View.GONE);
            tvWorkSafe.setVisibility(View.GONE);
            tvPowerOff.setVisibility(View.GONE);
        }
    }

    /**
     * Each button id sets the section code in workType before the source dialog opens, so the
     * photo chosen next is saved into that section.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_finish:
                workType = 4;
                showUpDialog("准备上传【收工完工】图片");
                break;
            case R.id.tv_power_off:
                workType = 5;
                showUpDialog("准备上传【接地线、接地刀闸、验电】图片");
                break;
            case R.id.tv_work_safe:
                workType = 2;
                showUpDialog("准备上传【安全交底】图片");
                break;
            case R.id.tv_work_ticket:
                workType = 1;
                showUpDialog("准备上传【工作票】图片");
                break;
            case R.id.tv_working:
                workType = 3;
                showUpDialog("准备上传【工作中】图片");
                break;
            default:
                break;
        }
    }

    /**
     * Offers camera or album. The camera path goes through camera(). The album path starts the
     * chooser with request code 211, and the result comes back through onChoosed, which matches
     * that same code.
     */
    private void showUpDialog(String title) {
        AlertDialog.Builder nickDlgBuilder = DialogHelper.getDialog(getActivity());
        LayoutInflater      inflater       = getActivity().getLayoutInflater();
        View                inputView      = inflater.inflate(R.layout.layout_dialog_upload, null);
        TextView            tvTitle        = inputView.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvAlbum  = inputView.findViewById(R.id.tv_album);
        TextView tvCamera = inputView.findViewById(R.id.tv_camera);
        TextView tvCancel = inputView.findViewById(R.id.tv_cancel);
        nickDlgBuilder.setView(inputView);
        final AlertDialog dialog = nickDlgBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                camera();
            }
        });
        tvAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ChooserManager.getInstance(getActivity()).startForChooseImageActivity(211);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Proceeds only if the storage check passes. The target file is kept in imgFile because the
     * camera writes to EXTRA_OUTPUT and returns no path.
     */
    private void camera() {
        if (CommonUtil.checkAndTipExStorage(getActivity())) {
            imgFile = CommonUtil.createTakePhotoFile();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than cancelled counts as a photo taken. The saving starts before the
        // waiting dialog is shown; the dialog is closed later by the upload-result receiver.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    //创建文件
                    getServerTime(null, imgFile.getAbsolutePath());
                    initDialog();
                    break;
            }
        }
    }

    private void initDialog() {
        waitingDlg = DialogHelper.getWaitDialog(getActivity(),
                "正在上传图片，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * Safe to call repeatedly; it nulls the field after the first dismiss.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * Only request code 211 is handled. A null or empty selection is ignored, and no dialog is
     * opened for it.
     */
    @Override
    public void onChoosed(final int requestCode, final ArrayList<String> paths) {
        if (paths != null && paths.size() != 0) {
            switch (requestCode) {
                case 211:
                    //创建文件
                    getServerTime(paths, null);
                    initDialog();
                    break;
            }
        }
    }

    /**
     * Exactly one of paths or path is expected to be non-null, and path wins when both are set. On
     * success each file is saved with the server's serverTime (optLong gives 0 when absent). On
     * fail or a network error each is saved with 0, so the photo is still recorded with device
     * time.
     */
    private void getServerTime(final ArrayList<String> paths, final String path) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_SERVER_TIME,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        if(path != null) {
                            saveFile(path,1,0);
                        } else {
                            for (String filePath : paths) {
                                saveFile(filePath,1,0);
                            }
                        }
                    }

                    @Override
                    public void success(JSONObject response) {
                        if (response != null) {
                            JSONObject object = response.optJSONObject("response");
                            if (object != null) {
                                long serverTime = object.optLong("serverTime");
                                if(path != null) {
                                    saveFile(path,1,serverTime);
                                } else {
                                    for (String filePath : paths) {
                                        saveFile(filePath,1,serverTime);
                                    }
                                }
                            }
                        }
                    }
                }, new VolleyStrErrorListener(getActivity(), true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                if(path != null) {
                    saveFile(path,1,0);
                } else {
                    for (String filePath : paths) {
                        saveFile(filePath,1,0);
                    }
                }
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    /**
     * Runs off the main thread. Local rows keyed by id are merged with the task's server file
     * list, with server entries overwriting local ones of the same id. The merged list is sorted,
     * grouped by formatted creation date, and then on the UI thread data is replaced with today's
     * group and redrawn.
     */
    private void initFiles(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, TaskDataBean> locTaskDatas = fileTaskDao.queryTaskDatas(taskBean.getWorkId(), TaskDataTable.TYPE_MEDIA, TaskDataTable.CATEGORY_WORK);
                if(locTaskDatas == null) {
                    locTaskDatas = new HashMap<>();
                }
                List<TaskDataBean> serverFiles = AppHelper.parseTaskFiles(taskBean.getFiles());
                if(serverFiles != null && serverFiles.size() > 0){
                    for (TaskDataBean serverBean : serverFiles){
                        locTaskDatas.put(serverBean.getId(), serverBean);
                    }
                }
                taskDatas = new ArrayList<>(locTaskDatas.values());
                // Relies on TaskDataBean's natural ordering. The grouping below assumes beans of
                // the same date sit next to each other after sorting.
                Collections.sort(taskDatas);
                final Map<String, List<TaskDataBean>> map = new HashMap<>();
                String date = "";
                List<TaskDataBean> collect = null;
                for (TaskDataBean bean :
                        taskDatas) {
                    // Starts a new group whenever the date string changes. Example: dates D1, D1,
                    // D2 give {D1: [first, second], D2: [third]}.
                    if(!date.equals(TimeUtils.format(bean.getCreateTime()))){
                        date = TimeUtils.format(bean.getCreateTime());
                        collect = new ArrayList<>();
                        collect.add(bean);
                        map.put(date, collect);
                    } else {
                        collect.add(bean);
                        map.put(date, collect);
                    }
                }
                // The page may have closed (or the phone turned) while the files were read.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // data is always cleared. If no file has today's date, every section ends
                        // up empty.
                        data.clear();
                        if(map != null && map.size() > 0){
                            if(map.get(TimeUtils.getCurrentDay()) !=null ) {
                                data.addAll(map.get(TimeUtils.getCurrentDay()));
                            }
                        }
                        initData();
                    }
                });
            }
        }).start();
    }

    /**
     * Inserts one uncommitted media row: a fresh UUID id, the task's workId, content JSON holding
     * localPath and fileExtend, and file_type from workType. time_type is 1 when a server time was
     * supplied and 0 when the device clock was used. The two broadcasts are sent after the insert,
     * so any receiver can already read the new row.
     */
    private void saveFile(String filePath, int fileType, long serverTime) {
        List<ContentValues> values = new ArrayList<>();
        JSONObject fileObj = new JSONObject();
        try {
            fileObj.put("localPath", filePath);
            fileObj.put("fileExtend", fileType);
        } catch (Exception e) {
            LogUtil.e("",e);
        }
        ContentValues value = new ContentValues();
        value.put("id", CommonUtil.getUUID());
        value.put("create_time", System.currentTimeMillis());
        value.put("committed", TaskDataTable.COMMITTED_FALSE);
        value.put("task_id", taskBean.getWorkId());
        value.put("type", TaskDataTable.TYPE_MEDIA);
        value.put("category", TaskDataTable.CATEGORY_WORK);
        value.put("content", fileObj.toString());
        value.put("file_type", workType);
        if(serverTime == 0){
            value.put("upload_time",System.currentTimeMillis());
            value.put("time_type", 0);
        } else {
            value.put("upload_time",serverTime);
            value.put("time_type", 1);
        }
        values.add(value);
        fileTaskDao.addTaskDatas(values);
        getActivity().sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.submit.file"));
        getActivity().sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.upload.worker.location"));
    }

    /**
     * Handles the "type" extra of the upload-result broadcast. 0, also used when the extra is
     * missing, reports failure. 1 reloads and reports success. 2 names a failed file and leaves
     * the dialog open. 3 reloads quietly. 4 shows a poor-network notice. The cases that end the
     * wait (0, 1 and 4) close the waiting dialog.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            switch (type) {
                case 0:
                    ToastUtil.showToast("上传失败，请重新上传！");
                    dismissWaitingDlg();
                    break;
                case 1:
                    initFiles();
                    ToastUtil.showToast("上传成功！");
                    dismissWaitingDlg();
                    break;
                case 2:
                    String fileName = intent.getStringExtra("fileName");
                    ToastUtil.showToast(fileName + "上传失败，请重新上传！");
                    break;
                case 3:
                    initFiles();
                    break;
                case 4:
                    DialogHelper.getMessageDialog(getActivity(),"当前网络环境不好，无法完成上传，请到网络好的环境中打开APP，自动完成上传。",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    dismissWaitingDlg();
                    break;
                default:
                    break;
            }
        }
    }
}
