package com.evtevia.jysoft.powermonitor.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表的空状态布局：网络错误、加载中、无数据、隐藏。网络错误和无数据时点击可重新加载
 */
public class EmptyLayout extends LinearLayout implements View.OnClickListener {
    /** 网络错误 */
    private static final int NETWORK_ERROR = 1;
    /** 加载中 */
    private static final int NETWORK_LOADING = 2;
    /** 无数据 */
    private static final int NODATA = 3;
    /** 隐藏 */
    private static final int HIDE_LAYOUT = 4;

    private ProgressBar progressBar;
    private TextView tvMessage;
    private OnClickListener layoutClickListener;
    private int errorState;

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // A background set in XML is kept. White is only the fallback.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tvMessage = new TextView(context);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setTextColor(0xFF999999);
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
        tvMessage.setPadding(padding, padding, padding, padding);
        addView(tvMessage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The whole layout is the click target, not just the text.
        setOnClickListener(this);
        // It starts out visible in the loading state until a caller sets another state.
        setErrorType(NETWORK_LOADING);
    }

    public void setErrorType(int type) {
        // An unknown type is still stored but leaves the views unchanged. Clicks are then ignored.
        errorState = type;
        switch (type) {
            case NETWORK_ERROR:
                setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                tvMessage.setText("网络错误，点击重新加载");
                break;
            case NETWORK_LOADING:
                setVisibility(VISIBLE);
                progressBar.setVisibility(VISIBLE);
                tvMessage.setText("加载中…");
                break;
            case NODATA:
                setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                tvMessage.setText("暂无数据，点击重新加载");
                break;
            case HIDE_LAYOUT:
                // Hiding leaves the bar and text as they were. Each visible state sets both again.
                setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    public void setOnLayoutClickListener(OnClickListener listener) {
        this.layoutClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the error and no-data states retry. Clicks while loading, or with no listener set,
        // do nothing.
        if ((errorState == NETWORK_ERROR || errorState == NODATA) && layoutClickListener != null) {
            layoutClickListener.onClick(v);
        }
    }
}
