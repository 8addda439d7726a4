/*
 * Lets a job foreman assign a worker to one work item. getInstance passes the work id and name;
 * the name goes to a DistributionListFragment, which holds the current choice, and the id stays
 * here for the update call. Three exits read the fragment's selected UserBean: the toolbar up
 * arrow, the back key and the menu's confirm button. When a user is selected, each exit asks for
 * confirmation before changeWork posts the work id, worker uid and token. A successful save posts
 * a WorkerEvent on EventBus and closes the screen.
 */
package com.evtevia.jysoft.powermonitor.activity.jobForeman;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.UserBean;
import com.evtevia.jysoft.powermonitor.bean.event.WorkerEvent;
import com.evtevia.jysoft.powermonitor.fragment.jobForeman.DistributionListFragment;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DistributionListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate to either the new instance or the one restored into R.id.contain. All three
     * exit paths read the selection from it.
     */
    private DistributionListFragment fragment;
    /**
     * Used only as the workId parameter in changeWork; it is never passed to the fragment.
     */
    private String workId;
    private String workName;
    private Toolbar toolbar;
    private TextView changeStatusBtn;
    /**
     * Inflated in initView and installed as the menu item's action view in onCreateOptionsMenu.
     * initView must therefore have run before the options menu is built.
     */
    private View actionView;
    private ProgressDialog waitingDlg = null;

    public static void getInstance(Context context,String workId,String workName) {
        Intent intent = new Intent(context, DistributionListActivity.class);
        intent.putExtra("workId", workId);
        intent.putExtra("workName", workName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribution_list);
        getIntentData();
        initView();
        if (savedInstanceState == null) {
            // Only workName reaches the fragment.
            fragment = DistributionListFragment.getInstance(workName);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contain, fragment)
                    .commit();
        } else {
            // On recreation the existing fragment is looked up by its container instead of
            // creating another. This keeps the field pointing at the fragment actually on screen.
            fragment = (DistributionListFragment) getSupportFragmentManager().findFragmentById(R.id.contain);
        }
    }

    private void getIntentData() {
        workId = getIntent().getStringExtra("workId");
        workName = getIntent().getStringExtra("workName");
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("分配任务");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up arrow: with a selection, pressing cancel in the dialog still leaves the screen
        // (dismiss, then finish). Without a selection it simply finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UserBean data = fragment.getData();
                if (data != null) {
                    DialogHelper.getConfirmDialog
                            (DistributionListActivity.this, "工作负责人指派为:" + data.getRealName() + ",是否保存？", "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    changeWork(data);
                                }
                            }, "取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
                } else {
                    finish();
                }
            }
        });
        // A null parent means the view is not attached here; the options menu places it in the
        // toolbar later.
        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setVisibility(View.VISIBLE);
        changeStatusBtn.setText("确定");
        changeStatusBtn.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group, id and order are all 1 and the title is empty, so the item shows only as the
        // inflated button.
        menu.add(1, 1, 1, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_status:
                // Unlike the up arrow and the back key, cancelling here keeps the screen open. A
                // missing selection shows a toast instead of leaving.
                final UserBean data = fragment.getData();
                if (data != null) {
                    DialogHelper.getConfirmDialog
                            (DistributionListActivity.this, "工作负责人指派为:" + data.getRealName() + ",是否保存？", "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    changeWork(data);
                                }
                            }, "取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    ToastUtil.showToast("请先选择负责人");
                }
                break;
        }
    }

    /**
     * Queues the assignment request first, then shows a wait dialog the user cannot cancel. Each
     * callback path closes that dialog.
     */
    private void changeWork(final UserBean data) {
        String url = Constants.SERVICE_UPDATE_WORK_WORKER;
        Map<String, String> map = new HashMap<>();
        map.put("workId", workId);
        map.put("workerId", data.getUid());
        map.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(url, new VolleyJSONObjectListener(this, true) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(JSONObject response) {
                LogUtil.d("从服务端获取上一页用户列表成功");
                dismissWaitingDlg();
                String status = response.optString("status");
                String message = response.optString("message");
                // A status of "0" counts as success: WorkerEvent(1) goes to EventBus subscribers,
                // then the screen closes. Any other status shows the server's message and keeps
                // the screen open.
                if ("0".equals(status)) {
                    EventBus.getDefault().post(new WorkerEvent(1));
                    finish();
                    ToastUtil.showToast("修改成功");
                } else {
                    ToastUtil.showToast(message);
                }
            }
        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, map);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * Uses the same confirmation as the up arrow. Without a selection, the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        final UserBean data = fragment.getData();
        if (data != null) {
            DialogHelper.getConfirmDialog
                    (DistributionListActivity.this, "工作负责人指派为:" + data.getRealName() + ",是否保存？", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            changeWork(data);
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The null check plus the reset lets more than one callback path call this safely.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }
}
