package com.dp.sysmonitor.app.monitors.cpu;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;

import java.text.DecimalFormat;

/**
 * One sample of CPU state. The live instance is overwritten in place and copies are handed out as
 * snapshots.
 */
public class CpuData extends MonitorSnapshot {
    // Cores
    CpuCore[] cores;
    // Average usage of all cores
    float overallUsage;

    // Load averages 1, 5, 15 = Average running threads over 1, 5, 15 minutes
    float[] loads;
    // Summary value of the load averages
    float peakLoad;

    CpuData() {
        int cpuCoreCount = CpuMonitor.getCoreCount();
        // Array length is fixed by the core count at construction. CpuMonitor indexes it with
        // values up to CORE_COUNT - 1.
        cores = new CpuCore[cpuCoreCount];

        for (int i = 0; i < cpuCoreCount; i++) {
            cores[i] = new CpuCore(i);
        }

        loads = new float[3];
        peakLoad = 0f;
        overallUsage = 0f;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends MonitorSnapshot> T copy() {
        return (T) new CpuData(this);
    }

    public String getFormattedFrequency() {
        int cpuCores = CpuMonitor.getCoreCount();
        double average = 0.0d;
        int online = 0;

        // Calculate the average frequency value for all the cores
        for (int i = 0; i < cpuCores; i++) {
            // Only online cores count toward the average. Frequencies are in Hz.
            CpuCore core = cores[i];
            if (core.isOnline()) {
                online++;
                average += core.getFreqValue().getOriginalValue();
            }
        }

        // Divide it by the number of active cpu cores; with none online the sum of 0 stays
        average /= Math.max(online, 1);

        // Convert the average value to a measurable value
        String unit;
        // Steps down by 1000 per unit: 1,800,000,000 Hz gives 1.8 GHz, and 950,000 Hz gives 950
        // KHz.
        if ((average / 1000d) >= 1d) {
            average /= 1000d;
            if ((average / 1000d) >= 1d) {
                average /= 1000d;
                if ((average / 1000d) >= 1d) {
                    average /= 1000d;
                    unit = "GHz";
                } else {
                    unit = "MHz";
                }
            } else {
                unit = "KHz";
            }
        } else {
            unit = "Hz";
        }

        // If the average is 0.0, it means values are not gathered yet
        if (average <= 0.0d) {
            // A zero or negative average means no frequency has been gathered yet.
            return "...";
        }

        // Construct the string with unit and value
        DecimalFormat format = new DecimalFormat("#.##");

        return format.format(average) + " " + unit;
    }

    // --------------------------------------------------------------------------------------------
    // Getters
    // --------------------------------------------------------------------------------------------

    public CpuCore[] getCores() {
        return cores;
    }

    public float[] getLoads() {
        return loads;
    }

    public float getPeakLoad() {
        return peakLoad;
    }

    public float getOverallUsage() {
        return overallUsage;
    }

    private CpuData(CpuData other) {
        super(other);

        // Initialization
        int cpuCoreCount = other.cores.length;
        // Deep copy, so the snapshot shares no core objects or arrays with the live data.
        cores = new CpuCore[cpuCoreCount];

        for (int i = 0; i < cpuCoreCount; i++) {
            cores[i] = other.cores[i].copy();
        }

        loads = new float[3];
        // Sized at 3 to match the 1, 5 and 15 minute loads.
        System.arraycopy(other.loads, 0, loads, 0, other.loads.length);
        peakLoad = other.peakLoad;
        overallUsage = other.overallUsage;
    }
}
