package com.melraro.va.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view over the live video's render area that LiveVideoHelper looks up
 * (R.id.render_angle_view).
 */
public class AngleView extends View {

    /**
     * This constructor lets the view be inflated from layout XML.
     */
    public AngleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
