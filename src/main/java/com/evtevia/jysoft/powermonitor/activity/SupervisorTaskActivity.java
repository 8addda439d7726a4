/*
 * Hosts three tabbed fragment pages for one supervisor, linked to a TabLayout, and opens on the
 * middle page. The supervisor id and a check-in status come from the intent. The adapter hands the
 * id to every page when it builds them, and the status decides whether the toolbar gets a map
 * button that opens CurrentLocationActivity for the same supervisor.
 */
package com.evtevia.jysoft.powermonitor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.fragment.SupervisorInspectFragment;
import com.evtevia.jysoft.powermonitor.fragment.SupervisorPlanFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的任务界面（待执行、执行中、以执行）
 */
public class SupervisorTaskActivity extends BaseActivity {

    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    private Adapter adapter = null;
    /**
     * Defaults to 2 when the intent carries no value; only 1 adds the map button.
     */
    private int status = 2;//签到状态，为1时显示地图按钮
    private String supervisorUid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supervisor_task_layout);

        status = getIntent().getIntExtra("checkInStatus",2);
        supervisorUid = getIntent().getStringExtra("supervisorUid");

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tabLayout = (TabLayout)findViewById(R.id.tabs);
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        // The adapter builds all pages at once with supervisorUid, so the id must be read from the
        // intent before this line.
        adapter = new Adapter(getSupportFragmentManager(),supervisorUid);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Keeping as many offscreen pages as there are pages (three) stops the pager from
        // destroying any page's view when the user switches tabs.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        // Index 1 is the second page, the inspect fragment filtered by "2,3".
        viewPager.setCurrentItem(1);//默认为第二个tab，即：执行中
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Any status other than 1 leaves the menu empty but still returns true.
        if(status == 1){
            //添加右侧地图按钮
            View actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout,null,false);
            TextView changeStatusBtn = (TextView)actionView.findViewById(R.id.btn_change_status);
            changeStatusBtn.setText("地图");
            changeStatusBtn.setVisibility(View.VISIBLE);
            changeStatusBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The opened screen receives the same supervisor id together with the
                    // supervisor location type.
                    Intent intent = new Intent(SupervisorTaskActivity.this,CurrentLocationActivity.class);
                    intent.putExtra("supervisorUid",supervisorUid);
                    intent.putExtra("locationType",CurrentLocationActivity.LOCATION_TYPE_SUPERVISOR);
                    startActivity(intent);
                }
            });
            menu.add(Menu.FIRST, 1, 1, "").setActionView(actionView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * Holds a fixed list of three fragments built once in the constructor; getItem returns these
     * same instances rather than creating new ones.
     */
    static class Adapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<>();
        public Adapter(FragmentManager fm,String supervisorUid) {
            super(fm);
            SupervisorPlanFragment planFragment = new SupervisorPlanFragment();
            planFragment.supervisorUid = supervisorUid;
            // The plan page is shown here without its add button.
            planFragment.showAddBtn = false;
            fragments.add(planFragment);

            SupervisorInspectFragment inspectFragment = new SupervisorInspectFragment();
            inspectFragment.supervisorUid = supervisorUid;
            // Only the second page sets a status filter; the third page leaves statusStr at
            // whatever the fragment defaults to.
            inspectFragment.statusStr = "2,3";
            fragments.add(inspectFragment);

            SupervisorInspectFragment inspectFragmentAlready = new SupervisorInspectFragment();
            inspectFragmentAlready.supervisorUid = supervisorUid;

            fragments.add(inspectFragmentAlready);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String s = "";
            // Titles follow the order of the fragment list; a position outside 0 to 2 yields an
            // empty title.
            switch (position){
                case 0:
                    s = "待执行";
                    break;
                case 1:
                    s = "执行中";
                    break;
                case 2:
                    s = "已执行";
                    break;
            }
            return s;
        }
    }
}
