package com.evtevia.jysoft.powermonitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.util.ZxingUtil;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The outside SDK stand-ins as the app uses them: the location fix reaching the app's listener, a
 * marker tap reaching the app's marker listener, and the QR scanner reading a code the app made.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStandInTest {

    /** The last stop of a work, as the host's Intent hands it over ("lng,lat"). */
    private static final LatLng STOP = new LatLng(31.86, 117.28);

    private CurrentLocationActivity openStopLocation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurrentLocationActivity.class)
                .putExtra("locationType", CurrentLocationActivity.LOCATION_TYPE_WORKER_STOP)
                .putExtra("location", STOP.longitude + "," + STOP.latitude)
                .putExtra("workSheetNo", "GZP-2024-001")
                .putExtra("chargeName", "张三")
                .putExtra("address", "更换隔离开关@城南变电站")
                .putExtra("updateTime", "2024-05-01 08:00:00");
        CurrentLocationActivity activity = Robolectric.buildActivity(CurrentLocationActivity.class, intent).setup().get();
        // Lets the work the screen posts while starting run before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tapStopMarkerAndNavigate(CurrentLocationActivity activity) {
        MapView mapView = (MapView) activity.findViewById(R.id.bmapView);
        // A click at the stop's position reaches the app's marker listener, which opens the info
        // window.
        mapView.getMap().performClick(STOP);
        activity.findViewById(R.id.go_baiduMap).performClick();
    }

    @Test
    public void fixReachesListenerAndMarkerTapNavigatesFromIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The fix is simulated before the screen opens. The route below still expects it as the
        // origin.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.82);
        fix.setLongitude(117.23);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        CurrentLocationActivity activity = openStopLocation();
        MapView mapView = (MapView) activity.findViewById(R.id.bmapView);
        mapView.getMap().performClick(STOP);

        TextView workNo = (TextView) activity.findViewById(R.id.tv_work_no);
        assertEquals("计划编号：GZP-2024-001", workNo.getText().toString());
        // The address "A@B" shows only the part after "@".
        assertEquals("地点：城南变电站", ((TextView) activity.findViewById(R.id.tv_location)).getText().toString());

        // Drains the activities the screen started on its way up, so the next one read is the
        // route.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the screen started on its way up
        }
        activity.findViewById(R.id.go_baiduMap).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        // The origin is the fix and the destination is STOP, both as "lat,lng", though the Intent
        // handed STOP over as "lng,lat".
        assertEquals("baidumap://map/direction?origin=31.82,117.23&destination=31.86,117.28&mode=driving",
                route.getDataString());

        // a tap beside the marker closes the info window
        mapView.getMap().performClick(new LatLng(31.0, 117.0));
        // Closing the info window removes its views, so the work-number view is gone.
        assertNull(activity.findViewById(R.id.tv_work_no));
    }

    @Test
    public void withoutFixNavigationIsRefused() {
        CurrentLocationActivity activity = openStopLocation();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the screen started on its way up
        }
        tapStopMarkerAndNavigate(activity);
        assertEquals("位置信息不全，无法进行导航", ShadowToast.getTextOfLatestToast());
        // Without a fix only the toast appears; nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scannerReturnsTextOfWorkQrCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String text = AppHelper.createWorkTaskQRCodeText("w-1001", 2, "GZP-2024-001", "u-7", "张三",
                "合肥-城南-检修一班", "更换隔离开关@城南变电站");
        // Same size and margin as JobScreens.showQrCode.
        Bitmap qr = ZxingUtil.createImage(text, 400, 15);
        File picture = new File(app.getCacheDir(), "camera.png");
        FileOutputStream out = new FileOutputStream(picture);
        qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // Here the picture path goes in as an Intent extra, not the system property JobScreens
        // sets.
        Intent intent = new Intent(app, CaptureActivity.class)
                .putExtra("tip", "请扫描设备二维码")
                .putExtra(CaptureActivity.EXTRA_IMAGE, picture.getPath());
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The scanner decodes and finishes within setup and idle, returning the text under
        // "result".
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
