package com.dp.sysmonitor.app.procs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.util.service.AndroidUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** MainActivity started from its launcher intent with the services it starts, as Android does. */
final class ProcsScreen {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final List<ServiceController<?>> services = new ArrayList<>();

    ProcsScreen() throws Exception {
        Screens.resetViewModelFactory();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).create();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> type = (Class<? extends android.app.Service>)
                    Class.forName(intent.getComponent().getClassName());
            ServiceController<?> service = Robolectric.buildService(type, intent).create()
                    .startCommand(0, services.size() + 1);
            services.add(service);
            IBinder binder = service.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    binder);
        }
        controller.start().postCreate(null).resume().visible();
        activity = controller.get();
        Screens.idle(0);
    }

    /** Ends the screen and the service, and waits for the monitor threads of this run to end. */
    void close() throws InterruptedException {
        controller.pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
        Screens.waitForMonitorThreads();
    }

    View page() {
        return activity.getCurrentFragment().getView();
    }

    /** The monitors run on their own threads and post to the main looper: both go on. */
    void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(100);
            Screens.idle(100);
        }
        StringBuilder sb = new StringBuilder(activity.getCurrentFragment().getClass().getSimpleName()
                + ", rooted " + AndroidUtils.isRooted() + ", app-only "
                + com.dp.sysmonitor.app.monitors.active_processes.ActiveProcessesMonitor.isAppOnlyMode() + ": ");
        texts(page(), sb);
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (!e.getKey().getName().startsWith("SSM")) continue;
            sb.append("\n").append(e.getKey().getName());
            for (int i = 0; i < Math.min(22, e.getValue().length); i++) sb.append("\n  ").append(e.getValue()[i]);
        }
        throw new AssertionError("Timed out waiting for " + what + "; the page shows: " + sb);
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Texts of the rows the list shows (bound ones), each row's texts joined by " | ". */
    static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getChildAt(i), sb);
            rows.add(sb.toString());
        }
        return rows;
    }

    static View rowWith(RecyclerView list, String text) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getChildAt(i), sb);
            if (sb.toString().contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("No row with " + text + " in " + rows(list));
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /**
     * AndroidUtils decides once, when it loads, whether the device is rooted (su and whereis are
     * on this machine). This sets that decision, as a phone without root would have made it, and
     * returns the old one.
     */
    static boolean setRooted(boolean rooted) throws Exception {
        boolean old = AndroidUtils.isRooted();
        Field f = AndroidUtils.class.getDeclaredField("rooted");
        Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) uf.get(null);
        unsafe.putBoolean(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), rooted);
        return old;
    }
}
