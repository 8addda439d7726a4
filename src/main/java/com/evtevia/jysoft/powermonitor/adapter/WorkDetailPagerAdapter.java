/*
 * Builds a fixed set of work pages for a ViewPager and creates every fragment up front in the
 * constructor. Each entry of titlesData is a key into the data map. That key's task list and the
 * page index go into the fragment's arguments. Every page but the last is a BeforeWorkFragment
 * that also receives detailTaskBean, and the last is a CurrentWorkFragment that receives taskId
 * instead. getItem returns the prebuilt fragments, while getCount and getPageTitle read the titles
 * list.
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
import com.evtevia.jysoft.powermonitor.fragment.CurrentWorkFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkDetailPagerAdapter extends FragmentPagerAdapter {
    private FragmentManager mFm;
    private List<Fragment> fragments;
    private List<String> mTitles;
    private Map<Long, List<TaskDataBean>> mMap;
    private ScrollFitViewPager mVp;
    private String mTaskId;
    public WorkDetailPagerAdapter(FragmentManager fm,ScrollFitViewPager vp,List<String> titles, Map<Long, List<TaskDataBean>> datas,String taskId, List<Long> titlesData, WorkGroupTaskBean detailTaskBean) {
        super(fm);
        mFm = fm;
        fragments = new ArrayList<>();
        mTitles = titles;
        mTaskId = taskId;
        mMap = datas;
        // With three keys, pages 0 and 1 are BeforeWorkFragment and page 2 is CurrentWorkFragment.
        // An empty titlesData yields no fragments.
        for(int i = 0; i<titlesData.size(); i++){
            // the last page shows the current work, earlier pages the previous ones
            if(i==titlesData.size()-1){
                Bundle bundle = new Bundle();
                bundle.putString("taskId",taskId);
                // The cast needs the map's list to be an ArrayList. A missing key stores null
                // under "data".
                bundle.putParcelableArrayList("data", (ArrayList<? extends Parcelable>) mMap.get(titlesData.get(i)));
                bundle.putInt("position", i);
                CurrentWorkFragment fragment = new CurrentWorkFragment(vp,i);
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }else{
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("data", (ArrayList<? extends Parcelable>) mMap.get(titlesData.get(i)));
                bundle.putParcelable("detailBean",detailTaskBean);
                bundle.putInt("position", i);
                BeforeWorkFragment fragment = new BeforeWorkFragment(vp,i);
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }
        }
    }


    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // titles must not be longer than titlesData, because a count larger than the fragment list
        // makes getItem index past its end.
        return mTitles == null ? 0 : mTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
