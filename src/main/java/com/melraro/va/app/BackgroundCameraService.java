package com.melraro.va.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app running as a started service while the camera thread that PreviewHelper parked in
 * MPUSDKManager goes on streaming without a preview screen. PreviewHelper stops it when it takes
 * the thread back; with nothing parked it stops itself.
 */
public class BackgroundCameraService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MPUSDKManager inst = MPUSDKManager.__instance__;
        // With no camera thread parked there is nothing to keep alive, so stop this start request
        // and don't let the system recreate the service.
        if (inst == null || inst.mTeampThread == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Sticky, so the system restarts the service after killing it while a thread is still
        // parked.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
