/*
 * Hosts the job foreman on-site screen: a SceneMainFragment under a toolbar with an empty title.
 * Like the other foreman screens, it stores user_role_code as "teamleader" in onCreate and clears
 * it from the up arrow and from onDestroy. addTitleView lets callers put a view into the toolbar's
 * custom_ll layout in place of the title.
 */
package com.evtevia.jysoft.powermonitor.activity.jobForeman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.fragment.jobForeman.SceneMainFragment;

public class JobForemanSceneActivity extends BaseActivity {
    private Toolbar toolbar;

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, JobForemanSceneActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_foreman_scene);
        initView();
        // The check lets recreation reuse the restored fragment instead of stacking another in the
        // same container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contain, new SceneMainFragment())
                    .commit();
        }
        //保存当前用户角色
        AppHelper.saveKeyValue("user_role_code", "teamleader");

    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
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

    /**
     * Needs the toolbar field that initView sets, so it works only after onCreate has run.
     */
    public void addTitleView(View view) {
        LinearLayout customView = (LinearLayout) toolbar.findViewById(R.id.custom_ll);
        customView.addView(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppHelper.saveKeyValue("user_role_code", "");
    }
}
