package com.evtevia.jysoft.powermonitor.activity.jobForeman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.FunctionActivity;
import com.evtevia.jysoft.powermonitor.adapter.FunctionAdapter;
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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TeamLeaderJobsTest {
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
    }

    @Test
    public void explore() throws Exception {
        home("leader1");
        tile("任务审核");
        host.run(2000);
        tapText("肥西-变电-带电▼-0004");
        host.run(2000);
        System.out.println("=== checking\n" + host.screen());
        tapText("审核通过");
        host.run(500);
        System.out.println("=== checking confirm\n" + host.screen());
        host.click(android.R.id.button1);
        host.run(2000);
        System.out.println("=== checking after\n" + host.screen() + server.work("W10000004"));
        host.top().onBackPressed();
        host.run(2000);
        System.out.println("=== audit after\n" + host.screen());
        host.top().onBackPressed();
        host.run(1000);
        tile("作业现场");
        host.run(3000);
        System.out.println("=== scene\n" + host.screen());
        host.top().onBackPressed();
        host.run(1000);
        tile("分配任务");
        host.run(3000);
        System.out.println("=== distribution\n" + host.screen());
        tapText("肥西-变电-一票▼-0001");
        host.run(3000);
        System.out.println("=== distribution list\n" + host.screen() + ((RecyclerView) host.view(R.id.listview)).getAdapter().getItemCount());
        tapText("李明");
        host.click(R.id.btn_change_status);
        System.out.println("=== distribution confirm\n" + host.screen());
        host.click(android.R.id.button1);
        host.run(3000);
        System.out.println("=== distribution after\n" + host.screen() + server.work("W10000001"));
    }

    private void tapText(String text) {
        View v = find(host.dialog() != null ? host.dialog().getWindow().getDecorView() : host.top().getWindow().getDecorView(), text);
        if (v == null) {
            fail("no " + text + " on\n" + host.screen());
        }
        while (!v.hasOnClickListeners()) {
            ViewParent p = v.getParent();
            if (!(p instanceof View)) {
                fail("nothing to tap at " + text);
            }
            v = (View) p;
        }
        v.performClick();
        host.run(300);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void home(String userName) {
        Application app = RuntimeEnvironment.getApplication();
        server.bindDevice(userName, MacUtils.getMacAddress(app) + "@" + AndroidUtil.getIMEI(app));
        host.launch();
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
                return host.showing(FunctionActivity.class) && host.view(R.id.rv_function) != null
                        && ((RecyclerView) host.view(R.id.rv_function)).getAdapter().getItemCount() > 0;
            }
        });
    }

    private void tile(String name) {
        RecyclerView grid = host.view(R.id.rv_function);
        FunctionAdapter adapter = (FunctionAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItem(i).getName())) {
                row(grid, i).performClick();
                host.run(500);
                return;
            }
        }
        fail("no tile " + name + "\n" + host.screen());
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }
}
