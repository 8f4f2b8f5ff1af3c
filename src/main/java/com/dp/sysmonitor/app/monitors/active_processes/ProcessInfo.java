/*
 * Holds one process's stats for a snapshot: ids, CPU and memory figures, network speeds and
 * totals, and its names. Package-private setters let the monitor code fill it in, and reset()
 * restores the defaults. copy() gives each copy its own size-value objects, while strings, which
 * cannot change, are shared.
 */
package com.dp.sysmonitor.app.monitors.active_processes;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.SubstringCounter;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

public class ProcessInfo extends MonitorSnapshot {
    private int pid;
    private int uid;
    private long sampleTime;
    private float cpuPercent;
    private float memoryMb;
    private boolean running;
    private SizeValue txSpeed;
    private SizeValue rxSpeed;
    private SizeValue totalTx;
    private SizeValue totalRx;
    private String label;
    private String owner;
    private String packageName;
    private String displayName;
    private String processSuffix;
    private String state;

    public ProcessInfo() {
        // The four size objects are created once and changed in place by the setters and by reset,
        // so they must exist before reset() runs.
        txSpeed = new SizeValue();
        rxSpeed = new SizeValue();
        totalTx = new SizeValue();
        totalRx = new SizeValue();
        reset();
    }

    void setTotalTx(double totalTx) {
        this.totalTx.setValue(totalTx);
    }

    void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public <T extends MonitorSnapshot> T copy() {
        // Unchecked cast: a caller's T that is not ProcessInfo or a supertype fails with
        // ClassCastException where the result is used.
        return (T) new ProcessInfo(this);
    }

    private ProcessInfo(ProcessInfo source) {
        this.pid = source.pid;
        this.uid = source.uid;
        this.cpuPercent = source.cpuPercent;
        this.memoryMb = source.memoryMb;
        this.running = source.running;
        this.sampleTime = source.sampleTime;
        this.owner = source.owner;
        this.packageName = source.packageName;
        this.displayName = source.displayName;
        this.label = source.label;
        this.processSuffix = source.processSuffix;
        this.state = source.state;
        // Size values are copied rather than shared because setters change them in place, which
        // would otherwise show through in copies already handed out.
        this.txSpeed = source.txSpeed.copy();
        this.rxSpeed = source.rxSpeed.copy();
        this.totalTx = source.totalTx.copy();
        this.totalRx = source.totalRx.copy();
    }

    public String getProcessSuffix() {
        return processSuffix;
    }

    public float getCpuPercent() {
        return cpuPercent;
    }

    public String getLabel() {
        return label;
    }

    public ValueWithUnit getRxSpeed() {
        return rxSpeed;
    }

    public ValueWithUnit getTxSpeed() {
        return txSpeed;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPid() {
        return pid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public float getMemoryMb() {
        return memoryMb;
    }

    public int getUid() {
        return uid;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * A uid and sampleTime of -1 mean not yet read; running starts true and state
     * starts as "n/a".
     */
    public void reset() {
        pid = 0;
        uid = -1;
        cpuPercent = 0f;
        memoryMb = 0f;
        running = true;
        sampleTime = -1;
        owner = "";
        packageName = "";
        displayName = "";
        label = "";
        processSuffix = "";
        state = "n/a";
        txSpeed.setValue(0d);
        rxSpeed.setValue(0d);
        totalTx.setValue(0d);
        totalRx.setValue(0d);

    }

    void setRunning(boolean running) {
        this.running = running;
    }

    void setOwner(String owner) {
        this.owner = owner;
    }

    void setCpuPercent(float cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setRxSpeed(double speed) {
        rxSpeed.setValue(speed);
    }

    void setTxSpeed(double speed) {
        txSpeed.setValue(speed);
    }

    // "package:suffix" names are split into the package and the process suffix
    void setProcessName(String procName) {
        // Only names with exactly one colon and no slash are split, e.g. "com.example:remote"
        // gives package "com.example" and suffix "remote". "a:b:c" or "/system/bin/x:y" stays
        // whole as the package name.
        if (
                SubstringCounter.countOccurrences(procName, ":") == 1 &&
                        !procName.contains("/")
        ) {
            int idx = procName.indexOf(":");
            packageName = procName.substring(0, idx);
            processSuffix = procName.substring(idx + 1);
        } else {
            // processSuffix is left unchanged here, which is "" after reset.
            packageName = procName;
        }
    }

    void setPid(int pid) {
        this.pid = pid;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setMemoryMb(float memoryMb) {
        this.memoryMb = memoryMb;
    }

    void setState(String state) {
        this.state = state;
    }

    void setSampleTime(long timeMs) {
        sampleTime = timeMs;
    }

    void setTotalRx(double totalRx) {
        this.totalRx.setValue(totalRx);
    }
}
