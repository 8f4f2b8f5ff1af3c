/*
 * Drives the app under Robolectric for tests. startMain reproduces a launch including the monitor
 * service, which stays in the static field across starts until stopService. The other helpers tap
 * drawer items and tabs, install fake apps, and advance the main looper's clock together with real
 * time for the monitor threads. Most helpers assert, and fail the test when the expected screen or
 * tab is missing.
 */
package com.dp.sysmonitor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.services.system_monitor.SystemMonitorService;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does (its service created and bound), opens drawer items and tabs. */
public final class Screens {
    /** The monitor service MainActivity started; kept over further starts until {@link #stopService}. */
    public static ServiceController<SystemMonitorService> service;

    private Screens() {}

    /** Starts MainActivity from its launcher intent; the service it starts is created and bound. */
    public static ActivityController<MainActivity> startMain() {
        // Reset before each start so that view models are built with this test's Application.
        resetViewModelFactory();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the package's launcher intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).create();
        // Robolectric records the service that MainActivity's onCreate asked to start instead of
        // running it, and the request is taken from that record here.
        Intent started = shadowOf(app).getNextStartedService();
        // Only the first start builds the service; later starts discard the new request and keep
        // the running service.
        if (service == null) {
            assertEquals(SystemMonitorService.class.getName(),
                    started.getComponent().getClassName());
            service = Robolectric.buildService(SystemMonitorService.class, started).create()
                    .startCommand(0, 1);
            // Registers the service's binder so that bindService from the activity connects to
            // this instance.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, SystemMonitorService.class),
                    service.get().onBind(started));
        }
        // Runs after the service is set up, then lets half a second of looper time pass so posted
        // work runs.
        controller.start().postCreate(null).resume().visible();
        idle(500);
        return controller;
    }

    /**
     * The library keeps the first Application it was given in a static factory; a phone has one
     * per process, but each test here has its own, so view models get the current one.
     */
    public static void resetViewModelFactory() {
        try {
            // The field is found by name; if the library does not have it, the test fails with
            // AssertionError.
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the service and waits for the monitor threads of this run to end. */
    public static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
            waitForMonitorThreads();
        }
    }

    public static void waitForMonitorThreads() {
        try {
            // Checks every 100 ms for up to 100 rounds, about 10 seconds, then returns even if
            // threads are still alive.
            for (int i = 0; i < 100 && monitorThreadsAlive(); i++) Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean monitorThreadsAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Monitor job threads are recognised by their name prefix.
            if (t.getName().startsWith("SSM-MonitorJob") && t.isAlive()) return true;
        }
        return false;
    }

    /** Taps a drawer item and returns the intent of the screen it started. */
    public static Intent drawerItem(MainActivity main, int itemId, Class<?> screen) {
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(itemId, 0);
        // Fails unless the tap started an activity of the expected class; throws
        // NullPointerException when it started none.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps a drawer item and returns the screen it started, built and shown. */
    public static <T extends Activity> ActivityController<T> openFromDrawer(MainActivity main, int itemId,
            Class<T> screen) {
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, drawerItem(main, itemId, screen)).setup();
        idle(100);
        return controller;
    }

    /** Selects the tab whose title starts with the given text, as a tap on it does. */
    public static TabLayout.Tab selectTab(Activity activity, String title) {
        // Uses the first TabLayout found in the view tree.
        TabLayout tabs = find(activity.getWindow().getDecorView(), TabLayout.class);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            titles.add(tab.getText());
            // The match is a case-insensitive prefix: "cp" selects a tab titled "CPU".
            if (String.valueOf(tab.getText()).toLowerCase().startsWith(title.toLowerCase())) {
                tab.select();
                idle(0);
                // The pager scrolls to the page with an animation that ends on a drawn frame, and only
                // then marks the page selected. Robolectric draws no frames, so they are run here.
                ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
                // Three rounds of 300 ms of looper time, each followed by one scroll step.
                for (int f = 0; f < 3; f++) {
                    idle(300);
                    pager.computeScroll();
                }
                idle(0);
                return tab;
            }
        }
        // The message lists every tab title found, to show what was there.
        throw new AssertionError("No tab " + title + " in " + titles);
    }

    /** Installs another app with that label and uid; a launchable one gets a launcher activity. */
    public static void installApp(String pkg, String label, int uid, int flags, boolean launchable) {
        // The package is registered with the shadow package manager only.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        if (launchable) {
            // A launchable app gets a component named pkg + ".Main" with a MAIN/LAUNCHER filter,
            // so launcher queries list it.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    public static void idle(long millis) {
        // Advances the main looper's clock and runs what falls due; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the monitor threads run and the main looper handle what they post. */
    public static void run(long millis) {
        // Alternates 100 ms of real sleep with 100 ms of looper time. The loop rounds up, so 250
        // ms gives three rounds.
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(100);
        }
    }

    /** Runs the main looper until the condition holds; work on other threads gets real time. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds of real time with a "timed out" failure. Each round advances
        // looper time by 50 ms and sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search in child order: returns the view itself if it matches, otherwise the
        // first match among its descendants, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
