/*
 * Samples GPU busy ticks and clock frequencies from files under /sys/class/kgsl/kgsl-3d0 into a
 * shared GpuData. Availability is decided once per process in the static initializer: first by
 * opening the gpubusy file directly, otherwise through a root shell if a test cat succeeds, and
 * that second path switches every later read to the root shell. collect reads the busy ratio, then
 * the current and maximum frequencies, then derives the frequency ratio. createSnapshot hands out
 * a copy of the data.
 */
package com.dp.sysmonitor.app.gpu2;

import android.content.Context;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.shell.ShellManager;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.IoUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.StringSplitter;

import java.io.BufferedReader;
import java.io.IOException;

public class GpuMonitor extends AbstractMonitor {
    private static boolean gpuAvailable;
    private static boolean useRootAccess;

    private GpuData data;

    static {
        // checkAvailability also sets useRootAccess, so it must run before any openReader call.
        gpuAvailable = checkAvailability();
    }

    public GpuMonitor(Context context, int monitorId) {
        super(context, monitorId);
        this.data = new GpuData();
    }

    private BufferedReader openReader(String path) {
        return useRootAccess ?
                IoUtils.catShellReader(ShellManager.getRootSession(), path) :
                IoUtils.openPathReader(path);
    }

    public static boolean isAvailable() {
        return gpuAvailable;
    }

    private static boolean checkAvailability() {
        BufferedReader reader = IoUtils.openPathReader("/sys/class/kgsl/kgsl-3d0/gpubusy");
        if (reader != null) {
            IoUtils.closeReader(reader);
            return true;
        }

        // The root shell is tried only after the direct open fails, and only on a rooted device.
        if (AndroidUtils.isRooted() && canRunRootCommand()) {
            useRootAccess = true;
            return true;
        }

        return false;
    }

    private static boolean canRunRootCommand() {
        try {
            return ShellManager.getRootSession()
                    .run("cat /sys/class/kgsl/kgsl-3d0/gpubusy")
                    .isSuccess();
        } catch (Exception e) {
            // Any failure while starting or running the root command counts as unavailable.
            return false;
        }
    }

    private void readCurrentFrequency() {
        // -1 marks an unreadable or empty file and is stored as the current frequency.
        long frequency = -1L;
        BufferedReader reader = openReader("/sys/class/kgsl/kgsl-3d0/gpuclk");
        if (reader != null) {
            try {
                String line = reader.readLine();
                if (line != null)
                    frequency = Long.parseLong(line.trim());
            } catch (IOException e) {
                // empty
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        data.currentFrequency.setValue(frequency);
    }

    private void readMaxFrequency() {
        long frequency = -1L;
        BufferedReader reader = openReader("/sys/class/kgsl/kgsl-3d0/max_gpuclk");
        if (reader != null) {
            try {
                String line = reader.readLine();
                if (line != null)
                    frequency = Long.parseLong(line.trim());
            } catch (IOException e) {
                // empty
            } finally {
                IoUtils.closeReader(reader);
            }
        }

        // Only a larger reading replaces the stored maximum, so a failed read (-1) leaves an
        // earlier good value in place and the maximum never decreases.
        double newFrequency = frequency;
        if (newFrequency > data.maxFrequency.getOriginalValue())
            data.maxFrequency.setValue(newFrequency);
    }

    /**
     * The file holds two numbers, busy ticks then total ticks, e.g. "250 1000" gives 0.25. A null
     * reader leaves the previous ratio unchanged.
     */
    private void readBusyRatio() {
        BufferedReader reader = openReader("/sys/class/kgsl/kgsl-3d0/gpubusy");
        if (reader == null)
            return;

        try {
            String line = reader.readLine();
            if (line == null) {
                data.busyRatio = 0f;
                return;
            }

            long busyTicks;
            long totalTicks;
            String[] parts = StringSplitter.splitOnSpace(line);
            try {
                busyTicks = Long.parseLong(parts[0]);
                totalTicks = Long.parseLong(parts[1]);
            } catch (NumberFormatException e) {
                busyTicks = 0L;
                totalTicks = 0L;
            }

            // A zero total, including the parse-failure case, is stored as 0 instead of dividing 0
            // by 0, which would give NaN.
            if (totalTicks == 0L) {
                data.busyRatio = 0f;
            } else {
                data.busyRatio = NumberUtils.clampDouble((double) busyTicks / totalTicks,
                        0f, 1f);
            }
        } catch (IOException e) {
            data.busyRatio = 0f;
        } finally {
            IoUtils.closeReader(reader);
        }
    }

    @Override
    public <T extends MonitorSnapshot> T createSnapshot() {
        return data.copy();
    }

    @Override
    public void initialize() {
        // Primes the stored maximum before the first collect.
        readMaxFrequency();
    }

    @Override
    protected boolean collect() {
        readBusyRatio();
        readCurrentFrequency();
        readMaxFrequency();

        // A maximum that is zero or below, meaning it was never read successfully, gives a ratio
        // of 0. Otherwise the ratio is current over maximum, e.g. 300000000 over 600000000 gives
        // 0.5.
        if (data.maxFrequency.getOriginalValue() > 0d) {
            data.freqRatio = data.currentFrequency.getOriginalValue() /
                    data.maxFrequency.getOriginalValue();
        } else {
            data.freqRatio = 0d;
        }

        return true;
    }

    @Override
    public String getName() {
        return "GPU Monitor";
    }

    @Override
    public void release() {}
}
