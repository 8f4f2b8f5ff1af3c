package com.dp.sysmonitor.app.monitors.cpu;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.valuewithunit.FrequencyValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

import java.text.DecimalFormat;

/**
 * One row of time-in-state data. A frequency of 0 marks deep sleep. timeMs and percent stay -1
 * until set.
 */
public class CpuTimeEntry extends MonitorSnapshot {
    /**
     * "#00" pads to at least two digits: 5 gives "05", 123 gives "123".
     */
    private static DecimalFormat TIME_FORMAT = new DecimalFormat("#00");

    // Time spent on the entry
    long timeMs = -1;

    // Percent of the time spent on the entry (i.e. sleep or a certain level of frequency)
    float percent = -1;

    // Frequency of the entry, 0 for sleep
    ValueWithUnit freqValue = new FrequencyValue();

    // Label of the entry as a readable string
    private String label = "N/A";

    // Hide constructor
    CpuTimeEntry() {
    }

    @Override @SuppressWarnings("unchecked")
    public <T extends MonitorSnapshot> T copy() {
        CpuTimeEntry entry = new CpuTimeEntry();
        entry.timeMs = timeMs;
        entry.percent = percent;
        entry.freqValue = freqValue.copy();
        entry.label = label;
        return (T) entry;
    }

    // --------------------------------------------------------------------------------------------
    // Setters and Getters
    // --------------------------------------------------------------------------------------------

    public String getLabel() {
        return label;
    }

    public ValueWithUnit getFreqValue() {
        return freqValue;
    }

    public float getPercent() {
        return percent;
    }

    public long getTimeMs() {
        return timeMs;
    }

    public void setTimeMs(long ms) {
        // The label is rebuilt on every set, so timeMs and label always match.
        this.timeMs = ms;

        // Get the last 2 digits of the seconds
        int seconds = (int) (ms / 1000) % 60;
        // Get the next 2 digits of the minutes
        int minutes = (int) ((ms / (1000 * 60)) % 60);
        // Get the hours
        int hours = (int) (ms / (1000 * 60 * 60));

        // If long enough, show hours, minutes, seconds
        // If near enough, show minutes and seconds
        // If very short time, just show the seconds
        if (hours > 0) {
            // 3,725,000 ms is 1 h 2 min 5 s, giving "01:02:05s". Hours are not capped at 24.
            label = TIME_FORMAT.format(hours) + ":" + TIME_FORMAT.format(minutes) + ":" + TIME_FORMAT.format(seconds) + "s";
        } else if (minutes > 0) {
            label = TIME_FORMAT.format(minutes) + ":" + TIME_FORMAT.format(seconds) + "s";
        } else {
            label = TIME_FORMAT.format(seconds) + "s";
        }
    }
}
