/*
 * Checks what the manifest's application class sets up when it is created: app-only process mode
 * and the internal storage path. It then calls onCreate again with process lists from the shadowed
 * ActivityManager to show that the mode follows which processes are visible.
 */
package com.dp.sysmonitor.app.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.dp.sysmonitor.app.SimpleSystemMonitor;
import com.dp.sysmonitor.app.filemanager.StoragePaths;
import com.dp.sysmonitor.app.monitors.active_processes.ActiveProcessesMonitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleSystemMonitorTest {

    private static ActivityManager.RunningAppProcessInfo process(String name) {
        // Only the name differs between entries; the pid and the package list are fixed.
        return new ActivityManager.RunningAppProcessInfo(name, 1, new String[0]);
    }

    @Test
    public void manifestApplicationSetsAppOnlyModeAndInternalPath() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SimpleSystemMonitor);
        // only the app's own processes are visible here
        assertTrue(ActiveProcessesMonitor.isAppOnlyMode());
        assertTrue(StoragePaths.getInternalPath(), StoragePaths.getInternalPath().startsWith("/storage/emulated/"));

        // a foreign process in the list turns app-only mode off on the next start
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        list.add(process(app.getPackageName()));
        // A ":remote" process of the app's own package still counts as the app's own, so the mode
        // stays on.
        list.add(process(app.getPackageName() + ":remote"));
        shadowOf(am).setProcesses(list);
        // onCreate is called again by hand so the check runs against the new process list.
        app.onCreate();
        assertTrue(ActiveProcessesMonitor.isAppOnlyMode());
        // One process from another package is enough to turn app-only mode off.
        list.add(process("com.android.systemui"));
        shadowOf(am).setProcesses(list);
        app.onCreate();
        assertFalse(ActiveProcessesMonitor.isAppOnlyMode());
    }
}
