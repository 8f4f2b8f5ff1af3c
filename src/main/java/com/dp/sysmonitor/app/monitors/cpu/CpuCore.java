/*
 * Holds one core's per-sample state: usage percent, current frequency, online flag, frequency
 * limits in kHz and the ratio of current to maximum frequency. Its package-private fields are
 * written in place by the monitor in the same package, and copy() makes a separate duplicate for
 * snapshots.
 */
package com.dp.sysmonitor.app.monitors.cpu;

import com.dp.sysmonitor.app.util.valuewithunit.FrequencyValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

public class CpuCore {
    final int index;

    float usage;
    ValueWithUnit freqValue;

    boolean online;
    long minFreq;
    long maxFreq;
    float freqRatio;

    CpuCore(int index) {
        this.index = index;

        usage = 0.0f;
        freqValue = new FrequencyValue();
        // -1 marks a frequency not read yet; it is replaced once a current frequency is read, or
        // with 0 when the core is offline.
        freqValue.setValue(-1.0d);

        online = false;
        freqRatio = 0.0f;

        minFreq = 0;
        maxFreq = 0;
    }

    // --------------------------------------------------------------------------------------------
    // Utilities
    // --------------------------------------------------------------------------------------------

    public CpuCore copy() {
        return new CpuCore(this);
    }

    // --------------------------------------------------------------------------------------------
    // Getters
    // --------------------------------------------------------------------------------------------

    public ValueWithUnit getFreqValue() {
        return freqValue;
    }

    public float getFreqRatio() {
        return freqRatio;
    }

    public float getUsageIfOnline() {
        // usage keeps its last computed value when a core goes offline; this getter reports 0
        // instead.
        return online ? usage : 0.0f;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public String toString() {
        return index + "|" + usage + "|" + online + "|" + minFreq + "|" + maxFreq + "|" + freqRatio + "|" + freqValue.getOriginalValue();
    }

    private CpuCore(CpuCore other) {
        index = other.index;
        usage = other.usage;
        // The one object field goes through its own copy() rather than sharing the reference,
        // while the primitives copy by assignment.
        freqValue = other.freqValue.copy();
        online = other.online;
        freqRatio = other.freqRatio;
        minFreq = other.minFreq;
        maxFreq = other.maxFreq;
    }
}
