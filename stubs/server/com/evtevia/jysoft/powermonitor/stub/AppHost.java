/*
 * Stands in for the parts of an Android phone that Robolectric leaves to the test, so the app runs as
 * its users start it: the launcher (starts the manifest's MAIN/LAUNCHER activity), the activity manager
 * (creates each activity the app starts, stops the one below, destroys what finish() or
 * FLAG_ACTIVITY_CLEAR_TASK ends, hands a finished activity's result to the one that started it for a
 * result), the service manager (creates and runs the services the app starts, destroys them on
 * stopService/stopSelf, in the order the app made those calls; bound services are bound for real by
 * Robolectric, property robolectric.bindRealServices) and the media provider ({@link MediaStoreStandIn}).
 * It has what every phone has: mounted external storage with room, an H.264 decoder (which counts the
 * frames it takes) and, through robolectric.properties, native graphics.
 * While waiting, the main looper's clock runs five times faster than the wall clock. screen() reads what
 * the user sees.
 */
package com.evtevia.jysoft.powermonitor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AppHost {
    /** Wall-clock milliseconds per step, and the main looper's milliseconds per step. */
    private static final long REAL_STEP = 10, LOOPER_STEP = 50;

    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Set<ServiceConnection> bindsSeen = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
    /** Each activity started for a result, with the activity that asked for it and its request. */
    private final Map<Activity, Activity> callers = new IdentityHashMap<>();
    private final Map<Activity, Intent> requests = new IdentityHashMap<>();
    /** The app's startService (true) and stopService (false) calls in the order it made them. */
    private final List<Boolean> serviceCalls = Collections.synchronizedList(new ArrayList<Boolean>());
    /** Intents the app started that no component of the app answers (browser, settings, installer). */
    public final List<Intent> outside = new ArrayList<>();
    private final AtomicInteger framesDecoded = new AtomicInteger();
    private int startId;
    private int toastsPrinted;

    public AppHost() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 4000000, 4000000, 4000000);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(20000, 20000,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        framesDecoded.incrementAndGet();
                        out.put(in);
                    }
                }));
        // Robolectric keeps the started and the stopped services in two lists; note the order of the calls.
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        try {
            for (final boolean start : new boolean[] {true, false}) {
                Field f = instrumentation.getClass().getDeclaredField(start ? "startedServices" : "stoppedServices");
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                List<Intent.FilterComparison> calls = (List<Intent.FilterComparison>) f.get(instrumentation);
                f.set(instrumentation, new ArrayList<Intent.FilterComparison>(calls) {
                    @Override
                    public boolean add(Intent.FilterComparison call) {
                        serviceCalls.add(start);
                        return super.add(call);
                    }
                });
                for (int i = 0; i < calls.size(); i++) {
                    serviceCalls.add(start);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the app's icon: starts the launcher activity the manifest declares. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new AssertionError("the manifest declares no MAIN/LAUNCHER activity");
        }
        start(intent);
        Activity launched = top();
        step();
        return launched;
    }

    /** The user leaves the app with every screen closed and the services stopped; launch() starts it again. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            end(stack.get(i), i == stack.size() - 1);
        }
        stack.clear();
        for (ServiceController<? extends Service> sc : services.values()) {
            sc.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The frames the phone's H.264 decoder has taken. */
    public int framesDecoded() {
        return framesDecoded.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public <T extends View> T view(int id) {
        Dialog d = dialog();
        View v = d != null ? d.findViewById(id) : null;
        if (v == null && top() != null) {
            v = top().findViewById(id);
        }
        @SuppressWarnings("unchecked")
        T t = (T) v;
        return t;
    }

    /** The dialog on top, or null. */
    public Dialog dialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                top = d;
            }
        }
        return top;
    }

    public void type(int id, String text) {
        EditText et = view(id);
        et.requestFocus();
        et.setText(text);
        step();
    }

    public void click(int id) {
        View v = view(id);
        if (v == null || !v.isShown()) {
            throw new AssertionError("nothing to tap with id " + name(id) + " on\n" + screen());
        }
        v.performClick();
        step();
    }

    /** Runs the phone until cond holds; fails with the screen after timeoutMs of wall time. */
    public void waitFor(String what, long timeoutMs, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!cond.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + "; the screen:\n" + screen());
                }
                step();
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the phone for ms of the main looper's time. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += LOOPER_STEP) {
            step();
        }
    }

    /** The phone is turned: the top activity is destroyed and built again from its saved state. */
    public Activity rotate() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        Activity old = c.get();
        c.recreate();
        if (callers.containsKey(old)) {
            callers.put(c.get(), callers.remove(old));
            requests.put(c.get(), requests.remove(old));
        }
        step();
        return top();
    }

    public boolean showing(final Class<? extends Activity> cls) {
        return cls.isInstance(top());
    }

    private void step() {
        try {
            Thread.sleep(REAL_STEP);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(LOOPER_STEP, TimeUnit.MILLISECONDS);
        boolean more = true;
        while (more) {
            more = followActivities() | followServices();
            main.idle();
        }
    }

    private boolean followActivities() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            start(intent);
            acted = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                end(c, wasTop);
                ActivityController<? extends Activity> below = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
                if (below != null) {
                    below.restart();
                }
                deliverResult(c.get());
                if (below != null) {
                    below.resume().visible();
                }
                acted = true;
            }
        }
        return acted;
    }

    private void start(Intent intent) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        int requestCode = -1;
        for (ShadowActivity.IntentForResult r; below != null && (r = shadowOf(below.get()).getNextStartedActivityForResult()) != null; ) {
            if (r.intent == intent) {
                requestCode = r.requestCode;
                break;
            }
        }
        Class<? extends Activity> cls = component(intent, false, Activity.class);
        if (cls == null) {
            outside.add(intent);
            return;
        }
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                end(stack.get(i), false);
            }
            stack.clear();
        } else if (below != null) {
            below.stop();
        }
        stack.add(c);
        if (requestCode >= 0 && below != null) {
            callers.put(c.get(), below.get());
            requests.put(c.get(), intent);
        }
    }

    /** Hands the result a finished activity set to the activity that started it for a result. */
    private void deliverResult(Activity finished) {
        Activity caller = callers.remove(finished);
        Intent request = requests.remove(finished);
        if (caller != null && !caller.isDestroyed()) {
            shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    /** Ends an activity: a top one is paused first; one below is already stopped. */
    private static void end(ActivityController<? extends Activity> c, boolean top) {
        if (c.get().isDestroyed()) {
            return;
        }
        if (top) {
            c.pause().stop();
        }
        c.destroy();
    }

    private boolean followServices() {
        boolean acted = false;
        int newBinds = 0;
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            if (bindsSeen.add(c)) {
                newBinds++;
            }
        }
        while (!serviceCalls.isEmpty()) {
            if (serviceCalls.remove(0)) {
                Intent intent = shadowOf(app).getNextStartedService();
                if (newBinds > 0 && intent.getComponent() != null && intent.getAction() == null && intent.getExtras() == null) {
                    newBinds--; // a bindService() call: Robolectric binds it
                    continue;
                }
                Class<? extends Service> cls = component(intent, true, Service.class);
                if (cls == null) {
                    outside.add(intent);
                    continue;
                }
                ServiceController<? extends Service> sc = services.get(cls.getName());
                if (sc == null) {
                    sc = Robolectric.buildService(cls, intent).create();
                    services.put(cls.getName(), sc);
                }
                sc.withIntent(intent).startCommand(0, ++startId);
            } else {
                Intent intent = shadowOf(app).getNextStoppedService();
                Class<? extends Service> cls = component(intent, true, Service.class);
                ServiceController<? extends Service> sc = cls == null ? null : services.remove(cls.getName());
                if (sc != null) {
                    sc.destroy();
                }
            }
            acted = true;
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                acted = true;
            }
        }
        return acted;
    }

    /** The app's class that answers the intent, or null when none of the app's components does. */
    private <T> Class<? extends T> component(Intent intent, boolean service, Class<T> type) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = service ? app.getPackageManager().resolveService(intent, 0)
                    : app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && service && ri.serviceInfo != null) {
                cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            } else if (ri != null && !service && ri.activityInfo != null) {
                cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }
        if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(cn.getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- what the screen shows

    /** The top screen's visible texts and controls in order, its open dialogs, and the toasts shown since the last call. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a == null) {
            sb.append("(no screen: the app has no activity)\n");
        } else {
            sb.append("[").append(a.getClass().getSimpleName()).append("]\n");
            walk(a.getWindow().getDecorView(), sb, "  ");
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                sb.append("  [dialog]\n");
                walk(d.getWindow().getDecorView(), sb, "    ");
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsPrinted; i < toasts.size(); i++) {
            sb.append("  [toast] ").append(toastText(toasts.get(i))).append('\n');
        }
        toastsPrinted = toasts.size();
        if (!outside.isEmpty()) {
            for (Intent i : outside) {
                sb.append("  [handed to the phone] ").append(i).append('\n');
            }
        }
        return sb.toString();
    }

    private void walk(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            CharSequence text = et.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? et.getText().toString().replaceAll(".", "*") : et.getText();
            sb.append(indent).append("field ").append(name(v.getId())).append(": \"").append(text).append('"');
            if (et.getText().length() == 0 && et.getHint() != null) {
                sb.append(" (hint: ").append(et.getHint()).append(')');
            }
            sb.append('\n');
        } else if (v instanceof CompoundButton) {
            CompoundButton cb = (CompoundButton) v;
            sb.append(indent).append(cb.isChecked() ? "(x) " : "( ) ").append(cb.getText()).append('\n');
        } else if (v instanceof Button) {
            sb.append(indent).append("button: ").append(((Button) v).getText()).append(v.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() > 0) {
                sb.append(indent).append(v.hasOnClickListeners() ? "button: " : "").append(text.toString().replace("\n", "\n" + indent))
                        .append(v.hasOnClickListeners() && !v.isEnabled() ? " (disabled)" : "").append('\n');
            }
        } else if (v instanceof ImageView && v.hasOnClickListeners()) {
            sb.append(indent).append("icon button ").append(name(v.getId())).append('\n');
        } else if (v instanceof ViewGroup && v.hasOnClickListeners()) {
            String texts = texts(v).trim();
            sb.append(indent).append("tile: ").append(texts.isEmpty() ? name(v.getId()) : texts).append('\n');
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i), sb, indent);
            }
        }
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
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                sb.append(texts(g.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private String name(int id) {
        if (id == View.NO_ID) {
            return "(no id)";
        }
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(id);
        }
    }

    private static String toastText(Toast toast) {
        if (toast.getView() != null) {
            return texts(toast.getView()).trim();
        }
        try {
            Object shadow = Shadow.extract(toast);
            Field f = shadow.getClass().getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(shadow));
        } catch (ReflectiveOperationException e) {
            return "(toast)";
        }
    }
}
