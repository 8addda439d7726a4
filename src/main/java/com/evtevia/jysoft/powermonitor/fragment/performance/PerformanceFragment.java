/*
 * Lets the user choose a time range and opens the work-time or work-count screen for that range.
 * The radio group only records the choice in type. The two row click listeners read type when they
 * are tapped and pass it to WorkTimeActivity.getInstance or WorkNumActivity.getInstance, so
 * nothing is fetched here.
 */
package com.evtevia.jysoft.powermonitor.fragment.performance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.performance.WorkNumActivity;
import com.evtevia.jysoft.powermonitor.activity.performance.WorkTimeActivity;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;

/**
 * 绩效成绩界面
 */
public class PerformanceFragment extends BaseFragment {
    /**
     * Range code shared by the radio listener and both click listeners: 0 for one month, 1 for
     * three months, 2 for six months.
     */
    private int type = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_performance, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        RadioGroup rgPerformance = (RadioGroup) view.findViewById(R.id.rg_performance);
        RadioButton rbMonth = (RadioButton) view.findViewById(R.id.rb_month);
        rgPerformance.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any unknown id leaves type unchanged.
                switch (checkedId) {
                    case R.id.rb_month:
                        type = 0;
                        break;
                    case R.id.rb_three_month:
                        type = 1;
                        break;
                    case R.id.rb_six_month:
                        type = 2;
                        break;
                }
            }
        });
        // Checking the month button runs the listener, so type starts at 0 and matches the button
        // shown as selected.
        rbMonth.setChecked(true);

        view.findViewById(R.id.rl_time_num).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // type is read at tap time, so the last selected range is the one passed on.
                WorkTimeActivity.getInstance(getActivity(), type);
            }
        });

        view.findViewById(R.id.rl_work_num).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkNumActivity.getInstance(getActivity(), type);
            }
        });
    }
}
