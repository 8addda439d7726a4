// Stand-in for the Baidu map SDK's camera change (com.baidu.mapapi.map.MapStatusUpdate).
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

    private final MapStatus mStatus;

    MapStatusUpdate(MapStatus status) {
        mStatus = status;
    }

    MapStatus applyTo(MapStatus current) {
        float zoom = Float.isNaN(mStatus.zoom) ? current.zoom
                : Math.max(MapStatus.MIN_ZOOM, Math.min(MapStatus.MAX_ZOOM, mStatus.zoom));
        return new MapStatus(mStatus.target != null ? mStatus.target : current.target, zoom);
    }
}
