package com.evtevia.jysoft.powermonitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.FunctionAdapter;
import com.evtevia.jysoft.powermonitor.bean.FunctionItem;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.umeng.onlineconfig.OnlineConfigAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The account jobs from the launcher against the stand-in server: the login form on a first start, a
 * login by hand with the device binding, a wrong password, the automatic login on the next start, the
 * forced logout when the account logs in elsewhere, and logout from the Mine tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /** Wall-clock bound of each wait. */
    private static final long WAIT = 30000;
    /**
     * A new server and host for each test, so bindings, tokens and saved accounts never carry from
     * one test to the next.
     */
    private StandInServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // The host closes before the server stops, so the app's last requests still get an answer.
        host.close();
        server.stop();
    }

    private Callable<Boolean> shown(final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = host.view(id);
                // isShown is true only when the view and all its ancestors are visible, not merely
                // present in the tree.
                return v != null && v.isShown();
            }
        };
    }

    private Callable<Boolean> home() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The home screen counts as ready only once the grid has rows, not as soon as the
                // activity is on top.
                return host.showing(FunctionActivity.class) && host.view(R.id.rv_function) != null
                        && ((RecyclerView) host.view(R.id.rv_function)).getAdapter().getItemCount() > 0;
            }
        };
    }

    private void loginByHand(String account, String pwd) {
        host.launch();
        host.waitFor("the login form", WAIT, shown(R.id.btn_login));
        host.type(R.id.et_account, account);
        host.type(R.id.et_password, pwd);
        host.click(R.id.btn_login);
    }

    private void loginAndBind(String account) {
        // The password these accounts log in with. The wrong-password test uses 654321 to get a
        // refusal.
        loginByHand(account, "123456");
        host.waitFor("the binding question", WAIT, shown(R.id.tv_confirm));
        // The confirm button shows before it is enabled, so the test waits out the countdown
        // before clicking.
        host.waitFor("the binding countdown", WAIT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.view(R.id.tv_confirm).isEnabled();
            }
        });
        host.click(R.id.tv_confirm);
        host.waitFor("the home screen", WAIT, home());
    }

    private List<String> grid() {
        List<String> names = new ArrayList<>();
        RecyclerView rv = host.view(R.id.rv_function);
        for (FunctionItem item : ((FunctionAdapter) rv.getAdapter()).getData()) {
            names.add(item.getName());
        }
        return names;
    }

    private static List<String> strings(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) {
            out.add(RuntimeEnvironment.getApplication().getString(id));
        }
        return out;
    }

    @Test
    public void firstStartShowsTheLoginForm() {
        host.launch();
        host.waitFor("the login form", WAIT, shown(R.id.btn_login));
        // A first start must log nothing at ERROR or above under the PowerMonitor tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PowerMonitor")) {
            assertTrue(item.msg + " " + item.throwable, item.type < Log.ERROR);
        }
        assertTrue(host.showing(LaunchActivity.class));
        assertTrue(((EditText) host.view(R.id.et_account)).getText().toString().isEmpty());
        assertTrue(host.view(R.id.et_password).isShown());
    }

    @Test
    public void onlineSwitchOtherThanOneKeepsTheSplash() {
        // Any value of isvaild other than "1" holds the app on the splash. Three seconds later the
        // login button is still hidden.
        OnlineConfigAgent.getInstance().setConfigParam(RuntimeEnvironment.getApplication(), "isvaild", "0");
        host.launch();
        host.run(3000);
        assertTrue(host.showing(LaunchActivity.class));
        assertFalse(host.view(R.id.btn_login).isShown());
    }

    @Test
    public void loginByHandBindsThePhoneAndShowsTheRoleGrid() {
        loginAndBind("leader1");
        assertFalse(server.user("leader1").getString("boundMac").isEmpty());
        assertEquals(strings(R.string.job_audit, R.string.job_scene, R.string.work_distribution, R.string.my_equipment,
                R.string.personnel_allotment, R.string.function_edit), grid());
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStaysOnTheForm() {
        loginByHand("worker1", "654321");
        host.waitFor("the server's answer", WAIT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress dialog closing marks the server's answer as arrived, so the toast
                // can be checked.
                return host.dialog() == null;
            }
        });
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(host.showing(LaunchActivity.class));
        assertTrue(host.view(R.id.btn_login).isShown());
    }

    @Test
    public void nextStartLogsInWithTheSavedAccount() {
        loginAndBind("supervisor1");
        host.close();
        // The status view is taken from the new launch before the wait, while the login text is
        // still on it.
        TextView status = (TextView) host.launch().findViewById(R.id.tv_status);
        host.waitFor("the home screen without typing", WAIT, home());
        assertEquals("督察队员 supervisor1 正在登录,请稍候", status.getText().toString());
        assertEquals(strings(R.string.job_distribution, R.string.job_site, R.string.supervisory_execute,
                R.string.risk_remind, R.string.my_equipment, R.string.personnel_allotment, R.string.function_edit), grid());
    }

    @Test
    public void newerLoginElsewhereLogsOutToTheLauncher() {
        loginAndBind("worker1");
        // A new token on the server makes the app's token stale. The tab click then sends a
        // request that is refused.
        server.issueToken("worker1");
        host.click(R.id.rb_button_3);
        host.waitFor("the login form", WAIT, shown(R.id.btn_login));
        assertTrue(host.showing(LaunchActivity.class));
        assertTrue(ShadowToast.showedToast("您的帐号在另一台手机上登录。如非本人操作，则密码可能已经泄漏，建议修改。"));
        assertEquals("", AppHelper.getAccessToken());
    }

    @Test
    public void logoutFromTheMineTab() {
        loginAndBind("manager1");
        host.click(R.id.rb_button_4);
        host.click(R.id.btn_logout);
        // button1 is the positive button of the logout confirmation.
        host.click(android.R.id.button1);
        host.waitFor("the login form", WAIT, shown(R.id.btn_login));
        assertTrue(host.showing(LaunchActivity.class));
        assertEquals("", AppHelper.getAccessToken());
        // Logout keeps the account name in the form and clears only the password.
        assertEquals(Arrays.asList("manager1", ""), Arrays.asList(
                ((EditText) host.view(R.id.et_account)).getText().toString(),
                ((EditText) host.view(R.id.et_password)).getText().toString()));
    }
}
