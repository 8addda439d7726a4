package com.melraro.channel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * This phone registered with the platform as a unit (PU) that the platform can ask for video,
 * audio and GPS. The unit's channel runs in the SDK's native library libTSChannel (as DTC's does);
 * this class keeps its handle and drives it from a loop thread, which passes the platform's
 * requests on as local broadcasts ("ACTION_START_VIDEO", ...) and reports a broken channel as
 * "action_channel_broken".
 */
public class MPU extends TSChannel {

    /**
     * Broadcast for each positive result of the native run (1 = start video, ...).
     */
    private static final String[] ACTIONS = {
            "ACTION_START_VIDEO",
            "ACTION_START_AUDIO",
            "ACTION_START_READ_AUDIO",
            "ACTION_START_GPS",
            "ACTION_TALK_STATE_CHANGED",
            "ACTION_TEAM_TALK_STATE_CHANGED"
    };

    private final Context mContext;
    private int mHandle;
    private volatile Thread mLoopThread;

    public MPU(Context context, String serverIp, int port, String puid, byte[] pwdHash, int producerId,
            String manufacturer, String devCode, String stationName, String hwVersion,
            boolean reportIPAddress) {
        // The application context keeps the long-lived loop thread from holding an Activity.
        mContext = context.getApplicationContext();
        int[] handle = new int[1];
        // Native create fills handle[0]. On a nonzero result mHandle stays 0, and every later call
        // passes 0 to the native layer.
        if (create(serverIp, port, puid, pwdHash, producerId, manufacturer, devCode, stationName,
                hwVersion, reportIPAddress, handle) == 0) {
            mHandle = handle[0];
        }
    }

    @Override
    public boolean isPlatform() {
        return false;
    }

    /**
     * Synchronized with the null check so that only one loop thread starts. A call while one
     * exists does nothing.
     */
    public synchronized void startLoop() {
        if (mLoopThread == null) {
            mLoopThread = new Thread("MPU") {
                @Override
                public void run() {
                    loop(this);
                }
            };
            mLoopThread.start();
        }
    }

    private void loop(Thread self) {
        try {
            // The loop exits once stopLoop clears mLoopThread or another thread replaces it.
            // mLoopThread is volatile so the change is seen.
            while (mLoopThread == self) {
                // Results: negative means the channel broke, 1 to ACTIONS.length is a request to
                // broadcast, and anything else means idle.
                int result = run(mHandle);
                if (result < 0) {
                    // The thread ends here but mLoopThread still refers to it. startLoop therefore
                    // starts nothing new until stopLoop runs.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("action_channel_broken"));
                    break;
                } else if (result > 0 && result <= ACTIONS.length) {
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTIONS[result - 1]));
                } else {
                    // Sleeping 10 ms keeps the idle loop from spinning. The sleep is also where
                    // stopLoop's interrupt lands.
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            // stopLoop
        }
    }

    @Override
    public void stopLoop() throws InterruptedException {
        // The field is cleared first so the loop's identity check fails, and the interrupt wakes
        // its sleep. Calling this from the loop thread itself would make join wait forever.
        Thread t = mLoopThread;
        mLoopThread = null;
        if (t != null) {
            t.interrupt();
            t.join();
        }
    }

    @Override
    public void delete() {
        // The handle is zeroed, so a second delete does nothing. The loop thread reads mHandle
        // unlocked, so stopLoop comes first.
        if (mHandle != 0) {
            destroy(mHandle);
            mHandle = 0;
        }
    }

    public void setInitTransBitrate(int kbps) {
        setInitTransBitrate(mHandle, kbps);
    }

    /**
     * Declares a resource (ST, GPS, IV, IA, OA) of the unit under the given name.
     */
    public int addRes(String type, String name) {
        return addRes(mHandle, type, name);
    }

    public int setVAMode(int mode) {
        return setVAMode(mHandle, mode);
    }

    public int writeGPS(double lng, double lat, double direction, double speed, double elevation) {
        return writeGPS(mHandle, lng, lat, direction, speed, elevation);
    }

    /**
     * 0 = written, 1 = channel busy (try again), negative = error.
     */
    public int writeVideo(byte[] frame, int offset, int length) {
        return writeVideo(mHandle, frame, offset, length);
    }

    public int stopVideo() {
        return stopVideo(mHandle);
    }

    /**
     * Reads one audio frame from the platform: its length, 0 when none is waiting, negative at
     * the end of the talk.
     */
    public int readAudio(byte[] buffer, int offset, int length) {
        return readAudio(mHandle, buffer, offset, length);
    }

    /**
     * Sends one audio frame to the platform; negative on error.
     */
    public int writeAudio(byte[] frame, int offset, int length) {
        return writeAudio(mHandle, frame, offset, length);
    }

    static private native int create(String serverIp, int port, String puid, byte[] pwdHash, int producerId,
            String manufacturer, String devCode, String stationName, String hwVersion,
            boolean reportIPAddress, int[] handle);

    static private native int run(int handle);

    static private native void destroy(int handle);

    static private native void setInitTransBitrate(int handle, int kbps);

    static private native int addRes(int handle, String type, String name);

    static private native int setVAMode(int handle, int mode);

    static private native int writeGPS(int handle, double lng, double lat, double direction, double speed,
            double elevation);

    static private native int writeVideo(int handle, byte[] frame, int offset, int length);

    static private native int stopVideo(int handle);

    static private native int readAudio(int handle, byte[] buffer, int offset, int length);

    static private native int writeAudio(int handle, byte[] frame, int offset, int length);

    static {
        // The library loads once at class initialization. If it is missing, every use of the class
        // fails.
        System.loadLibrary("TSChannel");
    }
}
