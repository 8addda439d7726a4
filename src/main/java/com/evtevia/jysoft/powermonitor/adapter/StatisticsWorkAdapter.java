/*
 * Draws one row per statistics item as horizontal bars whose widths are scaled against the first
 * item in the list, so item 0's value fills two thirds of the screen width and every other row is
 * sized relative to it. The mode set through setType decides which counter goes into the number
 * label and which of the five bar views gets a width. Every bar is first reset to zero width so
 * that a recycled row never keeps a bar from an earlier row or another mode. The screen metrics
 * are read once in the constructor and reused for every row.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseAdapter;
import com.evtevia.jysoft.powermonitor.base.ViewHolder;
import com.evtevia.jysoft.powermonitor.bean.StatisticsWorkBean;

public class StatisticsWorkAdapter extends BaseAdapter<StatisticsWorkBean> {

    /**
     * Display mode used by initView: 0 shows three stacked segments against the total count, 1 to
     * 5 each show a single bar. Any other value leaves all bars at zero width and does not set the
     * number label, so that label keeps whatever text the recycled view held.
     */
    private int mType;
    /**
     * The display width in pixels is the base of the bar scale, and two thirds of it is the
     * longest bar.
     */
    private final DisplayMetrics dm;

    public StatisticsWorkAdapter(Context context) {
        super(context);
        dm = context.getResources().getDisplayMetrics();
    }

    /**
     * Only rows bound after this call use the new mode. Rows already on screen keep their old bars
     * until they are bound again.
     */
    public void setType(int type) {
        mType = type;
    }

    @Override
    public void initView(int position, View convertView) {
        StatisticsWorkBean item = getItem(position);
        // Item 0 is the reference for every width. The row being bound exists, so the list has at
        // least one item here.
        StatisticsWorkBean maxItem = getItem(0);
        TextView tvName = ViewHolder.getView(convertView, R.id.tv_name);
        TextView tvNum = ViewHolder.getView(convertView, R.id.tv_num);
        TextView tvStart = ViewHolder.getView(convertView, R.id.tv_start);
        TextView tvIng = ViewHolder.getView(convertView, R.id.tv_ing);
        TextView tvEnd = ViewHolder.getView(convertView, R.id.tv_end);
        TextView tvWorkNum = ViewHolder.getView(convertView, R.id.tv_worker_num);
        TextView tvTeamNum = ViewHolder.getView(convertView, R.id.tv_team_num);

        tvName.setText(item.getOrgname());

        // Each of the five bars is set to zero width before the mode switch, because only the bars
        // of the current mode are sized below.
        ViewGroup.LayoutParams worked = tvStart.getLayoutParams();
        //代码设置宽度
        worked.width = 0;
        tvStart.setLayoutParams(worked);

        ViewGroup.LayoutParams inWork = tvIng.getLayoutParams();
        //代码设置宽度
        inWork.width = 0;
        tvIng.setLayoutParams(inWork);

        ViewGroup.LayoutParams planWork = tvEnd.getLayoutParams();
        //代码设置宽度
        planWork.width = 0;
        tvEnd.setLayoutParams(planWork);

        ViewGroup.LayoutParams workerNum = tvWorkNum.getLayoutParams();
        //代码设置宽度
        workerNum.width = 0;
        tvWorkNum.setLayoutParams(workerNum);

        ViewGroup.LayoutParams teamNum = tvTeamNum.getLayoutParams();
        //代码设置宽度
        teamNum.width = 0;
        tvTeamNum.setLayoutParams(teamNum);

        // Each case shows one counter in tvNum and sizes only the bar that belongs to that
        // counter.
        switch (mType) {
            case 0:
                tvNum.setText(String.valueOf(item.getStatisticsCount()));
                ViewGroup.LayoutParams worked1 = tvStart.getLayoutParams();
                //代码设置宽度
                if (maxItem.getStatisticsCount() > 0) {
                    // Multiplication comes before the integer division. With widthPixels 1080, the
                    // scale is 1080/3*2 = 720; with worked 5 and item 0's count 20, the width is
                    // 720*5/20 = 180 px. All three segments in this mode share item 0's total as
                    // the divisor.
                    worked1.width = (dm.widthPixels / 3 * 2) * item.getWorked() / maxItem.getStatisticsCount();
                } else {
                    // A reference value of zero would divide by zero, so the bar stays empty
                    // instead.
                    worked1.width = 0;
                }
                tvStart.setLayoutParams(worked1);

                ViewGroup.LayoutParams inWork1 = tvIng.getLayoutParams();
                //代码设置宽度
                if (maxItem.getStatisticsCount() > 0) {
                    inWork1.width = (dm.widthPixels / 3 * 2) * item.getInwork() / maxItem.getStatisticsCount();
                } else {
                    inWork1.width = 0;
                }
                tvIng.setLayoutParams(inWork1);

                ViewGroup.LayoutParams planWork1 = tvEnd.getLayoutParams();
                //代码设置宽度
                if (maxItem.getStatisticsCount() > 0) {
                    planWork1.width = (dm.widthPixels / 3 * 2) * item.getPlanwork() / maxItem.getStatisticsCount();
                } else {
                    planWork1.width = 0;
                }
                tvEnd.setLayoutParams(planWork1);
                break;
            case 1:
                // Mode 1 uses the planned counter. It is scaled against item 0's planned value
                // rather than the total, so item 0's bar is always the full 720 px on a 1080 px
                // screen.
                tvNum.setText(String.valueOf(item.getPlanwork()));
                ViewGroup.LayoutParams planWork2 = tvEnd.getLayoutParams();
                //代码设置宽度
                if (maxItem.getPlanwork() > 0) {
                    planWork2.width = (dm.widthPixels / 3 * 2) * item.getPlanwork() / maxItem.getPlanwork();
                } else {
                    planWork2.width = 0;
                }
                tvEnd.setLayoutParams(planWork2);
                break;
            case 2:
                tvNum.setText(String.valueOf(item.getInwork()));
                ViewGroup.LayoutParams inWork2 = tvIng.getLayoutParams();
                //代码设置宽度
                if (maxItem.getInwork() > 0) {
                    inWork2.width = (dm.widthPixels / 3 * 2) * item.getInwork() / maxItem.getInwork();
                } else {
                    inWork2.width = 0;
                }
                tvIng.setLayoutParams(inWork2);
                break;
            case 3:
                tvNum.setText(String.valueOf(item.getWorked()));
                ViewGroup.LayoutParams worked2 = tvStart.getLayoutParams();
                //代码设置宽度
                if (maxItem.getWorked() > 0) {
                    worked2.width = (dm.widthPixels / 3 * 2) * item.getWorked() / maxItem.getWorked();
                } else {
                    worked2.width = 0;
                }
                tvStart.setLayoutParams(worked2);
                break;
            case 4:
                // Modes 4 and 5 size the worker and team bars, which no other mode touches.
                tvNum.setText(String.valueOf((item.getWorkernumber())));
                ViewGroup.LayoutParams workerNum1 = tvWorkNum.getLayoutParams();
                //代码设置宽度
                if (maxItem.getWorkernumber() > 0) {
                    workerNum1.width = (dm.widthPixels / 3 * 2) * item.getWorkernumber() / maxItem.getWorkernumber();
                } else {
                    workerNum1.width = 0;
                }
                tvWorkNum.setLayoutParams(workerNum1);
                break;
            case 5:
                tvNum.setText(String.valueOf((item.getTeamnumber())));
                ViewGroup.LayoutParams teamNum1 = tvTeamNum.getLayoutParams();
                //代码设置宽度
                if (maxItem.getTeamnumber() > 0) {
                    teamNum1.width = (dm.widthPixels / 3 * 2) * item.getTeamnumber() / maxItem.getTeamnumber();
                } else {
                    teamNum1.width = 0;
                }
                tvTeamNum.setLayoutParams(teamNum1);
                break;
        }
    }

    @Override
    public int getLayoutId(int viewType) {
        // Every row uses the same layout, whatever viewType is passed in.
        return R.layout.layout_statistics_work;
    }

    public int getType() {
        return mType;
    }
}
