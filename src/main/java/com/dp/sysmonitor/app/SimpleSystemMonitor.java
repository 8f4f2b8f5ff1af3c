/*
 * Application entry point that, on each process start, sets the active-processes monitor's
 * app-only mode and the internal storage path before any activity runs.
 */
package com.dp.sysmonitor.app;

import android.app.Application;

import com.dp.sysmonitor.app.filemanager.StoragePaths;
import com.dp.sysmonitor.app.monitors.active_processes.ActiveProcessesMonitor;

public class SimpleSystemMonitor extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ActiveProcessesMonitor.updateAppOnlyMode(this);
        StoragePaths.initInternalPath(this);

    }

}
