// Stand-in for the Baidu map SDK's overlay base (com.baidu.mapapi.map.Overlay): something the code put
// on the map, with the extra info and z-index it was given.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {

    BaiduMap mMap;
    Bundle mExtraInfo;
    int mZIndex;

    Overlay() {
    }

    public Bundle getExtraInfo() {
        return mExtraInfo;
    }

    public void remove() {
        if (mMap != null) {
            mMap.removeOverlay(this);
            mMap = null;
        }
    }
}
