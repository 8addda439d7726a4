/*
 * A ViewPager with overscroll effects turned off that claims touch gestures sooner. It intercepts
 * once the finger has moved more than 30 pixels horizontally from where it went down, regardless
 * of the default decision.
 */
package com.selravia.sdk.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyViewPage extends ViewPager {
    private float lastTouchX;

    private static final int SCROLL_THRESHOLD=30;


    public MyViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public MyViewPage(Context context) {
        super(context);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(event);
        final float touchX = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchX = touchX;
                break;

            case MotionEvent.ACTION_MOVE:
                // The distance is measured from the down position, not from the previous move
                // event, so for example a slow 31-pixel drag is intercepted.
                if (Math.abs(touchX - lastTouchX) > SCROLL_THRESHOLD) {
                    intercepted = true;
                }
                break;
        }
        return intercepted;
    }
}
