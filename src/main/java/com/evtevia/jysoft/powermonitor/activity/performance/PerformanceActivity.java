package com.evtevia.jysoft.powermonitor.activity.performance;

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
import com.evtevia.jysoft.powermonitor.fragment.performance.MyPerformanceFragment;
import com.evtevia.jysoft.powermonitor.fragment.performance.PerformanceFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 绩效：绩效排行和我的绩效两个页签
 */
public class PerformanceActivity extends BaseActivity {
    private Toolbar toolbar;
    private TabLayout tbPerformance;
    private ViewPager vpPerformance;

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, PerformanceActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performance);
        initView();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("绩效排行");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tbPerformance = (TabLayout) findViewById(R.id.tb_performance);
        vpPerformance = (ViewPager) findViewById(R.id.vp_performance);
        PerformancePagerAdapter adapter = new PerformancePagerAdapter(getSupportFragmentManager());
        vpPerformance.setAdapter(adapter);
        tbPerformance.setupWithViewPager(vpPerformance);
    }

    public static class PerformancePagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<>();

        public PerformancePagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new PerformanceFragment());
            fragments.add(new MyPerformanceFragment());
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
            String title = "";
            switch (position) {
                case 0:
                    title = "绩效排行";
                    break;
                case 1:
                    title = "我的绩效";
                    break;
            }
            return title;
        }
    }
}
