package com.evtevia.jysoft.powermonitor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.jobForeman.JobForemanActivity;
import com.evtevia.jysoft.powermonitor.adapter.SpinnerAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.SpinnerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作领导小组主页
 */

public class GroupLeaderMainFragment extends BaseFragment {

    private AppCompatSpinner statusSpinner = null;

    private List<SpinnerItem> statusArray = null;

    private WorkGroupTasksFragment tasksFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.group_leader_main, null);
        statusSpinner = new AppCompatSpinner(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        statusSpinner.setLayoutParams(layoutParams);
        ((JobForemanActivity) getActivity()).addTitleView(statusSpinner);
        initSpinnerData();
        return view;
    }

    private void initSpinnerData() {
        statusArray = new ArrayList<>();
        statusArray.add(new SpinnerItem("1", "待开工任务"));
        statusArray.add(new SpinnerItem("2", "开收工任务"));
        statusArray.add(new SpinnerItem("4", "完工任务"));
        statusArray.add(new SpinnerItem("5", "已审核任务"));
        statusArray.add(new SpinnerItem("-1", "全部任务"));

        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getActivity());
        spinnerAdapter.setDataList(statusArray);

        statusSpinner.setAdapter(spinnerAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.d("selected status:" + position);
                SpinnerItem spinnerItem = (SpinnerItem) statusSpinner.getAdapter().getItem(position);
                showFragment(spinnerItem.getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        statusSpinner.setSelection(2);
    }

    public void showFragment(String fragmentName) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (SpinnerItem item : statusArray) {
            if (item.getValue().equals(fragmentName)) {
                Fragment showFragment = getChildFragmentManager().findFragmentByTag(fragmentName);
                if (showFragment == null) {
                    tasksFragment = new WorkGroupTasksFragment();
                    int key = Integer.parseInt(item.getKey());
                    if (key == 1) {
                        tasksFragment.currentStatus = new int[]{0, 1};
                        tasksFragment.status = "0,1";
                    } else if (key == 2) {
                        tasksFragment.currentStatus = new int[]{2, 3};
                        tasksFragment.status = "2,3";
                    } else if (key == -1) {
                        tasksFragment.currentStatus = null;
                        tasksFragment.status = "";
                    } else {
                        tasksFragment.currentStatus = new int[]{key};
                        tasksFragment.status = "" + key;
                    }

                    ft.add(R.id.fragment_container, tasksFragment, fragmentName);
                } else {
                    ft.show(showFragment);
                }
            } else {
                Fragment hideFrag = getChildFragmentManager().findFragmentByTag(item.getValue());
                if (hideFrag != null) {
                    ft.hide(hideFrag);
                }
            }
        }

        ft.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }
}
