/*
 * Shows a read-only view of one supervision task, passed in as the Serializable extra
 * "inspectTaskBean". onCreate stores the bean in taskBean before initView and initData run,
 * because the info-area click handler and all of initData read it; with no bean the screen logs
 * and closes itself. initData fills the text fields, starts initFiles to parse and sort the
 * attachment list on a worker thread and hand it to the grid on the UI thread, then calls initTask
 * to set and lock the star rating, the two text fields and the five field ratings. Tapping the
 * info area opens WorkDetailActivity for the task's workId.
 */
package com.evtevia.jysoft.powermonitor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.ImageGridAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.AppraiseBean;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;

import java.util.Collections;
import java.util.List;

public class InspectTaskDetailActivity extends BaseActivity {
    private TextView placeNameTv;
    private TextView workNoTv;
    private TextView workerNameTv;
    private TextView orgNameTv;
    private TextView workerContentTv;
    private TextView tvLocation;
    private RatingBar starRatingBar;
    private AppCompatEditText peccancyEdit;
    private AppCompatEditText praiseEdit;
    private ScrollView scrollView;
    private GridView filesGridView;
    /**
     * rbField1 to rbField5 take the stars of appraisals whose supervision type is "01" to "05" in
     * that order; see initTask.
     */
    private RatingBar rbField1;
    private RatingBar rbField2;
    private RatingBar rbField3;
    private RatingBar rbField4;
    private RatingBar rbField5;

    private ImageGridAdapter imageGridAdapter;
    /**
     * Written by the worker thread in initFiles and read only inside the runOnUiThread block that
     * thread posts afterwards.
     */
    private List<TaskDataBean> taskDatas = null;

