package com.evtevia.jysoft.powermonitor.activity.superviseManage;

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
public class LeaderJobsTest {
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
        home("worker2");
        host.click(R.id.rb_button_4);
        host.click(R.id.tv_performance);
        host.run(1000);
        System.out.println("=== performance\n" + host.screen());
        tapText("作业数量排行");
        host.run(2000);
        System.out.println("=== worknum\n" + host.screen() + rows(R.id.listview));
        host.top().finish();
        host.run(500);
        tapText("作业时长排行");
        host.run(2000);
        System.out.println("=== worktime\n" + host.screen() + rows(R.id.listview));
        host.top().finish();
        host.run(500);
        host.top().startActivity(new android.content.Intent(host.top(), com.evtevia.jysoft.powermonitor.activity.PerformRankActivity.class));
        host.run(2000);
        System.out.println("=== performrank\n" + host.screen());
    }

    private java.util.List<String> rows(int listId) {
        RecyclerView list = host.view(listId);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = rowAt(list, i);
            out.add(v == null ? "?" : texts(v).trim());
        }
        return out;
    }

    private View rowAt(RecyclerView list, int i) {
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView;
    }

    private void tapInRow(int listId, String text, int childId) {
        RecyclerView list = host.view(listId);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = rowAt(list, i);
            if (v != null && texts(v).contains(text)) {
                v.findViewById(childId).performClick();
                host.run(300);
                return;
            }
        }
        fail("no row " + text + " in " + rows(listId));
    }

    private void tapRow(int listId, String text) {
        RecyclerView list = host.view(listId);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = rowAt(list, i);
            if (v != null && texts(v).contains(text)) {
                v.performClick();
                host.run(300);
                return;
            }
        }
        fail("no row " + text + " in " + rows(listId));
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private void tapText(String text) {
        View root = host.dialog() != null ? host.dialog().getWindow().getDecorView() : host.top().getWindow().getDecorView();
        View v = find(root, text);
        for (RecyclerView list : lists(root, new java.util.ArrayList<RecyclerView>())) {
            for (int i = 0; v == null && i < list.getAdapter().getItemCount(); i++) {
                View row = rowAt(list, i);
                v = row == null ? null : find(row, text);
            }
        }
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

    private static java.util.List<RecyclerView> lists(View v, java.util.List<RecyclerView> out) {
        if (v instanceof RecyclerView && v.isShown()) {
            out.add((RecyclerView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                lists(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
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
