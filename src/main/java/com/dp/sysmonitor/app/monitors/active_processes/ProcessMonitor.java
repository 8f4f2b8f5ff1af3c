/*
 * Samples one process by pid, tracking its CPU share, memory and network speeds, read from /proc
 * either directly or through the shared root session. initialize must run first: it starts
 * listening for the RAM-method preference, reads the process name, state and uid, and takes a
 * first network baseline. Each collect then stamps the shared ProcessInfo, updates CPU, memory and
 * network in that order, and returns false once the process is gone. On that path it also sets the
 * state to "n/a" and notifies the exit listener if one is set. release stops the preference
 * listening and drops the listener.
 */
package com.dp.sysmonitor.app.monitors.active_processes;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Debug;

import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.IoUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.StringSplitter;

import java.io.BufferedReader;
import java.io.IOException;

public class ProcessMonitor extends AbstractMonitor implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Callback fired from collect on the sample where the process is first found not running.
     */
    public interface ProcessExitListener {

        void onProcessExit(ProcessMonitor monitor);
    }
    /**
     * Bytes per memory page, used to turn the resident page count from statm into megabytes.
     */
    private final long pageSize;
    /**
     * The process's four tick counters (utime, stime, cutime, cstime) as of the previous sample;
     * subtracting their sum from procTimes gives the ticks used since then.
     */
    private long[] lastProcTimes;
    private long[] procTimes;
    /**
     * System-wide tick counters from the aggregate "cpu" line of /proc/stat at the previous
     * sample; the length is fixed at construction to the number of numeric columns.
     */
    private long[] lastCpuTimes;
    private long[] cpuTimes;
    private SharedPreferences prefs;
    private TrafficTracker trafficTracker;
    private ProcessInfo stats;
    private ProcessExitListener listener;
    /**
     * When true, every /proc read made by openFile goes through the root session instead of plain
     * file access.
     */
    private boolean useRoot;
    /**
     * Chooses PSS from ActivityManager over the resident size in statm; kept in step with the
     * preference by onSharedPreferenceChanged.
     */
    private boolean useAccurateRam;

    public ProcessMonitor(Context context, int pid, boolean useRoot) {
        super(context, 10);
        pageSize = ActiveProcessesMonitor.getPageSize();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.useRoot = useRoot;
        stats = new ProcessInfo();
        stats.setPid(pid);

        lastProcTimes = new long[4];
        procTimes = new long[4];
        // Sizing both arrays from the real column count lets the parse loop in updateCpuUsage read
        // exactly the columns present on this kernel.
        int fieldCount = countCpuStatFields();
        lastCpuTimes = new long[fieldCount];
        cpuTimes = new long[fieldCount];

        trafficTracker = new TrafficTracker();
    }

    /**
     * Returns a reader, or null when the path can't be opened; every caller closes it in a finally
     * block.
     */
    private BufferedReader openFile(String file) {
        if (useRoot)
            return IoUtils.catProcReader(ActiveProcessesMonitor.rootSession, file);
        return IoUtils.openPathReader(file);
    }

    /**
     * Difference of the summed current and previous system counters, e.g. totals of 1400 now and
     * 1000 before give 400. On the first sample the previous array is all zero, so the result is
     * the whole cumulative total.
     */
    private long cpuTotalDelta() {
        int i;
        long total = 0, last = 0;
        for (i = 0; i < cpuTimes.length; i++)
            total += cpuTimes[i];
        for (i = 0; i < lastCpuTimes.length; i++)
            last += lastCpuTimes[i];
        return (total - last);
    }

    /**
     * Number of numeric columns on the first line of /proc/stat, e.g. a label followed by seven
     * numbers gives 7. It falls back to 5 when the file can't be read or is empty.
     */
    private int countCpuStatFields() {
        BufferedReader r = openFile("/proc/stat");
        if (r == null)
            return 5;
        try {
            String line = r.readLine();
            if (line == null)
                return 5;
            String[] vals = StringSplitter.splitOnSpace(line);
            return (vals.length - 1);
        } catch (IOException e) {
        } catch (NumberFormatException e) {
        } finally {
            IoUtils.closeReader(r);
        }
        return 5;
    }

    public int getPid() {
        return stats.getPid();
    }

    public ProcessInfo getStats() {
        return stats;
    }

    public boolean isAlive() {
        return stats.isRunning();
    }

    /**
     * Same subtraction as cpuTotalDelta, applied to the four process counters.
     */
    private long procTimeDelta() {
        int i;
        long total = 0, last = 0;
        for (i = 0; i < procTimes.length; i++)
            total += procTimes[i];
        for (i = 0; i < lastProcTimes.length; i++)
            last += lastProcTimes[i];
        return (total - last);
    }

    /**
     * Returns the tokens of the line whose first token is exactly "cpu", so per-core lines such as
     * "cpu0" are passed over. Returns null if no such line exists or reading fails.
     */
    private String[] readCpuStat() {
        BufferedReader reader = openFile("/proc/stat");
        if (reader == null)
            return null;
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("cpu"))
                    continue;
                String[] parts = StringSplitter.splitOnSpace(line);
                if (parts[0].equals("cpu"))
                    return parts;
            }
        }
        catch (IOException e) { /* ignore */ }
        finally
        {
        	IoUtils.closeReader(reader);
        }
        return null;
    }

    /**
     * Tokens of the first line of /proc/<pid>/stat: index 1 is the parenthesised command name and
     * index 2 the state letter. Null means the file was missing or empty, which callers treat as
     * the process having exited.
     */
    private String[] readProcStat(int pid)
    {
        BufferedReader r = openFile("/proc/" + pid + "/stat");
        if (r != null)
        {
            try
            {
                String line = r.readLine();
                if (line == null)
                    return null;
                return StringSplitter.splitOnSpace(line);
            }
            catch (IOException e) { /* ignore */ }
            finally
            {
            	IoUtils.closeReader(r);
            }
        }

        return null;
    }

    /**
     * Takes the first line starting with "uid" in any case; token 1 is the first uid value on it.
     * If no such line parses, the uid in stats is left as it was.
     */
    private void readUid()
    {
        BufferedReader r = openFile("/proc/" + getPid() + "/status");
        if (r != null)
        {
            try
            {
                String line;
                while ((line = r.readLine()) != null)
                {
                    if (!line.substring(0, 3).equalsIgnoreCase("uid"))
                        continue;
                    String[] tokens = StringSplitter.splitOnSpace(line);
                    // stores the process uid
                    stats.setUid(Integer.parseInt(tokens[1]));
                    break;
                }
            }
            catch (IOException e) { /* ignore */ }
            catch (NumberFormatException e) { /* ignore */ }
            finally
            {
            	IoUtils.closeReader(r);
            }
        }
    }

    /**
     * An unreadable stat file, or a name that no longer matches the one read at initialize, marks
     * the process dead; the second case covers a pid that now belongs to another program.
     */
    private void updateCpuUsage()
    {
        String[] procStat = readProcStat(getPid());
        String[] cpuStat = readCpuStat();
        if (procStat == null)
        {
            markDead();
            return;
        }
        String name = procStat[1];
        // Strips the surrounding parentheses before comparing with the name stored by
        // readAllNames.
        if (!name.substring(1, name.length() - 1).equals(
                stats.getDisplayName()))
        {
            markDead();
            return;
        }
        // Without system totals no share can be computed; returning here also skips the finally
        // block, so the previous counters stay as the baseline.
        if (cpuStat == null)
            return;
        try
        {
            // utime, stime, cutime, cstime, without guest time where present
            procTimes[0] = Long.parseLong(procStat[13])
                    - (procStat.length > 42 ? Long.parseLong(procStat[42])
                            : 0);
            procTimes[1] = Long.parseLong(procStat[14]);
            procTimes[2] = Long.parseLong(procStat[15])
                    - (procStat.length > 43 ? Long.parseLong(procStat[43])
                            : 0);
            procTimes[3] = Long.parseLong(procStat[16]);
            // the first column of the cpu line is its label
            for (int i = 0; i < cpuTimes.length; i++)
                cpuTimes[i] = Math.max(Long.parseLong(cpuStat[i + 1]),
                                       lastCpuTimes[i]);
            // Each system counter was raised to at least its previous value above, so a counter
            // that went backwards can't make the total delta negative.
            double delta = cpuTotalDelta();
            float usage;
            // Guards the division below, e.g. when two samples fall within the same tick.
            if (delta <= 0)
                usage = 0;
            else
            {
                // Share of all CPU ticks used by this process. Example: 50 process ticks over 400
                // total ticks gives 0.125, which is then clamped to 0..1.
                delta = procTimeDelta() / delta;
                usage = NumberUtils.clampFloat((float) delta, 0f, 1f);
            }
            // The state letter is only updated when every counter parsed.
            stats.setState(procStat[2]);
            stats.setCpuPercent(usage);
        }
        catch (NumberFormatException e) { e.printStackTrace(); }
        finally
        {
            // Runs even after a parse failure, so the next sample's deltas start from these
            // counters.
            System.arraycopy(procTimes, 0, lastProcTimes, 0, procTimes.length);
            System.arraycopy(cpuTimes, 0, lastCpuTimes, 0, cpuTimes.length);
        }
    }

    private void markDead()
    {
        stats.setRunning(false);
    }

    /**
     * -1 is the value stored for unknown memory, here for a process no longer running.
     */
    private void updateMemory()
    {
        if (stats.isRunning())
        {
            if (useAccurateRam)
                updateAccurateMemory();
            else
                updateMemoryFromStatm();
        }
        else
            stats.setMemoryMb(-1);
    }

    /**
     * getTotalPss reports kilobytes, so dividing by 1024 gives megabytes, e.g. 51200 kB becomes 50
     * MB. An empty result stores -1.
     */
    private void updateAccurateMemory() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] info = am
                .getProcessMemoryInfo(new int[] { getPid() });
        if (info != null && info.length > 0) {
            stats.setMemoryMb(info[0].getTotalPss() / 1024.0f);
        } else
            stats.setMemoryMb(-1);
    }

    /**
     * The second statm field is resident pages, e.g. 12800 pages of 4096 bytes is 52428800 bytes,
     * which is 50 MB. Any read or parse failure stores -1.
     */
    private void updateMemoryFromStatm()
    {
        BufferedReader reader = openFile("/proc/" + getPid() + "/statm");
        if (reader != null)
        {
            try
            {
                String line = reader.readLine();
                if (line == null)
                {
                    stats.setMemoryMb(-1);
                    return;
                }
                String[] parts = StringSplitter.splitOnSpace(line);
                long residentPages = Long.parseLong(parts[1]);
                stats.setMemoryMb((residentPages * pageSize) / (1024f * 1024f));
            }
            catch (IOException e) { stats.setMemoryMb(-1); }
            catch (NumberFormatException e) { stats.setMemoryMb(-1); }
            finally
            {
            	IoUtils.closeReader(reader);
            }
        } else
            stats.setMemoryMb(-1);
    }

    /**
     * Only application uids (10000 and up on Android) of a running process are measured; otherwise
     * the tracker is reset and both speeds become 0.
     */
    private void updateNetwork()
    {
        long curTxBytes = 0, curRxBytes = 0;
        int uid = stats.getUid();
        if (uid != -1 && uid >= 10000 && stats.isRunning()) {
            curTxBytes = TrafficStats.getUidTxBytes(uid);
            curRxBytes = TrafficStats.getUidRxBytes(uid);
            // TrafficStats returns -1 when per-uid counts are unsupported; the fallback sums the
            // tcp and udp files under /proc/uid_stat, and a missing or unparsable file adds 0.
            if (curTxBytes == -1) { // not supported
                curTxBytes = 0;
                BufferedReader r1 = openFile("/proc/uid_stat/" + uid
                        + "/tcp_snd");
                BufferedReader r2 = openFile("/proc/uid_stat/" + uid
                        + "/udp_snd");
                if (r1 != null) {
                    try {
                        String line = r1.readLine();
                        if (line != null)
                            curTxBytes += Long.parseLong(line.trim());
                    } catch (IOException e) {
                        /* ignore */
                    } catch (NumberFormatException e) {
                        /* ignore */
                    } finally {
                        IoUtils.closeReader(r1);
                    }
                }

                if (r2 != null) {
                    try {
                        String line = r2.readLine();
                        if (line != null)
                            curTxBytes += Long.parseLong(line.trim());
                    } catch (IOException e) {
                        /* ignore */
                    } catch (NumberFormatException e) {
                        /* ignore */
                    } finally {
                        IoUtils.closeReader(r2);
                    }
                }
            }

            if (curRxBytes == -1) { // not supported
                curRxBytes = 0;
                BufferedReader r1 = openFile("/proc/uid_stat/" + uid
                        + "/tcp_rcv");
                BufferedReader r2 = openFile("/proc/uid_stat/" + uid
                        + "/udp_rcv");
                if (r1 != null) {
                    try {
                        String line = r1.readLine();
                        if (line != null)
                            curRxBytes += Long.parseLong(line.trim());
                    } catch (IOException e) {
                        /* ignore */
                    } catch (NumberFormatException e) {
                        /* ignore */
                    } finally {
                        IoUtils.closeReader(r1);
                    }
                }

                if (r2 != null) {
                    try {
                        String line = r2.readLine();
                        if (line != null)
                            curRxBytes += Long.parseLong(line.trim());
                    } catch (IOException e) {
                        /* ignore */
                    } catch (NumberFormatException e) {
                        /* ignore */
                    } finally {
                        IoUtils.closeReader(r2);
                    }
                }
            }

            // Seconds per sample from the update interval in milliseconds, e.g. 5000 gives 5.
            trafficTracker.update(curTxBytes, curRxBytes, stats,
                    getUpdateInterval() / 1000f);

        } else
            trafficTracker.reset(stats);
    }

    /**
     * Stores the name without parentheses as both display and process name; a name of two
     * characters or fewer, such as "()", leaves nothing to match later and marks the process dead.
     */
    private void readAllNames()
    {
        String[] procStat = readProcStat(getPid());
        if (procStat == null)
            markDead();
        else
        {
            String name = procStat[1];
            if (name.length() > 2)
            {
                name = name.substring(1, name.length() - 1);
                stats.setDisplayName(name);
                stats.setState(procStat[2]);
                stats.setProcessName(name);
            }
            else
                markDead();
        }
    }

    /**
     * Turns cumulative byte totals into per-second speeds by remembering the totals from the
     * previous call.
     */
    private static class TrafficTracker
    {
        private long lastTxBytes = 0;
        private long lastRxBytes = 0;

        /**
         * Zeroing the baselines means the next update reports the whole cumulative total divided
         * by the interval.
         */
        void reset(ProcessInfo procInfo)
        {
            lastTxBytes = 0;
            lastRxBytes = 0;
            procInfo.setTxSpeed(0);
            procInfo.setRxSpeed(0);
        }

        void update(long curTxBytes, long curRxBytes,
                ProcessInfo procInfo, float numSeconds)
        {
            // Example: 12000 bytes now, 2000 last time, over 5 s gives 2000 B/s.
            procInfo.setTxSpeed(
                    (curTxBytes - lastTxBytes) / numSeconds);
            procInfo.setRxSpeed(
                    (curRxBytes - lastRxBytes) / numSeconds);
            lastTxBytes = curTxBytes;
            lastRxBytes = curRxBytes;
            procInfo.setTotalTx(curTxBytes);
            procInfo.setTotalRx(curRxBytes);
        }
    }

    /**
     * Defaults to false, so statm is used until the preference is set.
     */
    private boolean readAccurateRamPref() {
        return prefs.getBoolean(
                "key_active_processes_use_accurate_ram_usage_method", false);
    }

    @Override
    public <T extends MonitorSnapshot> T createSnapshot()
    {
        return stats.copy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only the RAM method key is watched; other preference changes are ignored.
        if (key.equals("key_active_processes_use_accurate_ram_usage_method"))
            useAccurateRam = readAccurateRamPref();
    }

    @Override
    public void release() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // After release no exit is reported even if collect runs again.
        listener = null;
    }

    @Override
    public void initialize()
    {
        // Registering before the first read means no change made after this point is missed.
        prefs.registerOnSharedPreferenceChangeListener(this);
        useAccurateRam = readAccurateRamPref();

        // The display name must be set before the first collect because updateCpuUsage compares
        // against it, and the uid must be read before updateNetwork because it decides whether
        // traffic is measured.
        readAllNames();
        readUid();
        
        // Takes a baseline so the first collect reports traffic for one interval rather than the
        // whole cumulative total.
        updateNetwork();
    }

    @Override
    public boolean collect() {
        // Stamped before any update so the sample time matches the readings that follow.
        stats.setSampleTime(System.currentTimeMillis());
        updateCpuUsage();
        updateMemory();
        updateNetwork();
        // Any of the three updates can have marked the process dead during this call.
        if (stats.isRunning())
            return true;
        else
        {
            stats.setState("n/a");
            if (listener != null)
                listener.onProcessExit(this);
            return false;
        }
    }

    @Override
    public String getName() {
        return "Process Monitor";
    }
}
