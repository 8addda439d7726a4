package com.evtevia.jysoft.powermonitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.choosefile.activity.ChooseFolderActivity;
import com.evtevia.jysoft.powermonitor.base.choosefile.activity.ChooseGalleryActivity;
import com.evtevia.jysoft.powermonitor.base.choosefile.activity.ChoosePreviewActivity;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The crew's work as worker1 from the home grid against the stand-in back end: pictures chosen in the
 * gallery go up to the day's photos; a new task's edit form; temporary tasks reported with the numbers the
 * system gives them; a safety-briefing photo names the registered member it shows. Each test starts the
 * stand-in afresh, as the tasks and photos change its works.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkCrewJobsTest {
    private StandInServer server;
    private final JobScreens jobs = new JobScreens();
    private final AppHost host = jobs.host;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, started before the location and the login, since home signs
        // in against it; the works and photos changed by one test are gone for the next.
        server = StandInServer.start();
        // on the site of W10000001
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.7812);
        fix.setLongitude(117.1612);
        fix.setTime(System.currentTimeMillis());
        // The GPS position is set before the login so the app finds it from its first lookup; it
        // is stamped with the current time.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        jobs.home(server, "worker1");
        jobs.tile("工作任务");
        // the list of works not started yet, which offers new tasks
        ((AppCompatSpinner) ((LinearLayout) host.view(R.id.custom_ll)).getChildAt(0)).setSelection(0);
        // Selecting index 0 reloads the list, and this wait lets it arrive before a test taps its
        // rows.
        host.run(1000);
    }

    @After
    public void tearDown() {
        // The server is stopped even when closing the screens throws, so the next test's server
        // can start.
        try {
            host.run(1000); // the work screen's reload after an upload lands before the user leaves
            host.close();
        } finally {
            server.stop();
        }
    }

    @Test
    public void picturesChosenFromTheGalleryGoUpToTheDay() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Two files with different colours in DCIM/Camera under external storage give the folder
        // picker one bucket, "Camera", holding 2 pictures.
        writePhoto(new File(camera, "IMG_1.jpg"), 0xff336699);
        writePhoto(new File(camera, "IMG_2.jpg"), 0xff996633);
        final View today = startWork();
        today.findViewById(R.id.tv_work_ticket).performClick();
        host.click(R.id.tv_album);
        assertTrue(host.showing(ChooseFolderActivity.class));
        final GridView folders = host.view(R.id.gridview);
        // The folders load in the background; polling until exactly one cell is present.
        jobs.waitFor("the picture folder", count(folders, 1));
        // The bucket's name followed by its count: the 2 files written above give "Camera(2)".
        assertEquals("Camera(2)", ((TextView) cell(folders, 0).findViewById(R.id.bucket_name)).getText().toString());
        cell(folders, 0).findViewById(R.id.image_bg).performClick();
        host.run(500);

        assertTrue(host.showing(ChooseGalleryActivity.class));
        final GridView pictures = host.view(R.id.gridview);
        jobs.waitFor("the folder's pictures", count(pictures, 2));
        // Both pictures are selected; the counter then reads "2".
        cell(pictures, 0).findViewById(R.id.image_target).performClick();
        cell(pictures, 1).findViewById(R.id.image_target).performClick();
        assertEquals("2", ((TextView) host.view(R.id.share_account)).getText().toString());
        host.click(R.id.bnt_preview_photos);
        assertTrue(host.showing(ChoosePreviewActivity.class));
        // The preview opens on the first of the two selected pictures, "1/2".
        assertEquals("1/2", ((TextView) host.view(R.id.text_info)).getText().toString());
        // Sharing returns to the work's detail screen, which uploads the pictures.
        host.click(R.id.bnt_share_photos);

        assertTrue(host.showing(WorkGroupTaskDetailActivity.class));
        // The upload and the page's reload are separate steps, so both the server's file count and
        // the shown rows must reach 2.
        jobs.waitFor("both pictures uploaded and shown", new Callable<Boolean>() {
            public Boolean call() {
                return server.work("W10000001").getJSONArray("files").size() == 2
                        && ((LinearLayout) today.findViewById(R.id.ll_work_ticket)).getChildCount() == 2;
            }
        });
    }

    @Test
    public void editFormShowsTheTasksContentAndPlace() {
        newTemporaryTask("更换避雷器", "肥西35kV变电站");
        jobs.tapRow(R.id.listview, "更换避雷器", View.NO_ID);
        host.click(R.id.btn_complete);
        assertEquals("更换避雷器", ((TextView) host.view(R.id.address_edit)).getText().toString());
        assertEquals("肥西35kV变电站", ((TextView) host.view(R.id.edt_location)).getText().toString());
        // For the two number fields only the hints are checked.
        assertEquals("工作人数", ((TextView) host.view(R.id.et_work_num)).getHint().toString());
        assertEquals("班组数", ((TextView) host.view(R.id.et_team_num)).getHint().toString());
    }

    @Test
    public void temporaryTasksAreReportedWithTheirOwnNumbers() {
        List<String> numbers = new ArrayList<String>();
        for (final String content : new String[] {"更换避雷器", "清扫绝缘子"}) {
            newTemporaryTask(content, "肥西35kV变电站");
            jobs.tapRow(R.id.listview, content, View.NO_ID);
            host.click(R.id.btn_change_status);
            host.click(android.R.id.button1);
            // A one-slot array, since the anonymous Callable can only read final locals but has to
            // hand back the found work.
            final JSONObject[] reported = new JSONObject[1];
            jobs.waitFor("the task reported", new Callable<Boolean>() {
                public Boolean call() {
                    // The last work whose content starts with the typed text wins; the wait goes
                    // on while none matches.
                    for (JSONObject w : server.works()) {
                        if (w.getString("content").startsWith(content)) {
                            reported[0] = w;
                        }
                    }
                    return reported[0] != null;
                }
            });
            // The number given by the server, which the app must then show.
            final String workNo = reported[0].getString("workNo");
            jobs.waitFor("the number taken back onto the screen", new Callable<Boolean>() {
                public Boolean call() {
                    return JobScreens.texts(host.top().getWindow().getDecorView()).contains(workNo);
                }
            });
            // Keeps the part after the last '-': "肥西-变电-一票▼-0001" gives "0001". With no '-' at
            // all, the whole number is kept.
            numbers.add(workNo.substring(workNo.lastIndexOf('-') + 1));
            // The detail screen is closed and the list allowed to reload before the next task is
            // made from it.
            host.top().finish();
            host.run(1000);
        }
        // Each reported task must get a non-empty sequence part, and the two must differ.
        assertNotEquals("", numbers.get(0));
        assertNotEquals(numbers.get(0), numbers.get(1));
    }

    @Test
    public void safetyBriefingPhotoOfARegisteredFaceNamesTheMember() throws Exception {
        View today = startWork();
        today.findViewById(R.id.tv_work_safe).performClick();
        host.click(R.id.tv_camera);
        // The camera app is not run: its request is taken off the list of outside intents, and the
        // test plays the camera's part.
        Intent camera = host.outside.remove(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the photo shows the very picture registered as 张建国's face
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The folder of the path the app asked for may not exist yet.
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        // The bytes of the server's registered face picture, so the photo matches that member.
        out.write(server.file("face/1.png"));
        out.close();
        // The result intent carries no data; the photo exists only in the file written above.
        shadowOf(host.top()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        jobs.waitFor("the member named", new Callable<Boolean>() {
            public Boolean call() {
                return "张建国".equals(((TextView) host.view(R.id.tv_member)).getText().toString());
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the planned work W10000001 on its detail screen and gives its page of today. */
    private View startWork() {
        // The row of W10000001's plan number.
        jobs.tapRow(R.id.listview, "肥西-变电-一票▼-0001", View.NO_ID);
        host.click(R.id.btn_change_status);
        // The dialog and its positive button may appear only after the click has been handled.
        jobs.waitFor("the start question", new Callable<Boolean>() {
            public Boolean call() {
                return host.dialog() != null && host.view(android.R.id.button1) != null;
            }
        });
        host.click(android.R.id.button1);
        jobs.waitFor("the work started", new Callable<Boolean>() {
            public Boolean call() {
                // The server marks the started work with status 2.
                return server.work("W10000001").getIntValue("status") == 2;
            }
        });
        final ViewPager pager = host.view(R.id.vp_time);
        final View[] page = new View[1];
        jobs.waitFor("today's photo buttons", new Callable<Boolean>() {
            public Boolean call() {
                // Until the days are loaded the adapter is unset or empty; returning false keeps
                // the wait going.
                if (pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
                    return false;
                }
                // The last page is taken as today's.
                int last = pager.getAdapter().getCount() - 1;
                pager.setCurrentItem(last, false);
                // instantiateItem gives back the pager's fragment for that page; its view is null
                // until created, so the wait retries.
                page[0] = ((Fragment) pager.getAdapter().instantiateItem(pager, last)).getView();
                return page[0] != null && page[0].findViewById(R.id.tv_work_ticket).isShown();
            }
        });
        return page[0];
    }

    /** A temporary task through the list's "新建临时任务"; it stays new (local) until reported. */
    private void newTemporaryTask(String content, String place) {
        // The add button opens a list dialog; its item 1 (position 1, id 1) is "新建临时任务".
        host.click(R.id.fab);
        ((AlertDialog) host.dialog()).getListView().performItemClick(null, 1, 1);
        // Lets the edit form open before its fields are typed into.
        host.run(500);
        host.type(R.id.address_edit, content);
        host.type(R.id.edt_location, place);
        host.type(R.id.et_work_num, "4");
        host.type(R.id.et_team_num, "1");
        host.click(android.R.id.button1);
        host.run(1000);
    }

    /**
     * Writes a 64×48 JPEG of one solid colour, at quality 90, creating the missing folders.
     */
    private static void writePhoto(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * True once the grid's adapter holds exactly n items; a larger count keeps it false.
     */
    private static Callable<Boolean> count(final GridView grid, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == n;
            }
        };
    }

    private static View cell(GridView grid, int position) {
        // The grid is measured and laid out at 1080×1920 first so it has child views for its
        // cells; the child index is the position minus the first visible one.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }
}
