package com.evtevia.jysoft.powermonitor.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.JobScreens;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.evtevia.jysoft.powermonitor.stub.video.VideoDecoderStandIn;
import com.evtevia.jysoft.powermonitor.stub.video.VideoPlatformStandIn;
import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.mcuclient.MCUEntity;
import com.selravia.sdk.utils.TalkStateManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Live video of a device on the video platform of SDK A (com.selravia), from the launcher as the
 * device manager: 设备管理, then the device's online icon. The screen logs in to the platform that
 * the back end starts, takes the stream token, receives the device's packets on the dispatch
 * connection and hands them to the decoder stand-in; then the camera zooms, talk opens its channel,
 * a snapshot and a recording are written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // No hardware codec here: the SDK's software decoding hands frames to the native decoder.
        MCUEntity.setSoftwareEncode(true);
        // The SDK's BaseApplication is made once per class loader (GlobalHelper), so after an earlier
        // test its preferences are that test's application's; the render view reads this one's.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_soft_decoder", true).commit();
        // The phone's storage: the recorder wants room for a recording.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(BaseApplication.rootDir, 100000, 100000, 100000);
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
        final VideoPlatformStandIn platform = server.videoPlatform();
        jobs.home(server, "devmgr1");
        jobs.tile("设备管理");
        jobs.tapRow(R.id.listview, "布控球1号", R.id.iv_online);
        assertTrue(host.showing(McuCsActivity.class));
        jobs.waitFor("frames decoded", new Callable<Boolean>() {
            public Boolean call() {
                return VideoDecoderStandIn.framesTaken() >= 3;
            }
        });
        List<String> requests = platform.requests();
        assertTrue(requests.toString(), requests.containsAll(Arrays.asList("login admin system",
                "QueryPUIDRes " + PUID, "StartStream " + PUID + " IV 0", "dispatch " + PUID)));
        assertTrue(ShadowToast.showedToast("登陆成功"));
        assertEquals(9, VideoDecoderStandIn.lastAlgId());
        assertNull("the waiting dialog closed", host.dialog());

        host.click(R.id.iv_zoom_in);
        jobs.waitFor("the zoom and its stop", says(platform, "PTZ " + PUID + " 0 CTL_PTZ_StopPictureZoom"));
        assertTrue(platform.requests().contains("PTZ " + PUID + " 0 CTL_PTZ_ZoomInPicture"));

        host.click(R.id.rl_talk);
        jobs.waitFor("the talk session on the platform's talk channel", new Callable<Boolean>() {
            public Boolean call() {
                return TalkStateManager.getInstance().findIaByType(TalkStateManager.MPU_TALK_TYPE) != null;
            }
        });
        assertTrue(platform.requests().contains("talk " + PUID));
        assertTrue(platform.requests().contains("StartTalk " + PUID + " OA 0"));
        host.click(R.id.rl_talk);
        assertEquals("对讲已停止", ShadowToast.getTextOfLatestToast());

        host.click(R.id.iv_photograph);
        File picture = savedFile("截图已保存至");
        assertTrue(picture.getParent().endsWith("/pm") && picture.length() > 0);

        final int keyFrames = VideoDecoderStandIn.keyFramesTaken();
        host.click(R.id.iv_camera);
        assertEquals("正在录像", ShadowToast.getTextOfLatestToast());
        jobs.waitFor("a key frame while recording", new Callable<Boolean>() {
            public Boolean call() {
                return VideoDecoderStandIn.keyFramesTaken() > keyFrames;
            }
        });
        host.click(R.id.iv_camera);
        File video = savedFile("录像已保存至");
        long length = video.length();
        host.run(1000);
        assertEquals("the recording stopped", length, video.length());
        assertTrue(new String(Files.readAllBytes(video.toPath()), "ISO-8859-1").contains("\0\0\0\1\u0067"));
        assertTrue(crashes.toString(), crashes.isEmpty());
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

    /** The file named by the latest toast, which starts with the given words. */
    static File savedFile(String words) {
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(words));
        return new File(toast.substring(words.length()));
    }
}
