package com.melraro.va.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melraro.channel.TSChannel;
import com.melraro.client.InputVideo;
import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the SDK's live video screen, driven by LiveVideoHelper. It holds the session, the camera
 * and the bundles the helper plays, and the hooks the helper calls. A hook that returns false
 * (or 0) leaves the helper to do its own handling; a subclass returns true to take over.
 */
public class LiveVideoActivity extends AppCompatActivity {

    public TSChannel mMC;
    public InputVideo mInputVideo;
    public VAHelper.VABundle mBundle;
    public VAHelper.VABundle mAudioBundle;
    public VAHelper.VABundle mCallBundle;
    public String mRecordDirectoryPath;
    public String mSnapShotDirectoryPath;
    /**
     * Visibility of the PTZ pane's preset container.
     */
    public int presetVisibility;

    /**
     * Called on the video thread before the channel is used.
     */
    public void onBackgroundInitChannel() {
    }

    public void onChannelInited(TSChannel mc) {
    }

    /**
     * 0 lets the bundle run; any other value is an error the helper reports.
     */
    public int onBundleCreated(VAHelper.VABundle bundle, StreamParam param) {
        // Default 0, so every bundle runs unless a subclass objects.
        return 0;
    }

    public void onBundleDestoryed(VAHelper.VABundle bundle) {
    }

    /**
     * True when the activity handled the error; the helper then stops reconnecting.
     */
    public boolean handleErrorCode(int code) {
        // Default false: the helper keeps its own reconnect handling.
        return false;
    }

    /**
     * True makes the video thread wait (on this activity's monitor) before playing on mobile data.
     */
    public boolean mobileNetworkWarning() {
        // Default false: playback on mobile data starts without waiting.
        return false;
    }

    /**
     * The stream to play when none was chosen for the camera: the last of streamNum.
     */
    public int getDefaultStreamId(int streamNum) {
        // Example: streamNum 3 picks stream 2. With streamNum 0 this returns -1.
        return streamNum - 1;
    }

    public boolean onVideoStreamChanged(int streamId) {
        // Default false: the helper handles the stream change itself.
        return false;
    }

    public void onVideoDisplayed() {
    }

    public boolean onRenderTerminated(boolean codecError, Bundle resultData) {
        return false;
    }

    public boolean onPictureTaken(String path) {
        return false;
    }

    public String getSnapshotFileName() {
        // The name has one-second resolution, so two snapshots in the same second get the same
        // name. Dots stand in for colons in the time.
        return new SimpleDateFormat("yy-MM-dd HH.mm.ss", Locale.CHINA).format(new Date()) + ".jpg";
    }

    public void onEnableIVRelatedViews(boolean enable) {
    }

    /**
     * Closes the streams that belong to the video (such as its audio) when the video stops.
     */
    public void doCloseIVRelatedStream() {
    }

    public void onCompositeAudioInited(VAHelper.VABundle bundle) {
    }

    public void onAudioStatusChange() {
    }

    /**
     * True lets a tap in landscape also show or hide the toolbar.
     */
    public boolean doHandleOnLand() {
        return false;
    }

    public void onPagerItemTalk() {
    }

    public void onPagerItemPTZ() {
    }
}
