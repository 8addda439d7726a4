package com.evtevia.jysoft.powermonitor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.FunctionActivity;
import com.evtevia.jysoft.powermonitor.activity.LaunchActivity;
import com.evtevia.jysoft.powermonitor.activity.useHelp.UseHelpInfoActivity;
import com.evtevia.jysoft.powermonitor.adapter.FunctionAdapter;
import com.evtevia.jysoft.powermonitor.adapter.drag.DragAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseAdapter;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.service.CheckUpDateService;
import com.evtevia.jysoft.powermonitor.service.WebSocketService;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.MacUtils;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.javabean.AppBean;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The home grid's editor and personnel screens and the Mine tab, each opened from the home screen after a
 * login through the launcher's form, against the stand-in back end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeAndMineTest {
    private static StandInServer server;
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private final List<ServiceController<WebSocketService>> pushServices = new ArrayList<ServiceController<WebSocketService>>();

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("powermonitor.host", "127.0.0.1");
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) {
                opened.get(i).pause().stop().destroy();
            }
        }
        opened.clear();
        for (ServiceController<WebSocketService> push : pushServices) {
            push.destroy();
        }
        pushServices.clear();
    }

    @Test
    public void mineTabShowsTheProfileOfTheLogin() throws Exception {
        View mine = mineTab(home("leader1", "123456"));
        assertEquals("赵刚", text(mine, R.id.tv_name));
        assertEquals("账号：leader1", text(mine, R.id.tv_account));
        assertEquals("单位：变电检修一班", text(mine, R.id.tv_org));
        assertEquals("电话：13800000004", text(mine, R.id.tv_phone));
    }

    @Test
    public void passwordChangedFromMineLogsOutToTheLauncher() throws Exception {
        FunctionActivity home = home("opworker1", "123456");
        Activity change = tap(mineTab(home), R.id.tv_password);
        ((EditText) change.findViewById(R.id.et_old_password)).setText("123456");
        ((EditText) change.findViewById(R.id.et_new_password)).setText("654321");
        ((EditText) change.findViewById(R.id.et_sure_new_password)).setText("654321");
        actionButton(change).performClick();
        Intent launcher = waitForStart();
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("value", launcher.getStringExtra("key"));
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("654321", server.user("opworker1").getString("password"));
        assertEquals("", AppHelper.getAccessToken());
        assertTrue(change.isFinishing());
    }

    @Test
    public void performanceFromMineShowsMyFigures() throws Exception {
        Activity performance = tap(mineTab(home("worker1", "123456")), R.id.tv_performance);
        ViewPager pager = (ViewPager) performance.findViewById(R.id.vp_performance);
        assertEquals("我的绩效", pager.getAdapter().getPageTitle(1));
        final View mine = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(mine, R.id.tv_quantity).length() > 0;
            }
        });
        assertTrue(text(mine, R.id.tv_quantity).matches("\\d+个"));
        assertTrue(text(mine, R.id.tv_day).matches("\\d+天"));
        assertTrue(text(mine, R.id.tv_time_rank).matches("\\d+"));
    }

    @Test
    public void helpItemFromMineOpensItsPages() throws Exception {
        FunctionActivity home = home("worker2", "123456");
        Activity help = tap(mineTab(home), R.id.tv_use_help);
        final RecyclerView versions = (RecyclerView) help.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListBaseAdapter<?>) versions.getAdapter()).getDataSize() == 2;
            }
        });
        row(versions, 0).performClick();
        Intent info = waitForStart();
        assertEquals(UseHelpInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("help/1.4.7", info.getStringExtra("path"));
        final RecyclerView pages = (RecyclerView) open(info).findViewById(R.id.rv_use_help_info);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListBaseAdapter<?>) pages.getAdapter()).getDataSize() == 2;
            }
        });
    }

    @Test
    public void updateCheckFromMineOffersTheVersionAndDecliningStopsTheCheck() throws Exception {
        View mine = mineTab(home("devmgr1", "123456"));
        PgyUpdateManager.setUpdate(new AppBean("修复若干问题", "http://127.0.0.1:20003/app.apk"));
        server.setUpdateFlag("0");
        try {
            mine.findViewById(R.id.tv_check_update).performClick();
            Intent start;
            do {
                start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                assertNotNull(start);
            } while (!CheckUpDateService.class.getName().equals(start.getComponent().getClassName()));
            ServiceController<CheckUpDateService> check = Robolectric.buildService(CheckUpDateService.class, start).create();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
                }
            });
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("修复若干问题", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
            offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(shadowOf(check.get()).isStoppedBySelf());
            check.destroy();
        } finally {
            PgyUpdateManager.setUpdate(null);
            server.setUpdateFlag(null);
        }
    }

    @Test
    public void gridEditedIsSavedAndShownOnTheHome() throws Exception {
        FunctionActivity home = home("supervisor1", "123456");
        ActivityController<?> homeController = opened.get(opened.size() - 1);
        Activity edit = openTile(home, R.drawable.icon_function_edit);
        actionButton(edit).performClick();
        RecyclerView mine = (RecyclerView) edit.findViewById(R.id.rv_my_function);
        DragAdapter functions = (DragAdapter) mine.getAdapter();
        for (int i = 0; i < functions.getItemCount(); i++) {
            if ("风险提醒".equals(functions.getItem(i).getName())) {
                row(mine, i).findViewById(R.id.iv_del).performClick();
                break;
            }
        }
        actionButton(edit).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "风险提醒".equals(server.user("supervisor1").getString("modelName"));
            }
        });
        opened.remove(opened.size() - 1).pause().stop().destroy();
        homeController.pause().resume();
        List<String> names = tileNames(home);
        assertFalse(names.contains("风险提醒"));
        assertTrue(names.contains("作业分布"));
        assertEquals("编辑功能", names.get(names.size() - 1));
    }

    @Test
    public void personAddedWithPhotosIsFoundBySearch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Activity list = openTile(home("leader1", "123456"), R.drawable.icon_personnel_allotment);
        list.findViewById(R.id.fab_add).performClick();
        final Activity add = open(waitForStart());
        takePhoto(add, R.id.iv_idcard);
        takePhoto(add, R.id.iv_face);
        ((EditText) add.findViewById(R.id.et_name)).setText("钱进");
        ((EditText) add.findViewById(R.id.et_gender)).setText("男");
        ((EditText) add.findViewById(R.id.et_idcard_number)).setText("340123199101010123");
        actionButton(add).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        final RecyclerView people = (RecyclerView) list.findViewById(R.id.rv_personnel);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return people.getAdapter().getItemCount() == 3;
            }
        });

        actionButton(list).performClick();
        Activity search = open(waitForStart());
        ((EditText) search.findViewById(R.id.et_name)).setText("钱进");
        search.findViewById(R.id.tv_search).performClick();
        final RecyclerView found = (RecyclerView) search.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListBaseAdapter<?>) found.getAdapter()).getDataSize() == 1;
            }
        });
        assertEquals("钱进", text(row(found, 0), R.id.tv_name));
        assertEquals("审核通过", text(row(found, 0), R.id.tv_status));
    }

    /** Logs in through the launcher's form (the phone already bound) and opens the home it leads to. */
    private FunctionActivity home(String userName, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.bindDevice(userName, MacUtils.getMacAddress(app) + "@" + AndroidUtil.getIMEI(app));
        Activity launch = open(new Intent(app, LaunchActivity.class).putExtra("key", "value"));
        ((EditText) launch.findViewById(R.id.et_account)).setText(userName);
        ((EditText) launch.findViewById(R.id.et_password)).setText(password);
        launch.findViewById(R.id.btn_login).performClick();
        Intent next = waitForStart();
        // the home binds the push service; hand it the service's own binder
        ServiceController<WebSocketService> push = Robolectric.buildService(WebSocketService.class).create();
        pushServices.add(push);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class),
                push.get().onBind(null));
        return (FunctionActivity) open(next);
    }

    private static View mineTab(FunctionActivity home) {
        home.findViewById(R.id.rb_button_4).performClick();
        idle();
        return home.getSupportFragmentManager().findFragmentByTag("4").getView();
    }

    private Activity tap(View screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return open(waitForStart());
    }

    private Activity openTile(FunctionActivity home, int icon) throws Exception {
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.rv_function);
        FunctionAdapter adapter = (FunctionAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getUrl() == icon) {
                row(grid, i).performClick();
                return open(waitForStart());
            }
        }
        fail("no tile " + icon);
        return null;
    }

    private static List<String> tileNames(FunctionActivity home) {
        BaseAdapter<?> adapter = (BaseAdapter<?>) ((RecyclerView) home.findViewById(R.id.rv_function)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(((FunctionAdapter) adapter).getItem(i).getName());
        }
        return names;
    }

    /** Taps the photo, lets the camera write a picture where the screen asked, and waits for its upload. */
    private static void takePhoto(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(output.getPath());
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
        final Dialog uploading = ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !uploading.isShowing();
            }
        });
    }

    /** The toolbar's action view button of a screen. */
    private static View actionButton(Activity screen) {
        idle();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        return toolbar.getMenu().getItem(0).getActionView().findViewById(R.id.btn_change_status);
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

    private static Intent waitForStart() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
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
}
