// Stand-in for the Baidu map SDK's gesture settings (com.baidu.mapapi.map.UiSettings).
package com.baidu.mapapi.map;

public class UiSettings {

    private boolean mOverlookingGesturesEnabled = true;

    UiSettings() {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        mOverlookingGesturesEnabled = enabled;
    }
}
