package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.bean.SpinnerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉框适配器，显示 SpinnerItem 的 value
 */
public class SpinnerAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Never null, because setDataList replaces null with an empty list.
     */
    private List<SpinnerItem> mDataList = new ArrayList<SpinnerItem>();

    public SpinnerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * 传入null时清空
     */
    public void setDataList(List<SpinnerItem> dataList) {
        // Keeps the caller's list without copying and does not call notifyDataSetChanged; the
        // caller has to.
        mDataList = dataList == null ? new ArrayList<SpinnerItem>() : dataList;
    }

    /**
     * 返回key对应项的位置，没有时返回-1
     */
    public int getKeyIndex(String key) {
        for (int i = 0; i < mDataList.size(); i++) {
            // Items with a null key are skipped, so a null key always gives -1. With duplicate
            // keys the first match wins.
            if (mDataList.get(i).getKey() != null && mDataList.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public SpinnerItem getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Both layouts contain android.R.id.text1. A recycled view is reused as is, so the text is the
     * only thing reset.
     */
    private View createView(int position, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            convertView = mInflater.inflate(layoutId, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getValue());
        return convertView;
    }
}
