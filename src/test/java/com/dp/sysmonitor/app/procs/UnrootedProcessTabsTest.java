/*
 * Drives the process screen with root turned off and checks the two tabs it shows instead. The
 * usage tab is fed by usage stats added through the UsageStatsManager shadow. The process dump tab
 * is fed by a dumpsys run whose arguments are read back from a log file. Rows load after the
 * screen opens, so each test waits on the list adapter's count before reading. setUp turns root
 * off and keeps the earlier value; tearDown closes the screen and restores that value.
 */
package com.dp.sysmonitor.app.procs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The tabs a phone without root shows instead of the active processes: apps usage, process dump
 * (dumpsys, from the device stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class UnrootedProcessTabsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Root state before the test, as returned by setRooted, so tearDown can put it back for the
     * next test.
     */
    private boolean wasRooted;
    private ProcsScreen screen;

    @Before
    public void setUp() throws Exception {
        wasRooted = ProcsScreen.setRooted(false);
    }

    @After
    public void tearDown() throws Exception {
        // A test that fails before creating the screen leaves it null.
        if (screen != null) screen.close();
        ProcsScreen.setRooted(wasRooted);
    }

    /**
     * Adds one usage record for pkg under the given interval, spanning from an hour ago to a
     * second ago; foreground time is in milliseconds.
     */
    private static void addUsage(int interval, String pkg, long foreground, long lastUsed) {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(interval, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now - 1000)
                .setTotalTimeInForeground(foreground).setLastTimeUsed(lastUsed).build());
    }

    @Test
    public void appsUsageListsForegroundTimeAndItsTimeSpanReloads() throws Exception {
        Screens.installApp("com.example.alpha", "Alpha", 10005, 0, false);
        Screens.installApp("com.example.beta", "Beta", 10004, 0, false);
        long now = System.currentTimeMillis();
        // 3_723_000 ms is 1h 2m 3s and 61_000 ms is 1m 1s, the durations the rows must show below.
        addUsage(UsageStatsManager.INTERVAL_BEST, "com.example.alpha", 3_723_000, now - 5000);
        addUsage(UsageStatsManager.INTERVAL_BEST, "com.example.beta", 61_000, now - 9000);
        // This package is never installed, so its record must not become a row; that is why the
        // count waited for is 2 and not 3.
        addUsage(UsageStatsManager.INTERVAL_BEST, "com.example.gone", 5_000, now - 9000);
        // Only beta has a daily record, so switching to the daily span leaves one row, showing
        // 1_500 ms as 1s 500ms.
        addUsage(UsageStatsManager.INTERVAL_DAILY, "com.example.beta", 1_500, now - 2000);

        screen = new ProcsScreen();
        TabLayout.Tab tab = Screens.selectTab(screen.activity, app.getString(R.string.tab_apps_usage));
        RecyclerView list = screen.page().findViewById(R.id.recycler_view);
        // Rows arrive after loading, so the test polls the count instead of reading the list at
        // once.
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Sorted by foreground time, longest first; an app no longer installed is left out.
        List<String> rows = ProcsScreen.rows(list);
        assertTrue(rows.toString(), rows.get(0).startsWith("Alpha | 10005 | 1h 2m 3s | "));
        assertTrue(rows.toString(), rows.get(1).startsWith("Beta | 10004 | 1m 1s | "));
        assertEquals("Apps usage (2)", tab.getText());

        // Choosing the daily span must store INTERVAL_DAILY under the usage fragment's preference
        // key and reload the list.
        shadowOf(screen.activity).clickMenuItem(R.id.time_span_daily);
        assertEquals(UsageStatsManager.INTERVAL_DAILY, PreferenceManager
                .getDefaultSharedPreferences(app).getInt(
                        "com.dp.sysmonitor.app.usage.UsageFragment_key_time_span", -1));
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 1);
        rows = ProcsScreen.rows(list);
        assertTrue(rows.toString(), rows.get(0).startsWith("Beta | 10004 | 1s 500ms | "));
    }

    @Test
    public void processDumpListsProcstatsOfDumpsys() throws Exception {
        // With DUMP granted the tab can run dumpsys; without it the tab shows the how-to instead,
        // as the last test checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP,
                Manifest.permission.PACKAGE_USAGE_STATS);
        screen = new ProcsScreen();
        TabLayout.Tab tab = Screens.selectTab(screen.activity, app.getString(R.string.tab_active_processes_dumpsys));
        RecyclerView list = screen.page().findViewById(R.id.recycler_view);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 4);

        // With the permission present the how-to stays hidden.
        assertEquals(View.GONE, screen.page().findViewById(R.id.grantPermissionHowTo).getVisibility());
        // The four rows are listed from the highest share down, and only the row for this app's
        // own package carries a label before the package name.
        assertEquals(Arrays.asList(
                "com.android.systemui | 4.2% | 124 MB",
                "Simple System Monitor | com.dp.sysmonitor.app | 2.5% | 45 MB",
                "com.android.phone | 1.1% | 39 MB",
                "android.process.media | 0.4% | 14 MB"), ProcsScreen.rows(list));
        assertEquals("Active processes (4)", tab.getText());
    }

    @Test
    public void processDumpRunsDumpsysForTheChosenHoursWhenNotActiveOnly() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP,
                Manifest.permission.PACKAGE_USAGE_STATS);
        screen = new ProcsScreen();
        Screens.selectTab(screen.activity, app.getString(R.string.tab_active_processes_dumpsys));
        Menu menu = screen.activity.getToolbar().getMenu();
        // Toggles the active-only item, since the hours item can only be used without active-only.
        menu.performIdentifierAction(R.id.show_active_only, 0);
        // The menu is prepared again when it opens: the hours item is enabled without active-only.
        screen.activity.invalidateOptionsMenu();
        Screens.idle(0);
        // performIdentifierAction returns true only when an enabled item handled it, so this fails
        // if the item is still disabled.
        assertTrue(menu.performIdentifierAction(R.id.hours, 0));
        Screens.idle(0);
        // Fetches the input dialog that the hours item opened.
        AlertDialog hours = ProcsScreen.dialog();
        ((EditText) hours.findViewById(R.id.editTextInput)).setText("5");
        hours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 5 typed in must reach dumpsys as "procstats --hours 5", which should be the newest
        // line in the log.
        Screens.waitFor(() -> "procstats --hours 5".equals(lastDumpsysCall()));
    }

    /** The arguments of the last dumpsys run, which the device stand-in's dumpsys logs. */
    private static String lastDumpsysCall() {
        try {
            // Each dumpsys run appends one line of arguments, so the last line belongs to the
            // newest run.
            List<String> calls = Files.readAllLines(Paths.get("/data/local/tmp/dumpsys.log"));
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        } catch (IOException e) {
            // A missing or unreadable log reads as no call yet, so the comparison in waitFor
            // simply fails and waiting goes on.
            return null;
        }
    }

    @Test
    public void processDumpWithoutDumpPermissionShowsHowToGrantIt() throws Exception {
        // DUMP is denied while usage access is granted, so only the missing DUMP permission can
        // explain the how-to.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.DUMP);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.PACKAGE_USAGE_STATS);
        screen = new ProcsScreen();
        Screens.selectTab(screen.activity, app.getString(R.string.tab_active_processes_dumpsys));
        // There is no row count to wait for here, so a fixed run gives the load time to finish.
        Screens.run(2000);

        View page = screen.page();
        assertEquals(View.VISIBLE, page.findViewById(R.id.grantPermissionHowTo).getVisibility());
        // The info title is hidden along with the empty list.
        assertEquals(View.GONE, page.findViewById(R.id.titleInfo).getVisibility());
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
