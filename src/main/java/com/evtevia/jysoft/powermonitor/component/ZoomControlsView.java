package com.evtevia.jysoft.powermonitor.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;

/**
 * 地图缩放按钮（放大/缩小各一级），代替地图自带的缩放控件
 */
public class ZoomControlsView extends LinearLayout implements View.OnClickListener {
    private TextView btnZoomIn;
    private TextView btnZoomOut;
    private BaiduMap mBaiduMap;

    public ZoomControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        btnZoomIn = createButton(context, "+");
        btnZoomOut = createButton(context, "－");
        // The gap is at least 1px. For example, density 2.75 gives 2px. The grey background shows
        // through this gap as a dividing line.
        int divider = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(btnZoomIn, lp);
        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.topMargin = divider;
        addView(btnZoomOut, lp2);
        setBackgroundColor(0xFFDDDDDD);
    }

    private TextView createButton(Context context, String text) {
        // Buttons are 40dp squares. For example, this is 120px at density 3.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                context.getResources().getDisplayMetrics());
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFF555555);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        button.setBackgroundColor(Color.WHITE);
        button.setMinimumWidth(size);
        button.setMinimumHeight(size);
        button.setWidth(size);
        button.setHeight(size);
        button.setOnClickListener(this);
        return button;
    }

    public void setMapView(MapView mapView) {
        // Only the map is kept. Clicks made before this call are ignored.
        mBaiduMap = mapView.getMap();
    }

    @Override
    public void onClick(View v) {
        if (mBaiduMap == null) {
            return;
        }
        // Each click moves exactly one level from the current zoom. No range limit is applied
        // here.
        float zoom = mBaiduMap.getMapStatus().zoom;
        if (v == btnZoomIn) {
            zoom += 1;
        } else if (v == btnZoomOut) {
            zoom -= 1;
        } else {
            // Clicks from any other view leave the map unchanged.
            return;
        }
        // The status is set with setMapStatus, not the animated call.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(zoom).build()));
    }
}
