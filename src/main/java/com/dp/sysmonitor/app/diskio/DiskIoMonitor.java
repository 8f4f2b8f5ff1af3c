/*
 * Samples /proc/diskstats to derive busy ratios and transfer speeds for one primary and at most
 * one secondary block device. A static initializer decides once per process whether to read the
 * file through a root shell, then picks device names from a first listing. Each updateStats call
 * re-reads the file, finds those devices' lines, diffs their cumulative counters against the
 * previous values held in DiskCounters, and writes the results into the shared DiskIoData that
 * createSnapshot copies. initialize runs two passes so that the first collected speeds are
 * differences between readings rather than raw cumulative counts.
 */
package com.dp.sysmonitor.app.diskio;

import android.content.Context;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.shell.ShellManager;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.IoUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.StringSplitter;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class DiskIoMonitor extends AbstractMonitor {
    /**
     * Empty when no listed name was found; an empty name matches no device line, so the primary
     * values then stay at their initial zeros.
     */
    private static final String primaryDevice;
    private static final String secondaryDevice;
    private static final String[] PRIMARY_DEVICE_NAMES = {"mmcblk0", "sda"};
    private static final String[] SECONDARY_DEVICE_NAMES = {"mmcblk1"};
    private static boolean useRootAccess;
    private static boolean hasSecondaryDevice;

    private DiskIoData data;
    private DiskCounters primaryCounters = new DiskCounters();
    private DiskCounters secondaryCounters;

    static {
        // A root shell is used only when the file is not visible to the app and the device is
        // rooted; otherwise a plain reader is opened, which may come back null.
        useRootAccess = !AndroidUtils.fileExists("/proc/diskstats") &&
                AndroidUtils.isRooted();

        Set<String> devices = readDeviceNames();
        primaryDevice = findFirstDevice(devices, PRIMARY_DEVICE_NAMES);
        secondaryDevice = findFirstDevice(devices, SECONDARY_DEVICE_NAMES);
        // findFirstDevice returns an empty string when nothing matches, so emptiness is the "no
        // secondary device" signal.
        hasSecondaryDevice = !secondaryDevice.isEmpty();
    }

    public static boolean hasSecondaryDevice() {
        return hasSecondaryDevice;
    }

    public DiskIoMonitor(Context context, int updateInterval) {
        super(context, updateInterval);

        // Allocated only when a secondary device exists; updateStats touches it only under the
        // same flag.
        if (hasSecondaryDevice)
            secondaryCounters = new DiskCounters();

        data = new DiskIoData();
    }

    /**
     * Keeps the previous raw cumulative values for one device between updates, plus the last
     * computed busy rates, which survive calls that do not refresh them.
     */
    private static class DiskCounters {
        private float readRate = 0;
        private float writeRate = 0;
        private long lastReadMillis = 0;
        private long lastWriteMillis = 0;
        private long lastSectorsRead = 0;
        private long lastSectorsWritten = 0;
    }

    /**
     * The array order sets priority: if both mmcblk0 and sda are listed, mmcblk0 becomes the
     * primary device.
     */
    private static String findFirstDevice(Set<String> devices, String[] names) {
        for (String name : names) {
            if (devices.contains(name))
                return name;
        }

        return "";
    }

    private static BufferedReader openDiskStats() {
        return useRootAccess ?
                IoUtils.catShellReader(ShellManager.getRootSession(), "/proc/diskstats") :
                IoUtils.openPathReader("/proc/diskstats");
    }

    /**
     * Collects the third whitespace-separated field (the device name) of every line. A null reader
     * yields an empty set, which leaves both device names empty.
     */
    private static Set<String> readDeviceNames() {
        Set<String> devices = new HashSet<>();
        BufferedReader reader = openDiskStats();
        if (reader == null)
            return devices;

        try {
            String line;
            String[] parsed;
            while ((line = reader.readLine()) != null) {
                parsed = StringSplitter.splitOnSpace(line);
                devices.add(parsed[2]);
            }
        } catch (IOException e) {
            // Keep the names read so far
        } finally {
            IoUtils.closeReader(reader);
        }

        return devices;
    }

    // Updates the read/write busy rates as well as read/write speed (Bytes/sec)
    private static void updateCounters(String[] elements, DiskCounters c,
                                       SizeValue o_readSpeed, SizeValue o_writeSpeed,
                                       float intervalSeconds, float updateInterval) {
        long sectorsRead;
        long sectorsWritten;
        long bytesRead;
        long bytesWritten;

        try {
            // Fields 6 and 10 are cumulative milliseconds; the difference from the last reading
            // divided by updateInterval gives the busy fraction, e.g. a delta of 300 with
            // updateInterval 1000 gives 0.3.
            long readMillis = Long.parseLong(elements[6]);
            c.readRate = ((float)(readMillis - c.lastReadMillis)) / updateInterval;
            c.lastReadMillis = readMillis;
        } catch (NumberFormatException e) {
            // A parse failure resets the baseline to zero, so the next good value is measured
            // against zero.
            c.readRate = 0f;
            c.lastReadMillis = 0;
        }

        try {
            long writeMillis = Long.parseLong(elements[10]);
            c.writeRate = ((float)(writeMillis - c.lastWriteMillis)) / updateInterval;
            c.lastWriteMillis = writeMillis;
        } catch (NumberFormatException e) {
            c.writeRate = 0f;
            c.lastWriteMillis = 0;
        }

        try {
            sectorsRead = Long.parseLong(elements[5]);
            // Diskstats sector counts use 512-byte units: 2048 more sectors than last time is
            // 1,048,576 bytes, and over 2 seconds that is 524,288 bytes per second.
            bytesRead = (sectorsRead - c.lastSectorsRead) * 512L;
            c.lastSectorsRead = sectorsRead;
        } catch (NumberFormatException e) {
            bytesRead = 0L;
            c.lastSectorsRead = 0L;
        }
        // This is float division, so an intervalSeconds of zero would give Infinity, or NaN when
        // no bytes moved, instead of throwing.
        o_readSpeed.setValue(bytesRead / intervalSeconds);

        try {
            sectorsWritten = Long.parseLong(elements[9]);
            bytesWritten = (sectorsWritten - c.lastSectorsWritten) * 512L;
            c.lastSectorsWritten = sectorsWritten;
        } catch (NumberFormatException e) {
            bytesWritten = 0L;
            c.lastSectorsWritten = 0L;
        }
        o_writeSpeed.setValue(bytesWritten / intervalSeconds);
    }

    private void updateStats() {
        // Grab the values from /proc/diskstats
        BufferedReader reader = openDiskStats();
        if (reader != null) {
            try {
                final float intervalSeconds = getIntervalSeconds();
                final float updateInterval = getUpdateInterval();
                // Lines are skipped until the primary device is found, and only later lines are
                // searched for the secondary, so a secondary line that comes before the primary
                // line is never read.
                boolean primaryRead = false;
                String line;
                String[] parsed;

                while ((line = reader.readLine()) != null) {
                    parsed = StringSplitter.splitOnSpace(line);

                    if (!primaryRead) {
                        if (parsed[2].equals(primaryDevice)) {
                            // 0: major, 1: minor, 2: name, 3: reads completed, 4: reads merged,
                            // 5: sectors read, 6: ms spent reading,
                            // 7: writes completed, 8: writes merged, 9: sectors written,
                            // 10: ms spent writing, 11: requests in queue, 12: ms spent on I/O
                            updateCounters(parsed, primaryCounters, data.readSpeed, data.writeSpeed,
                                    intervalSeconds, updateInterval);
                            primaryRead = true;
                        }
                        continue;
                    }

                    // Once the primary line has been handled, there is nothing further to look for
                    // without a secondary device.
                    if (!hasSecondaryDevice)
                        break;

                    if (parsed[2].equals(secondaryDevice)) {
                        updateCounters(parsed, secondaryCounters, data.secondaryReadSpeed,
                                data.secondaryWriteSpeed, intervalSeconds, updateInterval);
                        break;
                    }
                }
            } catch (IOException e) {
                // Do nothing
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        // This runs even when the file could not be opened, republishing the last rates. Clamping
        // caps ratios outside 0..1, e.g. a delta of 1500 over 1000 is stored as 1, and a negative
        // delta is stored as 0.
        data.readUtil = NumberUtils.clampFloat(primaryCounters.readRate, 0f, 1f);
        data.writeUtil = NumberUtils.clampFloat(primaryCounters.writeRate, 0f, 1f);

        if (hasSecondaryDevice) {
            data.secondaryReadUtil = NumberUtils.clampFloat(secondaryCounters.readRate, 0f, 1f);
            data.secondaryWriteUtil = NumberUtils.clampFloat(secondaryCounters.writeRate, 0f, 1f);
        }
    }

    @Override
    public <T extends MonitorSnapshot> T createSnapshot() {
        // Hands out a copy, so callers do not hold the object that the next collect() rewrites.
        return data.copy();
    }

    @Override
    public void release() {

    }

    @Override
    public void initialize() {
        // Need to do it twice because we need to have previous state to know the speed
        updateStats();
        // The first pass diffs against zero baselines, so its speeds are full cumulative counts;
        // the second pass overwrites them with real differences.
        updateStats();
    }

    @Override
    protected boolean collect() {
        updateStats();
        // Reports success even when the file could not be read; the previous values stay in place.
        return true;
    }

    @Override
    public String getName() {
        return "Disk I/O Monitor";
    }
}
