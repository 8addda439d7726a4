package com.evtevia.jysoft.powermonitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.constant.Constants;
import com.evtevia.jysoft.powermonitor.database.OrganizationDao;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.MacUtils;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.javabean.AppBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Login through the launcher's own form against the stand-in back end on 127.0.0.1: the device-binding
 * round, the org sync, the saved session; a wrong password; and a newer login voiding the older token.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchLoginTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static LaunchActivity loginForm(String account, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class).putExtra("key", "value");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void firstLoginBindsThePhoneSyncsOrgsAndOpensTheHome() throws Exception {
        final LaunchActivity activity = loginForm("worker1", "123456");
        // the account has no phone bound yet: the app asks, with a 5 s countdown on the confirm button
        await("the binding dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.tv_confirm) != null;
            }
        });
        assertNull(server.tokenOf("worker1"));
        TextView confirm = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("确定", confirm.getText().toString());
        confirm.performClick();

        await("the home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FunctionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MacUtils.getMacAddress(activity) + "@" + AndroidUtil.getIMEI(activity),
                server.user("worker1").getString("boundMac"));
        assertEquals(server.tokenOf("worker1"), AppHelper.getAccessToken());
        assertEquals("u001", AppHelper.getKeyValue("user_id"));
        assertEquals("0101010101", AppHelper.getKeyValue("user_org_code"));
        assertEquals("肥西县公司", AppHelper.getKeyValue("user_countyOrgName"));
        assertEquals("1", AppHelper.getKeyValue("organization_version"));
        OrganizationDao orgs = new OrganizationDao(activity);
        assertNotNull(orgs.getOrgByCode("01"));
        assertEquals("变电检修一班", orgs.getOrgById("o0101010101").getName());
    }

    @Test
    public void anUpdateWhoseDetailsDoNotComeStillLeadsToTheLoginForm() throws Exception {
        PgyUpdateManager.setUpdate(new AppBean("修复若干问题", "http://127.0.0.1:20003/app.apk"));
        server.setUpdateFlag(null);
        try {
            final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            await("the login form", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.findViewById(R.id.login_area4).getVisibility() == View.VISIBLE;
                }
            });
        } finally {
            PgyUpdateManager.setUpdate(null);
        }
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        loginForm("leader1", "654321");
        await("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "密码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(server.tokenOf("leader1"));
        assertEquals("", server.user("leader1").getString("boundMac"));
    }

    @Test
    public void aNewerLoginVoidsTheOlderTokenForTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String older = server.issueToken("supervisor1");
        server.issueToken("supervisor1");
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", older);
        final boolean[] succeeded = {false};
        AppApplication.getApp().addToRequestQueue(new CustomPostRequest(Constants.SERVICE_GET_SERVER_TIME,
                new VolleyJSONObjectListener(app, true) {
                    @Override
                    protected void success(org.json.JSONObject response) {
                        succeeded[0] = true;
                    }
                }, new VolleyStrErrorListener(app, true), params), "test");
        final String invalid = "com.evtevia.jysoft.powermonitor.token.invalid";
        await("the token-invalid broadcast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if (invalid.equals(i.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertFalse(succeeded[0]);
    }
}
