package com.evtevia.jysoft.powermonitor.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * 高度随当前页内容变化的ViewPager（可放在ScrollView里）：各页通过setObjectForPosition登记自己的视图，
 * resetHeight(position)后按该页内容的高度重新测量；setScrollble(false)可禁止手指左右滑动翻页
 */
public class ScrollFitViewPager extends ViewPager {
    private Map<Integer, View> mChildrenViews = new HashMap<Integer, View>();
    private int mCurrentPosition = 0;
    private boolean scrollble = true;

    public ScrollFitViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a view registered for the current position sets the height. Without one, the pager
        // measures as usual.
        View child = mChildrenViews.get(mCurrentPosition);
        if (child != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            // The page is measured at the inner width with unlimited height, to get its full
            // content height.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // For example, 300px of content with 10px top and bottom padding gives an exact 320px.
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 按position页的内容高度重新测量
     */
    public void resetHeight(int position) {
        // This only picks which page sets the height. The page being shown does not change.
        mCurrentPosition = position;
        requestLayout();
    }

    /**
     * 登记position页的视图
     */
    public void setObjectForPosition(View view, int position) {
        // A later call for the same position replaces the earlier view.
        mChildrenViews.put(position, view);
    }

    public void setScrollble(boolean scrollble) {
        this.scrollble = scrollble;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When paging is disabled, swipes never page and the pager consumes no touches.
        return scrollble && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollble && super.onTouchEvent(ev);
    }
}
