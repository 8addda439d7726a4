package com.evtevia.jysoft.powermonitor.activity;

import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.FunctionAdapter;
import com.evtevia.jysoft.powermonitor.stub.AppHost;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.MacUtils;
import com.evtevia.jysoft.powermonitor.util.ZxingUtil;
import com.zbar.lib.CaptureActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What a user does on the screens of the feature jobs, on an {@link AppHost}: log in through the
 * launcher's form and read the notices the home pops up, log out, tap a home tile, read and tap list
 * rows (scrolling to each, as rows may fill the screen) and texts, hold a QR code before the camera.
 */
public class JobScreens {
    public final AppHost host = new AppHost();

    /** Logs in by hand on this (already bound) phone and reads through the unread notices. */
    public void home(StandInServer server, String userName) {
        Application app = RuntimeEnvironment.getApplication();
        // Binds the account up front in the same "MAC@IMEI" form the app records on first login,
        // so this login goes straight to the home and shows no binding dialog.
        server.bindDevice(userName, MacUtils.getMacAddress(app) + "@" + AndroidUtil.getIMEI(app));
        // The launcher may already be up, for instance after logout() brings the login form back;
        // launching again would stack a second one.
        if (!host.showing(LaunchActivity.class)) {
            host.launch();
        }
        // Typing before the button is shown could land in fields that are not laid out yet.
        waitFor("the login form", new Callable<Boolean>() {
            public Boolean call() {
                View v = host.view(R.id.btn_login);
                return v != null && v.isShown();
            }
        });
        host.type(R.id.et_account, userName);
        host.type(R.id.et_password, "123456");
        host.click(R.id.btn_login);
        // The home counts as ready only once the tile grid has items, because tile() reads the
        // adapter and would find no tile before then.
        waitFor("the home screen", new Callable<Boolean>() {
            public Boolean call() {
                return host.showing(FunctionActivity.class) && host.view(R.id.rv_function) != null
                        && ((RecyclerView) host.view(R.id.rv_function)).getAdapter().getItemCount() > 0;
            }
        });
        // Gives the home time to pop its notices before the loop checks for a dialog.
        host.run(1500);
        // Each round opens the notice through the menu icon and leaves through the left icon. The
        // cap of 10 keeps a dialog that never closes from hanging the test, and the loop stops as
        // soon as no dialog or no menu icon is left.
        for (int i = 0; i < 10 && host.dialog() != null && host.view(R.id.iv_menu) != null; i++) {
            host.click(R.id.iv_menu);
            if (host.dialog() != null && host.view(R.id.iv_left) != null) {
                host.click(R.id.iv_left);
                host.run(500);
            }
        }
    }

    /** Logs out from the mine tab of the home screen; the launcher's login form comes back. */
    public void logout() {
        // The logout button lives on a tab of the home, so every screen above the home is closed
        // first.
        backHome();
        host.click(R.id.rb_button_4);
        host.click(R.id.btn_logout);
        // Confirms on the dialog's positive button.
        host.click(android.R.id.button1);
    }

    /** Holds a QR code of the text before the phone's camera: the picture the scanner stand-in reads. */
    public static void showQrCode(String text) throws IOException {
        // A fixed path, so each call overwrites the previous picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.png");
        FileOutputStream out = new FileOutputStream(picture);
        // PNG is lossless and ignores the quality value, so the scanner reads exactly the drawn
        // code.
        ZxingUtil.createImage(text, 400, 15).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The system property stays set for the rest of the JVM, so later scans see this picture
        // until another call replaces it.
        System.setProperty(CaptureActivity.PROPERTY_IMAGE, picture.getPath());
    }

    /**
     * All screen waits share one 15 s limit.
     */
    public void waitFor(String what, Callable<Boolean> cond) {
        host.waitFor(what, 15000, cond);
    }

    /** Taps the home tile of that name. */
    public void tile(String name) {
        RecyclerView grid = host.view(R.id.rv_function);
        FunctionAdapter adapter = (FunctionAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItem(i).getName())) {
                // rowAt scrolls first, so tiles beyond the screen still get a view to tap.
                rowAt(grid, i).performClick();
                host.run(1000);
                return;
            }
        }
        fail("no tile " + name + "\n" + host.screen());
    }

    /** Goes back to the home screen. */
    public void backHome() {
        // Each pass finishes the top screen and runs the looper 500 ms so the screen below comes
        // up before the next check.
        while (!host.showing(FunctionActivity.class)) {
            host.top().finish();
            host.run(500);
        }
    }

    /** The texts of each row of the list, the footer included. */
    public List<String> rows(int listId) {
        return rows((RecyclerView) host.view(listId));
    }

    /**
     * A position whose row cannot be laid out counts as "", so list indices still match adapter
     * positions.
     */
    public List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            out.add(row == null ? "" : texts(row).trim());
        }
        return out;
    }

    /** Taps the row holding the text, or the view childId in it. */
    public void tapRow(int listId, String text, int childId) {
        tapRow((RecyclerView) host.view(listId), text, childId);
    }

    /**
     * Matches the first row whose texts contain the given text as a substring. View.NO_ID taps the
     * row itself.
     */
    public void tapRow(RecyclerView list, String text, int childId) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            if (row != null && texts(row).contains(text)) {
                (childId == View.NO_ID ? row : row.findViewById(childId)).performClick();
                host.run(1000);
                return;
            }
        }
        fail("no row " + text + " in " + rows(list));
    }

    /** Taps the text shown in the dialog on top, or else on the screen (in a list, scrolling to it). */
    public void tapText(String text) {
        // A shown dialog covers the screen, so only the dialog is searched then.
        View root = host.dialog() != null ? host.dialog().getWindow().getDecorView() : host.top().getWindow().getDecorView();
        View v = find(root, text);
        // If the text is not on screen, shown lists are scrolled row by row. The v == null test
        // stops the scan at the first hit.
        for (RecyclerView list : lists(root, new ArrayList<RecyclerView>())) {
            for (int i = 0; v == null && i < list.getAdapter().getItemCount(); i++) {
                View row = rowAt(list, i);
                v = row == null ? null : find(row, text);
            }
        }
        if (v == null) {
            fail("no " + text + " on\n" + host.screen());
        }
        // The matched text view often has no listener of its own, so the tap goes to the nearest
        // ancestor that has one.
        while (!v.hasOnClickListeners()) {
            ViewParent p = v.getParent();
            if (!(p instanceof View)) {
                fail("nothing to tap at " + text);
            }
            v = (View) p;
        }
        v.performClick();
        host.run(1000);
    }

    /**
     * INVISIBLE and GONE views add nothing. Each TextView, and so each EditText and Button, adds
     * its text plus a space: texts "a" and "b" give "a b ".
     */
    public static String texts(View v) {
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

    /**
     * A fixed 1080×1920 measure and layout makes the scroll take effect at once. The holder is
     * null when the position still falls outside the laid-out rows.
     */
    private static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static List<RecyclerView> lists(View v, List<RecyclerView> out) {
        // A shown list is collected but its children are not searched, so lists nested inside it
        // are skipped.
        if (v instanceof RecyclerView && v.isShown()) {
            out.add((RecyclerView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                lists(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Needs the whole text to match exactly. The first hit in depth-first order wins.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
