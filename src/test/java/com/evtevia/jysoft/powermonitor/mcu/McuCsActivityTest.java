package com.evtevia.jysoft.powermonitor.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.JobScreens;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.evtevia.jysoft.powermonitor.stub.video.VideoDecoderStandIn;
import com.evtevia.jysoft.powermonitor.stub.video.VideoPlatformStandIn;
import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.mcuclient.MCUEntity;
import com.selravia.sdk.res.ClientNode;
import com.selravia.sdk.res.DomainNode;
import com.selravia.sdk.res.PeerUnit;
import com.selravia.sdk.service.HeadsetAudioService;
import com.selravia.sdk.utils.TalkStateManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Live video of a device on the video platform of SDK A (com.selravia), from the launcher as the
 * device manager: 设备管理, then the device's online icon. The screen logs in to the platform that
 * the back end starts, takes the stream token and receives the device's packets on the dispatch
 * connection; then the camera zooms, talk opens its channel, a snapshot and a recording are written.
 * With the SDK's software decoding, the packets go to the decoder stand-in and the picture drawn is
 * what a snapshot saves. The rules under them: the resource tree's order, and talk's Bluetooth
 * headset state.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the SDK logs in once a process: first the screen as a user opens it
public class McuCsActivityTest {

    private static final String PUID = "151038401203177596";
    private static StandInServer server;

    private final JobScreens jobs = new JobScreens();
    private final AppHost host = jobs.host;
    private final List<Throwable> crashes = new ArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler mHandler;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        mHandler = onWifiRecordingCrashes(crashes);
        VideoDecoderStandIn.reset();
    }

    @After
    public void tearDown() {
        Activity top = host.top();
        if (top instanceof McuCsActivity) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) top.findViewById(R.id.render))
                    .getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                cb.surfaceDestroyed(holder);
            }
        }
        host.close();
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    @Test
    public void deviceRowPlaysTheLiveVideoThatZoomsTalksSnapsAndRecords() throws Exception {
        final VideoPlatformStandIn platform = openDevice();
        assertTrue(ShadowToast.showedToast("登陆成功"));

        host.click(R.id.iv_zoom_in);
        jobs.waitFor("the zoom and its stop", says(platform, "PTZ " + PUID + " 0 CTL_PTZ_StopPictureZoom"));
        assertTrue(platform.requests().contains("PTZ " + PUID + " 0 CTL_PTZ_ZoomInPicture"));

        // talk: its channel opens on the platform; tapped off as it opens, five times over, the app runs on
        for (int i = 0; i < 5; i++) {
            final int talks = Collections.frequency(platform.requests(), "talk " + PUID);
            host.click(R.id.rl_talk);
            jobs.waitFor("the talk channel", new Callable<Boolean>() {
                public Boolean call() {
                    return Collections.frequency(platform.requests(), "talk " + PUID) > talks;
                }
            });
            host.click(R.id.rl_talk);
            assertEquals("对讲已停止", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(platform.requests().contains("StartTalk " + PUID + " OA 0"));
        host.run(1000);
        assertTrue(crashes.toString(), crashes.isEmpty());

        // the snapshot is taken from the next key frame
        host.click(R.id.iv_photograph);
        jobs.waitFor("the snapshot", toastSays("截图已保存至"));
        File picture = savedFile("截图已保存至");
        assertTrue(picture.getParent().endsWith("/pm") && picture.length() > 0);

        host.click(R.id.iv_camera);
        assertEquals("正在录像", ShadowToast.getTextOfLatestToast());
        final File[] recording = picture.getParentFile().listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.getName().endsWith(".avi");
            }
        });
        jobs.waitFor("a key frame recorded", new Callable<Boolean>() {
            public Boolean call() throws IOException {
                return new String(Files.readAllBytes(recording[0].toPath()), "ISO-8859-1").contains("\0\0\0\1\u0067");
            }
        });
        host.click(R.id.iv_camera);
        File video = savedFile("录像已保存至");
        assertEquals(recording[0], video);
        long length = video.length();
        host.run(1000);
        assertEquals("the recording stopped", length, video.length());
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void softwareDecodingDrawsThePictureThatASnapshotSaves() throws Exception {
        // The SDK's setting. Its BaseApplication is made once per class loader (GlobalHelper), so after an
        // earlier test its preferences are that test's application's; the render view reads this one's.
        MCUEntity.setSoftwareEncode(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_soft_decoder", true).commit();
        openDevice();
        jobs.waitFor("frames decoded", new Callable<Boolean>() {
            public Boolean call() {
                return VideoDecoderStandIn.framesTaken() >= 3;
            }
        });
        assertEquals(9, VideoDecoderStandIn.lastAlgId());

        host.click(R.id.iv_photograph);
        jobs.waitFor("the snapshot", toastSays("截图已保存至"));
        assertTrue(savedFile("截图已保存至").length() > 0);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void resourceTreeListsDomainsBeforeDevices() {
        List<ClientNode> nodes = new ArrayList<ClientNode>(Arrays.asList(new PeerUnit(), DomainNode.getInstance()));
        Collections.sort(nodes);
        assertEquals(DomainNode.getInstance(), nodes.get(0));
    }

    @Test
    public void talkWantsPttAgainOnceTheBluetoothHeadsetDisconnects() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalHelper.getInstance(app);
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        ServiceController<HeadsetAudioService> headsetService = Robolectric.buildService(HeadsetAudioService.class).create();
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertTrue(TalkStateManager.isBluetoothHeadsetConnected() && TalkStateManager.getInstance().isTalking());

        bluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        host.run(500);
        assertFalse(TalkStateManager.getInstance().isTalking());
        // the stopped service listens no more
        headsetService.destroy();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    /** As devmgr1: 设备管理, then the device's online icon; the screen logs in and its stream comes. */
    private VideoPlatformStandIn openDevice() {
        VideoPlatformStandIn platform = server.videoPlatform();
        jobs.home(server, "devmgr1");
        jobs.tile("设备管理");
        jobs.tapRow(R.id.listview, "布控球1号", R.id.iv_online);
        assertTrue(host.showing(McuCsActivity.class));
        jobs.waitFor("the stream on its dispatch connection", says(platform, "dispatch " + PUID));
        assertTrue(platform.requests().toString(), platform.requests().containsAll(Arrays.asList("login admin system",
                "QueryPUIDRes " + PUID, "StartStream " + PUID + " IV 0")));
        host.run(1000);
        assertNull("the waiting dialog closed", host.dialog());
        return platform;
    }

    /**
     * Puts the phone on Wi-Fi (else the screens ask first to play on mobile data) and records the
     * exceptions that end threads: the SDK's crash handler would end the process. Returns the handler
     * to restore.
     */
    static Thread.UncaughtExceptionHandler onWifiRecordingCrashes(final List<Throwable> crashes) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                synchronized (crashes) {
                    crashes.add(e);
                }
            }
        });
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return previous;
    }

    private static Callable<Boolean> says(final VideoPlatformStandIn platform, final String request) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return platform.requests().contains(request);
            }
        };
    }

    private static Callable<Boolean> toastSays(final String words) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast().startsWith(words);
            }
        };
    }

    /** The file named by the latest toast, which starts with the given words. */
    static File savedFile(String words) {
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(words));
        return new File(toast.substring(words.length()));
    }
}
