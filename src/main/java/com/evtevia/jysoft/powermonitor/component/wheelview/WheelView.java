package com.evtevia.jysoft.powermonitor.component.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.evtevia.jysoft.powermonitor.component.wheelview.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：竖直排列adapter给出的各项，中间一项为当前项；可拖动、惯性滑动，停下时对齐到整项。
 * 当前项每变化一次（包括setCurrentItem）都同步通知OnWheelChangedListener。
 */
public class WheelView extends View
{
    /** 对齐动画时长 */
    private static final int JUSTIFY_DURATION = 200;
    /** 无法测得项高时的默认项高(dp) */
    private static final int DEFAULT_ITEM_HEIGHT = 40;
    /** 中间选中框线颜色 */
    private static final int LINE_COLOR = 0xFFCCCCCC;

    private static final int MODE_NONE = 0;
    private static final int MODE_FLING = 1;
    private static final int MODE_JUSTIFY = 2;

    private WheelViewAdapter viewAdapter = null;
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean isCyclic = false;
    private int itemHeight = 0;
    /** 内容相对于对齐位置的竖直偏移，正值表示内容下移（前面的项靠近中间） */
    private float scrollingOffset = 0;

    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    /** 传给adapter的父容器（不显示） */
    private LinearLayout itemsParent;
    private List<View> activeViews = new ArrayList<View>();
    private List<View> recycledViews = new ArrayList<View>();
    private Paint linePaint;

