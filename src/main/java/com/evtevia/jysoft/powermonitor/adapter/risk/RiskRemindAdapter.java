/*
 * Binds each RiskRemindBean to a row showing an organization name and two risk counts, level three
 * and level four. Nonzero counts are drawn underlined and colored, and tapping them opens
 * SceneWorkActivity for that organization with the code "03" or "04". Zero counts stay gray, and
 * tapping them does nothing. Row taps and info taps go to listeners the host sets with the two
 * setters. The setters can be called at any time, because each click reads the listener field when
 * it fires.
 */
package com.evtevia.jysoft.powermonitor.adapter.risk;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.superviseManage.SceneWorkActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.bean.RiskRemindBean;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

public class RiskRemindAdapter extends ListBaseAdapter<RiskRemindBean> {

    /**
     * Receives row taps only when at least one of the two counts is nonzero; while it is null, row
     * taps are ignored entirely, including the toast.
     */
    private OnItemClickListener mListener;
    /**
     * Receives taps on the info text, with no check of the counts.
     */
    private OnInfoClickListener mInfoListener;


    public RiskRemindAdapter(Context context){
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.item_risk_remind, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        final RiskRemindBean item = getItem(position);
        holder.tvOrgName.setText(item.getOrgName());

        // The underline marks a count as tappable: for 5 the number is wrapped in a u tag and
        // passed through Html.fromHtml, giving an underlined "5", while 0 is set as plain text.
        if (item.getThreeRiskNum() != 0){
            holder.tvRiskThree.setText(Html.fromHtml("<u>"+item.getThreeRiskNum()+"</u>"));
        } else {
            holder.tvRiskThree.setText(item.getThreeRiskNum()+"");
        }

        if (item.getThreeRiskNum() == 0){
            //灰色
            holder.tvRiskThree.setTextColor(Color.parseColor("#333333"));
        } else {
            //3级风险橙色
            holder.tvRiskThree.setTextColor(Color.parseColor("#ff9800"));
        }

        if (item.getFourRiskNum() == 0){
            //灰色
            holder.tvRiskFour.setTextColor(Color.parseColor("#333333"));
        } else {
            //4级风险红色
            holder.tvRiskFour.setTextColor(Color.parseColor("#ff0033"));
        }

        if (item.getFourRiskNum() != 0){
            holder.tvRiskFour.setText(Html.fromHtml("<u>"+item.getFourRiskNum()+"</u>"));
        } else {
            holder.tvRiskFour.setText(item.getFourRiskNum()+"");
        }

        // The level-three tap target is the whole ll_three_risk container, while level four below
        // listens only on its count text.
        holder.llThreeRisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getThreeRiskNum() != 0){
                    SceneWorkActivity.getInstance(mContext, item.getOrgId(), "03");
                }
            }
        });

        holder.tvRiskFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getFourRiskNum() != 0){
                    SceneWorkActivity.getInstance(mContext, item.getOrgId(), "04");
                }
            }
        });

        holder.tvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured when this row was last bound, and it is passed
                // straight to the callback.
                if (mInfoListener != null){
                    mInfoListener.onClick(v, position);
                }
            }
        });

        //点击item
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set and both counts 0, a toast is shown instead of calling it;
                // with counts of 0 and 3 the listener gets the tap.
                if (mListener != null)
                    if (item.getThreeRiskNum() == 0 && item.getFourRiskNum() == 0){
                        ToastUtil.showToast("暂无更多风险数据");
                    } else {
                        mListener.onClick(v, position);
                    }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }

    public void setOnInfoClickListener(OnInfoClickListener listener){
        this.mInfoListener = listener;
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrgName;
        TextView tvRiskThree;
        TextView tvRiskFour;
        TextView tvInfo;
        View llThreeRisk;
        View llFourRisk;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvOrgName = (TextView) itemView.findViewById(R.id.tv_org_name);
            tvRiskThree = (TextView) itemView.findViewById(R.id.tv_risk_three);
            tvRiskFour = (TextView) itemView.findViewById(R.id.tv_risk_four);
            tvInfo = (TextView) itemView.findViewById(R.id.tv_info);
            llThreeRisk = itemView.findViewById(R.id.ll_three_risk);
            llFourRisk = itemView.findViewById(R.id.ll_four_risk);
        }
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public interface OnInfoClickListener {
        void onClick(View view, int position);
    }
}
