package com.evtevia.jysoft.powermonitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.workingController.WorkingControllerActivity;
import com.evtevia.jysoft.powermonitor.adapter.FunctionAdapter;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.evtevia.jysoft.powermonitor.fragment.CurrentWorkFragment;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * From the home grid against the stand-in back end: the crew's work from "not started" through start,
 * a photo, stop and complete; the supervisor's plan from creation through the on-site check-in (refused
 * 2 km away, accepted after the position is refreshed on site) to its end. Services the screens start
 * are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrewAndSupervisorJobsTest {
    private static StandInServer server;
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private int startId = 0;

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
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
        services.clear();
    }

    @Test
    public void crewWorkRunsFromNotStartedToCompleteWithAPhoto() throws Exception {
        final String workId = "W10000001";
        standAt(31.7812, 117.1612);
        WorkingControllerActivity tasks = (WorkingControllerActivity) openTile("worker1", R.drawable.icon_work_tasks);
        assertEquals("teamWorker", AppHelper.getRoleCode());

        // the status spinner the list puts into the toolbar: back to "not started"
        AppCompatSpinner spinner = (AppCompatSpinner) ((LinearLayout) tasks.findViewById(R.id.custom_ll)).getChildAt(0);
        spinner.setSelection(0);
        idle();
        final RecyclerView list = taskList(tasks);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return indexOfRow(list, "肥西-变电-一票▼-0001") >= 0;
            }
        });
        row(list, indexOfRow(list, "肥西-变电-一票▼-0001")).performClick();
        final Activity detail = open(shadowOf(tasks).getNextStartedActivity());

        // start: the start coordinate goes up first, then the photo rules, then the status
        click(detail, R.id.btn_change_status);
        runServices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.tv_title) != null
                        && "您确定要开工吗？".equals(((TextView) d.findViewById(R.id.tv_title)).getText().toString());
            }
        });
        clickPositive();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.work(workId).getIntValue("status") == 2;
            }
        });
        assertEquals("117.1612,31.7812", server.work(workId).getString("lastStartCoordinate"));

        // a work-ticket photo from the camera, queued and uploaded
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        final View today = currentPage(detail);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return today.findViewById(R.id.tv_work_ticket).getVisibility() == View.VISIBLE;
            }
        });
        today.findViewById(R.id.tv_work_ticket).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera).performClick();
        Intent camera = shadowOf(detail).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, new Intent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.work(workId).getJSONArray("files").size() == 1;
            }
        });
        assertEquals(1, server.work(workId).getJSONArray("files").getJSONObject(0).getIntValue("fileType"));

        // stop, then complete
        click(detail, R.id.btn_change_status);
        clickPositive();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.work(workId).getIntValue("status") == 3;
            }
        });
        runServices();
        detail.findViewById(R.id.btn_complete).performClick();
        clickPositive();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.work(workId).getIntValue("status") == 4;
            }
        });
        assertTrue(server.work(workId).getLongValue("factEndTime") > 0);
    }

    @Test
    public void supervisionPlanIsCreatedCheckedInOnSiteAndEnded() throws Exception {
        // far from the work (W10000003 started at 117.0851,31.7063) when going on duty
        standAt(31.8600, 117.2800);
        final Activity manage = openTile("supervisor1", R.drawable.icon_supervisory_execute);
        click(manage, R.id.btn_change_status);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.user("supervisor1").getIntValue("checkInStatus") == 1;
            }
        });
        runServices();
        assertEquals("31.86", SPUtil.get(manage, "supervisor_lat", "0"));

        // a plan for the scanned work; the dialog stays open while a field is missing
        ViewPager pager = (ViewPager) manage.findViewById(R.id.view_pager);
        Fragment plans = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        plans.getView().findViewById(R.id.fab).performClick();
        final AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(create.isShowing());
        assertEquals("请输入督察任务名称", ShadowToast.getTextOfLatestToast());
        create.findViewById(R.id.scan_qrcode_btn).performClick();
        Intent scan = shadowOf(manage).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(manage).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result",
                "PowerMonitor_wt@W10000003@3@肥西-线路-一票▼-0003@u003@王强@线路运维二班@35kV线路消缺@肥西35kV紫蓬线"));
        ((EditText) create.findViewById(R.id.place_edit)).setText("紫蓬线消缺督察");
        ((EditText) create.findViewById(R.id.plan_date_edit)).setText("2030-01-01 09:00");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final RecyclerView planList = (RecyclerView) plans.getView().findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowCount(planList) == 2 && !create.isShowing();
            }
        });
        int planRow = indexOfPlan(planList, "紫蓬线消缺督察");
        @SuppressWarnings("unchecked")
        final String planId = ((ListBaseAdapter<SupervisionTaskBean>) planList.getAdapter()).getData().get(planRow).getId();
        assertEquals("W10000003", server.supervision(planId).getString("workId"));
        assertEquals(1, server.supervision(planId).getIntValue("supervisionStatus"));

        // check in: refused 2 km away, accepted once the position is refreshed on site
        row(planList, planRow).performClick();
        final Activity inspect = open(shadowOf(manage).getNextStartedActivity());
        click(inspect, R.id.btn_change_status);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return latestDialogSays("请确保您和工作现场位置一致，或尝试刷新当前位置后重试");
            }
        });
        runServices();
        standAt(31.7063, 117.0851);
        clickPositive();
        runServices();
        assertEquals("117.0851", SPUtil.get(inspect, "supervisor_lng", "0"));
        assertEquals(1, server.supervision(planId).getIntValue("supervisionStatus"));
        click(inspect, R.id.btn_change_status);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return latestDialogSays("确定开始督察吗？");
            }
        });
        clickPositive();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.supervision(planId).getIntValue("supervisionStatus") == 2;
            }
        });

        // end: unrated items go up as three stars
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "结束督察任务".equals(((TextView) inspect.findViewById(R.id.btn_change_status)).getText().toString());
            }
        });
        click(inspect, R.id.btn_change_status);
        clickPositive();
        clickPositive();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.supervision(planId).getIntValue("supervisionStatus") == 4;
            }
        });
        assertEquals(3, server.supervision(planId).getIntValue("star"));
    }

    @Test
    public void scannedPlanEntersNotStartedAndIsReported() throws Exception {
        WorkingControllerActivity tasks = (WorkingControllerActivity) openTile("worker1", R.drawable.icon_work_tasks);
        Fragment main = tasks.getSupportFragmentManager().findFragmentById(R.id.contain);
        // the list shown first is "started/stopped", which offers no new task
        assertEquals(View.GONE, main.getChildFragmentManager().findFragmentByTag("开收工任务").getView()
                .findViewById(R.id.fab).getVisibility());
        ((AppCompatSpinner) ((LinearLayout) tasks.findViewById(R.id.custom_ll)).getChildAt(0)).setSelection(4);
        idle();
        main.getChildFragmentManager().findFragmentByTag("全部任务").getView().findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        Intent scan = shadowOf(tasks).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(tasks).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "JH20240101"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return latestDialogSays("JH20240101");
            }
        });
        clickPositive();

        // the new task is local ("新建") and the list is back on "not started"
        final RecyclerView list = taskList(tasks);
        final String workNo = AppHelper.getWorkNoPrefix() + "一票-JH20240101";
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return indexOfRow(list, workNo) >= 0;
            }
        });
        assertEquals("新建", rowText(list, indexOfRow(list, workNo), R.id.tv_status));
        row(list, indexOfRow(list, workNo)).performClick();
        Activity detail = open(shadowOf(tasks).getNextStartedActivity());
        click(detail, R.id.btn_change_status);
        clickPositive();
        final JSONObject[] reported = new JSONObject[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (JSONObject w : server.works()) {
                    if (workNo.equals(w.getString("workNo"))) {
                        reported[0] = w;
                    }
                }
                return reported[0] != null;
            }
        });
        assertEquals(1, reported[0].getIntValue("status"));
        assertEquals(1, reported[0].getIntValue("source"));
        assertEquals("JH20240101", reported[0].getString("jhbh"));
        assertEquals("1号主变冷却器检修@肥西110kV变电站", reported[0].getString("content"));
        assertEquals("肥西110kV变电站", reported[0].getString("place"));
    }

    // ------------------------------------------------------------------ helpers

    /** The task list of the status the spinner shows. */
    private static RecyclerView taskList(WorkingControllerActivity tasks) {
        Fragment main = tasks.getSupportFragmentManager().findFragmentById(R.id.contain);
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return (RecyclerView) f.getView().findViewById(R.id.listview);
            }
        }
        fail("no task list");
        return null;
    }

    private static int indexOfRow(RecyclerView list, String workNo) {
        for (int i = 0; i < rowCount(list); i++) {
            if (workNo.equals(rowText(list, i, R.id.tv_work_sheet_no))) {
                return i;
            }
        }
        return -1;
    }


    /** Signs the user in as the login screen does and taps the home-grid tile with this icon. */
    private Activity openTile(String userName, int icon) throws Exception {
        JSONObject user = server.user(userName);
        AppApplication app = AppApplication.getApp();
        SPUtil.put(app, "user_accessToken", server.issueToken(userName));
        SPUtil.put(app, "user_account", userName);
        SPUtil.put(app, "user_id", user.getString("uid"));
        SPUtil.put(app, "login_name", userName);
        SPUtil.put(app, "user_name", user.getString("realName"));
        SPUtil.put(app, "user_org_id", user.getString("orgId"));
        SPUtil.put(app, "user_org_code", user.getString("orgCode"));
        SPUtil.put(app, "user_role_codes", user.getString("roleCode"));
        // the home binds the push service
        ServiceController<WebSocketService> push = Robolectric.buildService(WebSocketService.class).create();
        services.put(WebSocketService.class, push);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class), push.get().onBind(null));
        ActivityController<FunctionActivity> home = Robolectric.buildActivity(FunctionActivity.class).setup();
        opened.add(home);
        idle();
        runServices();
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

    /** Runs the services the app started (and stops those it stopped), as the system would. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 5; round++) {
            Intent stopped;
            while ((stopped = app.getNextStoppedService()) != null) {
                ServiceController<? extends Service> s = services.remove(serviceClass(stopped));
                if (s != null) {
                    s.destroy();
                }
            }
            Intent started = app.getNextStartedService();
            if (started == null) {
                idle();
                if (app.peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            Class<?> type = serviceClass(started);
            if (type == null) {
                continue;
            }
            ServiceController<? extends Service> s = services.get(type);
            if (s == null) {
                s = Robolectric.buildService((Class<? extends Service>) type, started).create();
                services.put(type, s);
            }
            s.withIntent(started).startCommand(0, ++startId);
            idle();
            round = 0;
        }
    }

    /** The app's own background services by their action; the notifications and push are left out. */
    private static Class<?> serviceClass(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
        if (name == null || name.contains("Notification") || name.contains("WebSocket")) {
            return null;
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void standAt(double lat, double lng) {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    private static void writePhoto(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Today's page of the work detail. */
    private static View currentPage(final Activity detail) throws Exception {
        final CurrentWorkFragment[] page = new CurrentWorkFragment[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : ((FragmentActivity) detail).getSupportFragmentManager().getFragments()) {
                    if (f instanceof CurrentWorkFragment && f.getView() != null) {
                        page[0] = (CurrentWorkFragment) f;
                    }
                }
                return page[0] != null;
            }
        });
        return page[0].getView();
    }

    /** The plan row's index in the list, by its name. */
    @SuppressWarnings("unchecked")
    private static int indexOfPlan(RecyclerView list, String name) {
        List<SupervisionTaskBean> rows = ((ListBaseAdapter<SupervisionTaskBean>) list.getAdapter()).getData();
        for (int i = 0; i < rows.size(); i++) {
            if (name.equals(rows.get(i).getPlaceName())) {
                return i;
            }
        }
        fail("no plan " + name);
        return -1;
    }

    private static boolean textIn(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (textIn(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean latestDialogSays(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && textIn(d.getWindow().getDecorView(), message);
    }

    private static void click(Activity activity, int id) {
        idle();
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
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
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void clickPositive() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
