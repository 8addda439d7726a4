// Stand-in for the Baidu map SDK's map controller (com.baidu.mapapi.map.BaiduMap). The renderer can't
// be had: this keeps the overlays, map status and info window the code sets, and calls the listeners
// the code registers when a tap is reported through performClick (what the renderer would report
// on a touch).
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    /**
     * A tap hits a marker only within 1e-6 degrees of its position, about 0.11 m of latitude; the
     * icon's size plays no part, unlike the SDK.
     */
    private static final double HIT_DEGREES = 1e-6;

    private final MapView mMapView;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final UiSettings mUiSettings = new UiSettings();
    private MapStatus mMapStatus = new MapStatus(null, 12f);
    private InfoWindow mInfoWindow;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;
    private OnMarkerDragListener mMarkerDragListener;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    /**
     * Kept but never called: the stub has no dragging.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.mMap = this;
        mOverlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        mOverlays.remove(overlay);
    }

    /** Removes every overlay and the info window. */
    public void clear() {
        mOverlays.clear();
        hideInfoWindow();
    }

    public void setMapStatus(MapStatusUpdate update) {
        mMapStatus = update.applyTo(mMapStatus);
    }

    public MapStatus getMapStatus() {
        return mMapStatus;
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        hideInfoWindow();
        mInfoWindow = infoWindow;
        View view = infoWindow.mView;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The window sits at the view's corner; unlike the SDK, its position and y offset are
        // ignored.
        mMapView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void hideInfoWindow() {
        if (mInfoWindow != null) {
            mMapView.removeView(mInfoWindow.mView);
            mInfoWindow = null;
        }
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The overlays on the map, in the order they were added. */
    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(mOverlays);
    }

    /**
     * A tap at point, as the renderer reports it: on the topmost marker standing there it goes to the
     * marker click listener, elsewhere to the map click listener.
     */
    public void performClick(LatLng point) {
        Marker hit = null;
        for (Overlay overlay : mOverlays) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                LatLng p = marker.getPosition();
                if (p != null && Math.abs(p.latitude - point.latitude) < HIT_DEGREES
                        && Math.abs(p.longitude - point.longitude) < HIT_DEGREES
                        && (hit == null || marker.mZIndex >= hit.mZIndex)) {
                    hit = marker;
                }
            }
        }
        if (hit != null) {
            if (mMarkerClickListener != null) {
                mMarkerClickListener.onMarkerClick(hit);
            }
        } else if (mMapClickListener != null) {
            mMapClickListener.onMapClick(point);
        }
    }
}
