package com.evtevia.jysoft.powermonitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.workingController.WorkingControllerActivity;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.evtevia.jysoft.powermonitor.service.NotificationService;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * From the launcher against the stand-in back end: the crew's work from "not started" through start, a
 * device bound by scanning it, a photo, stop, restart and complete; a new task by scanning a plan number;
 * the supervisor's plans (a scanned work, a chosen foreman), the on-site check-in (refused 2 km away,
 * accepted after the position is refreshed on site), the rating at the end, and the record as the
 * supervision leader reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrewAndSupervisorJobsTest {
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
        System.clearProperty(CaptureActivity.PROPERTY_IMAGE);
    }

    @Test
    public void crewWorkRunsFromNotStartedToCompleteWithADeviceAndAPhoto() throws Exception {
        final String workId = "W10000001";
        standAt(31.7812, 117.1612);
        jobs.home(server, "worker1");
        jobs.tile("工作任务");
        assertEquals("teamWorker", AppHelper.getRoleCode());
        // the status spinner the list puts into the toolbar: back to "not started"
        ((AppCompatSpinner) ((LinearLayout) host.view(R.id.custom_ll)).getChildAt(0)).setSelection(0);
        host.run(1000);
        jobs.tapRow(taskList(), "肥西-变电-一票▼-0001", View.NO_ID);
        final Activity detail = host.top();

        // start: the start coordinate goes up first, then the photo rules, then the status
        host.click(R.id.btn_change_status);
        jobs.waitFor("the start dialog", dialogSays("您确定要开工吗？"));
        host.click(android.R.id.button1);
        waitForStatus(workId, 2);
        assertEquals("117.1612,31.7812", server.work(workId).getString("lastStartCoordinate"));

        // a device bound to the started work by scanning its code
        JobScreens.showQrCode("MAC-0002");
        host.click(R.id.tv_bind);
        jobs.waitFor("the device listed", new Callable<Boolean>() {
            public Boolean call() {
                return host.showing(WorkGroupTaskDetailActivity.class) && JobScreens.texts(host.view(R.id.ll_devices)).contains("布控球2号");
            }
        });
        JSONArray rels = server.workView(workId).getJSONArray("deviceWorkRels");
        assertEquals(1, rels.size());
        assertEquals("MAC-0002", rels.getJSONObject(0).getJSONObject("device").getString("macId"));

        // a work-ticket photo from the camera, queued and uploaded
        final View today = todayPage(detail);
        jobs.waitFor("the photo buttons", new Callable<Boolean>() {
            public Boolean call() {
                return today.findViewById(R.id.tv_work_ticket).isShown();
            }
        });
        today.findViewById(R.id.tv_work_ticket).performClick();
        host.click(R.id.tv_camera);
        Intent camera = host.outside.remove(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, new Intent());
        jobs.waitFor("the photo uploaded", new Callable<Boolean>() {
            public Boolean call() {
                return server.work(workId).getJSONArray("files").size() == 1;
            }
        });
        assertEquals(1, server.work(workId).getJSONArray("files").getJSONObject(0).getIntValue("fileType"));
        // the phone is turned: the detail screen is built again with its day pages, which still show
        assertTrue(host.rotate() instanceof WorkGroupTaskDetailActivity);
        assertTrue(host.view(R.id.vp_time).getHeight() > 0);

        // stop, restart: the work runs on with its notification, from the tap on
        host.click(R.id.btn_change_status);
        host.click(android.R.id.button1);
        waitForStatus(workId, 3);
        assertNull(AppApplication.locServiceWorkId);
        host.click(R.id.btn_change_status);
        jobs.waitFor("the restart dialog", dialogSays("您确定复工吗？"));
        assertWorkingOn(workId);
        host.click(android.R.id.button1);
        waitForStatus(workId, 2);
        assertWorkingOn(workId);

        // stop, then complete
        host.click(R.id.btn_change_status);
        host.click(android.R.id.button1);
        waitForStatus(workId, 3);
        host.click(R.id.btn_complete);
        host.click(android.R.id.button1);
        waitForStatus(workId, 4);
        assertTrue(server.work(workId).getLongValue("factEndTime") > 0);
    }

    @Test
    public void scannedPlanEntersNotStartedAndIsReported() throws Exception {
        jobs.home(server, "worker1");
        jobs.tile("工作任务");
        Fragment main = ((WorkingControllerActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.contain);
        // the list shown first is "started/stopped", which offers no new task
        assertEquals(View.GONE, main.getChildFragmentManager().findFragmentByTag("开收工任务").getView()
                .findViewById(R.id.fab).getVisibility());
        ((AppCompatSpinner) ((LinearLayout) host.view(R.id.custom_ll)).getChildAt(0)).setSelection(4);
        host.run(1000);
        main.getChildFragmentManager().findFragmentByTag("全部任务").getView().findViewById(R.id.fab).performClick();
        JobScreens.showQrCode("JH20240101");
        ((AlertDialog) host.dialog()).getListView().performItemClick(null, 0, 0);
        jobs.waitFor("the plan found", dialogSays("JH20240101"));
        host.click(android.R.id.button1);

        // the new task is local ("新建") and the list is back on "not started"
        final String workNo = AppHelper.getWorkNoPrefix() + "一票-JH20240101";
        jobs.waitFor("the new task listed", new Callable<Boolean>() {
            public Boolean call() {
                return jobs.rows(taskList()).toString().contains(workNo + " 新建");
            }
        });
        jobs.tapRow(taskList(), workNo, View.NO_ID);
        host.click(R.id.btn_change_status);
        host.click(android.R.id.button1);
        final JSONObject[] reported = new JSONObject[1];
        jobs.waitFor("the task reported", new Callable<Boolean>() {
            public Boolean call() {
                for (JSONObject w : server.works()) {
                    if (workNo.equals(w.getString("workNo"))) {
                        reported[0] = w;
                    }
                }
                return reported[0] != null;
            }
        });
        assertEquals(Arrays.asList(1, 1, "JH20240101", "1号主变冷却器检修@肥西110kV变电站", "肥西110kV变电站"),
                Arrays.<Object>asList(reported[0].getIntValue("status"), reported[0].getIntValue("source"),
                        reported[0].getString("jhbh"), reported[0].getString("content"), reported[0].getString("place")));
    }

    @Test
    public void supervisionIsPlannedCheckedInOnSiteRatedAndReadByTheLeader() throws Exception {
        // far from the work (W10000003 started at 117.0851,31.7063) when going on duty
        standAt(31.8600, 117.2800);
        jobs.home(server, "supervisor1");
        jobs.tile("督察执行");
        host.click(R.id.btn_change_status);
        jobs.waitFor("on duty", new Callable<Boolean>() {
            public Boolean call() {
                return server.user("supervisor1").getIntValue("checkInStatus") == 1;
            }
        });
        host.run(1000);
        assertEquals("31.86", SPUtil.get(host.top(), "supervisor_lat", "0"));
        // the phone is turned: the plans the screen shows are the ones a new plan reloads
        host.rotate();

        // a plan for a scanned work; the dialog stays open while a field is missing
        ViewPager pager = host.view(R.id.view_pager);
        final View plans = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        final RecyclerView planList = (RecyclerView) plans.findViewById(R.id.listview);
        plans.findViewById(R.id.fab).performClick();
        host.click(android.R.id.button1);
        assertTrue(host.dialog() != null);
        assertEquals("请输入督察任务名称", ShadowToast.getTextOfLatestToast());
        JobScreens.showQrCode(AppHelper.createWorkTaskQRCodeText("W10000003", 3, "肥西-线路-一票▼-0003", "u003", "王强",
                "线路运维二班", "35kV线路消缺@肥西35kV紫蓬线"));
        host.click(R.id.scan_qrcode_btn);
        host.waitFor("the scanned work", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return "肥西-线路-一票▼-0003".equals(((TextView) host.view(R.id.work_no_edit)).getText().toString());
            }
        });
        host.type(R.id.place_edit, "紫蓬线消缺督察");
        host.type(R.id.plan_date_edit, "2030-01-01 09:00");
        host.click(android.R.id.button1);
        final String planId = planId(planList, "紫蓬线消缺督察");
        assertEquals("W10000003", server.supervision(planId).getString("workId"));
        assertEquals(1, server.supervision(planId).getIntValue("supervisionStatus"));

        // a plan with no work, for a foreman chosen from the list
        plans.findViewById(R.id.fab).performClick();
        host.type(R.id.place_edit, "官亭线巡视督察");
        host.type(R.id.plan_date_edit, "2030-01-02 09:00");
        host.click(R.id.select_user_btn);
        assertTrue(host.showing(SelectWorkerActivity.class));
        jobs.waitFor("the foremen", new Callable<Boolean>() {
            public Boolean call() {
                return jobs.rows(R.id.listview).toString().contains("李明");
            }
        });
        jobs.tapRow(R.id.listview, "李明", View.NO_ID);
        assertEquals("李明", ((TextView) host.view(R.id.worker_name_edit)).getText().toString());
        host.type(R.id.edt_location, "肥西10kV官亭线");
        host.type(R.id.address_edit, "线路巡视");
        host.click(android.R.id.button1);
        JSONObject chosen = server.supervision(planId(planList, "官亭线巡视督察"));
        assertEquals(Arrays.asList("u002", "李明", "线路巡视@肥西10kV官亭线"),
                Arrays.asList(chosen.getString("workerUid"), chosen.getString("workerName"), chosen.getString("workContent")));

        // check in: refused 2 km away, accepted once the position is refreshed on site
        jobs.tapRow(planList, "紫蓬线消缺督察", View.NO_ID);
        assertTrue(host.showing(FieldInspectActivity.class));
        // the plan, still to be executed, is edited from its 编辑
        jobs.tapText("编辑");
        assertEquals("紫蓬线消缺督察", ((TextView) host.view(R.id.place_edit)).getText().toString());
        host.click(android.R.id.button1);
        assertEquals("修改督察任务成功", ShadowToast.getTextOfLatestToast());
        host.click(R.id.btn_change_status);
        jobs.waitFor("the refusal", dialogSays("请确保您和工作现场位置一致，或尝试刷新当前位置后重试"));
        standAt(31.7063, 117.0851);
        host.click(android.R.id.button1);
        host.run(1000);
        assertEquals("117.0851", SPUtil.get(host.top(), "supervisor_lng", "0"));
        assertEquals(1, server.supervision(planId).getIntValue("supervisionStatus"));
        host.click(R.id.btn_change_status);
        jobs.waitFor("the start dialog", dialogSays("确定开始督察吗？"));
        host.click(android.R.id.button1);
        waitForSupervision(planId, 2);

        // rated item by item (an item left unrated is named first), with the violation and the praise
        jobs.waitFor("the end button", new Callable<Boolean>() {
            public Boolean call() {
                return "结束督察任务".equals(((TextView) host.view(R.id.btn_change_status)).getText().toString());
            }
        });
        assertFalse(host.view(R.id.edit_btn).isShown());
        int[] fields = {R.id.rb_field_1, R.id.rb_field_2, R.id.rb_field_3, R.id.rb_field_4, R.id.rb_field_5};
        String[] names = {"现场组织措施", "现场技术措施", "现场人员素质能力", "安全生产条件", "安全管理情况"};
        int[] stars = {5, 4, 2, 5};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(names[i], JobScreens.texts((View) host.view(fields[i]).getParent()).trim());
        }
        assertFiveWholeStarsShown();
        for (int i = 0; i < stars.length; i++) {
            touchStar((RatingBar) host.view(fields[i]), stars[i]);
            assertEquals(stars[i], (int) ((RatingBar) host.view(fields[i])).getRating());
        }
        touch(((ViewGroup) host.view(R.id.star_bar).getParent()).getChildAt(0), 0.5f); // 总体评价
        assertNull("a tap in the ratings opens no dialog", host.dialog());
        host.type(R.id.peccancy_edit, "未设专责监护人");
        host.type(R.id.praise_edit, "安全措施到位");
        host.click(R.id.btn_change_status);
        host.click(android.R.id.button1);
        assertTrue(dialogSays("存在[安全管理情况]未评价\n（未评价项目，默认三星上报）").call());
        host.click(android.R.id.button2);
        touchStar((RatingBar) host.view(R.id.rb_field_5), 1);
        host.click(R.id.btn_change_status);
        host.click(android.R.id.button1);
        waitForSupervision(planId, 4);
        JSONObject ended = server.supervision(planId);
        assertEquals("5,4,2,5,1", starsOf(ended.getJSONArray("supervisionAppraises")));
        assertEquals(Arrays.asList("未设专责监护人", "安全措施到位"), Arrays.asList(ended.getString("peccancy"), ended.getString("praise")));

        // the supervision leader reads the record: 督察管理, the supervisor, 已执行
        jobs.logout();
        jobs.home(server, "supleader1");
        jobs.tile("督察管理");
        jobs.tapRow(R.id.listview, "陈静", View.NO_ID);
        ViewPager tabs = host.view(R.id.view_pager);
        jobs.tapRow((RecyclerView) ((Fragment) tabs.getAdapter().instantiateItem(tabs, 2)).getView().findViewById(R.id.listview),
                "紫蓬线消缺督察", View.NO_ID);
        assertTrue(host.showing(InspectTaskDetailActivity.class));
        assertFalse(host.view(R.id.edit_btn).isShown());
        assertFiveWholeStarsShown();
        StringBuilder shown = new StringBuilder();
        for (int field : fields) {
            shown.append(shown.length() == 0 ? "" : ",").append((int) ((RatingBar) host.view(field)).getRating());
        }
        assertEquals("5,4,2,5,1", shown.toString());
        assertEquals(Arrays.asList("未设专责监护人", "安全措施到位"), Arrays.asList(
                ((TextView) host.view(R.id.peccancy_edit)).getText().toString(), ((TextView) host.view(R.id.praise_edit)).getText().toString()));
    }

    // ------------------------------------------------------------------ helpers

    /** The task list of the status the spinner shows. */
    private RecyclerView taskList() {
        Fragment main = ((WorkingControllerActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.contain);
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return (RecyclerView) f.getView().findViewById(R.id.listview);
            }
        }
        throw new AssertionError("no task list");
    }

    /** Waits until the plan list shows the plan of that name, and answers its id. */
    private String planId(final RecyclerView list, final String name) {
        final String[] id = new String[1];
        jobs.waitFor("the plan " + name, new Callable<Boolean>() {
            public Boolean call() {
                @SuppressWarnings("unchecked")
                List<SupervisionTaskBean> rows = ((ListBaseAdapter<SupervisionTaskBean>) list.getAdapter()).getData();
                for (SupervisionTaskBean row : rows) {
                    id[0] = name.equals(row.getPlaceName()) ? row.getId() : id[0];
                }
                return id[0] != null && host.dialog() == null;
            }
        });
        return id[0];
    }

    private static String starsOf(JSONArray appraises) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < appraises.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(appraises.getJSONObject(i).getIntValue("star"));
        }
        return sb.toString();
    }

    private void waitForStatus(final String workId, final int status) {
        jobs.waitFor("work status " + status, new Callable<Boolean>() {
            public Boolean call() {
                return server.work(workId).getIntValue("status") == status;
            }
        });
        host.run(500);
    }

    private void waitForSupervision(final String id, final int status) {
        jobs.waitFor("supervision status " + status, new Callable<Boolean>() {
            public Boolean call() {
                return server.supervision(id).getIntValue("supervisionStatus") == status;
            }
        });
        host.run(500);
    }

    /** WorkingService runs for the work, and the notification of its NotificationService shows. */
    private static void assertWorkingOn(String workId) {
        assertEquals(workId, AppApplication.locServiceWorkId);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification working = shadowOf(nm).getNotification(NotificationService.NOTIFICATION_ID_DOTASK);
        assertEquals("正在现场施工，请保持应用在后台运行", shadowOf(working).getContentText().toString());
    }

    /** Touches the screen over the view, at that fraction of its width, as a finger does. */
    private void touch(View v, float fraction) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        host.run(100);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() * fraction, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        host.run(500);
    }

    /** Touches the middle of the n-th star the bar draws (one tile of its drawable each). */
    private void touchStar(RatingBar bar, int n) {
        touch(bar, (bar.getPaddingLeft() + (n - 0.5f) * bar.getProgressDrawable().getIntrinsicWidth()) / bar.getWidth());
    }

    /** Each of the six bars of the form draws five whole stars inside the window, its name above it. */
    private void assertFiveWholeStarsShown() {
        for (int id : new int[] {R.id.star_bar, R.id.rb_field_1, R.id.rb_field_2, R.id.rb_field_3, R.id.rb_field_4, R.id.rb_field_5}) {
            RatingBar bar = host.view(id);
            int[] at = new int[2];
            bar.getLocationInWindow(at);
            int room = Math.min(bar.getWidth() - bar.getPaddingRight(), bar.getRootView().getWidth() - at[0]) - bar.getPaddingLeft();
            assertEquals(5, room / bar.getProgressDrawable().getIntrinsicWidth());
            assertTrue(((ViewGroup) bar.getParent()).getChildAt(0).getBottom() <= bar.getTop());
        }
    }

    private Callable<Boolean> dialogSays(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = host.dialog();
                return d != null && JobScreens.texts(d.getWindow().getDecorView()).contains(text);
            }
        };
    }

    /** The day page of the work detail for today (the last one). */
    private View todayPage(Activity detail) {
        final ViewPager pager = (ViewPager) detail.findViewById(R.id.vp_time);
        jobs.waitFor("the day pages", new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
            }
        });
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getAdapter().getCount() - 1)).getView();
    }

    private static void standAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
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
}