    private SupervisionTaskBean taskBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feild_inspect);
        // Read before initView and initData, since both the click listener set in initView and
        // everything in initData depend on taskBean.
        taskBean = (SupervisionTaskBean) getIntent().getSerializableExtra("inspectTaskBean");
        initView();
        initData();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initView() {
        placeNameTv = (TextView) findViewById(R.id.tv_place_name);
        workNoTv = (TextView) findViewById(R.id.tv_work_no);
        workerNameTv = (TextView) findViewById(R.id.tv_charge_name);
        orgNameTv = (TextView) findViewById(R.id.tv_org_name);
        workerContentTv = (TextView) findViewById(R.id.tv_address);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        starRatingBar = (RatingBar) findViewById(R.id.star_bar);
        peccancyEdit = (AppCompatEditText) findViewById(R.id.peccancy_edit);
        praiseEdit = (AppCompatEditText) findViewById(R.id.praise_edit);
        filesGridView = (GridView) findViewById(R.id.files_grid);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        rbField1 = (RatingBar) findViewById(R.id.rb_field_1);
        rbField2 = (RatingBar) findViewById(R.id.rb_field_2);
        rbField3 = (RatingBar) findViewById(R.id.rb_field_3);
        rbField4 = (RatingBar) findViewById(R.id.rb_field_4);
        rbField5 = (RatingBar) findViewById(R.id.rb_field_5);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tapping the info area opens the work detail screen for this task, keyed by workId; the
        // null check only matters if the bean was missing, in which case initData has already
        // called finish.
        findViewById(R.id.ll_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(taskBean!=null){
                    Intent intent = new Intent(InspectTaskDetailActivity.this,WorkDetailActivity.class);
                    intent.putExtra("workId",taskBean.getWorkId());
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        if (taskBean != null) {
            placeNameTv.setText(taskBean.getPlaceName());
            workNoTv.setText(taskBean.getWorkNo());
            workerNameTv.setText(taskBean.getWorkerName());
            orgNameTv.setText(AppHelper.getInspectWorkerOrgName(taskBean));
            // Set here in full, then replaced in initTask by only the part before the first "@".
            workerContentTv.setText(taskBean.getWorkContent());

            // initFiles returns at once, so the grid fills some time after initTask has run.
            initFiles();
            initTask();

            // The jump to the top is posted 200 ms later instead of being done now, so it runs
            // after the content set above has been laid out and the page opens at its start.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            }, 200);
        } else {
            // Without a task bean there is nothing to show, so the screen closes at once.
            LogUtil.d("taskBean==null");
            finish();
        }
    }

    private void initTask() {
        // A star value of 0 counts as unset and shows 3; any other value, e.g. 4, is passed
        // through as is.
        starRatingBar.setProgress(taskBean.getStar() == 0 ? 3 : taskBean.getStar());
        peccancyEdit.setText(taskBean.getPeccancy());
        praiseEdit.setText(taskBean.getPraise());
        // The overall rating and both comment fields are always read-only here; disabling focus as
        // well keeps the edit texts from taking input or raising the keyboard.
        starRatingBar.setEnabled(false);
        peccancyEdit.setEnabled(false);
        peccancyEdit.setFocusable(false);
        praiseEdit.setEnabled(false);
        praiseEdit.setFocusable(false);

        // 状态为1/2/3时，点评不可编辑
        if (taskBean.getStatus() == 1 || taskBean.getStatus() == 2
                || taskBean.getStatus() == 3) {
            // Statuses 1, 2 and 3 lock all five field ratings and leave whatever progress the
            // layout gave them; other statuses outside 1 to 5 leave them enabled.
            rbField1.setEnabled(false);
            rbField2.setEnabled(false);
            rbField3.setEnabled(false);
            rbField4.setEnabled(false);
            rbField5.setEnabled(false);
        }
        // 状态为4/5时，显示已有点评（无点评时默认3星）
        if (taskBean.getStatus() == 4 || taskBean.getStatus() == 5) {
            // For statuses 4 and 5 the appraisals come as a JSON string on the bean and are parsed
            // into one AppraiseBean per rated field.
            String appraises = taskBean.getSupervisionAppraises();
            List<AppraiseBean> appraiseBeanList = AppHelper.parseAppraiseJsonBean(appraises);
            if (appraiseBeanList != null && appraiseBeanList.size() > 0) {
                for (int i = 0; i < appraiseBeanList.size(); i++) {
                    AppraiseBean bean = appraiseBeanList.get(i);
                    // Each appraisal sets and locks the bar for its type code; unknown codes are
                    // skipped, and if a code appears twice the later entry wins.
                    switch (bean.getSupervisionType()) {
                        case "01":
                            rbField1.setProgress(bean.getStar());
                            rbField1.setEnabled(false);
                            break;
                        case "02":
                            rbField2.setProgress(bean.getStar());
                            rbField2.setEnabled(false);
                            break;
                        case "03":
                            rbField3.setProgress(bean.getStar());
                            rbField3.setEnabled(false);
                            break;
                        case "04":
                            rbField4.setProgress(bean.getStar());
                            rbField4.setEnabled(false);
                            break;
                        case "05":
                            rbField5.setProgress(bean.getStar());
                            rbField5.setEnabled(false);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // With no parsed appraisals (null or empty list) every field shows 3 stars and is
                // locked.
                rbField1.setProgress(3);
                rbField1.setEnabled(false);
                rbField2.setProgress(3);
                rbField2.setEnabled(false);
                rbField3.setProgress(3);
                rbField3.setEnabled(false);
                rbField4.setProgress(3);
                rbField4.setEnabled(false);
                rbField5.setProgress(3);
                rbField5.setEnabled(false);
            }
        }

        // Work content is stored as "content@location": "Replace meter@Building 2" shows "Replace
        // meter" and puts "Building 2" in tvLocation. Without an "@" the whole text stays and
        // tvLocation is not touched. For "@" alone, split drops the trailing empty strings and
        // returns an empty array, so the length check skips both fields.
        String[] split = taskBean.getWorkContent().split("@");
        if(split.length>0){
            workerContentTv.setText(split[0]);
            if(split.length > 1){
                tvLocation.setText(split[1]);
            }
        }
    }

    private void initFiles() {
        // Parsing and sorting run off the UI thread. The sort uses TaskDataBean's own ordering and
        // is skipped for a null or empty result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                taskDatas = AppHelper.parseTaskFiles(taskBean.getFiles());
                if (taskDatas != null && taskDatas.size() > 0) {
                    Collections.sort(taskDatas);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is built and attached on the UI thread because views may
                        // only be changed there; it gets taskDatas even when that list is null or
                        // empty.
                        imageGridAdapter = new ImageGridAdapter(InspectTaskDetailActivity.this, false);
                        imageGridAdapter.setImgList(taskDatas);
                        filesGridView.setAdapter(imageGridAdapter);
                    }
                });
            }
        }).start();
    }


}
