/*
 * Drives the active-processes tab of MainActivity and its process monitors against real processes.
 * Each test starts a long sleep command whose pid it looks for, and some tests replace the
 * system's list of app processes through the shadow ActivityManager. ProcsScreen opens the screen
 * and reads the list's rows as text, Screens waits and runs the looper, and
 * ShadowProcessMemoryActivityManager supplies memory figures and records kills. Tests that change
 * the app-process list set it back to empty in finally, and tearDown closes the screen before
 * forcibly ending the sleep.
 */
package com.dp.sysmonitor.app.procs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.ProcFiles;
import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.fragments.processes.ActiveProcessesFragment;
import com.dp.sysmonitor.app.monitors.active_processes.ActiveProcessesMonitor;
import com.dp.sysmonitor.app.monitors.active_processes.ProcessMonitor;
import com.dp.sysmonitor.app.monitors.active_processes.ProcessSnapshot;
import com.dp.sysmonitor.app.util.shell.ShellManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The active-processes tab, which this rooted machine shows: its list comes from the real /proc,
 * read through su. A "sleep 86317" started here is the process the tests look for and kill.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveProcessesTest {
    /**
     * The sleep process the tests find and kill; its command line, sleep 86317, is what the search
     * test matches.
     */
    private Process sleep;
    private long pid;
    private ProcsScreen screen;

    @Before
    public void setUp() throws Exception {
        sleep = new ProcessBuilder("sleep", "86317").start();
        pid = sleep.pid();
    }

    @After
    public void tearDown() throws Exception {
        // The screen is null when a test never opened it.
        if (screen != null) screen.close();
        // Forcibly ending the sleep keeps it from outliving the test, and it does nothing if a
        // test already killed the process.
        sleep.destroyForcibly();
    }

    private RecyclerView open() throws Exception {
        screen = new ProcsScreen();
        // Selecting the tab by its string resource makes that fragment current, so page() returns
        // its view.
        Screens.selectTab(screen.activity, RuntimeEnvironment.getApplication().getString(R.string.tab_active_processes));
        return screen.page().findViewById(R.id.recycler_view);
    }

    private long residentKb() throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/" + pid + "/status"))) {
            // A line such as VmRSS: 1234 kB keeps only its digits, giving 1234.
            if (line.startsWith("VmRSS:")) return Long.parseLong(line.replaceAll("[^0-9]", ""));
        }
        // Reaching the end of the status file without a VmRSS line fails the test.
        throw new AssertionError("no VmRSS for " + pid);
    }

    private void search(String query) {
        EditText text = screen.page().findViewById(R.id.search_text);
        text.setText(query);
        // 250 ms lets the filter reach the list before it is read.
        Screens.idle(250);
    }

    /** A process's CPU share is its share of all ticks between two samples, whatever the time between them. */
    @Test
    public void cpuShareIsTheProcessShareOfAllTicksAtA3SecondInterval() throws Exception {
        // A ProcessMonitor for the sleep, driven by hand with update rather than by a job.
        ProcessMonitor monitor = new ProcessMonitor(RuntimeEnvironment.getApplication(), (int) pid, false);
        monitor.initialize();
        String stat = "/proc/" + pid + "/stat", cpu = "cpu  %d 0 0 0 0 0 0 0 0 0\n";
        // ProcFiles.with runs update while the given paths read as the given texts: all CPU ticks
        // total 1000, and the process's utime, field 14 of its stat line, is 100.
        ProcFiles.with(monitor::update, "/proc/stat", String.format(cpu, 1000), stat, processStat(100));
        // Three seconds pass between the samples to show that the elapsed time does not enter the
        // share.
        Thread.sleep(3000);
        // 60 of 400 ticks more.
        ProcFiles.with(monitor::update, "/proc/stat", String.format(cpu, 1400), stat, processStat(160));
        // (160 - 100) / (1400 - 1000) = 60 / 400 = 0.15.
        assertEquals(0.15f, monitor.getStats().getCpuPercent(), 1e-4f);
        monitor.release();
    }

    /** Sets the system's list of app processes, which app-only mode lists, and has the monitor take it up. */
    private static ActivityManager listAppProcesses(List<ActivityManager.RunningAppProcessInfo> processes) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(processes);
        // Returning the ActivityManager lets a test read what its shadow recorded, such as the
        // package killed in the background.
        ActiveProcessesMonitor.updateAppOnlyMode(RuntimeEnvironment.getApplication());
        return am;
    }

    private String processStat(long utime) {
        // In this stat line the 14th field, utime, is the given value and stime is 0, so only
        // utime moves the process's ticks.
        return pid + " (sleep) S 1 1 1 0 -1 0 0 0 0 0 " + utime + " 0 0 0 20 0 1 0 100\n";
    }

    /** A process that a list refresh keeps still follows the accurate-RAM setting. */
    @Test
    public void processKeptThroughARefreshFollowsTheAccurateRamSetting() throws Exception {
        listAppProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.example.kept", (int) pid, null)));
        // 20480 kB of total PSS is exactly 20 MB, the figure checked below.
        ShadowProcessMemoryActivityManager.setTotalPss((int) pid, 20480);
        ActiveProcessesMonitor monitor = new ActiveProcessesMonitor(RuntimeEnvironment.getApplication(), 5);
        try {
            monitor.initialize();
            // The first update lists the sleep as the only app process.
            monitor.update();
            // Asks for a new list on the next update, which keeps the monitor of the living process.
            monitor.setProcDirScan(false);
            monitor.update();
            // The accurate-RAM setting is turned on only after the refresh, so the check shows
            // that a kept process monitor still picks up a setting changed later.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("key_active_processes_use_accurate_ram_usage_method", true).commit();
            monitor.update();
            // The sleep is the only process, so index 0 is it, and 20 MB is compared exactly.
            assertEquals(20f, ((ProcessSnapshot) monitor.createSnapshot()).getProcesses().get(0).getMemoryMb(), 0);
        } finally {
            // Stopping the monitor and clearing the PSS figures and the process list keeps them
            // out of other tests.
            monitor.stop();
            ShadowProcessMemoryActivityManager.clearTotalPss();
            listAppProcesses(new ArrayList<>());
        }
    }

    /** The list, its count in the tab, the search (Back closes it) and the sort dialog. */
    @Test
    public void listsProcessesThatSearchAndSortNarrowAndOrder() throws Exception {
        RecyclerView list = open();
        // Waits until the monitor has filled the list with more than two processes.
        Screens.waitFor(() -> list.getAdapter().getItemCount() > 2);
        // Selecting the current tab again returns it, and its label carries the row count in
        // parentheses.
        TabLayout.Tab tab = Screens.selectTab(screen.activity, "Active processes");
        assertEquals("Active processes (" + list.getAdapter().getItemCount() + ")", tab.getText());

        shadowOf(screen.activity).clickMenuItem(R.id.sort);
        Screens.idle(0);
        // The sort dialog is the latest dialog shown; PID and ascending are picked before
        // confirming.
        AlertDialog dialog = ProcsScreen.dialog();
        ((RadioGroup) dialog.findViewById(R.id.sort_methods)).check(R.id.pid);
        ((RadioGroup) dialog.findViewById(R.id.sort_order)).check(R.id.ascending);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        List<Integer> pids = new ArrayList<>();
        for (String row : ProcsScreen.rows(list)) {
            // Rows read name | PID: n | ..., so the second segment without its PID: prefix is the
            // pid.
            pids.add(Integer.parseInt(row.split(" \\| ")[1].substring("PID: ".length())));
        }
        List<Integer> sorted = new ArrayList<>(pids);
        Collections.sort(sorted);
        assertTrue(pids.size() > 2);
        assertEquals(sorted, pids);
        // Choosing PID is stored as sort type 0 under keySortType.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(screen.app)
                .getInt(ActiveProcessesFragment.keySortType, -1));

        // A query that matches nothing empties the list; the next one still filters.
        shadowOf(screen.activity).clickMenuItem(R.id.filter_items);
        // A query that matches nothing leaves zero rows, and the query after it must still filter
        // rather than leave the list empty.
        search("no such process here");
        assertEquals(0, list.getAdapter().getItemCount());
        // Upper case and a shortened pid still match sleep 86317, so the search ignores case and
        // matches part of a name.
        search("SLEEP 8631");
        List<String> rows = ProcsScreen.rows(list);
        assertEquals(rows.toString(), 1, rows.size());
        // RAM is the resident pages of /proc/<pid>/statm times the page size; status has it in kB.
        assertTrue(rows.get(0), rows.get(0).contains(String.format(" | RAM: %.2f MB", residentKb() / 1024f)));
        assertTrue(rows.get(0), rows.get(0).startsWith("sleep 86317 | PID: " + pid + " | UID: 0 | RAM: "));
        assertTrue(rows.get(0), rows.get(0).contains(" | CPU: ") && rows.get(0).contains("\u25B2 "));

        // Back closes the search rather than the activity, and the full list returns.
        screen.activity.onBackPressed();
        Screens.idle(250);
        assertFalse(screen.activity.isFinishing());
        assertTrue(list.getAdapter().getItemCount() > 2);
    }

    @Test
    public void killAllAsksTheSystemToKillEachRunningAppProcess() throws Exception {
        // Both entries are live processes, the sleep and this test's own JVM, so both are listed.
        listAppProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.first", (int) pid, null),
                new ActivityManager.RunningAppProcessInfo("com.example.second",
                        (int) ProcessHandle.current().pid(), null)));
        // Other apps' processes in the list: kill all is offered.
        try {
            RecyclerView list = open();
            Screens.waitFor(() -> list.getAdapter().getItemCount() == 2);
            Menu menu = screen.activity.getToolbar().getMenu();
            assertTrue(menu.findItem(R.id.killAll).isVisible());
            menu.performIdentifierAction(R.id.killAll, 0);
            Screens.idle(0);
            ProcsScreen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the kill is confirmed in the dialog, the wait polls until the shadow has
            // recorded both package names.
            Screens.waitFor(() -> ShadowProcessMemoryActivityManager.killedPackages()
                    .containsAll(Arrays.asList("com.example.first", "com.example.second")));
        } finally {
            listAppProcesses(new ArrayList<>());
        }
    }

    /** With nothing listed, show all processes still saves the choice and has every /proc process listed. */
    @Test
    public void showAllProcessesWhileNothingIsListedScansEveryProcess() throws Exception {
        // The only other app's process in the system's list has ended: nothing to list.
        listAppProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.example.ended", Integer.MAX_VALUE, null)));
        try {
            RecyclerView list = open();
            // Integer.MAX_VALUE is no running pid, so the list starts empty.
            assertEquals(0, list.getAdapter().getItemCount());
            // The menu action saves keyShowAllProcesses, and the monitor is expected to list every
            // /proc process.
            screen.activity.getToolbar().getMenu().performIdentifierAction(R.id.showAllProcesses, 0);
            assertTrue(PreferenceManager.getDefaultSharedPreferences(screen.app)
                    .getBoolean(ActiveProcessesFragment.keyShowAllProcesses, false));
            // The cast shows that job 2 at index 5 is the ActiveProcessesMonitor; its snapshot
            // grows past two processes once the full scan runs.
            ActiveProcessesMonitor monitor = (ActiveProcessesMonitor) Screens.service.get()
                    .getMonitorManager().getJob(2).getMonitor(5);
            Screens.waitFor(() -> ((ProcessSnapshot) monitor.createSnapshot()).getProcesses().size() > 2);
        } finally {
            listAppProcesses(new ArrayList<>());
        }
    }

    /**
     * With another app's process in the system's list, a long press kills that app's background
     * processes; with the root-kill setting, "su kill" ends the process itself.
     */
    @Test
    public void longPressKillsByPackageOrByPidWithRoot() throws Exception {
        ActivityManager.RunningAppProcessInfo victim = new ActivityManager.RunningAppProcessInfo(
                "com.example.victim", (int) pid, null);
        ActivityManager am = listAppProcesses(Collections.singletonList(victim));
        try {
            RecyclerView list = open();
            // Only the victim entry is listed.
            Screens.waitFor(() -> list.getAdapter().getItemCount() == 1);

            ProcsScreen.rowWith(list, "com.example.victim").performLongClick();
            Screens.idle(0);
            AlertDialog dialog = ProcsScreen.dialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Without the root setting the kill goes to ActivityManager by package, so the sleep
            // itself must survive.
            Screens.waitFor(() -> "com.example.victim".equals(shadowOf(am).getBackgroundPackage()));
            assertTrue(sleep.isAlive());

            PreferenceManager.getDefaultSharedPreferences(screen.app).edit()
                    .putBoolean("key_use_root_to_kill_pid", true).commit();
            ProcsScreen.rowWith(list, "com.example.victim").performLongClick();
            Screens.idle(0);
            dialog = ProcsScreen.dialog();
            // Until the process ends, a watch looks for su's command in the screen's thread.
            Thread main = Thread.currentThread();
            AtomicBoolean suOnMain = new AtomicBoolean();
            // The watch thread samples the main thread's stack in a loop until the sleep ends,
            // flagging any ShellManager frame it sees.
            Thread watch = new Thread(() -> {
                while (sleep.isAlive()) {
                    for (StackTraceElement frame : main.getStackTrace()) {
                        if (frame.getClassName().equals(ShellManager.class.getName())) suOnMain.set(true);
                    }
                }
            });
            // The watch starts before the click so the whole kill is covered.
            watch.start();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.idle(0);
            // The real process ending within 10 seconds shows that su kill reached it.
            assertTrue("su kill " + pid, sleep.waitFor(10, TimeUnit.SECONDS));
            watch.join();
            // Sampling only sees frames that are on the stack at that moment, so false means no
            // sample caught ShellManager on the main thread.
            assertFalse("su kill ran on the screen's thread", suOnMain.get());
        } finally {
            listAppProcesses(new ArrayList<>());
        }
    }
}
