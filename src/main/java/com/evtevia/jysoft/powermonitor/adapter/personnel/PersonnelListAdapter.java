/*
 * Lists personnel with their name and an audit status shown as an icon plus colored text.
 * BaseAdapter inflates the row from getLayoutId and calls initView per position; the status comes
 * only from faceId, with 0 meaning the audit failed and any other value meaning it passed.
 */
package com.evtevia.jysoft.powermonitor.adapter.personnel;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseAdapter;
import com.evtevia.jysoft.powermonitor.base.ViewHolder;
import com.evtevia.jysoft.powermonitor.bean.PersonnelListBean;

/**
 * des:人员列表适配器
 */

public class PersonnelListAdapter extends BaseAdapter<PersonnelListBean> {
    public PersonnelListAdapter(Context context) {
        super(context);
    }

    @Override
    public void initView(int position, View convertView) {
        TextView name = ViewHolder.getView(convertView, R.id.tv_name);
        TextView tvStatus = ViewHolder.getView(convertView, R.id.tv_status);
        ImageView ivStatus = ViewHolder.getView(convertView, R.id.iv_status);

        PersonnelListBean personnelListBean = getItem(position);
        name.setText(personnelListBean.getName());
        // Both branches set icon, text and color, so a reused row never keeps the previous
        // person's status.
        if (personnelListBean.getFaceId() == 0) {
            ivStatus.setImageResource(R.drawable.icon_unselected);
            // The label reads "audit not passed"; the other branch's reads "audit passed".
            tvStatus.setText("审核未通过");
            tvStatus.setTextColor(getContext().getResources().getColor(R.color.bg_audit_fail));
        } else {
            ivStatus.setImageResource(R.drawable.icon_select);
            tvStatus.setText("审核通过");
            tvStatus.setTextColor(getContext().getResources().getColor(R.color.bg_supervise_start_work));
        }
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.layout_personnel_list;
    }
}
