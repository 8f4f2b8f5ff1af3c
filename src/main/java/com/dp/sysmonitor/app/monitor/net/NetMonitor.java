package com.dp.sysmonitor.app.monitor.net;

import android.content.Context;
import android.net.TrafficStats;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.IoUtils;
import com.dp.sysmonitor.app.util.service.StringSplitter;
import com.dp.sysmonitor.app.util.shell.ShellManager;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * This class monitors the total network traffic of the device and computes the transfer speeds
 * and peak speeds from it. The totals are read from {@link TrafficStats} if available, otherwise
 * from the {@code xt_qtaguid} statistics files, using a root shell if needed.
 */
public class NetMonitor extends AbstractMonitor {

    private static boolean needsRoot;
    private static boolean usesTrafficStats;

    private static boolean hasIfaceStatAll;

    private static boolean available;

    private long lastTxBytes;
    private long lastRxBytes;

    private NetRecord snapshot;

    private long totalTx;
    private long totalRx;

    // Number of samples taken
    private int sampleCount;

    static {
        // TrafficStats returns -1 (UNSUPPORTED) when the counters are missing. Both directions
        // must be supported for it to be used.
        usesTrafficStats = TrafficStats.getTotalRxBytes() != -1 &&
                TrafficStats.getTotalTxBytes() != -1;
    }

    static {
        hasIfaceStatAll = AndroidUtils.fileExists("/proc/net/xt_qtaguid/iface_stat_all");
    }

    static {
        // Static initializers run in textual order, so this block and the next rely on
        // usesTrafficStats and hasIfaceStatAll already being set.
        available = usesTrafficStats || hasIfaceStatAll ||
                AndroidUtils.fileExists("/proc/net/xt_qtaguid/iface_stat_fmt") ||
                AndroidUtils.isRooted();
    }

    static {
        // True only when root is the sole reason that available is true, that is, when none of
        // TrafficStats, iface_stat_all or iface_stat_fmt can be used directly.
        needsRoot = available && !hasIfaceStatAll &&
                !AndroidUtils.fileExists("/proc/net/xt_qtaguid/iface_stat_fmt") && !usesTrafficStats;
    }

    {
        lastTxBytes = 0;
        lastRxBytes = 0;
    }

    {
        snapshot = new NetRecord();
    }

    {
        totalTx = 0;
        totalRx = 0;
    }

    {
        sampleCount = 0;
    }

    /**
     * This sets the {@code Context} and {@code ID} fields.
     *
     * @param context   The {@code Context} used to retrieve system information.
     * @param monitorId The identifier of this monitor.
     */
    public NetMonitor(Context context, int monitorId) {
        super(context, monitorId);
    }

    /**
     * Callers treat a null reader by leaving the totals unchanged.
     */
    private BufferedReader openStatsFile(String path) {
        if (needsRoot) {
            return IoUtils.catShellReader(ShellManager.getRootSession(), path);
        }
        return IoUtils.openPathReader(path);
    }

    /**
     * {@code return}s whether the network traffic can be read on this device.
     *
     * @return {@code true} if the traffic can be read, {@code false} otherwise.
     */
    public static boolean isAvailable() {
        return available;
    }

    private void updateSpeeds() {
        long currentTx = totalTx;
        long currentRx = totalRx;

        // Treats getUpdateInterval() as milliseconds. Example: with a 1000 ms interval, a delta of
        // 2,000,000 bytes gives 2,000,000 bytes/s; at 500 ms the same delta gives 4,000,000.
        double sampling = getUpdateInterval() / 1000.0f;
        snapshot.txSpeed.setValue((currentTx - lastTxBytes) / sampling);
        snapshot.rxSpeed.setValue((currentRx - lastRxBytes) / sampling);
        // Peaks are left alone for the first three samples, including the two taken by
        // initialize(), so start-up deltas measured from a zero baseline never set them.
        if (sampleCount > 2) {
            double prevTx = snapshot.peakTxSpeed.getOriginalValue();
            if (prevTx < (currentTx - lastTxBytes) / sampling) {
                snapshot.peakTxSpeed.setValue((currentTx - lastTxBytes) / sampling);
            }
            double prevRx = snapshot.peakRxSpeed.getOriginalValue();
            if (prevRx < (currentRx - lastRxBytes) / sampling) {
                snapshot.peakRxSpeed.setValue((currentRx - lastRxBytes) / sampling);
            }
        }
        // Baseline for the next delta. While lastTxBytes is still 0, the first sample's speed
        // equals the whole total.
        lastTxBytes = currentTx;
        lastRxBytes = currentRx;
        sampleCount++;
        snapshot.totalTx.setValue(totalTx);
        snapshot.totalRx.setValue(totalRx);
    }

