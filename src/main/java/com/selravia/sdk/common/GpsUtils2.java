/*
 * GPS helpers over LocationManager. One counts satellites with a positive signal-to-noise ratio in
 * the latest GPS status; the other registers a GPS location listener that forwards only provider
 * enable and disable events to a callback, and adds the caller's status listener.
 */
package com.selravia.sdk.common;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

public class GpsUtils2 {

    /**
     * Returns -1 when the GPS provider is disabled, otherwise the number of listed satellites with
     * SNR above 0; the loop also stops once count exceeds getMaxSatellites(). Both LocationManager
     * calls need location permission and throw SecurityException without it.
     */
    public static int getSatelliteCount(Context context) {
        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean opened = locationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        if (!opened) {
            return -1;
        }
        int count = 0;
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        int maxSatellites = gpsStatus.getMaxSatellites();
        Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
        while (iters.hasNext() && count <= maxSatellites) {
            GpsSatellite gpsSatellite = iters.next();
            if (gpsSatellite.getSnr() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Requests GPS updates at most every 1000 ms or 1 m; location and status values are ignored
     * and only provider on or off reaches callback, which may be null. Without an explicit Looper,
     * requestLocationUpdates needs the calling thread to have one.
     */
    public static void registerGpsCallbacks(Context context, final GpsProviderCallback callback, GpsStatus.Listener listener) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                1000, 1, new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status,
                                                Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        if (callback != null) {
                            callback.onProviderStateChanged(true);
                        }
                        Log.v("location", "adlocation onProviderEnabled");

                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        if (callback != null) {
                            callback.onProviderStateChanged(false);
                        }
                        Log.v("location", "adlocation onProviderDisabled");
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                    }
                });

        // 绑定监听状态
        locationManager.addGpsStatusListener(listener);
    }

    /**
     * Receives true when the GPS provider is enabled and false when it is disabled.
     */
    public interface GpsProviderCallback {
        void onProviderStateChanged(boolean enabled);
    }
}
