package com.evtevia.jysoft.powermonitor.activity.workingController;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.fragment.WorkGroupMainFragment;

/**
 * 工作负责人 -- 工作任务
 */
public class WorkingControllerActivity extends BaseActivity {
    private Toolbar toolbar;

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, WorkingControllerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_working_controller);
        initView();
        // After recreation the fragment manager restores the fragment itself. Adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contain, new WorkGroupMainFragment())
                    .commit();
        }
        //保存当前用户角色
        AppHelper.saveKeyValue("user_role_code", "teamWorker");
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The role is "teamWorker" only while this screen is open. Both back navigation
                // and onDestroy reset it to empty.
                AppHelper.saveKeyValue("user_role_code", "");
                finish();
            }
        });
    }

    /**
     * Each call appends to custom_ll in the toolbar. Nothing here removes views.
     */
    public void addTitleView(View view) {
        LinearLayout customView = (LinearLayout) toolbar.findViewById(R.id.custom_ll);
        customView.addView(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //任务列表（扫描工作计划）的返回结果交给主页面转发
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.contain);
        if (mainFragment != null) {
            mainFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppHelper.saveKeyValue("user_role_code", "");
    }
}
