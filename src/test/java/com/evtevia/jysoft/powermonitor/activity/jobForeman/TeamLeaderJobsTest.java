package com.evtevia.jysoft.powermonitor.activity.jobForeman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.CheckingActivity;
import com.evtevia.jysoft.powermonitor.activity.JobScreens;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The team leader's jobs from the home grid against the stand-in back end: auditing a completed work,
 * watching the crews' progress, and assigning a planned work to a foreman.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamLeaderJobsTest {
    /**
     * One server for the class: the audit and the assignment stay on it for the tests run later.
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
    }

    @Test
    public void completedWorkPassesTheAudit() {
        jobs.home(server, "leader1");
        jobs.tile("任务审核");
        ViewPager pages = host.view(R.id.vp_audit);
        // Page 0 holds the works waiting for audit, page 1 the audited ones.
        RecyclerView waiting = list(pages, 0), audited = list(pages, 1);
        assertTrue(jobs.rows(waiting).get(0).startsWith("肥西-变电-带电▼-0004 已完工 工作负责人： 张建国"));
        jobs.tapRow(waiting, "肥西-变电-带电▼-0004", View.NO_ID);
        assertTrue(host.showing(CheckingActivity.class));
        host.click(R.id.btn_check);
        host.click(android.R.id.button1);
        jobs.waitFor("the audit", new Callable<Boolean>() {
            public Boolean call() {
                // A passed audit sets the work's status to 5.
                return server.work("W10000004").getIntValue("status") == 5;
            }
        });
        host.run(500);
        // After the audit the screen is titled "已审核" and the audit button is hidden.
        assertEquals("已审核", ((Toolbar) host.view(R.id.toolbar)).getTitle().toString());
        assertFalse(host.view(R.id.btn_check).isShown());

        // Going back, the two lists need time to reload before 0004 moves from waiting to audited.
        host.top().onBackPressed();
        host.run(2000);
        assertFalse(jobs.rows(waiting).toString().contains("0004"));
        assertTrue(jobs.rows(audited).toString().contains("肥西-变电-带电▼-0004 审核通过"));
    }

    @Test
    public void crewsProgressIsShownByStatus() {
        jobs.home(server, "leader1");
        jobs.tile("作业现场");
        List<String> started = jobs.rows(R.id.listview);
        assertTrue(started.get(0).startsWith("肥西-变电-二票▼-0002 作业中 工作负责人： 李明"));
        // The default list holds only started works, so the planned 0001 is left out.
        assertFalse(started.toString().contains("0001"));

        // the toolbar's status spinner: all works of the team (not those of the other team)
        AppCompatSpinner status = (AppCompatSpinner) ((LinearLayout) host.view(R.id.custom_ll)).getChildAt(0);
        // Spinner item 2 lists all works of the leader's team.
        status.setSelection(2);
        host.run(2000);
        String all = jobs.rows(R.id.listview).toString();
        assertTrue(all.contains("肥西-变电-一票▼-0001 计划") && all.contains("肥西-变电-二票▼-0002 作业中"));
        // 0003 belongs to another team and never shows here.
        assertFalse(all.contains("0003"));

        jobs.tapRow(R.id.listview, "肥西-变电-二票▼-0002", View.NO_ID);
        assertTrue(host.showing(CheckingActivity.class));
        assertTrue(JobScreens.texts(host.view(R.id.ll_devices)).contains("布控球1号"));
        // A work in progress has no audit button.
        assertFalse(host.view(R.id.btn_check).isShown());
    }

    @Test
    public void plannedWorkIsAssignedToAnotherForeman() {
        jobs.home(server, "leader1");
        jobs.tile("分配任务");
        assertTrue(jobs.rows(R.id.listview).toString().contains("肥西-变电-一票▼-0001 计划 工作负责人： 张建国"));
        jobs.tapRow(R.id.listview, "肥西-变电-一票▼-0001", View.NO_ID);
        assertTrue(host.showing(DistributionListActivity.class));
        assertTrue(jobs.rows(R.id.listview).toString().contains("李明 变电检修一班"));
        jobs.tapRow(R.id.listview, "李明", View.NO_ID);
        host.click(R.id.btn_change_status);
        assertTrue(JobScreens.texts(host.dialog().getWindow().getDecorView()).contains("工作负责人指派为:李明,是否保存？"));
        host.click(android.R.id.button1);
        jobs.waitFor("the assignment", new Callable<Boolean>() {
            public Boolean call() {
                // "u002" is the server's uid of the chosen 李明.
                return "u002".equals(server.work("W10000001").getString("workerUid"));
            }
        });
        // After saving, the app goes back to the assignment list, which reloads.
        host.run(2000);
        assertTrue(host.showing(JobForemanDistributionActivity.class));
        assertTrue(jobs.rows(R.id.listview).toString().contains("肥西-变电-一票▼-0001 计划 工作负责人： 李明"));
    }

    /**
     * The list in the pager's page at this index (0: first).
     */
    private static RecyclerView list(ViewPager pages, int page) {
        Fragment f = (Fragment) pages.getAdapter().instantiateItem(pages, page);
        return (RecyclerView) f.getView().findViewById(R.id.listview);
    }
}
