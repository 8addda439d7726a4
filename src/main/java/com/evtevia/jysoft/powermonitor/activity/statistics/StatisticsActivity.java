/*
 * Shows a three-page swipeable statistics screen, and one nested pager adapter drives both its
 * tabs and its pages. onCreate inflates the layout. initView then sets up the toolbar, builds the
 * adapter, links the TabLayout to the ViewPager and opens on the middle page. The adapter creates
 * its three StatisticsWorkFragment instances up front, each from a different TimeUtils date
 * string, and names each tab with the matching TimeUtils call for that position.
 */
package com.evtevia.jysoft.powermonitor.activity.statistics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.fragment.StatisticsWorkFragment;
import com.evtevia.jysoft.powermonitor.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业情况统计界面
 */

public class StatisticsActivity extends BaseActivity {
    private Toolbar toolbar;
    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    /**
     * 启动该Activity对应的Intent
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, StatisticsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staistics);
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("作业情况统计");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        Adapter adapter = new Adapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Must follow setAdapter, because the tabs are filled from the adapter's page count and
        // page titles.
        tabLayout.setupWithViewPager(viewPager);
        // The limit equals the page count (3), so swiping does not destroy and reload a
        // neighbouring page's fragment.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        // Index 1 is the page built from getFormatCurrentDay, so the screen opens on the middle
        // tab.
        viewPager.setCurrentItem(1);
    }

    static class Adapter extends FragmentPagerAdapter {
        /**
         * Filled once in the constructor, and getItem hands back these same instances by index 0
         * to 2.
         */
        List<Fragment> fragments = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
            fragments.add(StatisticsWorkFragment.getInstance(TimeUtils.getFormatUpDay()));
            fragments.add(StatisticsWorkFragment.getInstance(TimeUtils.getFormatCurrentDay()));
            fragments.add(StatisticsWorkFragment.getInstance(TimeUtils.getFormatDownDay()));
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
            // Positions outside 0 to 2 fall through the switch and keep this empty title.
            String pageTitle = "";
            switch (position) {
                case 0:
                    pageTitle = TimeUtils.getUpDay();
                    break;
                case 1:
                    pageTitle = TimeUtils.getCurrentDay();
                    break;
                case 2:
                    pageTitle = TimeUtils.getDownDay();
                    break;
            }
            return pageTitle;
        }
    }
}
