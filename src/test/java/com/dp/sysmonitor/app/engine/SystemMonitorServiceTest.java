/*
 * Starts SystemMonitorService from the intent that startForegroundService recorded, using
 * Robolectric's service controller. It checks the service's notification, what job 1's monitors
 * collect from sysfs and /proc, and what destroy tears down. The monitors run on real threads, so
 * the tests poll with waitForHistory instead of advancing a clock, and they read results by
 * monitor id through latest. stopService destroys the service only when the test has not already
 * done so.
 */
package com.dp.sysmonitor.app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.diskio.DiskIoData;
import com.dp.sysmonitor.app.gpu2.GpuData;
import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.battery.BatteryData;
import com.dp.sysmonitor.app.monitor.group.MonitorJob;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitor.ram.RamSnapshot;
import com.dp.sysmonitor.app.monitor.thermal.ThermalSnapshot;
import com.dp.sysmonitor.app.monitors.cpu.CpuData;
import com.dp.sysmonitor.app.services.floating_mode.CPUFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.ThermalZoneFloatingModeService;
import com.dp.sysmonitor.app.services.system_monitor.SystemMonitorService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The monitoring service as MainActivity starts it. The sysfs values come from stubs/device/
 * (run the tests through stubs/device/run.sh); /proc is this machine's.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemMonitorServiceTest {
    // job 1 monitor ids: CPU, GPU, RAM, disk, thermal, battery
    private static final int[] OVERVIEW_IDS = {0, 1, 2, 4, 6, 7};

    private Application app;
    private ServiceController<SystemMonitorService> controller;
    private SystemMonitorService service;
    private MonitorJob job;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes the 100 ms interval synchronously, before the service is created and
        // reads it. The short interval makes several snapshots arrive quickly.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_overview_update_interval", "100").commit();
        app.startForegroundService(new Intent(app, SystemMonitorService.class));
        // This is the intent recorded by startForegroundService. Building the service from it
        // gives the service the same component and extras.
        Intent started = shadowOf(app).getNextStartedService();
        // Runs create and then startCommand with flags 0 and startId 1, in the order the system
        // would.
        controller = Robolectric.buildService(SystemMonitorService.class, started).create().startCommand(0, 1);
        service = controller.get();
        job = service.getMonitorManager().getJob(1);
    }

    @After
    public void stopService() {
        // getMonitorManager returns null after destroy, as the second test asserts, so this avoids
        // destroying the service twice.
        if (service.getMonitorManager() != null) controller.destroy();
    }

    private int historySize(int id) {
        return job.getMonitor(id).getAllSnapshots().size();
    }

    /**
     * Checks every 50 ms whether each overview monitor holds at least min snapshots. It returns
     * false once timeoutMs has passed, so 10000 ms allows about 200 checks.
     */
    private boolean waitForHistory(int min, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            boolean all = true;
            for (int id : OVERVIEW_IDS) all &= historySize(id) >= min;
            if (all) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private <T extends MonitorSnapshot> T latest(int id) {
        List<MonitorSnapshot> all = job.getMonitor(id).getAllSnapshots();
        // The cast is unchecked, so the caller's declared type must match the id (for example 0
        // with CpuData) or the assignment throws ClassCastException. An empty history throws, so
        // callers wait for history first.
        return (T) all.get(all.size() - 1);
    }

    private static long memTotalKb() throws Exception {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            // Skips lines until MemTotal; if the file lacked that line, readLine would return null
            // and this would throw NullPointerException.
            while (!(line = r.readLine()).startsWith("MemTotal:")) { }
            // Strips every non-digit, so "MemTotal:  16303104 kB" becomes 16303104, still in kB.
            return Long.parseLong(line.replaceAll("[^0-9]", ""));
        }
    }

    @Test
    public void runsInForegroundAndMonitorsCollect() throws Exception {
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("ssm_channel_1", n.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("ssm_channel_1"));
        assertEquals(app.getString(R.string.sys_monitoring_service), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The exit action is expected as the first action, and its intent must carry EXTRA_EXIT
        // set to true.
        Intent exit = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertTrue(exit.getBooleanExtra(MainActivity.EXTRA_EXIT, false));

        // the keep-running-in-background switch changes the notification text
        service.updateNotification(true);
        // The background text is read from the notification posted under id 1.
        Notification bg = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.running_in_the_bg), bg.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Waits for three snapshots per overview monitor, allowing up to 10 s.
        assertTrue("monitors collect on job 1", waitForHistory(3, 10000));

        CpuData cpu = latest(0);
        assertEquals(1497600000d, cpu.getCores()[0].getFreqValue().getOriginalValue(), 0);
        // The expected ratio is 1497600 / 1804800 ≈ 0.8298, compared within 1e-4.
        assertEquals(1497600f / 1804800f, cpu.getCores()[0].getFreqRatio(), 1e-4);
        // There must be one core entry per processor the JVM reports.
        assertEquals(Runtime.getRuntime().availableProcessors(), cpu.getCores().length);

        GpuData gpu = latest(1);
        assertEquals(450000000d, gpu.getCurrentFrequency().getOriginalValue(), 0);
        assertEquals(0.75, gpu.getFreqRatio(), 1e-9);
        assertEquals(0.34752, gpu.getBusyRatio(), 1e-6);

        RamSnapshot ram = latest(2);
        // The total is compared in bytes, which is the meminfo value in kB times 1024.
        assertEquals(memTotalKb() * 1024, (long) ram.getTotal().getOriginalValue());
        assertTrue(ram.getUsedFraction() > 0 && ram.getUsedFraction() < 1);

        DiskIoData disk = latest(4);
        assertTrue(disk.getReadSpeed().getOriginalValue() >= 0);

        ThermalSnapshot thermal = latest(6);
        assertEquals(41.5, thermal.getTemperature("cpu-0-0"), 1e-9);
        // This zone reads 31.2, the same temperature BatteryData reports below.
        assertEquals(31.2, thermal.getTemperature("battery"), 1e-9);

        BatteryData battery = latest(7);
        assertEquals(0.76f, battery.getLevelFraction(), 1e-6);
        assertEquals(31.2f, battery.getTemperature(), 1e-4);
        assertEquals("Good", battery.getHealth());
        assertFalse(battery.isCharging());

        // history is bounded by the service's limit of 225 per overview monitor
        assertTrue(historySize(0) <= 225);
    }

    @Test
    public void destroyStopsJobsAndFloatingServices() throws Exception {
        assertTrue(waitForHistory(1, 10000));
        List<AbstractMonitor> monitors = new ArrayList<>();
        for (int id : OVERVIEW_IDS) monitors.add(job.getMonitor(id));
        MonitorJobManager manager = service.getMonitorManager();
        // the jobs stop even while paused (MainActivity's pause switch)
        manager.setJobInterval(2, 100);
        manager.pauseAll();
        Thread.sleep(300);

        controller.destroy();

        assertNull(service.getMonitorManager());
        assertFalse(manager.isJobRunning(1));
        assertFalse(manager.isJobRunning(2));
        // Checks by thread-name prefix that no live monitor-job thread is left anywhere in the
        // JVM.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse(t.getName(), t.getName().startsWith("SSM-MonitorJob-") && t.isAlive());
        }
        // The monitor list was captured before destroy, since after destroy they can no longer be
        // reached through the manager. Each monitor's history must now be empty.
        for (AbstractMonitor m : monitors) assertTrue(m.getAllSnapshots().isEmpty());

        List<String> stopped = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStoppedService()) != null) stopped.add(i.getComponent().getClassName());
        assertEquals(7, stopped.size());
        assertTrue(stopped.contains(CPUFloatingModeService.class.getName()));
        assertTrue(stopped.contains(ThermalZoneFloatingModeService.class.getName()));
    }
}
