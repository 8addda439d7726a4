/*
 * Shows the team leader review screen as two swipeable tabs, pending and reviewed, backed by
 * StayAuditFragment and AuditedFragment. onCreate stores user_role_code as "teamleader" before
 * building the views. The up arrow and onDestroy both reset it to an empty string. After
 * setupWithViewPager links the TabLayout to the pager, the tabs take their labels from the
 * adapter's getPageTitle.
 */
package com.evtevia.jysoft.powermonitor.activity.jobForeman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.fragment.jobForeman.AuditedFragment;
import com.evtevia.jysoft.powermonitor.fragment.jobForeman.StayAuditFragment;

import java.util.ArrayList;
import java.util.List;

public class JobForemanAuditActivity extends BaseActivity {
    private Toolbar toolbar;
    private TabLayout tbAudit;
    private ViewPager vpAudit;

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, JobForemanAuditActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_job_foreman_audit);
        //保存当前用户角色
        AppHelper.saveKeyValue("user_role_code", "teamleader");
        initView();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("班组长审核");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveKeyValue("user_role_code", "");
                finish();
            }
        });

        tbAudit = (TabLayout) findViewById(R.id.tb_audit);
        vpAudit = (ViewPager) findViewById(R.id.vp_audit);
        AuditPagerAdapter adapter = new AuditPagerAdapter(getSupportFragmentManager());
        vpAudit.setAdapter(adapter);
        tbAudit.setupWithViewPager(vpAudit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppHelper.saveKeyValue("user_role_code", "");
    }

    /**
     * Declared static, so it holds no reference to the activity. Both fragments are created once
     * in the constructor, and getItem returns those same instances by position. Valid positions
     * are therefore only 0 and 1.
     */
    public static class AuditPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<>();

        public AuditPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new StayAuditFragment());
            fragments.add(new AuditedFragment());
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Any position other than 0 or 1 gets an empty title. The two labels must stay in the same
         * order as the fragments added in the constructor.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = "待审核";
                    break;
                case 1:
                    title = "已审核";
                    break;
            }
            return title;
        }
    }
}
