// Stand-in for the Baidu map SDK's map view (com.baidu.mapapi.map.MapView). The map renderer can't be
// had: this is a plain view that holds its BaiduMap and shows the info window the code opens on it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private BaiduMap mMap;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        if (mMap == null) {
            mMap = new BaiduMap(this);
        }
        return mMap;
    }

    /** The stand-in draws no zoom controls either way. */
    public void showZoomControls(boolean show) {
    }

    /**
     * Empty, as there is no renderer to resume or pause.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (mMap != null) {
            mMap.clear();
        }
    }
}
