/*
 * Checks MainActivity as started through Screens.startMain: which tabs and drawer items appear,
 * how the drawer and the tabs select each other, and that the last tab is restored. It also covers
 * what the header switches change, and how back and the notification's exit action end the
 * activity and the SystemMonitorService. Each test starts its own activity, and tearDown stops the
 * service through Screens so the next test starts clean. Settings are checked through the default
 * SharedPreferences that the activity writes.
 */
package com.dp.sysmonitor.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dp.sysmonitor.app.Screens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.monitor.net.NetMonitor;
import com.dp.sysmonitor.app.services.FileManagerService;
import com.dp.sysmonitor.app.services.system_monitor.SystemMonitorService;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** MainActivity started from the manifest's launcher intent, on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the activity reads and writes, so the tests can both set and
     * check switch states.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        Screens.stopService();
    }

    @Test
    public void launcherShowsTheTabsOfThisDeviceWithMonitors() {
        MainActivity activity = Screens.startMain().get();

        List<Integer> expected = new ArrayList<>();
        // The expected tabs depend on whether AndroidUtils.isRooted reports a rooted device when
        // the test runs.
        if (AndroidUtils.isRooted()) {
            // Rooted: CPU usage is readable, and the device counts as legacy (active processes).
            Collections.addAll(expected, R.string.tab_cpu_usage_cores, R.string.tab_cpu_usage_total,
                    R.string.tab_cpu_frequencies, R.string.tab_cpu_freq_times,
                    R.string.tab_load_average, R.string.tab_gpu, R.string.tab_ram,
                    R.string.tab_network, R.string.tab_disk_activity,
                    R.string.tab_active_processes, R.string.tab_thermal_zones,
                    R.string.tab_battery_temp);
        } else {
            // Unrooted, the CPU usage and load average tabs are absent, and the apps usage and
            // dumpsys process tabs take their places.
            Collections.addAll(expected, R.string.tab_cpu_frequencies, R.string.tab_cpu_freq_times,
                    R.string.tab_gpu, R.string.tab_ram, R.string.tab_network,
                    R.string.tab_disk_activity, R.string.tab_apps_usage,
                    R.string.tab_active_processes_dumpsys, R.string.tab_thermal_zones,
                    R.string.tab_battery_temp);
        }
        if (!NetMonitor.isAvailable()) {
            // The Integer cast selects remove(Object), so the resource id itself is removed rather
            // than the element at that index.
            expected.remove((Integer) R.string.tab_network);
        }
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        List<String> visibleItems = visibleTabItems(activity);
        assertEquals(expected.size(), tabs.getTabCount());
        for (int i = 0; i < expected.size(); i++) {
            String title = app.getString(expected.get(i));
            // Process and usage tabs may add a count to their label: "<title> (12)".
            String label = tabs.getTabAt(i).getText().toString();
            // A case-insensitive prefix match, because a tab label may carry a count after its
            // title.
            assertTrue(label, label.regionMatches(true, 0, title, 0, title.length()));
            // Drawer items carry the bare title, so they must match it in full, ignoring case.
            assertTrue(title, title.equalsIgnoreCase(visibleItems.get(i)));
        }
        // Checks the drawer has no extra visible tab items beyond those compared above.
        assertEquals(expected.size(), visibleItems.size());
        assertEquals(app.getString(R.string.app_name), activity.getToolbar().getTitle());
        // The service was started and the shown tab got its monitors.
        assertNotNull(activity.getCurrentFragment().getServiceData());
    }

    @Test
    public void drawerAndTabsSelectEachOtherAndTheLastIsRestored() {
        MainActivity activity = Screens.startMain().get();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        Menu menu = navigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only visible items of the tabs group map to tabs; other drawer items are skipped.
            if (!item.isVisible() || item.getGroupId() != R.id.tabs_group) {
                continue;
            }
            // The drawer is opened without animation, so selecting an item acts at once.
            drawer.openDrawer(GravityCompat.START, false);
            menu.performIdentifierAction(item.getItemId(), 0);
            idle(100);
            assertTrue(item.getTitle().toString()
                    .equalsIgnoreCase(activity.getCurrentFragment().getTitle()));
        }

        // Swiping to a tab checks the drawer item of the same title.
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Selecting the third tab directly stands for a swipe.
        tabs.getTabAt(2).select();
        idle(500);
        String title = activity.getCurrentFragment().getTitle();
        assertTrue(navigation.getCheckedItem().getTitle().toString().equalsIgnoreCase(title));

        // A fresh start opens on the tab selected last, so the selection outlives the activity.
        MainActivity next = Screens.startMain().get();
        assertEquals(title, next.getCurrentFragment().getTitle());
    }

    @Test
    public void headerSwitchesDoTheirJobs() throws Exception {
        MainActivity activity = Screens.startMain().get();
        View header = ((NavigationView) activity.findViewById(R.id.navigation_view))
                .getHeaderView(0);

        header.findViewById(R.id.switchKeepRunningInBackground).performClick();
        // The getBoolean default is false, so a true result shows the switch wrote the value.
        assertTrue(prefs.getBoolean("key_ssm_run_when_app_in_bg", false));
        assertEquals(app.getString(R.string.running_in_the_bg),
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        View screenOn = header.findViewById(R.id.switchKeepScreenOn);
        screenOn.performClick();
        assertTrue(keepsScreenOn(activity));
        screenOn.performClick();
        assertFalse(keepsScreenOn(activity));
        // The getBoolean default is true here, so a false result shows the second click wrote
        // false.
        assertFalse(prefs.getBoolean("key_ssm_keep_screen_on", true));

        AtomicInteger updates = new AtomicInteger();
        // A listener counts every snapshot from one monitor, to measure whether updates stop while
        // paused.
        Screens.service.get().getMonitorManager().getJob(1).getMonitor(2)
                .addListener(snapshot -> updates.incrementAndGet());
        SwitchCompat pause = header.findViewById(R.id.pause_monitoring);
        pause.performClick();
        // The 300 ms sleep lets an update already in flight land before the count is reset.
        Thread.sleep(300);
        updates.set(0);
        // No update may arrive during 2.2 seconds of pause; after resuming, at least one must
        // arrive in the same time.
        Thread.sleep(2200);
        assertEquals(0, updates.get());
        pause.performClick();
        Thread.sleep(2200);
        assertTrue(updates.get() > 0);
    }

    @Test
    public void backClosesDrawerThenFinishesAndStopsServiceUnlessKeptInBackground() {
        // Runs once with background running off and once with it on.
        for (boolean keep : new boolean[]{false, true}) {
            // commit writes synchronously, so the activity started next sees the value.
            prefs.edit().putBoolean("key_ssm_run_when_app_in_bg", keep).commit();
            ActivityController<MainActivity> controller = Screens.startMain();
            MainActivity activity = controller.get();
            DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
            drawer.openDrawer(GravityCompat.START, false);

            activity.onBackPressed();
            // The drawer closes through its slide animation, which settle advances frame by frame.
            settle(drawer);
            assertFalse(activity.isFinishing());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));

            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
            // The monitor service is stopped only when it is not kept running in the background.
            assertEquals(keep, stoppedMonitorService() == null);
        }
    }

    @Test
    public void exitFromNotificationIsRefusedDuringFileOperationElseFinishes() throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(
                new ComponentName(app, MainActivity.class), 0);
        // Any mode but standard lets the exit intent reach the running activity's onNewIntent.
        assertNotEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode);

        ActivityController<MainActivity> controller = Screens.startMain();
        // The exit intent is taken from the first action of the notification posted under id 1.
        Intent exit = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo fileOp = new ActivityManager.RunningServiceInfo();
        fileOp.service = new ComponentName(app, FileManagerService.class);
        // A running FileManagerService is reported, so the exit is refused with a toast and the
        // monitor service keeps running.
        shadowOf(am).setServices(Collections.singletonList(fileOp));

        controller.newIntent(exit);
        assertFalse(controller.get().isFinishing());
        assertEquals("File operation is in progress", ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.textView)).getText().toString());
        assertNull(stoppedMonitorService());

        // With no file operation running, the same exit intent finishes the activity and stops the
        // monitor service.
        shadowOf(am).setServices(Collections.emptyList());
        controller.newIntent(exit);
        assertTrue(controller.get().isFinishing());
        assertNotNull(stoppedMonitorService());
    }

    @Test
    public void oreoCpuInfoDialogShowsOnlyOnce() {
        MainActivity first = Screens.startMain().get();
        assertNotNull(first.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.OreoCpuInfoDialog.TAG));
        // The second start finds no dialog fragment, so having shown the dialog once persists
        // across starts.
        MainActivity second = Screens.startMain().get();
        assertNull(second.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.OreoCpuInfoDialog.TAG));
    }

    private List<String> visibleTabItems(MainActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && menu.getItem(i).getGroupId() == R.id.tabs_group) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /**
     * Returns whatever is posted under id 1, which is where the exit action and the background
     * text are read.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
    }

    /**
     * Drains the stopped-service queue and returns the first stop of SystemMonitorService, or null
     * if there is none; entries read are consumed.
     */
    private Intent stoppedMonitorService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (SystemMonitorService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        // FLAG_KEEP_SCREEN_ON set in the window flags means the screen is kept on.
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Runs the drawer's slide animation frame by frame, as drawing would. */
    private static void settle(DrawerLayout drawer) {
        // Forty frames of idle(25), each followed by computeScroll, are given for the drawer to
        // finish sliding.
        for (int i = 0; i < 40; i++) {
            idle(25);
            drawer.computeScroll();
        }
    }
}
