/*
 * Samples CPU state into one live CpuData that each collect() call rewrites in place: per-core
 * usage from /proc/stat counter deltas, per-core frequency limits, online flags from sysfs,
 * current frequencies with their ratio to the maximum, and the load averages. createSnapshot()
 * hands callers copies, so the live object stays with the monitor. The static initializer loads
 * the native library, decides whether proc files are read through a root shell, and fixes the core
 * count and tick rate before any instance exists. getFrequencyEntries is a separate static path
 * that builds a time-in-state table with a deep-sleep row.
 */
package com.dp.sysmonitor.app.monitors.cpu;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.collection.LongSparseArray;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.IoUtils;
import com.dp.sysmonitor.app.util.service.Logger;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.StringSplitter;
import com.dp.sysmonitor.app.util.shell.ShellManager;
import com.dp.sysmonitor.app.util.shell.ShellOutputReader;
import com.dp.sysmonitor.app.util.valuewithunit.FrequencyValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CpuMonitor extends AbstractMonitor {
    /**
     * True only on SDK 26 or later with root; openProcFile then reads files through a root shell
     * running cat instead of opening them directly.
     */
    private static final boolean useShellReader;
    /**
     * Fixed once per process; it sizes every core array here and in CpuData, and each per-core
     * loop in this class runs up to it.
     */
    private static final int CORE_COUNT;
    /**
     * Clock ticks per second, used by readTimeInState to turn tick counts into milliseconds.
     */
    private static final long cpuTimeUnit;

    static {
        // Load the native library
        System.loadLibrary("SSM");

        // Check if root is available and SDK version is at least 26
        useShellReader = (Build.VERSION.SDK_INT >= 26) && AndroidUtils.isRooted();

        // Get the number of CPU cores
        CORE_COUNT = detectCoreCount();

        // Get the number of CPU time ticks per second
        long cpuTimeUnits = getCpuTimeUnitNative();
        // A non-positive result from the native call falls back to 100 ticks per second.
        cpuTimeUnit = cpuTimeUnits > 0 ? cpuTimeUnits : 100;
    }

    /**
     * The live snapshot, mutated in place by collect(); its core array length is CORE_COUNT
     * because CpuData's constructor asks getCoreCount().
     */
    private CpuData snapshot = new CpuData();
    /**
     * Holds the previous /proc/stat counters between collect() calls, so each usage value is a
     * delta against the prior sample; its constructor reads /proc/stat once to size the counter
     * rows.
     */
    private CpuStatSampler sampler = new CpuStatSampler();

    public CpuMonitor(Context context, int id) {
        super(context, id);
    }

    // --------------------------------------------------------------------------------------------
    // Basic Monitor Info
    // --------------------------------------------------------------------------------------------

    @Override
    public String getName() {
        return "CPU Monitor";
    }

    @Override
    public void initialize() {
        // Nothing to initialize
    }

    @Override
    public void release() {
        // After this, collect() and createSnapshot() must not be called, since both dereference
        // these fields.
        snapshot = null;
        sampler = null;
    }

    // --------------------------------------------------------------------------------------------
    // Utilities
    // --------------------------------------------------------------------------------------------

    private static int countCpuInfoProcessors() {
        // Reads /proc/cpuinfo directly, never through the root shell, and returns 0 when it cannot
        // be opened or read.
        BufferedReader reader = IoUtils.openPathReader("/proc/cpuinfo");
        int count = 0;

        if (reader != null) {
            try {
                String line = reader.readLine();
                while (line != null) {
                    // Split a line like: "processor\t: 0"
                    String[] parts = StringSplitter.splitOnSpace(line);

                    // Count the lines that name a processor
                    if (parts.length >= 3) {
                        // Only lines whose first token is exactly processor are counted; other
                        // cpuinfo keys and lines with fewer than three tokens are skipped.
                        if (parts[0].equals("processor")) count += 1;
                    }

                    line = reader.readLine();
                }
            } catch (IOException ignored) {
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        return count;
    }

    private static int readPossibleCoreCount() {
        // Goes through openProcFile, so it depends on useShellReader, which the static block
        // assigns before calling detectCoreCount.
        BufferedReader reader = openProcFile("/sys/devices/system/cpu/possible");
        int count = 0;

        // /sys/devices/system/cpu/possible is a string like: "0-7"
        if (reader != null) {
            try {
                String line = reader.readLine();
                if (line != null) {
                    // A dash in the line means a range of cpu cores
                    if (line.contains("-")) {
                        // For 0-7 this gives parts {0, 7} and a count of 7 + 1 = 8; a range that
                        // does not start at 0 still yields the highest index plus one.
                        String[] parts = StringSplitter.split(line.trim(), "-");

                        // The last part is the index of the highest cpu core
                        // Since cpu cores are 0 indexed, we have to add 1 with the last part read
                        count = Integer.parseInt(parts[1]) + 1;
                    } else {
                        // The cpu cores are not in any range, so the value is used as it is
                        count = Integer.parseInt(line.trim());
                    }
                }
            } catch (Exception e) {
                // Any read or parse failure leaves count at 0, so detectCoreCount relies on its
                // other sources.
                e.printStackTrace();
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        return count;
    }

    private static BufferedReader openProcFile(String path) {
        if (useShellReader) {
            try {
                // The root session runs cat on the path and the reader wraps its output; an
                // IOException while starting it yields null, which callers treat like an
                // unreadable file.
                return new BufferedReader(new ShellOutputReader(ShellManager.getRootSession(), "cat " + path));
            } catch (IOException e) {
                return null;
            }
        } else {
            return IoUtils.openPathReader(path);
        }
    }

    private static native long getCpuTimeUnitNative();

    // --------------------------------------------------------------------------------------------
    // Max and Min Freqs
    // --------------------------------------------------------------------------------------------

    private int readCurFreq(int coreIndex) {
        // Opened directly, not through openProcFile; the file holds the current frequency in kHz,
        // which updateCurFreqs scales to Hz.
        BufferedReader reader = IoUtils.openPathReader("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/scaling_cur_freq");

        if (reader != null) {
            try {
                String line = reader.readLine();
                if (line != null) {
                    return Integer.parseInt(line.trim());
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeReader(reader);
            }
        } else {
            Logger.errorTagged(CpuMonitor.class, "Failed to read freq for core " + coreIndex);
        }

        // -1 means no value, covering a missing file, empty content or unparsable text;
        // updateCurFreqs then keeps the previous frequency.
        return -1;
    }

    private long readCpuinfoMaxFreq(int coreIndex) {
        BufferedReader reader = IoUtils.openPathReader("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/cpuinfo_max_freq");

        if (reader != null) {
            try {
                String line;
                if ((line = reader.readLine()) != null) {
                    // Values are in kHz; each of these four single-value readers returns -1 on a
                    // missing file, empty file or parse failure, which updateFreqLimits uses to
                    // move to its next source.
                    return Long.parseLong(line.trim());
                }
            } catch (IOException | NumberFormatException ignore) {
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        return -1;
    }

    private long readScalingMaxFreq(int coreIndex) {
        BufferedReader reader = IoUtils.openPathReader("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/scaling_max_freq");

        if (reader != null) {
            try {
                String line;
                if ((line = reader.readLine()) != null) {
                    return Long.parseLong(line.trim());
                }
            } catch (IOException | NumberFormatException ignore) {
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        return -1;
    }

    private long readCpuinfoMinFreq(int coreIndex) {
        BufferedReader reader = IoUtils.openPathReader("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/cpuinfo_min_freq");

        if (reader != null) {
            try {
                String line;
                if ((line = reader.readLine()) != null) {
                    return Long.parseLong(line.trim());
                }
            } catch (IOException | NumberFormatException ignore) {
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        return -1;
    }

    private long readScalingMinFreq(int coreIndex) {
        BufferedReader reader = IoUtils.openPathReader("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/scaling_min_freq");

        if (reader != null) {
            try {
                String line;
                if ((line = reader.readLine()) != null) {
                    return Long.parseLong(line.trim());
                }
            } catch (IOException | NumberFormatException ignore) {
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        return -1;
    }

    /**
     * The file lists the selectable frequencies on one line; this returns {lowest, highest}, or
     * null when it cannot be read or any token fails to parse.
     */
    private long[] readScalingAvailableFreqs(int coreIndex) {
        BufferedReader reader = IoUtils.openPathReader("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/scaling_available_frequencies");

        if (reader != null) {
            try {
                String line;
                if ((line = reader.readLine()) != null) {
                    String[] parts = StringSplitter.splitOnSpace(line);
                    long minFreq = Long.parseLong(parts[0]);
                    long maxFreq = minFreq;

                    for (String part : parts) {
                        minFreq = Math.min(minFreq, Long.parseLong(part));
                        // For 300000 1200000 800000 the loop yields min 300000 and max 1200000;
                        // the first token seeds both, so the order in the file does not matter.
                        maxFreq = Math.max(maxFreq, Long.parseLong(part));
                    }

                    long[] freqs = new long[2];
                    freqs[0] = minFreq;
                    freqs[1] = maxFreq;

                    return freqs;
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        return null;
    }

    /**
     * Adds one core's time_in_state lines into the shared map, summing times for a frequency
     * already present from earlier cores, and returns the milliseconds read from this file.
     */
    private static long readTimeInState(String path, LongSparseArray<Long> timeMap) {
        BufferedReader reader = IoUtils.openPathReader(path);
        long totalTime = 0;

        if (reader != null) {
            try {
                String line = reader.readLine();
                while (line != null) {
                    // Split the values with a space
                    String[] parts = StringSplitter.splitOnSpace(line);

                    // Get the frequency and time values from the split line
                    long freq = Long.parseLong(parts[0]) * 1000; // Hertz
                    // Each line is kHz then ticks; with 100 ticks per second, 1800000 300 becomes
                    // 1800000000 Hz and 300 / 100 * 1000 = 3000 ms.
                    long time = Long.parseLong(parts[1]) / cpuTimeUnit * 1000; // Milliseconds

                    // Add the time to the map
                    timeMap.put(freq, timeMap.get(freq, 0L) + time);
                    totalTime += time;

                    // Read the next line
                    line = reader.readLine();
                }
            } catch (IOException | NumberFormatException ignore) {
                // The file could not be read or parsed, clear the map
                timeMap.clear();
                // On a read or parse error the whole shared map is emptied, including entries
                // added from earlier cores, and this file contributes 0.
                totalTime = 0;
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        return totalTime;
    }

    // Utility method to get the list of frequency entries
    public static List<CpuTimeEntry> getFrequencyEntries(int sortType) {
        // The list to return
        List<CpuTimeEntry> entries = new ArrayList<>();

        // Each core has its own time_in_state file, and equal frequencies across cores merge into
        // one entry.
        int cpuCount = getCoreCount();
        long totalTime = 0;

        // Use a sparse array to keep time for each frequency
        LongSparseArray<Long> freqMap = new LongSparseArray<>();

        // Iterate through each core and update the frequency map
        for (int i = 0; i < cpuCount; i++) {
            String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/stats/time_in_state";
            totalTime += readTimeInState(path, freqMap);
        }

        // Create an entry for each frequency in the map
        int size = freqMap.size();
        // LongSparseArray keeps its keys sorted ascending, so entries are built from the lowest
        // frequency upward before the final sort.
        for (int i = 0; i < size; i++) {
            CpuTimeEntry entry = new CpuTimeEntry();

            long key = freqMap.keyAt(i);
            entry.freqValue.setValue(key);
            entry.setTimeMs(freqMap.get(key));

            entries.add(entry);
        }

        // Clear the map
        freqMap.clear();

        // Add the time spent on sleep
        long deepSleep = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
        // elapsedRealtime counts time spent in deep sleep and uptimeMillis does not, so their
        // difference is the total deep sleep since boot, stored as a 0 Hz row.
        CpuTimeEntry entry = new CpuTimeEntry();
        entry.freqValue.setValue(0d);
        entry.setTimeMs(deepSleep);
        entries.add(entry);

        // Update the total time with the deep sleep time
        totalTime += deepSleep;

        // Calculate the percentages for each time slot
        size = entries.size();
        for (int i = 0; i < size; i++) {
            CpuTimeEntry e = entries.get(i);
            // percent is a fraction from 0 to 1, not 0 to 100: 3000 ms out of a 12000 ms total
            // gives 0.25. totalTime is 0 only when no time was read and there was no deep sleep.
            if (totalTime != 0) {
                e.percent = (float) ((double) e.timeMs / totalTime);
            } else {
                e.percent = 0.0f;
            }
        }

        // Sort the list from highest to lowest time, or from highest to lowest frequency
        Comparator<CpuTimeEntry> sortComparator;

        // sortType 2 orders by time, longest first; any other value orders by frequency, highest
        // first, which puts the 0 Hz sleep row last.
        if (sortType == 2) {
            sortComparator = (e1, e2) -> NumberUtils.compareLong(e2.getTimeMs(), e1.getTimeMs());
        } else {
            sortComparator = (e1, e2) -> NumberUtils.compareDouble(e2.getFreqValue().getOriginalValue(), e1.getFreqValue().getOriginalValue());
        }

        Collections.sort(entries, sortComparator);

        return entries;
    }

    private void readLoadAvg() {
        // /proc/loadavg starts with the 1, 5 and 15 minute averages, as in 0.52 0.58 0.59 1/123
        // 4567; only the first three tokens are used.
        BufferedReader reader = openProcFile("/proc/loadavg");

        if (reader != null) {
            try {
                String line;
                if ((line = reader.readLine()) != null) {
                    String[] parts = StringSplitter.splitOnSpace(line);

                    for (int i = 0, size = snapshot.loads.length; i < size; i++) {
                        // A parse error midway leaves earlier slots updated and later ones from
                        // the previous collect, and peakLoad is then not recomputed.
                        snapshot.loads[i] = Float.parseFloat(parts[i]);
                    }

                    // peakLoad is the largest of the three loads, not their mean.
                    snapshot.peakLoad = NumberUtils.maxOf(snapshot.loads);
                }
            } catch (IOException | NumberFormatException ignore) {
            } finally {
                IoUtils.closeReader(reader);
            }
        }
    }

    /**
     * Flags are reset on each collect by markAllCoresOnline, so a core stays offline only while
     * the offline file lists it.
     */
    private void markCoreOffline(int coreIndex) {
        snapshot.cores[coreIndex].online = false;
    }

    private void markAllCoresOnline() {
        for (int i = 0; i < CORE_COUNT; i++) {
            snapshot.cores[i].online = true;
        }
    }

    /**
     * The range is inclusive, so 4-7 marks cores 4, 5, 6 and 7.
     */
    private void markOfflineRange(String range) {
        String[] indices = StringSplitter.split(range, "-");
        int start = Integer.parseInt(indices[0]);
        int end = Integer.parseInt(indices[1]);

        for (int i = start; i <= end; i++) {
            markCoreOffline(i);
        }
    }

    private void readOfflineCores() {
        // The offline file may be empty, a single index, a range, or a comma list mixing both,
        // such as 1,4-5, which marks cores 1, 4 and 5.
        BufferedReader reader = IoUtils.openPathReader("/sys/devices/system/cpu/offline");
        if (reader != null) {
            try {
                String line;
                if ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        if (line.contains(",")) {
                            String[] parts = StringSplitter.split(line, ",");

                            for (String part : parts) {
                                if (part.contains("-")) {
                                    markOfflineRange(part);
                                } else {
                                    markCoreOffline(Integer.parseInt(part));
                                }
                            }
                        } else if (line.contains("-")) {
                            markOfflineRange(line);
                        } else {
                            markCoreOffline(Integer.parseInt(line));
                        }
                    }
                }
            } catch (IOException ignore) {
            } catch (NumberFormatException nfe) {
                // A bad token stops parsing; cores marked before it stay offline and the rest keep
                // their online flag.
                nfe.printStackTrace();
            } finally {
                IoUtils.closeReader(reader);
            }
        }
    }

    /**
     * Needs readOfflineCores and updateFreqLimits to have run first: offline cores get 0 Hz and a
     * ratio of 0, and the ratio needs maxFreq.
     */
    private void updateCurFreqs() {
        for (int i = 0; i < CORE_COUNT; i++) {
            CpuCore core = snapshot.cores[i];

            if (core.online) {
                long freq = readCurFreq(i);
                if (freq != -1) {
                    // sysfs reports kHz, so multiplying by 1000 stores Hz. A failed read (-1)
                    // leaves the previous value and ratio in place.
                    core.freqValue.setValue(freq * 1000);
                    if (core.maxFreq > 0) {
                        // Both freq and maxFreq are in kHz, so 1200000 against 2400000 gives 0.5;
                        // the clamp caps a reading above the stored maximum at 1.
                        core.freqRatio = NumberUtils.clampFloat((float) ((double) freq / core.maxFreq), 0.0f, 1.0f);
                    } else {
                        core.freqRatio = 0.0f;
                    }
                }
            } else {
                core.freqValue.setValue(0d);
                core.freqRatio = 0.0f;
            }
        }
    }

    /**
     * Limits are read only for cores whose min or max is still 0, so found values stay cached
     * while cores with no readable source are retried on each collect.
     */
    private void updateFreqLimits() {
        for (int i = 0; i < CORE_COUNT; i++) {
            CpuCore core = snapshot.cores[i];
            long min, max;

            if (core.minFreq == 0 || core.maxFreq == 0) {
                // Try to read from cpuinfo_min / cpuinfo_max files first
                min = readCpuinfoMinFreq(i);
                max = readCpuinfoMaxFreq(i);

                // If reading cpuinfo stats didn't work, try from scaling_available
                if (min == -1 || max == -1) {
                    // Used when either cpuinfo value failed; a null result leaves min and max as
                    // they were.
                    long[] avl = readScalingAvailableFreqs(i);
                    if (avl != null) {
                        min = avl[0];
                        max = avl[1];
                    }
                }

                // Still not available? Ok, let's try from scaling_min / scaling_max
                if (min == -1 || max == -1) {
                    // This last fallback overwrites both values, even one that an earlier source
                    // already found.
                    min = readScalingMinFreq(i);
                    max = readScalingMaxFreq(i);
                }

                // Save the values if we got any
                if (min != -1 && max != -1) {
                    core.minFreq = min;
                    core.maxFreq = max;
                } else {
                    // Zero marks the limits as unknown: getMaxFreqValues then reports 0 Hz and
                    // updateCurFreqs sets the ratio to 0.
                    core.minFreq = 0;
                    core.maxFreq = 0;
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Public Utilities
    // --------------------------------------------------------------------------------------------

    public static int getCoreCount() {
        return CORE_COUNT;
    }

    public ValueWithUnit[] getMaxFreqValues() {
        ValueWithUnit[] values = new ValueWithUnit[CORE_COUNT];

        for (int i = 0; i < CORE_COUNT; i++) {
            // maxFreq is in kHz; times 1000 gives the Hz value, matching what updateCurFreqs
            // stores in each core's freqValue.
            values[i] = new FrequencyValue(snapshot.cores[i].maxFreq * 1000);
        }

        return values;
    }

    public ValueWithUnit[] getMinFreqValues() {
        ValueWithUnit[] values = new ValueWithUnit[CORE_COUNT];

        for (int i = 0; i < CORE_COUNT; i++) {
            values[i] = new FrequencyValue(snapshot.cores[i].minFreq * 1000);
        }

        return values;
    }

    // --------------------------------------------------------------------------------------------
    // Updating and Collecting Data
    // --------------------------------------------------------------------------------------------

    @Override
    public <T extends MonitorSnapshot> T createSnapshot() {
        // A copy built from copies of each core and of the loads array, so later collect() calls
        // do not change what callers hold.
        return snapshot.copy();
    }

    @Override
    public boolean collect() {
        // Mark all the cores as online at first.
        // Then try to mark them offline if found in /sys/devices/system/cpu/offline
        markAllCoresOnline();
        // Order matters: resetting every core to online first drops offline flags from the last
        // collect; limits come before current frequencies so the ratio has a maximum; offline
        // marking comes before current frequencies so offline cores are zeroed rather than read.
        // Usage is computed for every core whatever its online state.
        sampler.update(snapshot);
        updateFreqLimits();
        readOfflineCores();
        updateCurFreqs();
        readLoadAvg();

        // Always returns true; failing reads are handled inside each step.
        return true;
    }

    // Counts how many CPU cores there are known and then report it
    private static int detectCoreCount() {
        // Each source yields 0 when unreadable and the largest wins: 4 processors in cpuinfo, 4
        // from the runtime and a possible range of 0-7 give 8.
        int cpuInfoCount = countCpuInfoProcessors();
        int availableCount = Runtime.getRuntime().availableProcessors();
        int possibleCount = readPossibleCoreCount();

        return Math.max(Math.max(cpuInfoCount, availableCount), possibleCount);
    }

    // --------------------------------------------------------------------------------------------
    // CPU Usage
    // --------------------------------------------------------------------------------------------

    private static class CpuStatSampler {
        /**
         * Rows are cores and columns are the /proc/stat counters in file order; prevStats starts
         * all zero, so the first update measures usage since boot.
         */
        private long[][] prevStats;
        private long[][] curStats;
        private int fieldCount;

        CpuStatSampler() {
            fieldCount = readFieldCount();

            // Both arrays have CORE_COUNT rows of fieldCount counters.
            prevStats = new long[CORE_COUNT][fieldCount];
            curStats = new long[CORE_COUNT][fieldCount];
        }

        void update(CpuData data) {
            readStats();
            computeUsage(data);
        }

        private void computeUsage(CpuData data) {
            float overall = 0f;
            int coreCount = curStats.length;

            for (int i = 0; i < coreCount; i++) {
                long[] curStat = curStats[i];
                long[] prevStat = prevStats[i];

                // Counters 3 and 4 are idle and iowait; their sum is the idle part of the tick
                // delta.
                long diffIdle = idleTime(curStat) - idleTime(prevStat);
                long diffTotal = sumOf(curStat) - sumOf(prevStat);

                float usage;
                // A zero delta, as for a core whose row did not appear in /proc/stat this time so
                // its counters are unchanged, counts as 0 usage.
                if (diffTotal == 0L) {
                    usage = 0f;
                } else {
                    // With 400 total ticks and 100 idle, busy is 0.75, which gives 75 after scaling.
                    usage = (float) ((diffTotal - diffIdle) / (double) diffTotal);
                    usage = NumberUtils.clampFloat(usage * 100f, 0f, 100f);
                }

                overall += usage;

                data.cores[i].usage = usage;
            }

            // Divides by all CORE_COUNT rows, so a row with zero usage still lowers the average.
            data.overallUsage = overall / coreCount;

            // Move current values to the prev
            for (int i = 0; i < coreCount; i++) {
                // Copying after the usage pass makes the next call's delta span from this update
                // to the next.
                System.arraycopy(curStats[i], 0, prevStats[i], 0, fieldCount);
            }
        }

        /**
         * Sizes the counter rows from the first /proc/stat line, the aggregate cpu line, counting
         * the values after its label.
         */
        private int readFieldCount() {
            BufferedReader reader = openProcFile("/proc/stat");
            int count = 0;

            if (reader != null) {
                try {
                    String line;
                    if ((line = reader.readLine()) != null) {
                        String[] parts = StringSplitter.splitOnSpace(line);
                        count = parts.length - 1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeReader(reader);
                }
            }

            // At least 5 counters, so idleTime can index 3 and 4 even when the read failed and
            // count is 0.
            return Math.max(count, 5);
        }

        private static long idleTime(long[] stat) {
            return stat[3] + stat[4];
        }

        private static long sumOf(long[] stat) {
            long sum = 0;

            for (long e : stat) {
                sum += e;
            }

            return sum;
        }

        private void readStats() {
            BufferedReader reader = openProcFile("/proc/stat");

            if (reader != null) {
                try {
                    String line;

                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("cpu")) {
                            String[] parts = StringSplitter.splitOnSpace(line);

                            // Get the core index from the first part
                            String part = parts[0];
                            // Per-core lines such as cpu3 have a number after cpu, and lines not
                            // starting with cpu, like intr, never get here.
                            if (part.length() > 3) { // skip first line, that's cpu time summary for whole system
                                int index = Integer.parseInt(part.substring(3));
                                // Counters beyond fieldCount are dropped; if a row has fewer, the
                                // rest of its slots keep their previous values.
                                int count = (parts.length - 1) > fieldCount ? fieldCount : (parts.length - 1);

                                for (int i = 0; i < count; i++) {
                                    curStats[index][i] = Long.parseLong(parts[i + 1]);
                                }
                            }
                        }
                    }
                } catch (IOException ignore) {
                } finally {
                    IoUtils.closeReader(reader);
                }
            }
        }
    }
}
