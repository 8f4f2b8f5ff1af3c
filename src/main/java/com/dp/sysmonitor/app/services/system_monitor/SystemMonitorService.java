/*
 * Android service that owns a MonitorJobManager and fills it with monitors grouped into numbered
 * jobs. Job 1 samples CPU, GPU, RAM, network, disk, thermal and battery data. Job 2 samples
 * processes. Job 3 samples running services, and it exists only below API 26 on non-legacy
 * devices. onCreate builds every job through initMonitors, and onStartCommand promotes the service
 * to the foreground once; the notification text follows the run-in-background preference.
 * onSharedPreferenceChanged retunes job intervals while they run, bound clients reach the service
 * through LocalBinder, and onDestroy stops the floating-mode services, shuts the manager down and
 * resets FileNodeManager.
 */
package com.dp.sysmonitor.app.services.system_monitor;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.SimpleSystemMonitor;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.filemanager.FileNodeManager;
import com.dp.sysmonitor.app.monitor.battery.BatteryMonitor;
import com.dp.sysmonitor.app.diskio.DiskIoMonitor;
import com.dp.sysmonitor.app.monitor.dumpsys.DumpSysMonitor;
import com.dp.sysmonitor.app.gpu2.GpuMonitor;
import com.dp.sysmonitor.app.monitor.group.MonitorJob;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitor.net.NetMonitor;
import com.dp.sysmonitor.app.monitor.ram.RamMonitor;
import com.dp.sysmonitor.app.monitor.services.RunningServicesMonitor;
import com.dp.sysmonitor.app.monitor.thermal.ThermalMonitor;
import com.dp.sysmonitor.app.monitors.active_processes.ActiveProcessesMonitor;
import com.dp.sysmonitor.app.monitors.cpu.CpuMonitor;
import com.dp.sysmonitor.app.services.FileManagerService;
import com.dp.sysmonitor.app.services.PreferenceService;
import com.dp.sysmonitor.app.services.floating_mode.BatteryFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.CPUFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.DiskActivityFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.GPUFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.NetFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.RAMFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.ThermalZoneFloatingModeService;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.Logger;
import com.dp.sysmonitor.app.util.service.NumberUtils;

public class SystemMonitorService extends PreferenceService {

    /**
     * Single binder handed out by every onBind call, so all bound clients get this same service
     * instance.
     */
    private final LocalBinder binder = new LocalBinder();
    /**
     * Created fresh in initMonitors during onCreate and set to null in onDestroy, so it exists
     * only between those two callbacks.
     */
    private MonitorJobManager monitorManager;

    /**
     * Loaded from the preference in each onStartCommand and overwritten by updateNotification;
     * onTaskRemoved reads it to decide whether to stop.
     */
    private boolean runInBackground;
    private NotificationManager notificationManager;
    /**
     * Keeps startForeground to the first onStartCommand after onCreate, because later start
     * requests reach the same instance.
     */
    private boolean isForegroundStarted;

    /**
     * The job 1 monitor fields are cached here so setMaxHistory can reach them without looking
     * them up in the job again.
     */
    private CpuMonitor cpuMonitor;
    /**
     * Set only when GpuMonitor.isAvailable(); otherwise stays null, which is why setMaxHistory
     * checks it.
     */
    private GpuMonitor gpuMonitor;
    private RamMonitor ramMonitor;
    /**
     * Holds the NetMonitor (id 3); null when NetMonitor.isAvailable() is false.
     */
    private NetMonitor netMonitor;
    private DiskIoMonitor diskMonitor;
    private ThermalMonitor thermalMonitor;
    private BatteryMonitor batteryMonitor;

    /**
     * Only one of activeProcessesMonitor and dumpSysMonitor is set, chosen by
     * ActiveProcessesMonitor.isLegacyDevice(); runningServicesMonitor also needs a non-legacy
     * device below API 26.
     */
    private ActiveProcessesMonitor activeProcessesMonitor;
    private DumpSysMonitor dumpSysMonitor;
    private RunningServicesMonitor runningServicesMonitor;

    /**
     * Returned from onBind; getService exposes the outer instance, so callers can use
     * getMonitorManager and setMaxHistory directly.
     */
    public class LocalBinder extends Binder {
        public SystemMonitorService getService() {
            return SystemMonitorService.this;
        }
    }

