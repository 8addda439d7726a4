/*
 * Displays a notice's attachments as PDFs, opening the first one on launch and letting the user
 * pick others from a bottom popup. The notice arrives as a parcelable extra; onCreate reads it,
 * then runs initView, which binds the PDF view, before initData, which loads into it. loadPdf uses
 * the last URL path segment as a local file name under the download directory. It renders that
 * file directly if it exists, otherwise it downloads it first with a wait dialog. The toolbar
 * action button that opens the popup appears only when there is more than one attachment.
 */
package com.evtevia.jysoft.powermonitor.activity.message;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.message.MessagePopAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.bean.NoticeBean;
import com.evtevia.jysoft.powermonitor.bean.NoticeDetailBean;
import com.evtevia.jysoft.powermonitor.constant.Constants;
import com.evtevia.jysoft.powermonitor.util.AppFileDownUtils;
import com.evtevia.jysoft.powermonitor.util.DownLoadListener;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

import java.io.File;
import java.util.List;

public class NoticeDetailActivity extends BaseActivity implements View.OnClickListener, OnItemClickListener {

    /**
     * Read from the intent extra in onCreate; initView and showPop dereference it without a null
     * check.
     */
    private NoticeBean notice;
    private PDFView pdf;

    private View actionView;
    private TextView changeStatusBtn;
    private PopupWindow window;
    private MessagePopAdapter adapter;

    /**
     * Non-null only between the download start and its success or failure.
     */
    private ProgressDialog waitingDlg = null;

    public static void getInstance(Context context, NoticeBean notice) {
        Intent intent = new Intent(context, NoticeDetailActivity.class);
        // Stored under the key "notice", the same key onCreate reads back.
        intent.putExtra("notice", notice);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        // Must be read before initView, which uses the notice to decide the button's visibility.
        notice = getIntent().getParcelableExtra("notice");
        initView();
        initData();
    }

    private void initData() {
        // With no attachments nothing is loaded; initView has already shown the "no attachment"
        // toast.
        List<NoticeDetailBean> noticeDetails = notice.getNoticeDetails();
        if (noticeDetails != null && noticeDetails.size() > 0) {
            String url = noticeDetails.get(0).getViewUrl();
            loadPdf(UrlUtil.getNoticeUrl(url));
        }
    }

    /**
     * Used both for the first attachment and for popup picks; the file name taken from the URL is
     * the cache key, so e.g. ".../files/a.pdf" is stored as "a.pdf" in the download directory.
     */
    private void loadPdf(String url) {
        //文件保存名称
        String name = url.split("/")[url.split("/").length - 1];
        // 本地文件路径
        String pdfPath = Constants.DOWNLOAD_PDF + File.separator + name;
        // An existing file with the same name is reused as is, with no check that it matches the
        // URL.
        File file = new File(pdfPath);
        if (file.exists()) { // 已经下载
            pdf.fromFile(file)
                    .defaultPage(0) //设置默认显示第1页
                    .swipeHorizontal(false)
                    .enableSwipe(true)
                    .load();
        } else { //未下载
            // 下载PDF文件
            new AppFileDownUtils(url, name, new DownLoadListener() {
                @Override
                public void onDownLoadStart() {
                    // Wrapped in runOnUiThread so the dialog is created on the UI thread whichever
                    // thread the listener calls this from.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitingDlg = DialogHelper.getWaitDialog(NoticeDetailActivity.this, "正在加载数据，请稍候...");
                            waitingDlg.setCancelable(false);
                            waitingDlg.setCanceledOnTouchOutside(false);
                            waitingDlg.show();
                        }
                    });
                }

                @Override
                public void onDownLoadSuccess(File file) {
                    pdf.fromFile(file)
                            .defaultPage(0) //设置默认显示第1页
                            .swipeHorizontal(false)
                            .enableSwipe(true)
                            .load();
                    dismissWaitingDlg();
                }

                @Override
                public void onDownLoading(int rate) {

                }

                @Override
                public void onDownLoadFailed(String error) {
                    dismissWaitingDlg();
                    ToastUtil.showToast("附件获取失败");
                    // Clears whatever the view was showing, so a failed pick does not leave the
                    // previous PDF on screen.
                    pdf.recycle();
                    pdf.invalidate();
                }
            }).start();
        }
    }

    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("通知公告");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pdf = (PDFView) findViewById(R.id.pdf_detail);

        // Inflated without a parent; it is attached to the toolbar later as the menu item's action
        // view in onCreateOptionsMenu.
        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setTextColor(Color.parseColor("#ffffff"));
        changeStatusBtn.setBackgroundResource(0);
        // The button is shown only for two or more attachments; with exactly one it is hidden
        // silently, and with none a toast is shown as well.
        if (notice.getNoticeDetails() != null && notice.getNoticeDetails().size() > 1) {
            changeStatusBtn.setVisibility(View.VISIBLE);
            changeStatusBtn.setText("文件（" + notice.getNoticeDetails().size() + "）");
        } else {
            if (notice.getNoticeDetails() == null || notice.getNoticeDetails().size() <= 0) {
                ToastUtil.showToast("无附件");
            }
            changeStatusBtn.setVisibility(View.GONE);
        }
        changeStatusBtn.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title is empty because the action view supplies the visible label;
        // SHOW_AS_ACTION_ALWAYS keeps it out of the overflow menu.
        menu.add(1, 1, 1, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_status: //文件弹出框
                showPop();
                break;
        }
    }

    private void showPop() {
        // A second tap on the button closes an open popup instead of stacking another one.
        if (window != null && window.isShowing()) {
            window.dismiss();
        } else {
            // A new popup and adapter are built on every open, so onItemClick always reads from
            // the adapter of the popup currently shown.
            window = new PopupWindow(this);
            window.setFocusable(false); //设置点击弹出框外部无效
            View view = LayoutInflater.from(this).inflate(R.layout.layout_message_pop, null);
            TextView tvAnnexPop = (TextView) view.findViewById(R.id.tv_annex_pop);
            tvAnnexPop.setText("附件（" + notice.getNoticeDetails().size() + ")");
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
            rvPop.setLayoutManager(new LinearLayoutManager(this));
            adapter = new MessagePopAdapter(this);
            adapter.setData(notice.getNoticeDetails());
            adapter.setOnItemClickListener(this);
            rvPop.setAdapter(adapter);
            window.setContentView(view);
            // Semi-transparent black, alpha 176 of 255, so the PDF stays faintly visible behind
            // the list.
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(176, 0, 0, 0)));
            window.setAnimationStyle(R.style.bottom_dialog_animation);
            // Anchored to the bottom of ll_detail, matching the bottom slide animation style.
            window.showAtLocation((View) findViewById(R.id.ll_detail),
                    Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onItemClick(int position, View contentView) {
        // The position indexes the adapter built from getNoticeDetails(); the popup stays open
        // while the chosen file loads or downloads.
        NoticeDetailBean item = adapter.getItem(position);
        loadPdf(UrlUtil.getNoticeUrl(item.getViewUrl()));
    }

}
