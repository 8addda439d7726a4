// Stand-in for the Baidu map SDK's marker icon (com.baidu.mapapi.map.BitmapDescriptor): names the
// drawable the renderer would draw.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    final int mResourceId;
    boolean mRecycled;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public void recycle() {
        mRecycled = true;
    }
}
