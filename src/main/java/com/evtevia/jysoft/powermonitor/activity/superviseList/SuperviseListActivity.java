/*
 * Hosts SupervisorListFragment under a toolbar titled 督察管理 and sets the stored key user_role_code
 * to supervisionLeader while the screen is open. onCreate adds the fragment and then writes the
 * key. Both the toolbar's back arrow and onDestroy reset the key to an empty string.
 */
package com.evtevia.jysoft.powermonitor.activity.superviseList;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.fragment.SupervisorListFragment;

public class SuperviseListActivity extends BaseActivity {

    private Toolbar toolbar;

    /**
     * 启动该Activity对应的Intent
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, SuperviseListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervise_list);
        initView();
        // After recreation the FragmentManager restores the earlier fragment itself, so adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contain, new SupervisorListFragment())
                    .commit();
        }
        AppHelper.saveKeyValue("user_role_code", "supervisionLeader");
    }

    /**
     * 初始化控件
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("督察管理");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the role before finish(). onDestroy clears it again, which also covers
                // exits that do not use this arrow, such as the system back key.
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
