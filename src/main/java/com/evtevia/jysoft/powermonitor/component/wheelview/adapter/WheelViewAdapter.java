package com.evtevia.jysoft.powermonitor.component.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Implementations return views and may reuse convertView. Registered DataSetObserver instances are
 * the channel for reporting changes to the item set.
 */
public interface WheelViewAdapter
{
    /**
     * 获取adapters的Items的总数
     *
     * @return count of items
     */
    int getItemsCount();

    /**
     * 根据给定的索引和最大长度返回相应视图项
     *
     * @param index the item index
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item view
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * 返回一个能用于子项空占位的view
     *
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the empty item view
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * 注册adapter的数据观察者
     *
     * @param observer the observer to be registered
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * 注销adapter的数据观察者
     *
     * @param observer the observer to be unregistered
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
