/*
 * Hosts SceneFragment and drives its status filter from a spinner placed in the host activity's
 * title bar. onCreateView builds the spinner; initSpinnerData fills it and attaches a child
 * SceneFragment. Each selection then rewrites that fragment's status fields and reloads it.
 */
package com.evtevia.jysoft.powermonitor.fragment.jobForeman;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.jobForeman.JobForemanSceneActivity;
import com.evtevia.jysoft.powermonitor.adapter.SpinnerAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;
import com.evtevia.jysoft.powermonitor.bean.SpinnerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作组 -- 现场进度（按状态筛选任务）
 */

public class SceneMainFragment extends BaseFragment {

    private AppCompatSpinner statusSpinner = null;
    private SceneFragment tasksFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the child list is later added into its fragment_container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.workgroup_main, null);
        statusSpinner = new AppCompatSpinner(getActivity());
        // Sized to the title bar's height and handed to the activity's title area; the host must
        // be a JobForemanSceneActivity or the cast on the next line throws.
        statusSpinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((JobForemanSceneActivity) getActivity()).addTitleView(statusSpinner);
        initSpinnerData();
        return view;
    }

    /**
     * 初始化状态下拉数据
     */
    private void initSpinnerData() {
        List<SpinnerItem> statusArray = new ArrayList<>();
        // The item codes are not used for filtering. showFragment works from the position alone,
        // so the order of these three entries must match its cases.
        statusArray.add(new SpinnerItem("1", "待开工任务"));
        statusArray.add(new SpinnerItem("2", "开收工任务"));
        statusArray.add(new SpinnerItem("-1", "全部任务"));
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getActivity());
        spinnerAdapter.setDataList(statusArray);
        statusSpinner.setAdapter(spinnerAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showFragment(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The child fragment is created and attached before the default selection is set, so
        // tasksFragment is not null when the listener runs.
        initFragment();
        // Position 1 is the default, so the list starts by showing statuses 2 and 3.
        statusSpinner.setSelection(1);
    }


    /**
     * Sets both the int filter used for local queries and the string sent to the server, then
     * reloads; an unknown position keeps the previous filter but still reloads.
     */
    private void showFragment(int index) {
        switch (index) {
            case 0://待开工任务
                tasksFragment.currentStatus = new int[]{1};
                tasksFragment.status = "1";
                break;
            case 1://开收工任务
                tasksFragment.currentStatus = new int[]{2, 3};
                tasksFragment.status = "2,3";
                break;
            case 2://全部任务
                tasksFragment.currentStatus = new int[]{1, 2, 3};
                tasksFragment.status = "1,2,3";
                break;
            default:
                break;
        }

        tasksFragment.loadData();
    }

    private void initFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        tasksFragment = new SceneFragment();
        ft.add(R.id.fragment_container, tasksFragment);
        ft.commitAllowingStateLoss();
        // Runs the add at once rather than later, so the child is attached before its fields are
        // changed and loadData is called.
        getChildFragmentManager().executePendingTransactions();
    }

}
