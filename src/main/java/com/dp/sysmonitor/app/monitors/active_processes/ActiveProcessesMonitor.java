/*
 * Keeps a list of running processes, one process monitor each, and turns their stats into
 * snapshots that can be copied. Each collect() relists processes when a refresh is pending or the
 * refresh interval has passed, then updates live monitors and drops dead ones. How processes are
 * found depends on the static appOnlyMode flag and on rootCapable: an "ls /proc" through the root
 * shell session, a direct read of /proc, or the ActivityManager list, used alone or matched
 * against /proc directories. getProcessEntry reuses a cached monitor from processesByPid when it
 * still matches. initialize() opens the root session and arms the first refresh, and release()
 * undoes both.
 */
package com.dp.sysmonitor.app.monitors.active_processes;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.fragments.processes.ActiveProcessesFragment;
import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.IoUtils;
import com.dp.sysmonitor.app.util.service.Logger;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.StringSplitter;
import com.dp.sysmonitor.app.util.shell.ShellManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ActiveProcessesMonitor
        extends AbstractMonitor
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Session id taken once when the class loads and shared by every instance; both the shell
     * listing and root reads of cmdline go through it.
     */
    static final int rootSession;
    /**
     * Guards only refreshPending, so that setProcDirScan setting it and collect testing and
     * clearing it cannot interleave.
     */
    private final Object stateLock;
    private int refreshIntervalMs;
    /**
     * When set, the next collect relists processes whatever the timer says.
     */
    private boolean refreshPending;
    private ProcessSnapshot snapshot;
    /**
     * processes and processesByPid hold the same monitors: refreshProcesses rebuilds both,
     * updateSnapshot removes dead entries from both and clearProcesses empties both.
     */
    private List<ProcessMonitor> processes;
    private SparseArray<ProcessMonitor> processesByPid;
    private RefreshTimer refreshTimer;
    private SharedPreferences prefs;
    private boolean procDirScan;
    /**
     * Fixed at construction as isRootSupported(): API 24 or later and a rooted device.
     */
    private final boolean rootCapable;
    private static final long pageSize;
    // True when the system reports only this app's own processes
    private static boolean appOnlyMode;

    static {
        rootSession = ShellManager.nextSessionId();
        // The native library must be loaded before getMemPageSizeNative is called on the next
        // line.
        System.loadLibrary("SSM");
        appOnlyMode = false;
        pageSize = getMemPageSizeNative();
    }

    public ActiveProcessesMonitor(Context context, int id) {
        super(context, id);
        stateLock = new Object();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        processesByPid = new SparseArray<>();
        processes = new LinkedList<>();
        refreshTimer = new RefreshTimer();
        // Used only when appOnlyMode is false, to choose between walking every /proc directory and
        // listing only the pids ActivityManager reports.
        procDirScan = prefs.getBoolean(
                ActiveProcessesFragment.keyShowAllProcesses, false);
        // The preference holds seconds as a string, e.g. "60" gives 60 000 ms.
        refreshIntervalMs = readRefreshInterval();
        snapshot = new ProcessSnapshot();
        refreshPending = false;
        rootCapable = isRootSupported();
    }

    /**
     * Unlike isRootSupported, this is true below API 24 or on any rooted device.
     */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < 24 || AndroidUtils.isRooted();
    }

    private void clearProcesses() {
        for (ProcessMonitor m : processes) {
            m.stop();
            m.close();
        }
        processes.clear();
        processesByPid.clear();
    }

    private BufferedReader openProcFile(File file) {
        // Root devices read /proc files with cat through the shared session. Either path may
        // return null, which callers check.
        if (rootCapable) {
            return IoUtils.catFileReader(rootSession, file);
        } else {
            return IoUtils.openFileReader(file);
        }
    }

    private ProcessMonitor getProcessEntry(Context context, int pid, SparseArray<String> pidArgs) {
        String processName;
        // A pid with no name in pidArgs is named "" and never looked up in the cache, so it always
        // gets a new monitor.
        if ((processName = pidArgs.get(pid)) == null) {
            processName = "";
        } else {
            ProcessMonitor m = processesByPid.get(pid);
            // Reuse requires the cached monitor to be alive and its package name to equal the name
            // now reported for that pid.
            if (m != null && m.isAlive() && m.getStats().getPackageName().equals(processName)) {
                return m;
            }
        }

        // A new monitor is started with no history before its name is set.
        ProcessMonitor m = new ProcessMonitor(context, pid, rootCapable);
        m.setHistory(null);
        m.start();
        m.getStats().setProcessName(processName);

        PackageManager pm = context.getPackageManager();
        String pkg = m.getStats().getPackageName();
        // The package name is looked up as an installed app to get its label. If it is not
        // installed, an empty name falls back to the display name and any other name is kept as it
        // is.
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            pkg = pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            if (pkg.isEmpty()) pkg = m.getStats().getDisplayName();
        }

        // The owner holds the resolved label too.
        m.getStats().setLabel(pkg);
        m.getStats().setOwner(pkg);

        return m;
    }

    private List<ProcessMonitor> listProcessesFromDirs(Context context, SparseArray<String> pidArgs) {
        List<ProcessMonitor> procList = new ArrayList<>();

        File dir = new File("/proc/");
        // Only directories are listed. Non-numeric names such as "self" fail parseInt below and
        // are skipped.
        File[] entries = dir.listFiles(File::isDirectory);

        for (File entry : entries) {
            try {
                int pid = Integer.parseInt(entry.getName());

                // Pids that ActivityManager did not report get an unnamed, new monitor each
                // refresh.
                procList.add(getProcessEntry(context, pid, pidArgs));
            } catch (NumberFormatException ignore) {}
        }

        return procList;
    }

    private List<ProcessMonitor> listProcessesFromProc(Context context, SparseArray<String> pidArgs) {
        List<ProcessMonitor> procList = new ArrayList<>();

        // Only directories with an integer name are taken as pids.
        File[] pidDirs = new File("/proc").listFiles(f -> NumberUtils.isInteger(f.getName()));

        if (pidDirs == null) return procList;

        for (File pidDir : pidDirs) {
            File cmdFile = new File(pidDir, "cmdline");
            BufferedReader reader = IoUtils.openFileReader(cmdFile);
            if (reader != null) {
                try {
                    String line = reader.readLine();
                    if (line != null) {
                        // cmdline separates arguments with NUL, so "/system/bin/foo\0-x\0" becomes
                        // "/system/bin/foo -x". An empty result, as with kernel threads, skips the
                        // pid.
                        String cmd = line.replace('\0', ' ').trim();
                        if (!cmd.isEmpty()) {
                            int pid = Integer.parseInt(pidDir.getName());
                            // The name must be stored before getProcessEntry, which reads it back
                            // from pidArgs.
                            pidArgs.put(pid, cmd);

                            procList.add(getProcessEntry(context, pid, pidArgs));
                        }
                    }
                } catch (IOException ignore) {
                } finally {
                    IoUtils.closeReader(reader);
                }
            }
        }
        return procList;
    }

    private List<ProcessMonitor> listProcessesFromShell(Context context, SparseArray<String> pidArgs) {
        List<ProcessMonitor> procList = new ArrayList<>();

        // Runs in the root session because on root devices /proc may not be fully readable by the
        // app.
        BufferedReader listReader = IoUtils.openProcReader(rootSession, "ls /proc");
        List<File> pidDirs = new ArrayList<>();

        if (listReader != null) {
            try {
                String line;
                while ((line = listReader.readLine()) != null) {
                    line = line.trim();
                    // ls may print several names per line separated by spaces, or one per line;
                    // both forms are parsed and only integer names kept.
                    if (line.contains(" ")) {
                        for (String s : StringSplitter.splitOnSpace(line)) {
                            if (NumberUtils.isInteger(s)) {
                                pidDirs.add(new File("/proc", s));
                            }
                        }
                    } else {
                        if (NumberUtils.isInteger(line)) {
                            pidDirs.add(new File("/proc", line));
                        }
                    }
                }
            } catch (IOException ignore) {
            } finally {
                IoUtils.closeReader(listReader);
            }
        }

        for (int i = 0, size = pidDirs.size(); i < size; i++) {
            File pidDir = pidDirs.get(i);
            File cmdFile = new File(pidDir, "cmdline");
            // Same cmdline handling as listProcessesFromProc, but reads go through openProcFile,
            // so they use cat when rootCapable.
            BufferedReader reader = openProcFile(cmdFile);

            if (reader != null) {
                try {
                    String line = reader.readLine();
                    if (line != null) {
                        String cmd = line.replace('\0', ' ').trim();
                        if (!cmd.isEmpty()) {
                            int pid = Integer.parseInt(pidDir.getName());
                            pidArgs.put(pid, cmd);

                            procList.add(getProcessEntry(context, pid, pidArgs));
                        }
                    }
                } catch (IOException ignore) {
                } finally {
                    IoUtils.closeReader(reader);
                }
            }
        }

        return procList;
    }

    /**
     * Memory page size reported by the native library, fixed for the life of the process.
     */
    static long getPageSize() {
        return pageSize;
    }

    private List<ProcessMonitor> listProcessesFromArray(Context context, SparseArray<String> pidArgs) {
        List<ProcessMonitor> procList = new ArrayList<>();

        // Covers only the pids ActivityManager reported, each named by its process name.
        for (int i = 0, N = pidArgs.size(); i < N; i++) {
            int pid = pidArgs.keyAt(i);
            procList.add(getProcessEntry(context, pid, pidArgs));
        }

        return procList;
    }

    private int readRefreshInterval() {
        String val = prefs.getString(
                "key_active_processes_app_refresh_interval", "60");
        // A non-numeric stored value makes parseInt throw NumberFormatException.
        return Integer.parseInt(val) * 1_000;
    }

    public static boolean isAppOnlyMode() {
        return appOnlyMode;
    }

    private void refreshProcesses() {
        List<ProcessMonitor> newProcs;
        SparseArray<String> pidArgs = new SparseArray<>();
        Context context = getContext();
        // In app-only mode ActivityManager would list only this app, so processes come from /proc
        // instead.
        if (ActiveProcessesMonitor.appOnlyMode) {
            if (rootCapable) {
                newProcs = listProcessesFromShell(context, pidArgs);
            } else {
                newProcs = listProcessesFromProc(context, pidArgs);
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (runningProcesses != null) {
                // ActivityManager may return null, which leaves pidArgs empty.
                for (ActivityManager.RunningAppProcessInfo process : runningProcesses)
                    pidArgs.put(process.pid, process.processName);
            }
            if (procDirScan) {
                newProcs = listProcessesFromDirs(context, pidArgs);
            } else {
                newProcs = listProcessesFromArray(context, pidArgs);
            }
        }
        pidArgs.clear();
        // The previous list is replaced wholesale, and the pid index is rebuilt to match it. Only
        // the monitors that the new list does not reuse are stopped.
        for (ProcessMonitor m : processes) {
            // A monitor reused by getProcessEntry is in both lists and must keep running; only
            // those left out are stopped.
            if (!newProcs.contains(m)) m.stop();
        }
        processes.clear();
        processes.addAll(newProcs);
        processesByPid.clear();
        for (ProcessMonitor m : processes)
            processesByPid.put(m.getPid(), m);
        // Restarts the interval from this refresh, including a refresh forced by refreshPending.
        refreshTimer.reset();
    }

    public static void updateAppOnlyMode(Context context) {
        // The flag is static and false until this is called; it affects every instance at its next
        // refresh.
        ActiveProcessesMonitor.appOnlyMode = checkAppOnlyMode(context);
    }

    @Override
    public String getName() {
        return "Active Processes Monitor";
    }

    private void initRootSession() {
        if (!ShellManager.openRootShell(rootSession))
            Logger.error("ActiveProcessesMonitor", "Failed to initialize ROOT session");
    }

    private void updateSnapshot() {
        // The same snapshot object is refilled on every collect, which is why createSnapshot hands
        // out copies.
        snapshot.processes.clear();
        Iterator<ProcessMonitor> iter = processes.iterator();
        while (iter.hasNext()) {
            ProcessMonitor p = iter.next();
            if (p.isAlive()) {
                // Live monitors are updated before their stats are copied into the snapshot.
                p.update();
                snapshot.processes.add(p.createSnapshot());
            } else {
                processesByPid.remove(p.getPid());
                p.stop();
                // Removing through the iterator allows changing the list during the walk without a
                // ConcurrentModificationException.
                iter.remove();
            }
        }
    }

    @Override
    public <T extends MonitorSnapshot> T createSnapshot() {
        // Callers get a deep copy, so the next updateSnapshot does not change what they hold.
        return snapshot.copy();
    }


    @Override
    public void release() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        clearProcesses();
        ShellManager.closeSession(rootSession);
    }

    private static native long getMemPageSizeNative();


    @Override
    public void initialize() {
        if (rootCapable) initRootSession();
        refreshTimer.reset();
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Makes the first collect relist processes at once instead of waiting a full interval.
        refreshPending = true;
    }

    @Override
    public boolean collect() {
        boolean doRefresh = false;
        // Only the test and clear happen under the lock; the refresh itself runs outside it.
        synchronized (stateLock) {
            if (refreshPending) {
                refreshPending = false;
                doRefresh = true;
            }
        }
        // When a refresh is pending, isDue is skipped by short-circuit and the timer is reset
        // inside refreshProcesses instead.
        if (doRefresh || refreshTimer.isDue(refreshIntervalMs)) {
            refreshProcesses();
        }
        updateSnapshot();
        return true;
    }

    // Returns true when every visible running process belongs to this app
    private static boolean checkAppOnlyMode(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
        // A null list counts as app-only, and so does an empty one, since the loop finds no other
        // process.
        if (runningProcesses == null) return true;
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            // Prefix match, so process names such as "<package>:service" count as this app's own.
            if (!process.processName.startsWith(context.getPackageName()))
                return false;
        }
        return true;
    }

    public static boolean isRootSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                AndroidUtils.isRooted();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the refresh interval is reread here; procDirScan changes only through
        // setProcDirScan.
        if ("key_active_processes_app_refresh_interval".equals(key)) {
            refreshIntervalMs = readRefreshInterval();
        }
    }

    private static class RefreshTimer {
        /**
         * Uses System.nanoTime, so changes to the wall clock do not affect the interval.
         */
        private long lastRefreshNanos;

        RefreshTimer() {
            reset();
        }

        boolean isDue(int interval) {
            long now = System.nanoTime();
            // The cast avoids int overflow: 60 000 ms times 1 000 000 is 6e10 ns, beyond the int
            // range. A due check also restarts the interval.
            if ((now - lastRefreshNanos) >= (long) interval * 1_000_000) {
                lastRefreshNanos = now;
                return true;
            }
            return false;
        }

        void reset() {
            lastRefreshNanos = System.nanoTime();
        }
    }

    public void setProcDirScan(boolean value) {
        // Changing the scan mode arms a full relist on the next collect.
        this.procDirScan = value;
        synchronized (stateLock) {
            refreshPending = true;
        }
    }
}
