package com.evtevia.jysoft.powermonitor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.FunctionActivity;
import com.evtevia.jysoft.powermonitor.activity.LaunchActivity;
import com.evtevia.jysoft.powermonitor.activity.WorkGroupTaskDetailActivity;
import com.evtevia.jysoft.powermonitor.activity.accountManage.UnbundlingApplyActivity;
import com.evtevia.jysoft.powermonitor.activity.accountManage.UnbundlingListActivity;
import com.evtevia.jysoft.powermonitor.activity.exception.ExceptionHandlingActivity;
import com.evtevia.jysoft.powermonitor.activity.message.NoticeDetailActivity;
import com.evtevia.jysoft.powermonitor.activity.risk.RiskInfoActivity;
import com.evtevia.jysoft.powermonitor.activity.superviseManage.SceneWorkActivity;
import com.evtevia.jysoft.powermonitor.activity.workingController.WorkingControllerActivity;
import com.evtevia.jysoft.powermonitor.adapter.FunctionAdapter;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.component.photoview.ViewPhotosActivity;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.database.TaskDao;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.MacUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Jobs reached from the home screen after a login by hand on the launcher's form, against the stand-in
 * back end: the unread notices' pop-up, the notice list and a notice; my position on the map tab; the
 * push alerts and the screens their notifications open; the alarms of the chosen type and time, with their photos; a phone-unbind
 * request and its approval; a photo taken offline that goes up when the network returns.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * One server serves the whole class. What one test changes on it stays for the rest.
     */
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
        // This class sets no update offer, so only the host needs closing.
        host.close();
    }

    @Test
    public void unreadNoticesPopUpWithTheirPdfThenTheListOpensOne() {
        login("devmgr1");
        // The pop-up opens on the newest unread notice. The text is the PDF's file name and its
        // page count.
        host.waitFor("the newest notice's PDF in the pop-up", 10000, says(R.id.pdf, "GG2024002.pdf\n第1页 / 共1页"));
        assertEquals("未读（1）", text(R.id.tv_read));
        host.click(R.id.iv_menu);
        // The menu is refused with this message while any notice is still unread.
        assertEquals("请先阅读完所有的公告信息", ShadowToast.getTextOfLatestToast());
        // iv_left moves to the other notice. Showing it brings the unread count to 0.
        host.click(R.id.iv_left);
        host.waitFor("the other notice's PDF", 10000, says(R.id.pdf, "GG2024001.pdf\n第1页 / 共1页"));
        assertEquals("未读（0）", text(R.id.tv_read));
        // Read marks reach the server after the screen changes, so the test waits for both.
        host.waitFor("both marked read", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return server.noticeRead("devmgr1", "GG2024001") && server.noticeRead("devmgr1", "GG2024002");
            }
        });
        host.click(R.id.iv_menu);
        // With everything read, the menu closes the pop-up and leaves no dialog.
        assertTrue(host.dialog() == null);

        host.click(R.id.rb_button_3);
        final RecyclerView notices = host.view(R.id.rv_notice);
        host.waitFor("the notice list", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return notices.getAdapter().getItemCount() == 2;
            }
        });
        // Row 1 is the older notice, the one whose PDF is checked below.
        assertEquals("关于加强现场作业安全管控的通知", ((TextView) row(notices, 1).findViewById(R.id.tv_url)).getText().toString());
        tap(row(notices, 1));
        assertTrue(host.showing(NoticeDetailActivity.class));
        host.waitFor("the notice's PDF", 10000, says(R.id.pdf_detail, "GG2024001.pdf\n第1页 / 共1页"));
    }

    @Test
    public void mapTabMarksMyPositionAndRefreshesIt() {
        // The fix is placed before login so it is already there when the map tab asks for a
        // position.
        standAt(31.7812, 117.1612);
        login("opworker1");
        host.click(R.id.rb_button_2);
        final BaiduMap map = ((MapView) host.view(R.id.bmapView)).getMap();
        // markedAt needs exactly one overlay, a marker at the position. A refresh that added a
        // second marker would never satisfy it.
        host.waitFor("my position marked", 10000, markedAt(map, 31.7812, 117.1612));
        assertEquals(31.7812, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(117.1612, map.getMapStatus().target.longitude, 1e-9);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您的位置："));
        // The position is also kept in preferences, as a string.
        assertEquals("31.7812", SPUtil.get(host.top(), "data_key_loc_lat", ""));

        standAt(31.7063, 117.0851);
        host.click(R.id.tv_refresh);
        host.waitFor("the new position marked", 10000, markedAt(map, 31.7063, 117.0851));
        assertEquals("117.0851", SPUtil.get(host.top(), "data_key_loc_lng", ""));
    }

    @Test
    public void pushedAlertsBecomeNotificationsThatOpenTheirScreens() throws Exception {
        login("supleader1");
        // Exactly one push connection must exist before anything is pushed, so the alerts have a
        // connection to arrive on.
        host.waitFor("the push connected", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return server.pushConnections("supleader1") == 1;
            }
        });
        server.pushRiskReminder("supleader1");
        server.pushDailyReport("supleader1");
        server.pushAlarm("supleader1", "W10000002", 0);
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification ids follow the kind, not the push order: 1 is the daily report, 2 the
        // risk reminder, 3 the alarm.
        host.waitFor("three notifications", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getNotification(1) != null && shadowOf(nm).getNotification(2) != null
                        && shadowOf(nm).getNotification(3) != null;
            }
        });

        Notification risk = shadowOf(nm).getNotification(2);
        assertEquals("风险提醒", shadowOf(risk).getContentTitle().toString());
        // The counts vary with the data, so only the sentence pattern is checked.
        assertTrue(shadowOf(risk).getContentText().toString().matches("您有三级风险\\d+条，四级风险\\d+条，请关注"));
        risk.contentIntent.send();
        // Sending the content intent starts its screen. 200 ms of running lets that screen come
        // up.
        host.run(200);
        assertTrue(host.showing(SceneWorkActivity.class));
        assertEquals(2, host.top().getIntent().getIntExtra("fromType", 0));

        Notification report = shadowOf(nm).getNotification(1);
        assertEquals("安全风险日报", shadowOf(report).getContentTitle().toString());
        report.contentIntent.send();
        host.run(200);
        assertTrue(host.showing(RiskInfoActivity.class));
        // The report screen shows the notification's text unchanged.
        assertEquals(shadowOf(report).getContentText().toString(), text(R.id.tv_risk_info));

        Notification alarm = shadowOf(nm).getNotification(3);
        assertEquals("您有新的报警信息，请点击查看", shadowOf(alarm).getContentText().toString());
        alarm.contentIntent.send();
        host.run(200);
        assertTrue(host.showing(ExceptionHandlingActivity.class));
        final RecyclerView alarms = host.view(R.id.listview);
        host.waitFor("the alarm listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return dataSize(alarms) > 0;
            }
        });
        assertEquals("登高作业", ((TextView) row(alarms, 0).findViewById(R.id.tv_reason)).getText().toString());
    }

    @Test
    public void alarmsOfTheChosenTypeAndTimeShowTheirPhoto() {
        login("worker2");
        server.pushAlarm("worker2", "W10000002", 2);
        server.pushAlarm("worker2", null, 1);
        host.click(R.id.rb_button_4);
        host.click(R.id.tv_exception_handling);
        assertTrue(host.showing(ExceptionHandlingActivity.class));
        final RecyclerView alarms = host.view(R.id.listview);
        // Filters are picked by their position in each dialog list. The expected reasons below say
        // what each choice keeps.
        choose(R.id.ll_type, 1);
        host.waitFor("this week's low battery alarm", 10000, listed(alarms, "设备电量低"));
        choose(R.id.ll_time, 1);
        // The wider time choice also takes in an alarm that was already on the server, giving two.
        host.waitFor("this month's two, with the seeded one", 10000, listed(alarms, "设备电量低", "设备电量低"));
        choose(R.id.ll_type, 2);
        host.waitFor("the helmet alarm", 10000, listed(alarms, "未带安全帽"));
        View item = row(alarms, 0);
        tap(item);
        // Tapping opens the row. The row is fetched again on each check because layout may bind it
        // to a new view.
        host.waitFor("the alarm opened with its photo", 10000, new Callable<Boolean>() {
            public Boolean call() {
                View opened = row(alarms, 0);
                LinearLayout photos = (LinearLayout) opened.findViewById(R.id.ll_photo);
                return opened.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE && photos.getChildCount() == 1
                        && loaded((ImageView) photos.getChildAt(0)) != null;
            }
        });
        // Fetched once more, since the opened row may no longer be the view tapped earlier.
        item = row(alarms, 0);
        assertEquals("肥西-变电-二票▼-0002", ((TextView) item.findViewById(R.id.tv_work_num)).getText().toString());
        ImageView photo = (ImageView) ((LinearLayout) item.findViewById(R.id.ll_photo)).getChildAt(0);
        Bitmap shown = loaded(photo);
        byte[] taken = server.file("upload/W10000002/F2000000201.png");
        // the photo on the server, as shown in Glide's 16-bit colours
        int expected = BitmapFactory.decodeByteArray(taken, 0, taken.length).getPixel(0, 0), pixel = shown.getPixel(0, 0);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals((expected >> shift) & 0xff, (pixel >> shift) & 0xff, 8);
        }
        tap(photo);
        assertTrue(host.showing(ViewPhotosActivity.class));
        List<String> urls = host.top().getIntent().getStringArrayListExtra("photos_list");
        assertEquals(1, urls.size());
        // The viewer gets the alarm photo's address on the server.
        assertTrue(urls.get(0).contains("/ScreenAndServices/exptionImg/alarm/"));
    }

    @Test
    public void unbindRequestedByAUserIsApprovedByTheAccountManager() {
        login("worker1");
        host.click(R.id.rb_button_4);
        host.click(R.id.tv_unbundling_apply);
        assertTrue(host.showing(UnbundlingApplyActivity.class));
        host.type(R.id.et_reason, "更换新手机");
        tap(actionButton());
        host.waitFor("the request sent", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return host.showing(FunctionActivity.class);
            }
        });
        // The unbind request was sent once the home is back with this message.
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        host.click(R.id.rb_button_4);
        host.click(R.id.btn_logout);
        // button1 confirms the logout, which leaves the launcher showing for the next login.
        host.click(android.R.id.button1);
        login("account1");
        host.click(R.id.rb_button_4);
        host.click(R.id.tv_account_manage);
        assertTrue(host.showing(UnbundlingListActivity.class));
        final RecyclerView requests = host.view(R.id.listview);
        host.waitFor("the request listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return dataSize(requests) == 1;
            }
        });
        assertEquals("张建国", ((TextView) row(requests, 0).findViewById(R.id.tv_apply_name)).getText().toString());
        assertEquals("更换新手机", ((TextView) row(requests, 0).findViewById(R.id.tv_apply_reason)).getText().toString());
        assertEquals("未处理", ((TextView) row(requests, 0).findViewById(R.id.tv_status)).getText().toString());
        tap(row(requests, 0));
        host.click(R.id.cb_yes);
        host.click(R.id.tv_confirm);
        host.waitFor("the request approved", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The list reloads after approval, so the status is read from a row fetched
                // afresh.
                return dataSize(requests) == 1 && "已同意".equals(((TextView) row(requests, 0).findViewById(R.id.tv_status)).getText().toString());
            }
        });
        assertEquals("吴敏", ((TextView) row(requests, 0).findViewById(R.id.tv_examine_name)).getText().toString());
        // Approval empties the worker's bound MAC on the server.
        assertEquals("", server.user("worker1").getString("boundMac"));
    }

    @Test
    public void photoTakenOfflineIsUploadedWhenTheNetworkReturns() throws Exception {
        login("worker2");
        // The file count is taken first, so the checks below only measure growth by one.
        final int before = server.work("W10000002").getJSONArray("files").size();
        openTile(R.drawable.icon_work_tasks);
        assertTrue(host.showing(WorkingControllerActivity.class));
        Fragment main = ((WorkingControllerActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.contain);
        // The work list's fragment is found by the tag of its tab.
        final RecyclerView works = (RecyclerView) main.getChildFragmentManager().findFragmentByTag("开收工任务")
                .getView().findViewById(R.id.listview);
        host.waitFor("my started work", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return dataSize(works) == 1;
            }
        });
        tap(row(works, 0));
        assertTrue(host.showing(WorkGroupTaskDetailActivity.class));
        final Activity detail = host.top();

        // The network is off before the photo is taken, so the upload goes into the local queue
        // instead of out.
        network(false);
        final View today = todayPage(detail);
        host.waitFor("the photo buttons", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return today.findViewById(R.id.tv_work_ticket).isShown();
            }
        });
        tap(today.findViewById(R.id.tv_work_ticket));
        // tv_camera picks the camera out of the photo choices.
        host.click(R.id.tv_camera);
        Intent camera = host.outside.remove(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, new Intent());
        final TaskDao queue = new TaskDao(RuntimeEnvironment.getApplication());
        host.waitFor("the photo queued", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return queue.queryUnCommittedTaskDatas(2).size() == 1;
            }
        });
        // Two more seconds offline show that nothing goes up. The server's count must still equal
        // before.
        host.run(2000);
        // The queued entry's id is kept so it can be matched with the file the server receives.
        final TaskDataBean queued = queue.queryUnCommittedTaskDatas(2).get(0);
        assertEquals(before, server.work("W10000002").getJSONArray("files").size());

        // Bringing the network back broadcasts the change, and the queue then empties.
        network(true);
        host.waitFor("the photo uploaded", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return queue.queryUnCommittedTaskDatas(2).isEmpty();
            }
        });
        JSONArray files = server.work("W10000002").getJSONArray("files");
        assertEquals(before + 1, files.size());
        // The new file is appended at index before and carries the queued entry's id.
        assertEquals(queued.getId(), files.getJSONObject(before).getString("id"));
        assertEquals(1, files.getJSONObject(before).getIntValue("fileType"));
        host.waitFor("the screen told", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return "上传成功！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        host.run(2000); // the page reloads its photos after the upload
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in by hand on the launcher's form (this phone already bound to the account) and waits for the home grid. */
    private void login(String userName) {
        Application app = RuntimeEnvironment.getApplication();
        // The device id is the MAC and the IMEI joined by "@". It is bound first so the login
        // passes the device check.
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
        host.type(R.id.et_password, "123456");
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

    /** The phone's network goes away or comes back; the system tells the apps. */
    private void network(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before the broadcast, because receivers read it when the
        // broadcast arrives.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // CONNECTIVITY_ACTION reaches every receiver registered for it, the same way a real change
        // would.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(100);
    }

    private static void standAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The fix goes to the location listeners and becomes the provider's last known position.
        shadowOf(lm).simulateLocation(fix);
    }

    private static Callable<Boolean> markedAt(final BaiduMap map, final double lat, final double lng) {
        return new Callable<Boolean>() {
            public Boolean call() {
                List<Overlay> overlays = map.getOverlays();
                if (overlays.size() != 1 || !(overlays.get(0) instanceof Marker)) {
                    return false;
                }
                Marker m = (Marker) overlays.get(0);
                return Math.abs(m.getPosition().latitude - lat) < 1e-9 && Math.abs(m.getPosition().longitude - lng) < 1e-9;
            }
        };
    }

    private static void writePhoto(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Fills the image with one colour and saves it as JPEG at quality 90.
        bitmap.eraseColor(0xff336699);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The day page of the work detail for today (the last one). */
    private View todayPage(Activity detail) {
        final ViewPager pager = (ViewPager) detail.findViewById(R.id.vp_time);
        host.waitFor("the day pages", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
            }
        });
        // Today is the last page. The pager jumps there without smooth scrolling.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        host.run(100);
        // Takes the fragment the pager holds for that page in order to read its view.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getAdapter().getCount() - 1);
        return page.getView();
    }

    /** The picture Glide put into the view (at the end of its cross-fade, inside its squaring wrapper), or null. */
    private static Bitmap loaded(ImageView view) {
        Drawable d = view.getDrawable();
        if (d instanceof TransitionDrawable) {
            // Layer 1 of Glide's cross-fade is the loaded picture. Layer 0 is what was shown
            // before.
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        // getCurrent reaches the bitmap drawable inside Glide's wrapper. Anything else gives null,
        // meaning not loaded yet.
        d = d == null ? null : d.getCurrent();
        return d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap() : null;
    }

    private Callable<Boolean> says(final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                View v = host.view(id);
                return v instanceof TextView && text.equals(((TextView) v).getText().toString());
            }
        };
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** The toolbar's action button of the screen on top. */
    private View actionButton() {
        Toolbar toolbar = (Toolbar) host.top().findViewById(R.id.toolbar);
        return toolbar.getMenu().getItem(0).getActionView().findViewById(R.id.btn_change_status);
    }

    private void tap(View v) {
        // Rows laid out by hand in row() may not count as shown, so children of a RecyclerView are
        // let through.
        assertTrue("not shown: " + v, v.isShown() || v.getParent() instanceof RecyclerView);
        v.performClick();
        host.run(100);
    }

    /** Taps the choice at this position in the filter's list dialog, once the list has loaded. */
    private void choose(int filter, int position) {
        host.waitFor("the list loaded", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // A dialog is up while the list loads. The filter is opened only once no dialog
                // remains.
                return host.dialog() == null;
            }
        });
        host.click(filter);
        // The choice is the row at this position in the dialog's list.
        tap(row((RecyclerView) host.view(R.id.rv_list), position));
    }

    /** Holds when the list shows alarms of exactly these reasons, top down. */
    private static Callable<Boolean> listed(final RecyclerView list, final String... reasons) {
        return new Callable<Boolean>() {
            public Boolean call() {
                List<String> shown = new ArrayList<>();
                for (int i = 0; i < dataSize(list); i++) {
                    shown.add(((TextView) row(list, i).findViewById(R.id.tv_reason)).getText().toString());
                }
                // Order and count must match exactly. With no reasons given, only an empty list
                // matches.
                return shown.equals(Arrays.asList(reasons));
            }
        };
    }

    private static int dataSize(RecyclerView list) {
        return ((ListBaseAdapter<?>) list.getAdapter()).getDataSize();
    }

    private static View row(RecyclerView list, int position) {
        // There is no scroll first, so only rows that fit within the 10000-pixel height get a
        // holder. Later rows fail the assert.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertFalse("no row " + position, holder == null);
        return holder.itemView;
    }
}
