/*
 * Holds the ProcessInfo list for one collect. copy() builds a new list with each entry copied, so
 * the monitor can clear and refill its own list without changing copies already handed out.
 */
package com.dp.sysmonitor.app.monitors.active_processes;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;

import java.util.ArrayList;
import java.util.List;

public class ProcessSnapshot extends MonitorSnapshot {
    List<ProcessInfo> processes;

    ProcessSnapshot() {
        processes = new ArrayList<>();
    }

    @Override
    public <T extends MonitorSnapshot> T copy() {
        return (T) new ProcessSnapshot(this);
    }

    private ProcessSnapshot(ProcessSnapshot source) {
        super(source);
        processes = new ArrayList<>();
        int size = source.processes.size();
        for (int i = 0; i < size; i++)
            processes.add(source.processes.get(i).copy());
    }

    public List<ProcessInfo> getProcesses() {
        // Returns the live list, not a copy.
        return processes;
    }
}
