/*
 * Gives tests a controllable ActivityManager. A test records PSS per pid with setTotalPss, and
 * getProcessMemoryInfo then builds one MemoryInfo per requested pid from that static map.
 * killBackgroundProcesses appends to a static list, and killedPackages hands out a copy of it.
 * Both collections are static and shared by every instance, and all access goes through the class
 * lock. clearTotalPss empties the PSS map, but nothing here empties the kill list.
 */
package com.dp.sysmonitor.app.procs;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's ActivityManager shadow, plus what a device answers to getProcessMemoryInfo (the
 * stock shadow answers null): one MemoryInfo per pid, zero for a pid given no PSS. It also keeps
 * every package killBackgroundProcesses was given (the stock shadow keeps the last). Registered
 * for all tests in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemoryActivityManager extends ShadowActivityManager {
    /**
     * Kilobytes of PSS keyed by pid; a later setTotalPss for the same pid replaces the earlier
     * value.
     */
    private static final Map<Integer, Integer> pssKbByPid = new HashMap<>();
    private static final List<String> killed = new ArrayList<>();

    public static synchronized void setTotalPss(int pid, int kb) {
        pssKbByPid.put(pid, kb);
    }

    public static synchronized void clearTotalPss() {
        pssKbByPid.clear();
    }

    public static synchronized List<String> killedPackages() {
        // Returns a copy so the caller can read it while further kills are recorded under the
        // lock.
        return new ArrayList<>(killed);
    }

    @Implementation
    protected void killBackgroundProcesses(String packageName) {
        synchronized (ShadowProcessMemoryActivityManager.class) {
            killed.add(packageName);
        }
        // The stock shadow still gets the call, so its own record of the last package keeps
        // working.
        super.killBackgroundProcesses(packageName);
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        synchronized (ShadowProcessMemoryActivityManager.class) {
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                Integer kb = pssKbByPid.get(pids[i]);
                // No other field of the fresh MemoryInfo is set, so the pid's PSS rests on
                // otherPss alone. For example, after setTotalPss(42, 2048), pid 42 gets 2048 and
                // any pid never set gets 0.
                infos[i].otherPss = kb == null ? 0 : kb;
            }
        }
        return infos;
    }
}
