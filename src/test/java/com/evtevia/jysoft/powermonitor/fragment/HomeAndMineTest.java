package com.evtevia.jysoft.powermonitor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.FunctionActivity;
import com.evtevia.jysoft.powermonitor.activity.FunctionEditActivity;
import com.evtevia.jysoft.powermonitor.activity.LaunchActivity;
import com.evtevia.jysoft.powermonitor.activity.PasswordChangeActivity;
import com.evtevia.jysoft.powermonitor.activity.performance.PerformanceActivity;
import com.evtevia.jysoft.powermonitor.activity.personnel.PersonnelAddActivity;
import com.evtevia.jysoft.powermonitor.activity.personnel.PersonnelListActivity;
import com.evtevia.jysoft.powermonitor.activity.personnel.PersonnelSearchActivity;
import com.evtevia.jysoft.powermonitor.activity.useHelp.UseHelpInfoActivity;
import com.evtevia.jysoft.powermonitor.adapter.FunctionAdapter;
import com.evtevia.jysoft.powermonitor.adapter.drag.DragAdapter;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.bean.event.ContactCheckEvent;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.MacUtils;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.javabean.AppBean;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The Mine tab (profile, password, performance, help, update check) and the home grid's editor and
 * personnel screens, each reached from the home after a login by hand, against the stand-in back end.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAndMineTest {
    private static StandInServer server;
    private AppHost host;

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
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
        PgyUpdateManager.setUpdate(null);
        server.setUpdateFlag(null);
    }

    @Test
    public void mineTabShowsTheProfileOfTheLogin() {
        login("leader1", "123456");
        host.click(R.id.rb_button_4);
        assertEquals("赵刚", text(R.id.tv_name));
        assertEquals("账号：leader1", text(R.id.tv_account));
        assertEquals("单位：变电检修一班", text(R.id.tv_org));
        assertEquals("电话：13800000004", text(R.id.tv_phone));
    }

    @Test
    public void passwordChangedFromMineLogsOutAndTheNewOneLogsIn() {
        login("opworker1", "123456");
        host.click(R.id.rb_button_4);
        host.click(R.id.tv_password);
        assertTrue(host.showing(PasswordChangeActivity.class));
        host.type(R.id.et_old_password, "123456");
        host.type(R.id.et_new_password, "654321");
        host.type(R.id.et_sure_new_password, "654321");
        tap(actionButton());
        host.waitFor("the launcher", 10000, showing(LaunchActivity.class));
        assertEquals("654321", server.user("opworker1").getString("password"));
        assertEquals("", AppHelper.getAccessToken());
        login("opworker1", "654321");
    }

    @Test
    public void performanceFromMineShowsMyFigures() {
        login("worker1", "123456");
        host.click(R.id.rb_button_4);
        host.click(R.id.tv_performance);
        assertTrue(host.showing(PerformanceActivity.class));
        ViewPager pager = host.view(R.id.vp_performance);
        assertEquals("我的绩效", pager.getAdapter().getPageTitle(1));
        final View mine = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        host.waitFor("my figures", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return text(mine, R.id.tv_quantity).length() > 0;
            }
        });
        assertTrue(text(mine, R.id.tv_quantity).matches("\\d+个"));
        assertTrue(text(mine, R.id.tv_day).matches("\\d+天"));
        assertTrue(text(mine, R.id.tv_time_rank).matches("\\d+"));
    }

    @Test
    public void helpItemFromMineOpensItsPages() {
        login("worker2", "123456");
        host.click(R.id.rb_button_4);
        host.click(R.id.tv_use_help);
        final RecyclerView versions = host.view(R.id.listview);
        host.waitFor("the help versions", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return dataSize(versions) == 2;
            }
        });
        tap(row(versions, 0));
        assertTrue(host.showing(UseHelpInfoActivity.class));
        assertEquals("help/1.4.7", host.top().getIntent().getStringExtra("path"));
        final RecyclerView pages = host.view(R.id.rv_use_help_info);
        host.waitFor("the help pages", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return dataSize(pages) == 2;
            }
        });
    }

    @Test
    public void updateCheckFromMineOffersTheVersionAndDecliningStopsTheCheck() {
        login("devmgr1", "123456");
        // the unread notices pop up first, so the update offer is the dialog on top
        host.waitFor("the notice pop-up", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return host.view(R.id.pdf) != null;
            }
        });
        PgyUpdateManager.setUpdate(new AppBean("修复若干问题", "http://127.0.0.1:20003/app.apk"));
        server.setUpdateFlag("0");
        host.click(R.id.rb_button_4);
        host.click(R.id.tv_check_update);
        host.waitFor("the update offer", 10000, new Callable<Boolean>() {
            public Boolean call() {
                TextView message = host.view(android.R.id.message);
                return message != null && "修复若干问题".equals(message.getText().toString());
            }
        });
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(ContactCheckEvent.class));
        host.click(android.R.id.button2);
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(ContactCheckEvent.class));
    }

    @Test
    public void gridEditedIsSavedAndShownBackOnTheHome() {
        login("supervisor1", "123456");
        openTile(R.drawable.icon_function_edit);
        assertTrue(host.showing(FunctionEditActivity.class));
        tap(actionButton());
        RecyclerView mine = host.view(R.id.rv_my_function);
        DragAdapter functions = (DragAdapter) mine.getAdapter();
        for (int i = 0; i < functions.getItemCount(); i++) {
            if ("风险提醒".equals(functions.getItem(i).getName())) {
                tap(row(mine, i).findViewById(R.id.iv_del));
                break;
            }
        }
        tap(actionButton());
        host.waitFor("the grid saved", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return "风险提醒".equals(server.user("supervisor1").getString("modelName"));
            }
        });
        host.top().onBackPressed();
        host.waitFor("the home", 10000, showing(FunctionActivity.class));
        FunctionAdapter grid = (FunctionAdapter) ((RecyclerView) host.view(R.id.rv_function)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getItemCount(); i++) {
            names.add(grid.getItem(i).getName());
        }
        assertFalse(names.contains("风险提醒"));
        assertTrue(names.contains("作业分布"));
        assertEquals("编辑功能", names.get(names.size() - 1));
    }

    @Test
    public void personAddedWithPhotosIsFoundBySearch() throws Exception {
        login("leader1", "123456");
        openTile(R.drawable.icon_personnel_allotment);
        host.click(R.id.fab_add);
        assertTrue(host.showing(PersonnelAddActivity.class));
        takePhoto(R.id.iv_idcard);
        takePhoto(R.id.iv_face);
        host.type(R.id.et_name, "钱进");
        host.type(R.id.et_gender, "男");
        host.type(R.id.et_idcard_number, "340123199101010123");
        tap(actionButton());
        host.waitFor("the list reloaded", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return host.showing(PersonnelListActivity.class)
                        && ((RecyclerView) host.view(R.id.rv_personnel)).getAdapter().getItemCount() == 3;
            }
        });

        tap(actionButton());
        assertTrue(host.showing(PersonnelSearchActivity.class));
        host.type(R.id.et_name, "钱进");
        host.click(R.id.tv_search);
        final RecyclerView found = host.view(R.id.listview);
        host.waitFor("the person found", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return dataSize(found) == 1;
            }
        });
        assertEquals("钱进", text(row(found, 0), R.id.tv_name));
        assertEquals("审核通过", text(row(found, 0), R.id.tv_status));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in by hand on the launcher's form (this phone already bound to the account) and waits for the home grid. */
    private void login(String userName, String password) {
        Application app = RuntimeEnvironment.getApplication();
        server.bindDevice(userName, MacUtils.getMacAddress(app) + "@" + AndroidUtil.getIMEI(app));
        if (!host.showing(LaunchActivity.class)) {
            host.launch();
        }
        host.waitFor("the login form", 10000, new Callable<Boolean>() {
            public Boolean call() {
                View v = host.view(R.id.btn_login);
                return v != null && v.isShown();
            }
        });
        host.type(R.id.et_account, userName);
        host.type(R.id.et_password, password);
        host.click(R.id.btn_login);
        host.waitFor("the home screen", 10000, new Callable<Boolean>() {
            public Boolean call() {
                if (!host.showing(FunctionActivity.class)) {
                    return false;
                }
                RecyclerView grid = (RecyclerView) host.top().findViewById(R.id.rv_function);
                return grid != null && grid.getAdapter().getItemCount() > 0;
            }
        });
    }

    private void openTile(int icon) {
        RecyclerView grid = (RecyclerView) host.top().findViewById(R.id.rv_function);
        FunctionAdapter adapter = (FunctionAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getUrl() == icon) {
                tap(row(grid, i));
                return;
            }
        }
        throw new AssertionError("no tile " + icon + " on\n" + host.screen());
    }

    /** Taps the photo, lets the camera write a picture where the screen asked, and waits for its upload. */
    private void takePhoto(int id) throws Exception {
        host.click(id);
        Intent camera = host.outside.remove(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(host.top()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        final Dialog uploading = ShadowDialog.getLatestDialog();
        host.waitFor("the photo uploaded", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !uploading.isShowing();
            }
        });
    }

    private Callable<Boolean> showing(final Class<? extends Activity> screen) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return host.showing(screen);
            }
        };
    }

    /** The toolbar's action button of the screen on top. */
    private View actionButton() {
        Toolbar toolbar = (Toolbar) host.top().findViewById(R.id.toolbar);
        return toolbar.getMenu().getItem(0).getActionView().findViewById(R.id.btn_change_status);
    }

    private String text(int id) {
        return text(host.top().getWindow().getDecorView(), id);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(View v) {
        v.performClick();
        host.run(100);
    }

    private static int dataSize(RecyclerView list) {
        return ((ListBaseAdapter<?>) list.getAdapter()).getDataSize();
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertFalse("no row " + position, holder == null);
        return holder.itemView;
    }
}
