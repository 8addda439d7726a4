package com.evtevia.jysoft.powermonitor.activity.superviseManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.CurrentLocationActivity;
import com.evtevia.jysoft.powermonitor.activity.JobScreens;
import com.evtevia.jysoft.powermonitor.activity.PerformRankActivity;
import com.evtevia.jysoft.powermonitor.activity.SupervisorTaskActivity;
import com.evtevia.jysoft.powermonitor.activity.WorkDetailActivity;
import com.evtevia.jysoft.powermonitor.activity.risk.RiskInfoActivity;
import com.evtevia.jysoft.powermonitor.activity.risk.RiskRemindActivity;
import com.evtevia.jysoft.powermonitor.activity.performance.WorkNumActivity;
import com.evtevia.jysoft.powermonitor.activity.performance.WorkTimeActivity;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The supervision leaders' jobs from the home grid against the stand-in back end: on-site works with
 * search and org filters, the distribution map, supervisors with their tasks and position, risk
 * reminders, statistics, and the rankings.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderJobsTest {
    private static StandInServer server;
    private final JobScreens jobs = new JobScreens();
    private final AppHost host = jobs.host;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void onSiteWorksAreSearchedAndFilteredByOrg() throws Exception {
        jobs.home(server, "supleader1");
        jobs.tile("现场作业");
        assertEquals(7, jobs.rows(R.id.listview).size());

        // filter: the county, then one of its teams (the work area below the county is the only one)
        host.click(R.id.btn_change_status);
        host.run(2000);
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View choose = filter.getContentView();
        assertEquals("合肥市公司", ((TextView) choose.findViewById(R.id.tv_city)).getText().toString());
        choose.findViewById(R.id.ll_county).performClick();
        host.run(500);
        jobs.tapText("肥西县公司");
        host.run(2000);
        assertEquals("肥西运维工区", ((TextView) choose.findViewById(R.id.tv_work_are)).getText().toString());
        choose.findViewById(R.id.ll_team).performClick();
        host.run(500);
        jobs.tapText("线路运维二班");
        choose.findViewById(R.id.btn_confirm).performClick();
        host.run(2000);
        List<String> team = jobs.rows(R.id.listview);
        assertEquals(3, team.size());
        assertTrue(team.get(0).startsWith("肥西-线路-一票▼-0003") && team.get(1).startsWith("肥西-线路-二票▼-0006")
                && team.get(0).contains("未督察"));

        // search by the content
        host.view(R.id.ll_search_condition).performClick();
        host.run(500);
        jobs.tapText(RuntimeEnvironment.getApplication().getString(R.string.search_content));
        host.type(R.id.search_edit_id, "开关柜");
        host.click(R.id.tv_search);
        host.run(2000);
        List<String> found = jobs.rows(R.id.listview);
        assertEquals(2, found.size());
        assertTrue(found.get(0).startsWith("肥西-变电-二票▼-0002 作业中") && found.get(0).contains("已督察"));

        // more works than a page hold the text: scrolling down brings the search's next page
        for (int i = 10; i < 30; i++) {
            post("worker1", "createWork", "workId=W200000" + i + "&source=1&workNo=肥西-变电-一票▼-00" + i + "&content=开关柜检修");
        }
        host.click(R.id.tv_search);
        host.run(2000);
        RecyclerView list = host.view(R.id.listview);
        assertEquals(21, jobs.rows(list).size());
        list.fling(0, 20000);
        host.run(3000);
        found = jobs.rows(list);
        assertEquals(22, found.size());
        assertTrue(found.get(20).startsWith("肥西-变电-二票▼-0002"));
    }

    @Test
    public void distributionMapShowsStartedWorksAndSupervisorsOnDuty() throws Exception {
        goOnDuty("supervisor1");
        jobs.home(server, "supleader1");
        jobs.tile("作业分布");
        final BaiduMap map = ((MapView) host.view(R.id.bmapView)).getMap();
        jobs.waitFor("the markers", new Callable<Boolean>() {
            public Boolean call() {
                return map.getOverlays().size() == 2;
            }
        });
        LatLng work = null, supervisor = null;
        for (Overlay o : map.getOverlays()) {
            Marker m = (Marker) o;
            if (m.getExtraInfo().getInt("infoType") == 1) {
                work = m.getPosition();
            } else {
                supervisor = m.getPosition();
            }
        }
        assertEquals(Arrays.asList(31.7815, 117.1618), Arrays.asList(work.latitude, work.longitude));
        assertEquals(Arrays.asList(31.7809, 117.1604), Arrays.asList(supervisor.latitude, supervisor.longitude));

        map.performClick(supervisor);
        host.run(500);
        assertTrue(JobScreens.texts(host.view(R.id.bmapView)).contains("督察负责人：陈静\n所属部门：肥西县公司"));
        map.performClick(work);
        host.run(500);
        assertTrue(JobScreens.texts(host.view(R.id.bmapView)).contains("工作负责人：李明"));
        jobs.tapText("计划编号：肥西-变电-二票▼-0002");
        assertTrue(host.showing(WorkDetailActivity.class));
        assertEquals("肥西-变电-二票▼-0002", ((TextView) host.view(R.id.tv_work_sheet_no)).getText().toString());
    }

    @Test
    public void supervisorOnDutyShowsTasksAndPosition() throws Exception {
        goOnDuty("supervisor1");
        jobs.home(server, "supleader1");
        jobs.tile("督察管理");
        assertTrue(jobs.rows(R.id.listview).contains("陈静 肥西县公司 上班"));
        jobs.tapRow(R.id.listview, "陈静", View.NO_ID);
        assertTrue(host.showing(SupervisorTaskActivity.class));
        ViewPager tabs = host.view(R.id.view_pager);
        assertTrue(jobs.rows(list(tabs, 0)).get(0).startsWith("城南配电房开关柜更换督察 待执行"));
        assertTrue(jobs.rows(list(tabs, 2)).get(0).startsWith("电容器组预试督察 已执行"));

        host.click(R.id.btn_change_status);
        assertTrue(host.showing(CurrentLocationActivity.class));
        final BaiduMap map = ((MapView) host.view(R.id.bmapView)).getMap();
        jobs.waitFor("the position", new Callable<Boolean>() {
            public Boolean call() {
                return map.getOverlays().size() == 1;
            }
        });
        LatLng at = ((Marker) map.getOverlays().get(0)).getPosition();
        assertEquals(Arrays.asList(31.7809, 117.1604), Arrays.asList(at.latitude, at.longitude));
    }

    @Test
    public void riskRemindersDrillDownToTheRiskyWorks() throws Exception {
        jobs.home(server, "supleader1");
        jobs.tile("风险提醒");
        assertEquals("1", ((TextView) host.view(R.id.tv_risk_three)).getText().toString());
        assertEquals("1", ((TextView) host.view(R.id.tv_risk_four)).getText().toString());
        assertEquals(Arrays.asList("肥西县公司 三级风险： 1 四级风险： 1", "长丰县公司 三级风险： 0 四级风险： 0"),
                jobs.rows(R.id.listview).subList(0, 2));
        jobs.tapRow(R.id.listview, "肥西县公司", View.NO_ID);
        assertEquals("肥西运维工区 三级风险： 1 四级风险： 1", jobs.rows(R.id.listview).get(0));
        jobs.tapRow(R.id.listview, "肥西运维工区", R.id.ll_three_risk);
        assertTrue(host.showing(SceneWorkActivity.class));
        List<String> works = jobs.rows(R.id.listview);
        assertEquals(2, works.size());
        assertTrue(works.get(0).startsWith("肥西-变电-一票▼-0001 计划") && works.get(0).contains("风险等级： 03"));

        // the daily report pushed to the phone: its details are the reminders of the report's day
        jobs.backHome();
        jobs.waitFor("the push connected", new Callable<Boolean>() {
            public Boolean call() {
                return server.pushConnections("supleader1") == 1;
            }
        });
        server.pushDailyReport("supleader1");
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        jobs.waitFor("the report", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getNotification(1) != null;
            }
        });
        shadowOf(nm).getNotification(1).contentIntent.send();
        host.run(500);
        assertTrue(host.showing(RiskInfoActivity.class));
        assertEquals("合肥市公司今日计划作业3项，其中三级风险1项、四级风险1项，请加强现场安全管控。", text(R.id.tv_risk_info));
        host.click(R.id.btn_change_status);
        host.run(1000);
        assertTrue(host.showing(RiskRemindActivity.class));
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("(" + day + " 00:00至" + day + " 23:59)", text(R.id.tv_risk_time));
        assertEquals("肥西县公司 三级风险： 1 四级风险： 1", jobs.rows(R.id.listview).get(0));
    }

    @Test
    public void statisticsDrillDownFromTheCountiesToTheWorkAreas() {
        jobs.home(server, "supleader1");
        jobs.tile("统计分析");
        ViewPager days = host.view(R.id.view_pager);
        View today = ((Fragment) days.getAdapter().instantiateItem(days, 1)).getView();
        RecyclerView rows = (RecyclerView) today.findViewById(R.id.rv_statistics);
        assertEquals("3", ((TextView) today.findViewById(R.id.tv_scene_num)).getText().toString());
        assertEquals(Arrays.asList("肥西县公司 3", "长丰县公司 0"), jobs.rows(rows));
        jobs.tapRow(rows, "肥西县公司", View.NO_ID);
        assertEquals(Arrays.asList("肥西运维工区 3"), jobs.rows(rows));
        today.findViewById(R.id.tv_back).performClick();
        host.run(1000);
        assertEquals(Arrays.asList("肥西县公司 3", "长丰县公司 0"), jobs.rows(rows));
    }

    @Test
    public void rankingsByWorkNumberAndTime() {
        jobs.home(server, "worker2");
        host.click(R.id.rb_button_4);
        host.click(R.id.tv_performance);
        jobs.tapText("作业数量排行");
        assertTrue(host.showing(WorkNumActivity.class));
        assertEquals(Arrays.asList("1 李明 2", "2 王强 2", "3 张建国 1"), jobs.rows(R.id.listview).subList(0, 3));
        host.top().onBackPressed();
        host.run(500);
        jobs.tapText("作业时长排行");
        assertTrue(host.showing(WorkTimeActivity.class));
        host.click(R.id.rb_hour);
        host.run(1000);
        List<String> hours = jobs.rows(R.id.listview);
        assertEquals("1 王强 11.0", hours.get(0));
        assertTrue(hours.get(1).matches("2 李明 10\\.\\d"));
        assertEquals("3 张建国 6.0", hours.get(2));
        host.top().onBackPressed();
        host.run(500);

        // nothing in the app opens the monthly ranking screen: started here as the performance screen would
        host.top().startActivity(new Intent(host.top(), PerformRankActivity.class));
        host.run(2000);
        assertEquals(Arrays.asList("李明", new SimpleDateFormat("yyyy-MM").format(new Date()), "肥西县公司"),
                Arrays.asList(text(R.id.tv_charge_name), text(R.id.tv_period), text(R.id.tv_region)));
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private static RecyclerView list(ViewPager pages, int page) {
        Fragment f = (Fragment) pages.getAdapter().instantiateItem(pages, page);
        return (RecyclerView) f.getView().findViewById(R.id.listview);
    }

    /** The supervisor goes on duty from his own phone. */
    private static void goOnDuty(String userName) throws Exception {
        post(userName, "supervisorCheckIn", "checkInStatus=1");
    }

    /** A request from the user's own phone. */
    private static void post(String userName, String api, String form) throws Exception {
        URL url = new URL("http://" + StandInServer.HOST + ":" + StandInServer.PORT_API + StandInServer.API_NEW + api);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write((form + "&accessToken=" + server.issueToken(userName)).getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            body.write(b);
        }
        assertEquals("0", JSON.parseObject(body.toString("UTF-8")).getString("status"));
    }
}
