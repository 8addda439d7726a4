package com.evtevia.jysoft.powermonitor.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.JobScreens;
import com.evtevia.jysoft.powermonitor.adapter.DeviceManageAdapter;
import com.evtevia.jysoft.powermonitor.bean.DeviceListBean;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.evtevia.jysoft.powermonitor.stub.video.DataChannelStandIn;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Live video of a device on the video platform of SDK B (com.melraro), against the platform that
 * the back end starts (the MCHelper stand-in) and its data channel (DataChannelStandIn). From the
 * launcher as the device manager (设备管理, then the device's online icon): log in, list the
 * devices, start the stream, whose frames reach the phone's decoder; zoom, talk,
 * snapshot and record. Opened straight from a row: an offline device is not played, and a device
 * going offline is passed on as its event.
 */
@RunWith(RobolectricTestRunner.class)
public class McuActivityTest {

    private static final String PUID = "201000000000000015";
    private static StandInServer server;

    private final JobScreens jobs = new JobScreens();
    private final AppHost host = jobs.host;
    private final List<Throwable> crashes = new ArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler mHandler;
    private ActivityController<McuActivity> mController;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        mHandler = McuCsActivityTest.onWifiRecordingCrashes(crashes);
        DataChannelStandIn.reset();
    }

    @After
    public void tearDown() {
        try {
            if (mController != null) {
                mController.pause().stop().destroy();
            }
            host.close();
        } finally {
            server.stop();
        }
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void deviceRowPlaysTheLiveVideoThatZoomsTalksSnapsAndRecords() throws Exception {
        jobs.home(server, "devmgr1");
        jobs.tile("设备管理");
        jobs.tapRow(R.id.listview, "布控球2号", R.id.iv_online);
        assertTrue(host.showing(McuActivity.class));
        jobs.waitFor("frames decoded", new Callable<Boolean>() {
            public Boolean call() {
                return host.framesDecoded() >= 3;
            }
        });
        assertTrue(MCHelper.requests().containsAll(Arrays.asList("login admin@" + McuBaseActivity.ADDRESS + ":"
                + McuBaseActivity.PORT + " system", "queryOnePU " + PUID, "startStream " + PUID + " IV 0 stream=0 pull=false")));
        assertTrue(ShadowToast.showedToast("登录成功"));
        assertNull("the waiting dialog closed", host.dialog());
        TSNode[] units = McuBaseActivity.sRoot.getChildren().toArray(new TSNode[0]);
        assertEquals("布控球2号", units[0].getName());
        assertTrue(((PeerUnit) units[0]).isOnline());
        assertEquals("布控球3号", units[1].getName());
        assertFalse(((PeerUnit) units[1]).isOnline());
        assertEquals(PUID, ((InputVideo) units[0].getChildren().iterator().next()).getPuid());
        jobs.waitFor("the device's use reported", reported("on"));

        host.click(R.id.iv_zoom_in);
        host.run(1000);
        assertTrue(MCHelper.requests().containsAll(Arrays.asList("zoomPTZ " + PUID + " 0 -1", "zoomPTZ " + PUID + " 0 0")));

        host.click(R.id.rl_talk);
        jobs.waitFor("the phone's voice on the talk channel", new Callable<Boolean>() {
            public Boolean call() {
                return DataChannelStandIn.framesTaken() > 0;
            }
        });
        assertTrue(MCHelper.requests().contains("startTalk " + PUID + " OA 0 stream=0 pull=false"));
        host.click(R.id.rl_talk);

        host.click(R.id.iv_photograph);
        File picture = McuCsActivityTest.savedFile("截图已保存至");
        assertTrue(picture.getParent().endsWith("/pm") && picture.length() > 0);

        final int frames = DataChannelStandIn.framesHandedOn();
        host.click(R.id.iv_camera);
        assertEquals("正在录像", ShadowToast.getTextOfLatestToast());
        jobs.waitFor("a key frame while recording", new Callable<Boolean>() {
            public Boolean call() {
                return DataChannelStandIn.framesHandedOn() > frames + 10;
            }
        });
        host.click(R.id.iv_camera);
        File video = McuCsActivityTest.savedFile("录像已保存至");
        long length = video.length();
        host.run(1000);
        assertEquals("the recording stopped", length, video.length());
        assertTrue(new String(Files.readAllBytes(video.toPath()), "ISO-8859-1").contains("\0\0\0\1\u0067"));

        host.close();
        List<String> requests = MCHelper.requests();
        assertEquals("logout", requests.get(requests.size() - 1));
        jobs.waitFor("the device's use reported ended", reported("off"));
    }

    @Test
    public void offlineDeviceIsNotPlayed() throws Exception {
        MCHelper.setOnline(PUID, false);
        openFromRow(PUID);

        waitFor("queryOnePU " + PUID);
        assertEquals("视频资源无法播放", ShadowToast.getTextOfLatestToast());
        for (String r : MCHelper.requests()) {
            assertFalse(r, r.startsWith("startStream"));
        }
    }

    @Test
    public void deviceGoingOfflineIsPassedOnAsItsEvent() throws Exception {
        McuActivity activity = openFromRow(PUID);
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

    /**
     * Clicks the device's online icon in a device list row, as a user does, and opens the screen it
     * asks for.
     */
    private McuActivity openFromRow(String puid) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceListBean bean = new DeviceListBean();
        bean.setDeviceNo(puid);
        bean.setDeviceName("布控球");
        bean.setDeviceStatus("00");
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

    /** The device's use last reported to the back end is flag. */
    private static Callable<Boolean> reported(final String flag) {
        return new Callable<Boolean>() {
            public Boolean call() {
                List<JSONObject> log = server.videoLog();
                JSONObject last = log.isEmpty() ? null : log.get(log.size() - 1);
                return last != null && PUID.equals(last.getString("deviceNo")) && flag.equals(last.getString("operateFlag"));
            }
        };
    }
}