    /**
     * The channel id must match the one given to the builder in buildNotification and to
     * deleteNotificationChannel in onDestroy; low importance plus disabled lights and vibration
     * keeps the ongoing notification quiet.
     */
    @TargetApi(26)
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel("ssm_channel_1",
                "Background Service", NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Builds the foreground notification: running true selects the "running in background" text,
     * false the plain service text. Tapping it opens MainActivity, and the exit action opens it
     * with EXTRA_EXIT set.
     */
    private Notification buildNotification(boolean running) {
        Intent intent = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity instance to the front instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String text;
        if (running) {
            text = getString(R.string.running_in_the_bg);
        } else {
            text = getString(R.string.sys_monitoring_service);
        }

        Intent exitIntent = new Intent(this, MainActivity.class);
        exitIntent.putExtra(MainActivity.EXTRA_EXIT, true);
        // Request code 1 differs from the tap intent's 0; PendingIntent matching ignores extras,
        // so sharing a code would merge both into one PendingIntent.
        PendingIntent exitPendingIntent = PendingIntent.getActivity(this, 1,
                exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                "ssm_channel_1");
        notificationBuilder.setSmallIcon(R.drawable.ic_notify_status);
        notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setTicker(getString(R.string.app_name));
        notificationBuilder.setContentText(text);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationCompat.Action.Builder exitAction = new NotificationCompat.Action.Builder(R.drawable.ic_clear_white_18dp,
                getString(R.string.exit), exitPendingIntent);
        notificationBuilder.addAction(exitAction.build());
        notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        notificationBuilder.setCategory("service");
        notificationBuilder.setAutoCancel(false);

        // The launcher bitmap is set as the large icon only below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(
                    getResources(), R.mipmap.ic_launcher));
        }

        return notificationBuilder.build();
    }

    /**
     * Sets up job 2. Each monitor is looked up by id first and created only when absent, so a
     * repeated call neither duplicates monitors nor restarts the job. New monitors keep a history
     * of 1, report to the job as their callback, and are initialized before being added.
     */
    private void startProcessMonitoring(Context context) {
        monitorManager.createJobs(2);
        MonitorJob job = monitorManager.getJob(2);
        job.setThreadPriority(10);

        if (ActiveProcessesMonitor.isLegacyDevice()) {
            activeProcessesMonitor = (ActiveProcessesMonitor) job.getMonitor(5);
            if (activeProcessesMonitor == null) {
                activeProcessesMonitor = new ActiveProcessesMonitor(context, 5);
                activeProcessesMonitor.setMaxHistory(1);
                activeProcessesMonitor.setCallback(job);
                activeProcessesMonitor.initialize();
                monitorManager.addMonitor(2, activeProcessesMonitor);
            }
        } else {
            startRunningServicesMonitor(context);

            dumpSysMonitor = (DumpSysMonitor) job.getMonitor(11);
            if (dumpSysMonitor == null) {
                dumpSysMonitor = new DumpSysMonitor(context, 11);
                dumpSysMonitor.setMaxHistory(1);
                dumpSysMonitor.setCallback(job);
                dumpSysMonitor.initialize();
                monitorManager.addMonitor(2, dumpSysMonitor);
            }
        }

        // This preference is in seconds, so the default "3" becomes a 3000 ms job interval.
        int updateInterval = NumberUtils.parseIntTrimmed(preferences.getString("key_active_processes_update_interval", "3"));
        monitorManager.setJobInterval(2, updateInterval * 1000);

        if (!monitorManager.isJobRunning(2)) {
            monitorManager.startJob(2);
        }
    }

    /**
     * Sets up job 1 with monitor ids 0 to 7, skipping 5. GPU, network and thermal monitors are
     * added only when their static support check passes, so their fields can stay null.
     */
    private void startOverviewMonitors(Context context) {
        monitorManager.createJobs(1);
        MonitorJob job = monitorManager.getJob(1);
        job.setThreadPriority(10);

        // getMonitor returning null means the id is not registered in this job yet, so the monitor
        // is built and added.
        cpuMonitor = (CpuMonitor) job.getMonitor(0);
        if (cpuMonitor == null) {
            cpuMonitor = new CpuMonitor(context, 0);
            cpuMonitor.setCallback(job);
            cpuMonitor.initialize();
            monitorManager.addMonitor(1, cpuMonitor);
        }

        if (GpuMonitor.isAvailable()) {
            gpuMonitor = (GpuMonitor) job.getMonitor(1);
            if (gpuMonitor == null) {
                gpuMonitor = new GpuMonitor(context, 1);
                gpuMonitor.setCallback(job);
                gpuMonitor.initialize();
                monitorManager.addMonitor(1, gpuMonitor);
            }
        }

        ramMonitor = (RamMonitor) job.getMonitor(2);
        if (ramMonitor == null) {
            ramMonitor = new RamMonitor(context, 2);
            ramMonitor.setCallback(job);
            ramMonitor.initialize();
            monitorManager.addMonitor(1, ramMonitor);
        }

        if (NetMonitor.isAvailable()) {
            netMonitor = (NetMonitor) job.getMonitor(3);
            if (netMonitor == null) {
                netMonitor = new NetMonitor(context, 3);
                netMonitor.setCallback(job);
                netMonitor.initialize();
                monitorManager.addMonitor(1, netMonitor);
            }
        }

        diskMonitor = (DiskIoMonitor) job.getMonitor(4);
        if (diskMonitor == null) {
            diskMonitor = new DiskIoMonitor(context, 4);
            diskMonitor.setCallback(job);
            diskMonitor.initialize();
            monitorManager.addMonitor(1, diskMonitor);
        }

        if (ThermalMonitor.hasZones()) {
            thermalMonitor = (ThermalMonitor) job.getMonitor(6);
            if (thermalMonitor == null) {
                thermalMonitor = new ThermalMonitor(context, 6);
                thermalMonitor.setCallback(job);
                thermalMonitor.initialize();
                monitorManager.addMonitor(1, thermalMonitor);
            }
        }

        batteryMonitor = (BatteryMonitor) job.getMonitor(7);
        if (batteryMonitor == null) {
            batteryMonitor = new BatteryMonitor(context, 7);
            batteryMonitor.setCallback(job);
            batteryMonitor.initialize();
            monitorManager.addMonitor(1, batteryMonitor);
        }

        // Unlike the process and service intervals, this preference is already in milliseconds, so
        // the default "1000" is passed through as 1000 ms without scaling.
        int updateInterval = NumberUtils.parseIntTrimmed(preferences.getString("key_overview_update_interval", "1000"));
        monitorManager.setJobInterval(1, updateInterval);

        if (!monitorManager.isJobRunning(1)) {
            monitorManager.startJob(1);
        }
    }

    /**
     * Below API 26 only: runs the running-services monitor in its own job 3, with a seconds-based
     * interval scaled to milliseconds. On newer versions nothing is created.
     */
    private void startRunningServicesMonitor(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            monitorManager.createJobs(3);
            MonitorJob job = monitorManager.getJob(3);
            job.setThreadPriority(10);

            runningServicesMonitor = (RunningServicesMonitor) job.getMonitor(9);
            if (runningServicesMonitor == null) {
                runningServicesMonitor = new RunningServicesMonitor(context, 9);
                runningServicesMonitor.setMaxHistory(1);
                runningServicesMonitor.setCallback(job);
                runningServicesMonitor.initialize();
                monitorManager.addMonitor(3, runningServicesMonitor);
            }

            int updateInterval = NumberUtils.parseIntTrimmed(preferences.getString("key_running_services_update_interval", "3"));
            monitorManager.setJobInterval(3, updateInterval * 1000);

            if (!monitorManager.isJobRunning(3)) {
                monitorManager.startJob(3);
            }
        }
    }

    /**
     * setMaxHistory must come after startOverviewMonitors because it dereferences cpuMonitor,
     * ramMonitor, diskMonitor and batteryMonitor without null checks.
     */
    private void initMonitors() {
        // A new manager on each onCreate means monitors never carry over from an earlier service
        // instance.
        monitorManager = new MonitorJobManager();

        Context context = getApplicationContext();
        // Overview monitors must exist before setMaxHistory runs; process monitoring follows and
        // keeps its own history of 1.
        startOverviewMonitors(context);
        startProcessMonitoring(context);

        // Job 1 monitors keep 225 samples each.
        setMaxHistory(225);
    }

    /**
     * Returns null once onDestroy has run.
     */
    public MonitorJobManager getMonitorManager() {
        return monitorManager;
    }

    /**
     * Applies only to the job 1 monitors. Only those gated by a support check can be null, so only
     * they are checked. The process monitors keep their own history of 1.
     */
    public void setMaxHistory(int maxHistory) {
        cpuMonitor.setMaxHistory(maxHistory);
        if (gpuMonitor != null) {
            gpuMonitor.setMaxHistory(maxHistory);
        }
        ramMonitor.setMaxHistory(maxHistory);
        if (netMonitor != null) {
            netMonitor.setMaxHistory(maxHistory);
        }
        diskMonitor.setMaxHistory(maxHistory);
        batteryMonitor.setMaxHistory(maxHistory);
        if (thermalMonitor != null) {
            thermalMonitor.setMaxHistory(maxHistory);
        }
    }

    /**
     * Posts under id 1, the same id as startForeground, so it replaces the foreground
     * notification's text. It also updates runInBackground, which changes what a later
     * onTaskRemoved does.
     */
    public void updateNotification(boolean inBg) {
        this.runInBackground = inBg;
        notificationManager.notify(1,
                buildNotification(inBg));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before createChannel and buildNotification use it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        isForegroundStarted = false;
        initMonitors();

        // On API 26+ the channel must exist before startForeground posts to it; onStartCommand
        // always comes after onCreate, so it does.
        if (Build.VERSION.SDK_INT >= 26) createChannel();

        Logger.debugTagged(SimpleSystemMonitor.class, "SSM Service: onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debugTagged(SimpleSystemMonitor.class, "SSM Service: destroyed");

        // Stops all seven floating-mode services before the monitor jobs are shut down below.
        stopService(new Intent(this,
                CPUFloatingModeService.class));
        stopService(new Intent(this,
                GPUFloatingModeService.class));
        stopService(new Intent(this,
                RAMFloatingModeService.class));
        stopService(new Intent(this,
                NetFloatingModeService.class));
        stopService(new Intent(this,
                DiskActivityFloatingModeService.class));
        stopService(new Intent(this, BatteryFloatingModeService.class));
        stopService(new Intent(this,
                ThermalZoneFloatingModeService.class));

        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.deleteNotificationChannel("ssm_channel_1");
        }

        isForegroundStarted = false;

        // Shuts down every job before dropping the reference.
        monitorManager.shutdown();
        monitorManager = null;

        FileNodeManager.reset();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);

        // The overview key sets job 1 in milliseconds. The other keys are seconds multiplied by
        // 1000, so "5" becomes 5000 ms. Both active-process keys set the job 2 interval, and any
        // other key is ignored.
        switch (key) {
            case "key_overview_update_interval":
                monitorManager.setJobInterval(1, NumberUtils.parseIntTrimmed(prefs.getString(key, "1000")));
                break;
            case "key_running_services_update_interval":
                monitorManager.setJobInterval(3, NumberUtils.parseIntTrimmed(prefs.getString(key, "3")) * 1000);
                break;
            case "key_active_processes_update_interval":
                monitorManager.setJobInterval(2, NumberUtils.parseIntTrimmed(prefs.getString(key, "3")) * 1000);
                break;
            case "key_active_processes_ds_update_interval":
                monitorManager.setJobInterval(2, NumberUtils.parseIntTrimmed(prefs.getString(key, "3")) * 1000);
                break;

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debugTagged(SimpleSystemMonitor.class, "SSM Service: onStartCommand");

        // Re-read on every start command so the latest preference decides both the notification
        // text and the restart policy.
        runInBackground = preferences.getBoolean("key_ssm_run_when_app_in_bg", false);
        if (!isForegroundStarted) {
            startForeground(1,
                    buildNotification(runInBackground));
            isForegroundStarted = true;
        }
        // With background running enabled the system restarts the service and redelivers the last
        // intent after killing it; otherwise it is not restarted.
        return runInBackground ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debugTagged(SimpleSystemMonitor.class, "SSM Service: onTaskRemoved");

        // When the app's task is removed, the service stops itself and drops its notification
        // unless background running is on or FileManagerService is still running.
        if (!runInBackground && !
                AndroidUtils.isServiceRunning(this, FileManagerService.class)) {
            stopForeground(true);
            stopSelf();
        }
    }

}
