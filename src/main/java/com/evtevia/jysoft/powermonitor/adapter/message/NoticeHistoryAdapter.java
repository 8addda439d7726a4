/*
 * Fills each row of a notice-history list with the notice title, its creation time and how many
 * detail entries it carries. BaseAdapter inflates the row from getLayoutId and calls initView per
 * position, which fetches the row's child views through ViewHolder.getView.
 */
package com.evtevia.jysoft.powermonitor.adapter.message;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseAdapter;
import com.evtevia.jysoft.powermonitor.base.ViewHolder;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.bean.NoticeBean;
import com.evtevia.jysoft.powermonitor.bean.NoticeDetailBean;

import java.util.List;

public class NoticeHistoryAdapter extends BaseAdapter<NoticeBean> {

    public NoticeHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public void initView(int position, View convertView) {
        NoticeBean noticeBean = getItem(position);
        TextView tvUrl = ViewHolder.getView(convertView, R.id.tv_url);
        String title = noticeBean.getTitle();
        tvUrl.setText(title);
        TextView tvTime = ViewHolder.getView(convertView, R.id.tv_time);
        // createTime goes to formatMs2String, so it is read as milliseconds and shown to the
        // second as year-month-day hour:minute:second.
        tvTime.setText(DateUtil.formatMs2String(noticeBean.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
        TextView tvNum = ViewHolder.getView(convertView, R.id.tv_num);
        List<NoticeDetailBean> noticeDetailBeen = noticeBean.getNoticeDetails();
        // A null detail list and an empty one both show "0" instead of calling size() on null.
        if (noticeDetailBeen != null && noticeDetailBeen.size() > 0) {
            tvNum.setText(String.valueOf(noticeDetailBeen.size()));
        } else {
            tvNum.setText("0");
        }
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_notice_history;
    }
}
