package com.evtevia.jysoft.powermonitor.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.DeviceManageAdapter;
import com.evtevia.jysoft.powermonitor.bean.DeviceListBean;
import com.evtevia.jysoft.powermonitor.service.UploadDeviceCheckService;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.melraro.client.TSNode;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Live video of a device on the video platform (SDK B), opened from its row in the device list,
 * against the platform stand-in (MCHelper): log in, list the devices, find the device and start
 * its stream. The data channel and decoders are native (no-ops here), so the stream goes no
 * further than its start on the platform.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.melraro.channel", "com.melraro.va.libs", "com.melraro.android.library"})
public class McuActivityTest {

    private static final String PUID = "201000000000000015";

    private Thread.UncaughtExceptionHandler mHandler;
    private ActivityController<McuActivity> mController;

    @Before
    public void setUp() {
        mHandler = Thread.getDefaultUncaughtExceptionHandler();
        MCHelper.reset();
        MCHelper.seedServer(McuBaseActivity.ADDRESS, McuBaseActivity.PORT, "admin", "", "system", true, "平台");
        MCHelper.seedDevice(PUID, "布控球一号", true, 1);
        MCHelper.seedDevice("201000000000000016", "布控球二号", false, 1);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The stream thread ends on the no-op native data channel; keep that from the app's crash
        // handler, which would end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
            }
        });
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    /**
     * Clicks the device's online icon in the device list, as a user does, and opens the screen it
     * asks for.
     */
    private McuActivity openFromRow(String puid, String deviceStatus) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceListBean bean = new DeviceListBean();
        bean.setDeviceNo(puid);
        bean.setDeviceName("布控球");
        bean.setDeviceStatus(deviceStatus);
        bean.setClazz(1);
        DeviceManageAdapter adapter = new DeviceManageAdapter(host);
        adapter.setData(Arrays.asList(bean));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(host), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.iv_online).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(McuActivity.class.getName(), intent.getComponent().getClassName());

        mController = Robolectric.buildActivity(McuActivity.class, intent).setup();
        return mController.get();
    }

    private static void waitFor(String request) throws InterruptedException {
        for (int i = 0; i < 500 && !MCHelper.requests().contains(request); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(request + " in " + MCHelper.requests(), MCHelper.requests().contains(request));
    }

    private static Intent lastDeviceCheck() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (UploadDeviceCheckService.class.getName().equals(i.getComponent().getClassName())) {
                last = i;
            }
        }
        return last;
    }

    @Test
    public void rowOpensLiveVideoThatLogsInListsDevicesAndStartsTheStream() throws Exception {
        openFromRow(PUID, "00");

        waitFor("login admin@" + McuBaseActivity.ADDRESS + ":" + McuBaseActivity.PORT + " system");
        waitFor("startStream " + PUID + " IV 0 stream=0 pull=false");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(MCHelper.requests().contains("queryOnePU " + PUID));

        for (int i = 0; i < 500 && McuBaseActivity.sRoot == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        TSNode[] units = McuBaseActivity.sRoot.getChildren().toArray(new TSNode[0]);
        assertEquals(2, units.length);
        assertEquals("布控球一号", units[0].getName());
        assertTrue(((PeerUnit) units[0]).isOnline());
        assertFalse(((PeerUnit) units[1]).isOnline());
        InputVideo camera = (InputVideo) units[0].getChildren().iterator().next();
        assertEquals(PUID, camera.getPuid());

        Intent check = lastDeviceCheck();
        assertEquals(PUID, check.getStringExtra("deviceId"));
        assertEquals("on", check.getStringExtra("flag"));

        mController.pause().stop().destroy();
        mController = null;
        List<String> requests = MCHelper.requests();
        assertEquals("logout", requests.get(requests.size() - 1));
        assertEquals("off", lastDeviceCheck().getStringExtra("flag"));
    }

    @Test
    public void offlineDeviceIsNotPlayed() throws Exception {
        MCHelper.setOnline(PUID, false);
        openFromRow(PUID, "00");

        waitFor("queryOnePU " + PUID);
        assertEquals("视频资源无法播放", ShadowToast.getTextOfLatestToast());
        for (String r : MCHelper.requests()) {
            assertFalse(r, r.startsWith("startStream"));
        }
    }

    @Test
    public void deviceGoingOfflineIsPassedOnAsItsEvent() throws Exception {
        McuActivity activity = openFromRow(PUID, "00");
        waitFor("queryOnePU " + PUID);
        final TSEvent[] received = new TSEvent[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = (TSEvent) intent.getSerializableExtra("extra_event");
            }
        }, new IntentFilter("E_PU_Offline"));

        MCHelper.setOnline(PUID, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(received[0]);
        assertEquals(PUID, received[0].mSrcID);
    }
}
