package com.evtevia.jysoft.powermonitor.base;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表适配器的控件缓存，缓存保存在convertView的tag中
 */
public class ViewHolder {

    /**
     * The tag of convertView is reserved for this cache. Any other tag object makes the cast fail.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View convertView, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            convertView.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = convertView.findViewById(id);
            // A missing id caches null, so the lookup is repeated on every call.
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
