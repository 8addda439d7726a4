/*
 * Puts a task-status spinner into the host activity's title bar and keeps one child task-list
 * fragment in the container for the chosen status. Choosing an item calls showFragment, which adds
 * or shows the fragment tagged with that item's value and removes the fragments of the other
 * statuses. A WorkScanEvent of type 1 moves the spinner back to the first item. The host must be a
 * WorkingControllerActivity, because onCreateView casts it to add the spinner. The EventBus
 * subscription lasts from onActivityCreated to onDestroy.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.workingController.WorkingControllerActivity;
import com.evtevia.jysoft.powermonitor.adapter.SpinnerAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;
import com.evtevia.jysoft.powermonitor.bean.SpinnerItem;
import com.evtevia.jysoft.powermonitor.bean.event.WorkScanEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WorkGroupMainFragment extends BaseFragment {
    private AppCompatSpinner statusSpinner = null;
    private List<SpinnerItem> statusArray = null;
    /**
     * Last task fragment created by showFragment, which also receives forwarded activity results;
     * it is not updated when an existing fragment is shown again.
     */
    private WorkGroupTasksFragment tasksFragment = null;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Guarded so that a repeated onActivityCreated on the same instance does not register
        // twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.workgroup_main, null);
        // The spinner is built in code, not taken from the inflated layout, because it is placed
        // in the activity's title area.
        statusSpinner = new AppCompatSpinner(getActivity());
        statusSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ((WorkingControllerActivity)getActivity()).addTitleView(statusSpinner);
        initSpinnerData();
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WorkScanEvent event) {
        // Only type 1 resets the list; other types are ignored. Selecting position 0 loads the
        // first status's list through the spinner listener.
        if(event.getType() == 1) {
            statusSpinner.setSelection(0);
        }
    }

    private void initSpinnerData() {
        statusArray = new ArrayList<>();
        statusArray.add(new SpinnerItem("1", "待开工任务"));
        statusArray.add(new SpinnerItem("2", "开收工任务"));
        statusArray.add(new SpinnerItem("4", "已完工任务"));
        statusArray.add(new SpinnerItem("5", "已审核任务"));
        statusArray.add(new SpinnerItem("-1", "全部任务"));
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getActivity());
        spinnerAdapter.setDataList(statusArray);
        statusSpinner.setAdapter(spinnerAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item's value serves both as the fragment tag and as the lookup key
                // in statusArray.
                showFragment(((SpinnerItem)statusSpinner.getAdapter().getItem(position)).getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The initial choice is the second item, key 2, so the first list shown covers statuses 2
        // and 3.
        statusSpinner.setSelection(1);
    }

    /**
     * Runs one transaction over every status. The matching item's fragment is added if no fragment
     * has its tag yet, or shown if one exists. Every other status's fragment is removed rather
     * than hidden, so returning to that status builds a new fragment. A name that matches no item
     * only removes fragments.
     */
    public void showFragment(String fragmentName) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for(SpinnerItem item : statusArray) {
            if(item.getValue().equals(fragmentName)) {
                Fragment showFragment = getChildFragmentManager().findFragmentByTag(fragmentName);
                if(showFragment == null) {
                    tasksFragment = new WorkGroupTasksFragment();
                    // The key decides which statuses the list asks for. For example, key 2 gives
                    // currentStatus {2,3} and status "2,3", while key 4 falls to the last branch
                    // and gives {4} and "4".
                    int key = Integer.parseInt(item.getKey());
                    if(key == 1) {
                        tasksFragment.currentStatus = new int[]{0, 1};
                        tasksFragment.status = "0,1";
                    } else if (key == 2) {
                        tasksFragment.currentStatus = new int[]{2, 3};
                        tasksFragment.status = "2,3";
                    } else if(key == 5) {
                        tasksFragment.currentStatus = new int[]{5, 7};
                        tasksFragment.status = "5,7";
                    } else if(key == -1) {
                        tasksFragment.currentStatus = new int[]{0, 1, 2, 3, 4, 5, 7};
                        tasksFragment.status = "0,1,2,3,4,5,7";
                    } else {
                        tasksFragment.currentStatus = new int[]{key};
                        tasksFragment.status = key + "";
                    }
                    // Only the key 1 and key -1 lists are made editable; the others leave editable
                    // untouched.
                    if(key == 1 || key == -1) {
                        tasksFragment.editable = true;
                    }
                    ft.add(R.id.fragment_container, tasksFragment, fragmentName);
                } else {
                    ft.show(showFragment);
                }
            } else {
                Fragment hideFrag = getChildFragmentManager().findFragmentByTag(item.getValue());
                if(hideFrag != null)
                    ft.remove(hideFrag);
            }
        }
        ft.commitAllowingStateLoss();
        // Runs the commit at once, so the next call's findFragmentByTag sees the fragments just
        // added or removed.
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach only the fragment held in tasksFragment, or none if showFragment has not
        // created one yet.
        if(tasksFragment != null)
            tasksFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
