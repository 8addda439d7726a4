package com.evtevia.jysoft.powermonitor.component.wheelview.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字类滚轮适配器的基类：每一项是一个居中的TextView，文字由子类的getItemText给出
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter
{
    /** 默认文字颜色 */
    private static final int TEXT_COLOR = 0xFF333333;
    /** 默认文字大小(sp) */
    private static final int TEXT_SIZE = 18;
    /** 每项上下留白(dp) */
    private static final int TEXT_PADDING = 8;

    protected Context context;
    private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    protected AbstractWheelTextAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * 返回给定索引项的文字
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent)
    {
        // An index outside 0..getItemsCount()-1 returns null instead of a view, so callers must
        // handle a null item.
        if (index < 0 || index >= getItemsCount())
        {
            return null;
        }
        TextView textView = getTextView(convertView);
        CharSequence text = getItemText(index);
        // Null text is shown as empty so that a reused view never keeps the text of the item it
        // showed before.
        textView.setText(text == null ? "" : text);
        return textView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent)
    {
        TextView textView = getTextView(convertView);
        textView.setText("");
        return textView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        observers.remove(observer);
    }

    /**
     * A convertView is reused only when it is a TextView and keeps whatever style it already has.
     * Any other view, or null, is replaced by a new view with the default color, size and padding.
     */
    private TextView getTextView(View convertView)
    {
        if (convertView instanceof TextView)
        {
            return (TextView) convertView;
        }
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(TEXT_COLOR);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        textView.setSingleLine(true);
        // Converts dp to pixels for the current screen and truncates. For example, 8 dp at density
        // 1.5 gives 12 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_PADDING,
                context.getResources().getDisplayMetrics());
        textView.setPadding(0, padding, 0, padding);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }
}
