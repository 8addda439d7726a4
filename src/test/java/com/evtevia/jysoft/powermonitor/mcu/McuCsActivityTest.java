package com.evtevia.jysoft.powermonitor.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.DeviceManageAdapter;
import com.evtevia.jysoft.powermonitor.bean.DeviceListBean;
import com.evtevia.jysoft.powermonitor.stub.video.VideoDecoderStandIn;
import com.evtevia.jysoft.powermonitor.stub.video.VideoPlatformStandIn;
import com.selravia.sdk.mcuclient.MCUEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Live video of a device on the video platform of SDK A (com.selravia), opened from its row in the
 * device list: log in to the platform stand-in, fetch the device's resources, take the stream
 * token, receive the stream's packets on the dispatch connection and hand them to the decoder
 * stand-in, then turn the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.selravia.libs", "com.jalnotro.imageconvert"},
        shadows = VideoDecoderStandIn.class)
public class McuCsActivityTest {

    private static final String PUID = "151038401203177596";
    private static final int PORT = 8866;

    private final List<Throwable> crashes = new ArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler mHandler;
    private VideoPlatformStandIn mPlatform;
    private ActivityController<McuCsActivity> mController;

    @Before
    public void setUp() throws Exception {
        // The SDK's crash handler ends the process; record instead, and fail the test on any.
        mHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                synchronized (crashes) {
                    crashes.add(e);
                }
            }
        });
        VideoDecoderStandIn.reset();
        mPlatform = new VideoPlatformStandIn(PORT, "admin", "", "system");
        mPlatform.seedDevice(PUID, "布控球1号", true);
        mPlatform.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // No hardware codec here: the SDK's software decoding hands frames to the native decoder.
        MCUEntity.setSoftwareEncode(true);
        // The SDK's BaseApplication is made once per class loader (GlobalHelper), so after an earlier
        // test its preferences are that test's application's; the render view reads this one's.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_soft_decoder", true).commit();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            McuCsActivity activity = mController.get();
            SurfaceView render = (SurfaceView) activity.findViewById(R.id.render);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(render).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                cb.surfaceDestroyed(holder);
            }
            activity.finish();
            mController.pause().stop().destroy();
        }
        mPlatform.stop();
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    /**
     * Clicks the device's online icon in the device list, as a user does, and opens the screen it
     * asks for.
     */
    private McuCsActivity openFromRow(String puid) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceListBean bean = new DeviceListBean();
        bean.setDeviceNo(puid);
        bean.setDeviceName("布控球1号");
        bean.setDeviceStatus("00");
        bean.setClazz(0);
        DeviceManageAdapter adapter = new DeviceManageAdapter(host);
        adapter.setData(Arrays.asList(bean));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(host), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.iv_online).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(McuCsActivity.class.getName(), intent.getComponent().getClassName());

        mController = Robolectric.buildActivity(McuCsActivity.class, intent).setup();
        return mController.get();
    }

    private void waitFor(String request) throws InterruptedException {
        for (int i = 0; i < 1000 && !mPlatform.requests().contains(request); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(request + " in " + mPlatform.requests(), mPlatform.requests().contains(request));
    }

    @Test
    public void rowOpensLiveVideoThatReachesTheDecoderAndTurnsTheCamera() throws Exception {
        McuCsActivity activity = openFromRow(PUID);

        waitFor("login admin system");
        waitFor("QueryDomainRoad");
        waitFor("QueryPUIDRes " + PUID);
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        waitFor("StartStream " + PUID + " IV 0");
        waitFor("dispatch " + PUID);
        for (int i = 0; i < 1000 && VideoDecoderStandIn.framesTaken() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(VideoDecoderStandIn.framesTaken() + " frames decoded of " + mPlatform.framesSent(),
                VideoDecoderStandIn.framesTaken() >= 3 && VideoDecoderStandIn.keyFramesTaken() >= 1);
        assertEquals(9, VideoDecoderStandIn.lastAlgId());

        activity.findViewById(R.id.iv_zoom_in).performClick();
        waitFor("PTZ " + PUID + " 0 CTL_PTZ_ZoomInPicture");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor("PTZ " + PUID + " 0 CTL_PTZ_StopPictureZoom");
        assertTrue(crashes.toString(), crashes.isEmpty());
    }
}
