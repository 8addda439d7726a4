/*
 * Shows the notices passed in through the arguments as a dialog that fills nine tenths of the
 * screen, and renders the current notice's first attachment as a PDF. getInstance stores the list,
 * onCreateView sizes the window and binds the views, and onViewCreated shows the first notice. The
 * left and right arrows then move the shared index through the list. Each notice opened by
 * onViewCreated or the left arrow goes through setRead, which counts it once, updates the unread
 * label and reports it to the server. The close button works only after every notice has been
 * counted, and attachments are cached on disk by file name.
 */
package com.evtevia.jysoft.powermonitor.fragment.message;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.message.MessagePopAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.NoticeBean;
import com.evtevia.jysoft.powermonitor.bean.NoticeDetailBean;
import com.evtevia.jysoft.powermonitor.constant.Constants;
import com.evtevia.jysoft.powermonitor.util.AppFileDownUtils;
import com.evtevia.jysoft.powermonitor.util.DownLoadListener;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageDialog extends DialogFragment implements View.OnClickListener, OnItemClickListener {

    /**
     * Tag under which the read-report requests are added to the app request queue.
     */
    private String TAG = getClass().getSimpleName();
    private TextView tvAnnex;
    private PDFView pdf;
    private ProgressDialog waitingDlg = null;
    private RelativeLayout rlMore;
    private PopupWindow window;
    private MessagePopAdapter adapter;
    private ArrayList<NoticeBean> noticeList;
    private TextView tvRead;
    /**
     * Position in noticeList of the notice on screen; it starts at 0, the notice onViewCreated
     * shows.
     */
    private int index = 0;
    /**
     * Number of distinct notices counted as opened; the unread label shows noticeList.size() -
     * readIndex.
     */
    private int readIndex = 0;
    /**
     * Notice numbers whose read report the server answered with status "0"; setRead returns at
     * once for these.
     */
    private List<String> readList = new ArrayList<>();
    /**
     * Notice numbers already counted into readIndex, so revisiting a notice never counts it twice,
     * including one whose report failed.
     */
    private List<String> countedList = new ArrayList<>();
    /**
     * Set by setRead once no notice is left unread; the menu button dismisses the dialog only
     * while this is true.
     */
    private boolean isClose = false;

    /**
     * Puts the list under the "notice" key, which onViewCreated reads back, so the list comes from
     * the arguments rather than from a field set on the instance.
     */
    public static MessageDialog getInstance(ArrayList<NoticeBean> notice) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("notice", notice);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflates against the dialog window's content view without attaching, then makes the
        // window background transparent so the layout's own background shows.
        Window window = getDialog().getWindow();
        View view = inflater.inflate(R.layout.layout_message_dialog, (ViewGroup) window.findViewById(android.R.id.content), false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager manager = window.getWindowManager();
        Display d = manager.getDefaultDisplay();
        WindowManager.LayoutParams p = window.getAttributes();
        // Integer division happens before the multiply, e.g. a height of 1925 gives 192 * 9 =
        // 1728.
        p.height = d.getHeight() / 10 * 9;
        p.width = d.getWidth() / 10 * 9;
        window.setAttributes(p);

        initView(view);

        return view;
    }

    private void initView(View view) {
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText("公告");

        TextView tvMenu = (TextView) view.findViewById(R.id.iv_menu);
        // Closes only once every notice has been counted as opened; before that it shows a toast
        // asking the user to read all notices first.
        tvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClose) {
                    dismiss();
                } else {
                    ToastUtil.showToast("请先阅读完所有的公告信息");
                }
            }
        });

        ImageView ivRight = (ImageView) view.findViewById(R.id.iv_right);
        ImageView ivLeft = (ImageView) view.findViewById(R.id.iv_left);
        ivRight.setOnClickListener(this);
        ivLeft.setOnClickListener(this);
        pdf = (PDFView) view.findViewById(R.id.pdf);

        tvRead = (TextView) view.findViewById(R.id.tv_read);
        tvAnnex = (TextView) view.findViewById(R.id.tv_annex);
        rlMore = (RelativeLayout) view.findViewById(R.id.rl_more);
        rlMore.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Expects a non-empty list, since get(0) is read with no size check.
        noticeList = getArguments().getParcelableArrayList("notice");
        NoticeBean noticeBean = noticeList.get(0);
        List<NoticeDetailBean> noticeDetails = noticeBean.getNoticeDetails();
        // With attachments, shows their count and loads the first, and shows the "more" row only
        // when there are at least two to choose from; with none, the PDF view is cleared.
        if (noticeDetails != null && noticeDetails.size() > 0) {
            tvAnnex.setText("附件（" + noticeDetails.size() + "）");
            loadPdf(UrlUtil.getNoticeUrl(noticeDetails.get(0).getViewUrl()));
            if (noticeDetails.size() > 1) {
                rlMore.setVisibility(View.VISIBLE);
            } else {
                rlMore.setVisibility(View.GONE);
            }
        } else {
            rlMore.setVisibility(View.GONE);
            tvAnnex.setText("无附件");
            pdf.recycle();
            pdf.invalidate();
            ToastUtil.showToast("无附件");
        }

        setRead(noticeBean);

    }

    /**
     * Counts the notice, refreshes the unread label and close flag, then reports the notice as
     * read to the server.
     */
    private void setRead(final NoticeBean noticeBean) {
        if (readList.contains(noticeBean.getNoticeNum())) {
            return;
        }
        // Example with 3 notices: opening the first gives readIndex 1 and "unread (2)"; after the
        // third, readIndex is 3, unread is 0 and isClose becomes true.
        if (!countedList.contains(noticeBean.getNoticeNum())) {
            countedList.add(noticeBean.getNoticeNum());
            readIndex++;
        }
        if (noticeList.size() - readIndex > 0) {
            isClose = false;
        } else {
            isClose = true;
        }
        tvRead.setText("未读（" + (noticeList.size() - readIndex) + "）");

        // Only a response with status "0" adds the notice to readList, so after a failed report a
        // later visit sends the report again without recounting the notice.
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("noticeNum", noticeBean.getNoticeNum());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_NOTICE_UPDATE,
                new VolleyJSONObjectListener(getActivity(), true) {
                    @Override
                    protected void fail() {
                        super.fail();
                    }

                    @Override
                    public void success(JSONObject response) {
                        LogUtil.d("从服务端获取最新工作任务成功");
                        if (response != null) {
                            String status = response.optString("status");
                            if ("0".equals(status)) {
                                readList.add(noticeBean.getNoticeNum());
                            }
                        }
                    }
                }, new VolleyStrErrorListener(getActivity(), true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    private void loadPdf(String url) {
        // The last path segment is the cache file name, e.g. ".../view/a.pdf" gives "a.pdf"; a url
        // with no "/" is used whole.
        String name = url.split("/")[url.split("/").length - 1];
        String pdfPath = Constants.DOWNLOAD_PDF + File.separator + name;
        File file = new File(pdfPath);
        // Reuses a file already in the PDF directory; otherwise it downloads with AppFileDownUtils
        // and loads the File handed to onDownLoadSuccess.
        if (file.exists()) {
            pdf.fromFile(file)
                    .defaultPage(0)
                    .swipeHorizontal(false)
                    .enableSwipe(true)
                    .load();
        } else {
            new AppFileDownUtils(url, name,
                    new DownLoadListener() {
                        @Override
                        public void onDownLoadStart() {
                            // Builds and shows the wait dialog inside runOnUiThread, so the dialog
                            // is created on the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在加载数据，请稍候...");
                                    waitingDlg.setCancelable(false);
                                    waitingDlg.setCanceledOnTouchOutside(false);
                                    waitingDlg.show();
                                }
                            });
                        }

                        @Override
                        public void onDownLoadSuccess(File file) {
                            pdf.fromFile(file)
                                    .defaultPage(0)
                                    .swipeHorizontal(false)
                                    .enableSwipe(true)
                                    .load();
                            dismissWaitingDlg();
                        }

                        @Override
                        public void onDownLoadFailed(String msg) {
                            // Clears the view so a PDF from an earlier notice does not stay on
                            // screen under the new notice.
                            dismissWaitingDlg();
                            ToastUtil.showToast("附件获取失败");
                            pdf.recycle();
                            pdf.invalidate();
                        }

                        @Override
                        public void onDownLoading(int progress) {

                        }
                    }).start();
        }
    }

    /**
     * Nulls the field after dismissing, so later calls do nothing.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Moves forward through the list, or shows a "no more" toast on the last notice; only
            // this direction calls setRead.
            case R.id.iv_left:
                if (index < noticeList.size() - 1) {
                    index++;
                    NoticeBean noticeUp = noticeList.get(index);
                    List<NoticeDetailBean> details = noticeUp.getNoticeDetails();
                    if (details != null && details.size() > 0) {
                        tvAnnex.setText("附件（" + details.size() + "）");
                        loadPdf(UrlUtil.getNoticeUrl(details.get(0).getViewUrl()));
                        if (details.size() > 1) {
                            rlMore.setVisibility(View.VISIBLE);
                        } else {
                            rlMore.setVisibility(View.GONE);
                        }
                    } else {
                        rlMore.setVisibility(View.GONE);
                        tvAnnex.setText("无附件");
                        pdf.recycle();
                        pdf.invalidate();
                        ToastUtil.showToast("无附件");
                    }

                    setRead(noticeUp);
                } else {
                    ToastUtil.showToast("暂无更多");
                }
                break;
            case R.id.iv_right:
                // Moves back, or shows a toast at index 0. It calls no setRead, because index only
                // rises by one from 0, so every earlier notice has already passed through setRead.
                if (index >= 1) {
                    index--;
                    NoticeBean noticeDown = noticeList.get(index);
                    List<NoticeDetailBean> details = noticeDown.getNoticeDetails();
                    if (details != null && details.size() > 0) {
                        tvAnnex.setText("附件（" + details.size() + "）");
                        loadPdf(UrlUtil.getNoticeUrl(details.get(0).getViewUrl()));
                        if (details.size() > 1) {
                            rlMore.setVisibility(View.VISIBLE);
                        } else {
                            rlMore.setVisibility(View.GONE);
                        }
                    } else {
                        rlMore.setVisibility(View.GONE);
                        tvAnnex.setText("无附件");
                        pdf.recycle();
                        pdf.invalidate();
                        ToastUtil.showToast("无附件");
                    }
                } else {
                    ToastUtil.showToast("暂无更多");
                }
                break;
            case R.id.rl_more:
                setPopWindow();
                break;
        }
    }

    /**
     * Builds a new popup on each tap; the field keeps the latest one so rl_less and onItemClick
     * can dismiss it.
     */
    private void setPopWindow() {
        window = new PopupWindow(getActivity());
        window.setFocusable(false);
        window.setBackgroundDrawable(new BitmapDrawable());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_message_pop, null);

        TextView tvAnnexPop = (TextView) view.findViewById(R.id.tv_annex_pop);
        tvAnnexPop.setText(tvAnnex.getText().toString());

        TextView tvMenuPop = (TextView) view.findViewById(R.id.tv_menu_pop);
        tvMenuPop.setText("关闭");

        View rlLess = view.findViewById(R.id.rl_less);
        rlLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });

        RecyclerView rvPop = (RecyclerView) view.findViewById(R.id.rv_pop);
        rvPop.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MessagePopAdapter(getActivity());
        // Lists the attachments of the notice at the current index; item taps go to onItemClick.
        adapter.setData(noticeList.get(index).getNoticeDetails());
        adapter.setOnItemClickListener(this);
        rvPop.setAdapter(adapter);
        window.setContentView(view);

        // Places the popup's top-left at rlMore's window position raised by its height, e.g.
        // rlMore at y 1500 and 120 high gives y 1380.
        int[] location = new int[2];
        rlMore.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];
        window.showAtLocation(rlMore, Gravity.NO_GRAVITY, x, y - rlMore.getHeight());
    }

    @Override
    public void onItemClick(int position, View contentView) {
        // Loads the chosen attachment in place; the attachment label and index stay unchanged.
        NoticeDetailBean item = adapter.getItem(position);
        window.dismiss();
        loadPdf(UrlUtil.getNoticeUrl(item.getViewUrl()));
    }
}
