package com.evtevia.jysoft.powermonitor.activity.devicesManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.FunctionActivity;
import com.evtevia.jysoft.powermonitor.adapter.ConditionDialog;
import com.evtevia.jysoft.powermonitor.adapter.FunctionAdapter;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.evtevia.jysoft.powermonitor.service.WebSocketService;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.zbar.lib.CaptureActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The device jobs from the home grid against the stand-in back end: applying for a device, its
 * approval by the device manager and the device then listed as mine; returning a device; a fault
 * report with its repair record and info; the filter narrowing the managed list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceJobsTest {
    private static StandInServer server;
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private final List<ServiceController<WebSocketService>> pushServices = new ArrayList<ServiceController<WebSocketService>>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
        for (ServiceController<WebSocketService> push : pushServices) {
            push.destroy();
        }
        pushServices.clear();
    }

    @Test
    public void appliedDeviceIsApprovedByTheManagerAndListedAsMine() throws Exception {
        MyDeviceActivity mine = (MyDeviceActivity) openTile("worker2", R.drawable.icon_account_binding);
        shadowOf(mine).clickMenuItem(Menu.FIRST);
        Intent scan = shadowOf(mine).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(mine).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "MAC-0001"));
        clickPositive();
        final RecyclerView myApplies = listOf(mine, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowCount(myApplies) == 1;
            }
        });
        assertEquals("布控球1号", rowText(myApplies, 0, R.id.tv_equip_name));
        assertEquals("领用申请", rowText(myApplies, 0, R.id.tv_apply_status));

        Activity manage = openTile("devmgr1", R.drawable.icon_equipment_management);
        final RecyclerView applies = listOf(manage, 1);
        int index = waitForRow(applies, "布控球1号");
        assertEquals("李明", rowText(applies, index, R.id.tv_claim_name));
        row(applies, index).performLongClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return applyOf(1).getIntValue("applyStatus") == 1;
            }
        });

        Activity mineAgain = openTile("worker2", R.drawable.icon_account_binding);
        final RecyclerView myDevices = listOf(mineAgain, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowCount(myDevices) == 1;
            }
        });
        assertEquals("布控球1号", rowText(myDevices, 0, R.id.tv_equip_name));

        // its position on the map
        row(myDevices, 0).findViewById(R.id.ll_address).performClick();
        Activity map = open(shadowOf(mineAgain).getNextStartedActivity());
        assertEquals(DeviceMapActivity.class, map.getClass());
        Marker marker = (Marker) ((MapView) map.findViewById(R.id.bmapView)).getMap().getOverlays().get(0);
        assertEquals(31.7812, marker.getPosition().latitude, 1e-6);
        assertEquals(117.1612, marker.getPosition().longitude, 1e-6);
    }

    @Test
    public void returnedDeviceBecomesAReturnApplication() throws Exception {
        Activity mine = openTile("worker1", R.drawable.icon_account_binding);
        final RecyclerView myDevices = listOf(mine, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowCount(myDevices) == 1;
            }
        });
        assertEquals("布控球2号", rowText(myDevices, 0, R.id.tv_equip_name));
        row(myDevices, 0).performLongClick();
        clickPositive();
        final RecyclerView myApplies = listOf(mine, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowCount(myApplies) == 1;
            }
        });
        assertEquals("布控球2号", rowText(myApplies, 0, R.id.tv_equip_name));
        assertEquals("归还申请", rowText(myApplies, 0, R.id.tv_apply_status));
        JSONObject apply = applyOf(2);
        assertEquals(2, apply.getIntValue("applyType"));
        assertEquals(0, apply.getIntValue("applyStatus"));
    }

    @Test
    public void faultReportShowsInRepairRecordsAndInfo() throws Exception {
        Activity manage = openTile("devmgr1", R.drawable.icon_equipment_management);
        final RecyclerView devices = listOf(manage, 0);
        row(devices, waitForRow(devices, "布控球3号")).performClick();
        final DeviceDetailActivity detail = (DeviceDetailActivity) open(shadowOf(manage).getNextStartedActivity());
        assertEquals("布控球3号", text(detail, R.id.tv_device_name));

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                detail.findViewById(R.id.ll_fault_type).performClick();
                return ShadowDialog.getLatestDialog() instanceof ConditionDialog;
            }
        });
        chooseInListDialog("电池故障");
        ((EditText) detail.findViewById(R.id.et_repair_desc)).setText("电池无法充电");
        // a photo: the camera writes it where the app asked (on a card with room), then it is uploaded and shown
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        final GridView photos = (GridView) detail.findViewById(R.id.gv_repair_img);
        photos.getChildAt(0).findViewById(R.id.image_target).performClick();
        Intent camera = shadowOf(detail).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return photos.getAdapter().getCount() == 2;
            }
        });
        detail.findViewById(R.id.btn_submit_repair).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "待维修".equals(text(detail, R.id.tv_repair_state));
            }
        });

        detail.findViewById(R.id.btn_repair_record).performClick();
        Activity records = open(shadowOf(detail).getNextStartedActivity());
        final RecyclerView rvRepair = (RecyclerView) records.findViewById(R.id.rv_repair);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowCount(rvRepair) == 1;
            }
        });
        assertEquals("电池故障", rowText(rvRepair, 0, R.id.tv_question));
        row(rvRepair, 0).performClick();
        final Activity info = open(shadowOf(records).getNextStartedActivity());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "未维修".equals(text(info, R.id.tv_repair_status));
            }
        });
        assertEquals("布控球3号", text(info, R.id.tv_device_name));
        assertEquals("电池无法充电", text(info, R.id.tv_describe));
        assertEquals(1, ((GridView) info.findViewById(R.id.gv_repair_img)).getAdapter().getCount());

        info.findViewById(R.id.btn_repaired).performClick();
        clickPositive();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "已维修".equals(text(info, R.id.tv_repair_status));
            }
        });
        assertEquals(0, server.device(3).getIntValue("isNeedRepaire"));
    }

    @Test
    public void batteryAlertsListTheDevicesLowOnPower() throws Exception {
        Activity manage = openTile("devmgr1", R.drawable.icon_equipment_management);
        shadowOf(manage).clickMenuItem(Menu.FIRST + 1);
        Activity alerts = open(shadowOf(manage).getNextStartedActivity());
        final RecyclerView list = (RecyclerView) alerts.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowCount(list) == 1;
            }
        });
        assertEquals("布控球3号", rowText(list, 0, R.id.tv_equip_name));
    }

    @Test
    public void filterNarrowsTheManagedList() throws Exception {
        Activity manage = openTile("devmgr1", R.drawable.icon_equipment_management);
        final RecyclerView devices = listOf(manage, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowCount(devices) == 3;
            }
        });
        shadowOf(manage).clickMenuItem(Menu.FIRST);
        final View filter = shadowOf(manage.getApplication()).getLatestPopupWindow().getContentView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "肥西县公司".equals(((TextView) filter.findViewById(R.id.tv_county)).getText().toString());
            }
        });
        filter.findViewById(R.id.ll_online_status).performClick();
        chooseInListDialog("离线");
        filter.findViewById(R.id.btn_confirm).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowCount(devices) == 1;
            }
        });
        assertEquals("布控球3号", rowText(devices, 0, R.id.tv_equip_name));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs the user in as the login screen does and taps the home-grid tile with this icon. */
    private Activity openTile(String userName, int icon) throws Exception {
        JSONObject user = server.user(userName);
        AppApplication app = AppApplication.getApp();
        SPUtil.put(app, "user_accessToken", server.issueToken(userName));
        SPUtil.put(app, "user_id", user.getString("uid"));
        SPUtil.put(app, "login_name", userName);
        SPUtil.put(app, "user_name", user.getString("realName"));
        SPUtil.put(app, "user_org_id", user.getString("orgId"));
        SPUtil.put(app, "user_org_code", user.getString("orgCode"));
        SPUtil.put(app, "user_role_codes", user.getString("roleCode"));
        // the home binds the push service; hand it the service's own binder
        ServiceController<WebSocketService> push = Robolectric.buildService(WebSocketService.class).create();
        pushServices.add(push);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class),
                push.get().onBind(null));
        ActivityController<FunctionActivity> home = Robolectric.buildActivity(FunctionActivity.class).setup();
        opened.add(home);
        idle();
        RecyclerView grid = (RecyclerView) home.get().findViewById(R.id.rv_function);
        FunctionAdapter adapter = (FunctionAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getUrl() == icon) {
                row(grid, i).performClick();
                return open(shadowOf(home.get()).getNextStartedActivity());
            }
        }
        fail("no tile " + icon + " for " + userName);
        return null;
    }

    private Activity open(Intent intent) throws Exception {
        assertNotNull(intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** The list of the tab at this position (0: first tab). */
    private static RecyclerView listOf(Activity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_device);
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        return (RecyclerView) fragment.getView().findViewById(R.id.listview);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static int rowCount(RecyclerView list) {
        return ((ListBaseAdapter<?>) list.getAdapter()).getDataSize();
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Waits until the list shows a row with this device name and answers its position. */
    private static int waitForRow(final RecyclerView list, final String name) throws Exception {
        final int[] found = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < rowCount(list); i++) {
                    if (name.equals(rowText(list, i, R.id.tv_equip_name))) {
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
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

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickPositive() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the row with this text in the app's list dialog (ConditionDialog). */
    private static void chooseInListDialog(String value) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.rv_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView item = (TextView) row(list, i).findViewById(R.id.tv_item);
            if (value.equals(item.getText().toString())) {
                row(list, i).performClick();
                idle();
                return;
            }
        }
        fail("no choice " + value);
    }
}
