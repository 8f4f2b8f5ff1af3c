/*
 * Holds one GPU reading: the busy fraction, the current frequency as a fraction of the maximum,
 * and both frequencies as value-with-unit objects. GpuMonitor writes the fields directly, and
 * copy() creates a new instance through the private constructor, calling copy() on both
 * frequencies.
 */
package com.dp.sysmonitor.app.gpu2;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.valuewithunit.FrequencyValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

public class GpuData extends MonitorSnapshot {
    double busyRatio;
    double freqRatio;

    ValueWithUnit currentFrequency;
    ValueWithUnit maxFrequency;

    private GpuData(GpuData other) {
        super(other);
        busyRatio = other.busyRatio;
        freqRatio = other.freqRatio;
        currentFrequency = other.currentFrequency.copy();
        maxFrequency = other.maxFrequency.copy();
    }

    GpuData() {
        busyRatio = 0f;
        freqRatio = 0f;
        currentFrequency = new FrequencyValue();
        maxFrequency = new FrequencyValue();
    }

    @Override @SuppressWarnings("unchecked")
    public <T extends MonitorSnapshot> T copy() {
        return (T)new GpuData(this);
    }

    public ValueWithUnit getCurrentFrequency() {
        return currentFrequency;
    }

    public double getFreqRatio() {
        return freqRatio;
    }

    public ValueWithUnit getMaxFrequency() {
        return maxFrequency;
    }

    /**
     * Scales busy time by clock share, e.g. busy 0.5 while running at 0.6 of the maximum frequency
     * gives 0.3.
     */
    public double getEffectiveLoad() {
        return freqRatio * busyRatio;
    }

    public double getBusyRatio() {
        return busyRatio;
    }
}
