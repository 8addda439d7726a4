package com.evtevia.jysoft.powermonitor.activity.devicesManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.JobScreens;
import com.evtevia.jysoft.powermonitor.activity.message.ElectricityAlertActivity;
import com.evtevia.jysoft.powermonitor.adapter.ConditionDialog;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.zbar.lib.CaptureActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The device jobs from the launcher against the stand-in back end: applying for a device by scanning
 * its code, its approval by the device manager and the device then listed as mine with its position;
 * returning a device; a fault report with its repair record and info; the battery alerts; the filter
 * narrowing the managed list.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * One server for the whole class: applications, repairs and other changes made by one test
     * remain for the tests run after it.
     */
    private static StandInServer server;
    private final JobScreens jobs = new JobScreens();
    private final AppHost host = jobs.host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() {
        host.close();
        // The scan screen's code image is set through this system property; it is cleared so one
        // test's code is not scanned in the next.
        System.clearProperty(CaptureActivity.PROPERTY_IMAGE);
    }

    @Test
    public void appliedDeviceIsApprovedByTheManagerAndListedAsMine() throws Exception {
        jobs.home(server, "worker2");
        jobs.tile("我的设备");
        JobScreens.showQrCode("MAC-0001");
        // Menu.FIRST opens the scan of the code shown by showQrCode, "MAC-0001".
        shadowOf(host.top()).clickMenuItem(Menu.FIRST);
        jobs.waitFor("the question", new Callable<Boolean>() {
            public Boolean call() {
                return host.dialog() != null;
            }
        });
        host.click(android.R.id.button1);
        // Tab 1 lists the applications; a new one is "审核中" (pending review) as a "领用申请".
        waitForRows(tab(1), "布控球1号 审核中 领用申请");

        jobs.logout();
        jobs.home(server, "devmgr1");
        jobs.tile("设备管理");
        RecyclerView applies = tab(1);
        waitForRows(applies, "布控球1号");
        // The application names its applicant, worker2's 李明.
        assertTrue(jobs.rows(applies).get(0).contains("李明"));
        longPress(applies, 0);
        ((AlertDialog) host.dialog()).getListView().performItemClick(null, 0, 0);
        // Item 0 of the row's long-press menu approves; the server then sets applyStatus 1.
        jobs.waitFor("the approval", new Callable<Boolean>() {
            public Boolean call() {
                return applyOf(1).getIntValue("applyStatus") == 1;
            }
        });

        jobs.logout();
        jobs.home(server, "worker2");
        jobs.tile("我的设备");
        RecyclerView mine = tab(0);
        waitForRows(mine, "布控球1号");

        // its position on the map
        jobs.tapRow(mine, "布控球1号", R.id.ll_address);
        // The tap on the row's address part opens the device's map.
        assertTrue(host.showing(DeviceMapActivity.class));
        // The map's first overlay is the device's marker.
        Marker marker = (Marker) ((MapView) host.view(R.id.bmapView)).getMap().getOverlays().get(0);
        assertEquals(31.7812, marker.getPosition().latitude, 1e-6);
        assertEquals(117.1612, marker.getPosition().longitude, 1e-6);
    }

    @Test
    public void returnedDeviceBecomesAReturnApplication() throws Exception {
        jobs.home(server, "worker1");
        jobs.tile("我的设备");
        RecyclerView mine = tab(0);
        waitForRows(mine, "布控球2号");
        longPress(mine, 0);
        host.click(android.R.id.button1);
        waitForRows(tab(1), "布控球2号 审核中 归还申请");
        JSONObject apply = applyOf(2);
        // A return is applyType 2, and it stays at applyStatus 0 until reviewed.
        assertEquals(2, apply.getIntValue("applyType"));
        assertEquals(0, apply.getIntValue("applyStatus"));
    }

    @Test
    public void faultReportShowsInRepairRecordsAndInfo() throws Exception {
        jobs.home(server, "devmgr1");
        jobs.tile("设备管理");
        RecyclerView devices = tab(0);
        waitForRows(devices, "布控球3号");
        jobs.tapRow(devices, "布控球3号", View.NO_ID);
        final Activity detail = host.top();
        assertEquals("布控球3号", text(R.id.tv_device_name));

        // The click is repeated on every poll, because the types dialog opens only once the fault
        // types have been loaded.
        jobs.waitFor("the fault types", new Callable<Boolean>() {
            public Boolean call() {
                detail.findViewById(R.id.ll_fault_type).performClick();
                return host.dialog() instanceof ConditionDialog;
            }
        });
        choose("电池故障");
        host.type(R.id.et_repair_desc, "电池无法充电");
        // a photo: the camera writes it where the app asked (on a card with room), then it is uploaded and shown
        final GridView photos = host.view(R.id.gv_repair_img);
        // The grid's first cell is the add-photo slot.
        photos.getChildAt(0).findViewById(R.id.image_target).performClick();
        host.run(500);
        // The camera is not run; the test writes the image to the path the app put in
        // EXTRA_OUTPUT.
        Intent camera = host.outside.remove(host.outside.size() - 1);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A blank 64×48 PNG written with ImageIO.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
        // No result data: the picture is read only from the file written above.
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        // One photo plus the add slot makes 2 cells.
        jobs.waitFor("the photo shown", new Callable<Boolean>() {
            public Boolean call() {
                return photos.getAdapter().getCount() == 2;
            }
        });
        host.click(R.id.btn_submit_repair);
        // A submitted report sets the state "待维修".
        jobs.waitFor("the report sent", says(R.id.tv_repair_state, "待维修"));

        host.click(R.id.btn_repair_record);
        RecyclerView records = host.view(R.id.rv_repair);
        waitForRows(records, "电池故障");
        jobs.tapRow(records, "电池故障", View.NO_ID);
        jobs.waitFor("the repair info", says(R.id.tv_repair_status, "未维修"));
        assertEquals("布控球3号", text(R.id.tv_device_name));
        assertEquals("电池无法充电", text(R.id.tv_describe));
        // The repair info lists just the one photo, with no add slot.
        assertEquals(1, ((GridView) host.view(R.id.gv_repair_img)).getAdapter().getCount());

        host.click(R.id.btn_repaired);
        host.click(android.R.id.button1);
        jobs.waitFor("the repair done", says(R.id.tv_repair_status, "已维修"));
        // After "已维修", the server clears the device's isNeedRepaire flag to 0.
        assertEquals(0, server.device(3).getIntValue("isNeedRepaire"));
    }

    @Test
    public void batteryAlertsListTheDevicesLowOnPower() throws Exception {
        jobs.home(server, "devmgr1");
        jobs.tile("设备管理");
        // Menu.FIRST + 1 opens the battery alerts.
        shadowOf(host.top()).clickMenuItem(Menu.FIRST + 1);
        host.run(500);
        assertTrue(host.showing(ElectricityAlertActivity.class));
        RecyclerView alerts = host.view(R.id.listview);
        waitForRows(alerts, "布控球3号");
        // Only 布控球3号 is low on power.
        assertEquals(1, dataSize(alerts));
    }

    @Test
    public void filterNarrowsTheManagedList() throws Exception {
        jobs.home(server, "devmgr1");
        jobs.tile("设备管理");
        final RecyclerView devices = tab(0);
        waitForRows(devices, "布控球3号");
        // The manager's list holds all 3 devices before filtering.
        assertEquals(3, dataSize(devices));
        shadowOf(host.top()).clickMenuItem(Menu.FIRST);
        // The filter is the latest popup window the application has shown.
        final View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The org fields load in the background; the filter is used only once the county is filled
        // in.
        jobs.waitFor("the county", new Callable<Boolean>() {
            public Boolean call() {
                return "肥西县公司".equals(((TextView) filter.findViewById(R.id.tv_county)).getText().toString());
            }
        });
        filter.findViewById(R.id.ll_online_status).performClick();
        host.run(500);
        choose("离线");
        filter.findViewById(R.id.btn_confirm).performClick();
        jobs.waitFor("the offline devices", new Callable<Boolean>() {
            public Boolean call() {
                // Filtering for "离线" leaves exactly one device.
                return dataSize(devices) == 1;
            }
        });
        assertTrue(jobs.rows(devices).get(0).contains("布控球3号"));
    }

    // ------------------------------------------------------------------ helpers

    /** The list of the tab at this position (0: first tab) of the screen on top. */
    private RecyclerView tab(int position) {
        ViewPager pager = host.view(R.id.vp_device);
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return (RecyclerView) fragment.getView().findViewById(R.id.listview);
    }

    /** Waits until a row of the list shows the text. */
    private void waitForRows(final RecyclerView list, final String text) {
        jobs.waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                return jobs.rows(list).toString().contains(text);
            }
        });
    }

    private void longPress(RecyclerView list, int position) {
        // A holder exists only for a bound row, so the row is scrolled to first.
        list.scrollToPosition(position);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        holder.itemView.performLongClick();
        host.run(500);
    }

    /** Taps the row with this text in the app's list dialog (ConditionDialog). */
    private void choose(String value) {
        jobs.tapRow((RecyclerView) host.dialog().findViewById(R.id.rv_list), value, View.NO_ID);
    }

    /**
     * The row count is taken from the adapter's data.
     */
    private static int dataSize(RecyclerView list) {
        return ((ListBaseAdapter<?>) list.getAdapter()).getDataSize();
    }

    /** The latest application for this device on the server. */
    private static JSONObject applyOf(int deviceId) {
        JSONObject latest = null;
        for (JSONObject apply : server.deviceApplies()) {
            latest = apply.getIntValue("deviceId") == deviceId ? apply : latest;
        }
        assertNotNull("application for device " + deviceId, latest);
        return latest;
    }

    /**
     * True once the view with this id shows exactly the text.
     */
    private Callable<Boolean> says(final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(id));
            }
        };
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }
}
