// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient). The GPS is a
// device: this reads the last position the host's android.location.LocationManager knows (GPS
// provider when the option opens GPS, else the network provider; a run or test sets it, e.g. through
// setTestProviderLocation) and delivers it on the main thread to the registered listeners, once per
// start() or requestLocation(), and again every scan span while started when the span is 1000 ms or
// more. The address comes from the host's Geocoder when the option asks for one.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private static final String TAG = "LocationClient";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            deliver();
            if (mStarted && mOption.scanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            mOption = option;
        }
    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mHandler.post(mScan);
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mScan);
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** @return 0 when a fix is on its way, 1 when the client is not started */
    public int requestLocation() {
        if (!mStarted) {
            return 1;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStarted) {
                    deliver();
                }
            }
        });
        // The SDK can also answer 6 when requests come too fast; this stub only ever gives 0 or 1.
        return 0;
    }

    private void deliver() {
        BDLocation bd = read();
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
            listener.onReceiveLocation(bd);
        }
    }

    private BDLocation read() {
        BDLocation bd = new BDLocation();
        Location location = null;
        boolean gps = false;
        try {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (mOption.openGps) {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                gps = location != null;
            }
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
        if (location == null) {
            bd.locType = BDLocation.TypeCriteriaException;
            bd.locTypeDescription = "无法获取有效定位依据";
            return bd;
        }
        bd.locType = gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        bd.locTypeDescription = gps ? "GPS定位成功" : "网络定位成功";
        bd.latitude = location.getLatitude();
        bd.longitude = location.getLongitude();
        bd.altitude = location.getAltitude();
        bd.speed = location.getSpeed();
        bd.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(location.getTime()));
        if (mOption.isNeedAddress && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(mContext, Locale.CHINA)
                        .getFromLocation(bd.latitude, bd.longitude, 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                    bd.addrStr = addresses.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                Log.w(TAG, "no address for the fix", e);
            }
        }
        return bd;
    }
}
