/*
 * Builds a fixed set of BeforeWorkFragment pages for a ViewPager, one per key in titlesData. Each
 * page receives that key's task list from the data map, detailTaskBean and its index. The titles
 * list supplies the page count and page names. getItemPosition and getItemId make the pager
 * re-instantiate its pages on notifyDataSetChanged and key stored fragments by title.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.component.ScrollFitViewPager;
import com.evtevia.jysoft.powermonitor.fragment.BeforeWorkFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkPagerAdapter extends FragmentPagerAdapter {
    private FragmentManager mFm;
    private List<Fragment> fragments;
    private List<String> mTitles;
    private Map<Long, List<TaskDataBean>> mMap;
    private ScrollFitViewPager mVp;
    public WorkPagerAdapter(FragmentManager fm,ScrollFitViewPager vp,List<String> titles, Map<Long, List<TaskDataBean>> datas, List<Long> titlesData, WorkGroupTaskBean detailTaskBean) {
        super(fm);
        mFm = fm;
        fragments = new ArrayList<>();
        mTitles = titles;
        mMap = datas;
        for(int i = 0; i<titlesData.size(); i++){
                Bundle bundle = new Bundle();
                // The cast needs the map's list to be an ArrayList. A missing key stores null.
                bundle.putParcelableArrayList("data", (ArrayList<? extends Parcelable>) mMap.get(titlesData.get(i)));
                bundle.putParcelable("detailBean",detailTaskBean);
                bundle.putInt("position", i);
                BeforeWorkFragment fragment = new BeforeWorkFragment(vp,i);
                fragment.setArguments(bundle);
                fragments.add(fragment);
        }
    }


    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // titles must not be longer than titlesData, or getItem indexes past the fragment list.
        return mTitles == null ? 0 : mTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager re-instantiate all pages whenever
        // notifyDataSetChanged is called.
        return POSITION_NONE;
    }
    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter looks up an existing fragment by this id before calling getItem.
        // Pages with equal titles, or titles whose hashes collide, therefore share one fragment.
        return mTitles.get(position).hashCode();
    }
}