    /**
     * Read stats from {@code /proc/net/xt_qtaguid/iface_stat_all}, summing the received and
     * sent bytes of all the interfaces listed in it.
     */
    private void readQtaguidStats() {
        BufferedReader br = openStatsFile(
                "/proc/net/xt_qtaguid/iface_stat_all");

        if (br != null) {
            long received = 0;
            long sent = 0;
            String fileLine = null;
            try {
                // Read the statistics one line at a time
                while ((fileLine = br.readLine()) != null) {
                    String[] tokens = StringSplitter.splitOnSpace(fileLine);
                    // Columns 6 and 8 of every line are summed as received and sent bytes.
                    received += Long.parseLong(tokens[6]);
                    sent += Long.parseLong(tokens[8]);
                }
                // Totals are assigned only after the whole file is read. An IOException therefore
                // leaves the previous totals in place instead of a partial sum.
                totalRx = received;
                totalTx = sent;
            } catch (IOException e) {
                // Do nothing here
            } finally {
                IoUtils.closeReader(br);
            }
        }
    }

    /**
     * Read stats from {@code /proc/net/xt_qtaguid/iface_stat_fmt}.
     * If {@code /proc/net/xt_qtaguid/iface_stat_all} does not exist,
     * {@code /proc/net/xt_qtaguid/iface_stat_fmt} is used instead.
     */
    private void readFmtStats() {
        BufferedReader br = openStatsFile(
                "/proc/net/xt_qtaguid/iface_stat_fmt");

        if (br != null) {
            long received = 0;
            long sent = 0;
            String fileLine = null;
            try {
                br.readLine(); // Skip first line.
                while ((fileLine = br.readLine()) != null) {
                    String[] tokens = StringSplitter.splitOnSpace(fileLine);
                    // Columns 1 and 3 of each line after the header are summed as received and
                    // sent bytes.
                    received += Long.parseLong(tokens[1]);
                    sent += Long.parseLong(tokens[3]);
                }
                totalRx = received;
                totalTx = sent;
            } catch (IOException e) {
                // Do nothing here
            } finally {
                IoUtils.closeReader(br);
            }
        }
    }

    private void readTotals() {
        // Sources are tried in this order: TrafficStats, then iface_stat_all, then iface_stat_fmt.
        if (usesTrafficStats) {
            totalRx = TrafficStats.getTotalRxBytes();
            totalTx = TrafficStats.getTotalTxBytes();
        } else {
            if (hasIfaceStatAll) {
                readQtaguidStats();
            } else {
                readFmtStats();
            }
        }
    }

    /**
     * Reads the current traffic totals and updates the speeds and totals of the snapshot.
     *
     * @return Always {@code true}.
     */
    @Override
    public boolean collect() {
        readTotals();
        updateSpeeds();
        return true;
    }

    @Override
    public <T extends MonitorSnapshot> T createSnapshot() {
        // Returns a new NetRecord built from snapshot rather than snapshot itself, which this
        // monitor keeps updating.
        return snapshot.copy();
    }

    @Override
    public void release() {
        // Only the sample count is reset. Peaks then wait three more samples, while lastTxBytes
        // and lastRxBytes keep their baseline.
        sampleCount = 0;
    }

    @Override
    public void initialize() {
        // The first call seeds lastTxBytes and lastRxBytes. The second call yields the first real
        // speeds measured from that baseline.
        collect(); // обнуление
        collect(); // отсчёт
    }

    /**
     * {@code return}s the name of the monitor.
     *
     * @return The name of the monitor.
     */
    @Override
    public String getName() {
        return "Net Monitor";
    }
}
