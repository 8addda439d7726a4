/*
 * Hosts three tabs of inspection pages in a ViewPager and keeps them current when inspections are
 * started, stopped or created. The nested Adapter owns the page fragments and exposes reloadPlan
 * and reloadInspect. A BroadcastReceiver, registered for the life of this fragment, calls those
 * methods according to the action it receives, and activity results are forwarded to the page
 * currently shown.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SupervisorMainFragment extends BaseFragment {

    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    private Adapter adapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evtevia.jysoft.powermonitor.start.inspect");
        filter.addAction("com.evtevia.jysoft.powermonitor.stop.inspect");
        filter.addAction("com.evtevia.jysoft.powermonitor.create.inspect");
        // Registered on the activity here and unregistered in onDestroy, which keeps the pair
        // balanced for one fragment instance.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.supervisor_main_fragment, container, false);
        tabLayout = (TabLayout) contentView.findViewById(R.id.tabs);
        viewPager = (ViewPager) contentView.findViewById(R.id.view_pager);
        adapter = new Adapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Keeping every page alive off screen lets broadcasts reload pages that are not visible
        // without those pages being destroyed.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (adapter != null) {
            // Only the visible page receives the result, through the instance the adapter tracks
            // for that position.
            adapter.getItem(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 接收巡检状态变化的广播，刷新对应页面
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Start and stop reload all three pages, while creating an inspection reloads only the
            // first two.
            switch (intent.getAction()) {
                case "com.evtevia.jysoft.powermonitor.start.inspect"://开始巡检
                    LogUtil.d("收到BROADCAST_START_INSPECT广播");
                    adapter.reloadPlan();
                    adapter.reloadInspect();
                    break;
                case "com.evtevia.jysoft.powermonitor.stop.inspect"://结束巡检
                    LogUtil.d("收到BROADCAST_STOP_INSPECT广播");
                    adapter.reloadPlan();
                    adapter.reloadInspect();
                    break;
                case "com.evtevia.jysoft.powermonitor.create.inspect"://新增巡检
                    LogUtil.d("收到BROADCAST_CREATE_INSPECT广播");
                    adapter.reloadPlan();
                    break;
            }
        }
    };

    /**
     * Keeps its own list of page fragments indexed by tab position, so the reload methods can
     * reach them directly.
     */
    static class Adapter extends FragmentPagerAdapter {

        List<Fragment> fragments = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
            fragments.add(new SupervisorPlanFragment());
            SupervisorInspectFragment inspectFragment = new SupervisorInspectFragment();
            // The middle page is an inspect list narrowed by statusStr; the third page keeps the
            // default of SupervisorInspectFragment.
            inspectFragment.statusStr = "2,3";
            fragments.add(inspectFragment);
            fragments.add(new SupervisorInspectFragment());
        }

        /**
         * Reloads the first two pages, which change on every inspection broadcast; the third page
         * is reloaded separately by reloadInspect.
         */
        public void reloadPlan() {
            ((SupervisorPlanFragment) fragments.get(0)).reloadData();
            ((SupervisorInspectFragment) fragments.get(1)).reloadData();
        }

        public void reloadInspect() {
            ((SupervisorInspectFragment) fragments.get(2)).reloadData();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // When the FragmentManager already holds a fragment for this position, for example
            // after the activity is recreated, it returns that fragment instead of calling
            // getItem. Storing it here makes reloadData and onActivityResult reach the fragment
            // that is displayed.
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the order of the fragments list, and a position beyond the third gets
            // an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = "待执行";
                    break;
                case 1:
                    title = "执行中";
                    break;
                case 2:
                    title = "已执行";
                    break;
                default:
                    break;
            }
            return title;
        }
    }
}