    private Scroller scroller;
    private int scrollMode = MODE_NONE;
    private int lastScrollY;
    private VelocityTracker velocityTracker;
    private float downY;
    private float lastTouchY;
    private boolean isDragging = false;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private DataSetObserver dataObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            itemHeight = 0;
            int count = getItemsCount();
            if (count > 0 && currentItem >= count)
            {
                currentItem = count - 1;
            }
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated()
        {
            onChanged();
        }
    };

    private final Runnable scrollStep = new Runnable()
    {
        @Override
        public void run()
        {
            if (scrollMode == MODE_NONE)
            {
                return;
            }
            boolean running = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0)
            {
                boolean blocked = scrollBy(delta);
                if (blocked && scrollMode == MODE_FLING)
                {
                    scroller.forceFinished(true);
                    running = false;
                }
            }
            if (running && !scroller.isFinished())
            {
                postOnAnimation(this);
            }
            else if (scrollMode == MODE_FLING)
            {
                justify();
            }
            else
            {
                scrollMode = MODE_NONE;
                scrollingOffset = 0;
                invalidate();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        itemsParent = new LinearLayout(context);
        itemsParent.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    /**
     * 设置数据适配器；当前项超出新数据范围时退到最后一项（不通知监听）
     */
    public void setViewAdapter(WheelViewAdapter adapter)
    {
        if (viewAdapter != null)
        {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null)
        {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        activeViews.clear();
        recycledViews.clear();
        itemHeight = 0;
        int count = getItemsCount();
        if (count > 0 && currentItem >= count)
        {
            currentItem = count - 1;
        }
        requestLayout();
        invalidate();
    }

    /**
     * 设置当前项（不带动画），当前项变化时同步通知监听；循环模式下越界索引按总数取模，非循环模式下忽略越界索引
     */
    public void setCurrentItem(int index)
    {
        int count = getItemsCount();
        if (count == 0)
        {
            return;
        }
        if (index < 0 || index >= count)
        {
            if (!isCyclic)
            {
                return;
            }
            index = ((index % count) + count) % count;
        }
        stopScrolling();
        scrollingOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    public void setVisibleItems(int count)
    {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic)
    {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener)
    {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener)
    {
        changingListeners.remove(listener);
    }

    private int getItemsCount()
    {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private void changeCurrentItem(int index)
    {
        if (index == currentItem)
        {
            return;
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners))
        {
            listener.onChanged(this, old, currentItem);
        }
    }

    private View obtainItemView(int index)
    {
        View convertView = recycledViews.isEmpty() ? null : recycledViews.remove(recycledViews.size() - 1);
        return viewAdapter.getItem(index, convertView, itemsParent);
    }

    private int getItemHeight()
    {
        if (itemHeight > 0)
        {
            return itemHeight;
        }
        if (getItemsCount() > 0)
        {
            View view = obtainItemView(0);
            if (view != null)
            {
                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = view.getMeasuredHeight();
                recycledViews.add(view);
            }
        }
        if (itemHeight > 0)
        {
            return itemHeight;
        }
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height > 0 && visibleItems > 0)
        {
            return Math.max(1, height / visibleItems);
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ITEM_HEIGHT,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int desiredWidth = getPaddingLeft() + getPaddingRight();
        if (getItemsCount() > 0)
        {
            View view = obtainItemView(currentItem < getItemsCount() ? currentItem : 0);
            if (view != null)
            {
                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                desiredWidth += view.getMeasuredWidth();
                recycledViews.add(view);
            }
        }
        int desiredHeight = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        desiredWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());
        desiredHeight = Math.max(desiredHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0)
        {
            return;
        }
        int height = getItemHeight();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float centerTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2f;

        recycledViews.addAll(activeViews);
        activeViews.clear();
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++)
        {
            int index = currentItem + i;
            if (isCyclic)
            {
                index = ((index % count) + count) % count;
            }
            else if (index < 0 || index >= count)
            {
                continue;
            }
            View view = obtainItemView(index);
            if (view == null)
            {
                continue;
            }
            view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            canvas.translate(getPaddingLeft(), centerTop + scrollingOffset + i * height);
            view.draw(canvas);
            canvas.restore();
            activeViews.add(view);
        }

        // 中间选中项的上下框线
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + height, getWidth(), centerTop + height, linePaint);
    }

    /**
     * 按像素滚动内容（正值下移），越过半项时切换当前项；非循环模式到两端时被挡住，返回true
     */
    private boolean scrollBy(float dy)
    {
        int count = getItemsCount();
        if (count == 0)
        {
            scrollingOffset = 0;
            return true;
        }
        boolean blocked = false;
        int height = getItemHeight();
        scrollingOffset += dy;
        while (scrollingOffset > height / 2f)
        {
            int prev = currentItem - 1;
            if (prev < 0)
            {
                if (!isCyclic)
                {
                    scrollingOffset = height / 2f;
                    blocked = true;
                    break;
                }
                prev = count - 1;
            }
            scrollingOffset -= height;
            changeCurrentItem(prev);
        }
        while (scrollingOffset < -height / 2f)
        {
            int next = currentItem + 1;
            if (next >= count)
            {
                if (!isCyclic)
                {
                    scrollingOffset = -height / 2f;
                    blocked = true;
                    break;
                }
                next = 0;
            }
            scrollingOffset += height;
            changeCurrentItem(next);
        }
        invalidate();
        return blocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled() || getItemsCount() == 0)
        {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                stopScrolling();
                downY = event.getY();
                lastTouchY = downY;
                isDragging = false;
                if (getParent() != null)
                {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!isDragging && Math.abs(y - downY) > touchSlop)
                {
                    isDragging = true;
                }
                if (isDragging)
                {
                    scrollBy(y - lastTouchY);
                    lastTouchY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging)
                {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocityY = velocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > minFlingVelocity)
                    {
                        fling((int) velocityY);
                    }
                    else
                    {
                        justify();
                    }
                }
                else
                {
                    justify();
                }
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                justify();
                releaseVelocityTracker();
                break;
        }
        return true;
    }

    private void releaseVelocityTracker()
    {
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        isDragging = false;
    }

    private void fling(int velocityY)
    {
        removeCallbacks(scrollStep);
        lastScrollY = 0;
        scroller.fling(0, 0, 0, velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
        scrollMode = MODE_FLING;
        postOnAnimation(scrollStep);
    }

    /**
     * 动画滚回最近的整项位置
     */
    private void justify()
    {
        removeCallbacks(scrollStep);
        int distance = -Math.round(scrollingOffset);
        if (distance == 0)
        {
            scrollMode = MODE_NONE;
            scrollingOffset = 0;
            invalidate();
            return;
        }
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
        scrollMode = MODE_JUSTIFY;
        postOnAnimation(scrollStep);
    }

    private void stopScrolling()
    {
        removeCallbacks(scrollStep);
        scroller.forceFinished(true);
        scrollMode = MODE_NONE;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrollMode != MODE_NONE)
        {
            stopScrolling();
            scrollingOffset = 0;
        }
    }
}
