/*
 * Lists a notice's attachments in a BaseAdapter list, showing each item's file name or, when it
 * has none, a name taken from its view URL.
 */
package com.evtevia.jysoft.powermonitor.adapter.message;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseAdapter;
import com.evtevia.jysoft.powermonitor.base.ViewHolder;
import com.evtevia.jysoft.powermonitor.bean.NoticeDetailBean;

public class MessagePopAdapter extends BaseAdapter<NoticeDetailBean> {


    public MessagePopAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_message_pop;
    }

    @Override
    public void initView(int position, View convertView) {
        TextView tvUrl = ViewHolder.getView(convertView, R.id.tv_url);
        NoticeDetailBean item = getItem(position);
        // A null file name and an empty one both fall through to the URL branch.
        if (item.getFileName() != null && item.getFileName().length() > 0) {
            tvUrl.setText(item.getFileName());
        } else {
            // no file name: show the last path segment of the view URL
            String[] urlParts = item.getViewUrl().split("/");
            // String.split drops trailing empty strings, so a URL ending in a slash still yields a
            // name, e.g. "a/b/doc.pdf/" gives "doc.pdf".
            String fileName = urlParts[urlParts.length - 1];
            tvUrl.setText(fileName);
        }
    }
}
