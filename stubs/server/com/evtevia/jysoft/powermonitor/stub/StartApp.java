/*
 * The start command (README): starts the stand-in back end (StandInServer with its seed) on 127.0.0.1,
 * boots the real app under Robolectric from its launcher as a phone would (AppHost: AppApplication and
 * the manifest's launcher activity, server setting powermonitor.host=127.0.0.1 from the pom), and prints
 * each screen it reaches: the login form; with -Dstart.account=NAME -Dstart.password=PWD it logs in by
 * hand with that seeded account (answering the device-binding question if the server asks it) and
 * prints the home screen of that account's role. Not a test (its name keeps it out of `mvn test`):
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.account=leader1 -Dstart.password=123456
 */
package com.evtevia.jysoft.powermonitor.stub;

import android.view.View;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.FunctionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String account = System.getProperty("start.account", "");
        String password = System.getProperty("start.password", "");
        StandInServer server = StandInServer.start();
        System.out.println("stand-in back end on " + StandInServer.HOST + ":" + StandInServer.PORT_API + " (API, files), :"
                + StandInServer.PORT_OLD + " (old API), :" + StandInServer.PORT_PUSH + " (push)");
        final AppHost host = new AppHost();
        try {
            host.launch();
            host.waitFor("the login form", 30000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shown(host, R.id.btn_login) || host.showing(FunctionActivity.class);
                }
            });
            host.run(1500);
            print("the app started from its launcher", host);
            if (account.isEmpty()) {
                return;
            }
            host.type(R.id.et_account, account);
            host.type(R.id.et_password, password);
            host.click(R.id.btn_login);
            host.waitFor("the login's answer", 30000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return host.showing(FunctionActivity.class) || shown(host, R.id.tv_confirm) || host.dialog() == null;
                }
            });
            if (shown(host, R.id.tv_confirm)) {
                print("logging in as " + account + ": the server asks to bind this phone", host);
                host.waitFor("the binding countdown", 30000, new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return host.view(R.id.tv_confirm).isEnabled();
                    }
                });
                host.click(R.id.tv_confirm);
                host.waitFor("the binding login's answer", 30000, new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return host.showing(FunctionActivity.class) || host.dialog() == null;
                    }
                });
            }
            host.run(3000);
            print(host.showing(FunctionActivity.class) ? "logged in as " + account + ": the home screen"
                    : "logging in as " + account + " failed", host);
        } finally {
            host.close();
            server.stop();
        }
    }

    private static boolean shown(AppHost host, int id) {
        View v = host.view(id);
        return v != null && v.isShown();
    }

    private static void print(String title, AppHost host) {
        System.out.println();
        System.out.println("=== " + title + " ===");
        System.out.print(host.screen());
    }
}
