/*
 * Hosts the task-distribution screen: a DistributionFragment in the container, under a toolbar
 * titled for assigning tasks. Every creation stores user_role_code as "teamleader", including
 * recreation. The role is cleared both when the up arrow finishes the screen and in onDestroy.
 */
package com.evtevia.jysoft.powermonitor.activity.jobForeman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.fragment.jobForeman.DistributionFragment;

public class JobForemanDistributionActivity extends BaseActivity {
    private Toolbar toolbar;

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, JobForemanDistributionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_froeman_distribution);
        initView();
        // Added only on first creation; after recreation the fragment manager brings back the
        // earlier fragment instead of adding a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contain, new DistributionFragment())
                    .commit();
        }
        //保存当前用户角色
        AppHelper.saveKeyValue("user_role_code", "teamleader");
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("分配任务");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveKeyValue("user_role_code", "");
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppHelper.saveKeyValue("user_role_code", "");
    }
}
