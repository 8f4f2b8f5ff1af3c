/*
 * Starts each floating overlay service under Robolectric, either through the floating-mode menu
 * item on a tab of MainActivity or directly with a service controller. It then finds the overlay
 * window in the shadow window manager and checks what its labels show. Every test begins with
 * MainActivity and its monitor service running, and the monitor jobs reached through
 * Screens.service supply the figures the overlays are compared with. Labels are polled by
 * assertShows, which runs the looper and recomputes the expected text until the two agree, because
 * the overlays and the monitors each update on their own schedule.
 */
package com.dp.sysmonitor.app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dp.sysmonitor.app.Screens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.diskio.DiskIoData;
import com.dp.sysmonitor.app.monitor.group.MonitorJob;
import com.dp.sysmonitor.app.monitor.net.NetMonitor;
import com.dp.sysmonitor.app.monitor.net.NetRecord;
import com.dp.sysmonitor.app.monitor.ram.RamMonitor;
import com.dp.sysmonitor.app.monitor.ram.RamSnapshot;
import com.dp.sysmonitor.app.monitor.thermal.ThermalMonitor;
import com.dp.sysmonitor.app.monitors.cpu.CpuData;
import com.dp.sysmonitor.app.services.floating_mode.BatteryFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.CPUFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.DiskActivityFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.GPUFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.NetFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.RAMFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.ThermalZoneFloatingModeService;
import com.dp.sysmonitor.app.util.valuewithunit.FrequencyValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Floating-mode overlays, started the way the tabs start them. Battery, GPU and thermal data need
 * the device stand-in (stubs/device/run.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingModeOverlayTest {
    /**
     * Robolectric's application, used for strings, preferences, the queue of started services and
     * the window manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** MainActivity with the monitor service it starts, whose tabs start the overlays. */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test starts from a fresh MainActivity, so the monitor service and its jobs exist
        // before any overlay is started.
        activity = Screens.startMain().get();
    }

    @After
    public void tearDown() {
        // Stopping the service here keeps its monitor jobs from running on into the next test.
        Screens.stopService();
    }

    @Test
    public void floatingModeItemWithPermissionStartsOverlayShowingMonitorValues() {
        // Granting overlay permission first makes the menu item start the service instead of
        // asking for the permission, which the next test covers.
        ShadowSettings.setCanDrawOverlays(true);
        Screens.selectTab(activity, app.getString(R.string.tab_ram));

        shadowOf(activity).clickMenuItem(R.id.floating_mode);
        // The menu item only queues the service intent; nothing runs until startOverlay builds the
        // service with that same intent.
        Intent started = nextStartedService(RAMFloatingModeService.class);
        assertNotNull(started);

        startOverlay(RAMFloatingModeService.class, started);
        View window = overlayWindow();
        assertNotNull(window);
        // The cast shows that the monitor at index 2 of job 1 is the RAM monitor; its snapshot is
        // taken after the overlay drew, so the two figures can differ slightly.
        RamSnapshot snapshot = (RamSnapshot) ((RamMonitor) Screens.service.get()
                .getMonitorManager().getJob(1).getMonitor(2)).createSnapshot();
        String shown = ((TextView) window.findViewById(R.id.ram_usage)).getText().toString();
        // The label needs two decimals and a percent sign, such as 43.21%, and its number must lie
        // within 2 points of 100 times the used fraction: a fraction of 0.4321 gives 43.21, and
        // any label from 41.21 to 45.21 passes.
        assertTrue(shown, shown.matches("\\d+\\.\\d\\d%"));
        assertEquals(100 * snapshot.getUsedFraction(),
                Float.parseFloat(shown.replace("%", "")), 2f);
    }

    @Test
    public void withoutPermissionAsksForItAndStartsOverlayWhenItReturns() {
        ShadowSettings.setCanDrawOverlays(false);
        Screens.selectTab(activity, app.getString(R.string.tab_ram));

        shadowOf(activity).clickMenuItem(R.id.floating_mode);
        // Without permission the RAM overlay service must not be queued; the activity opens the
        // system overlay-permission screen for this package instead.
        assertNull(nextStartedService(RAMFloatingModeService.class));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());

        // Granting before the result arrives mimics the user enabling the permission in settings
        // and coming back, after which the overlay service must be queued.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertNotNull(nextStartedService(RAMFloatingModeService.class));
    }

    @Test
    public void cancelButtonFadesWindowAndStopsService() {
        // No menu is involved here: the service is built directly from a plain intent.
        ServiceController<RAMFloatingModeService> overlay =
                startOverlay(RAMFloatingModeService.class, null);
        View window = overlayWindow();

        window.findViewById(R.id.cancel_button).performClick();
        // One second lets the fade finish before the visibility is checked.
        idle(1000);
        assertEquals(View.GONE, window.getVisibility());
        // The service stops itself, but its window stays attached until destroy; only destroying
        // the service removes the window from the window manager.
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());

        overlay.destroy();
        assertNull(overlayWindow());
    }

    /** A configuration change that is no rotation, such as a larger font, leaves the window where it is. */
    @Test
    public void configurationChangeWithoutRotationKeepsThePosition() {
        // The saved position keys are the service's CLASS_NAME plus _x and _y; commit writes them
        // synchronously, so they are in place before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(CPUFloatingModeService.CLASS_NAME + "_x", 100)
                .putInt(CPUFloatingModeService.CLASS_NAME + "_y", 200).commit();
        ServiceController<CPUFloatingModeService> overlay = startOverlay(CPUFloatingModeService.class, null);
        Configuration config = new Configuration(app.getResources().getConfiguration());
        // Only the font scale changes, so the orientation stays the same and the saved x of 100
        // and y of 200 must survive the call.
        config.fontScale = 1.3f;
        overlay.get().onConfigurationChanged(config);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayWindow().getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(200, params.y);
    }

    @Test
    public void opacityPreferenceChangeReachesWindow() {
        startOverlay(CPUFloatingModeService.class, null);
        View window = overlayWindow();

        // The opacity preference is stored as the string 0.5f, not as a float; after the looper
        // runs, the window alpha must follow within 0.01.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_fm_opacity", "0.5f").commit();
        idle(1000);
        assertEquals(0.5f, window.getAlpha(), 0.01f);
    }

    @Test
    public void otherOverlaysShowTheirInputs() {
        // The stand-in's battery (temp 312) and GPU (gpubusy 347520 of 1000000, 450 of 600 MHz).
        ServiceController<? extends Service> overlay = startOverlay(BatteryFloatingModeService.class, null);
        // A battery temperature of 312 divided by ten gives the 31.2 degree label.
        assertShows(R.id.battery_temp, () -> "31.2\u00b0C");
        overlay.destroy();
        overlay = startOverlay(GPUFloatingModeService.class, null);
        // 347520 busy of 1000000 is 34.752 percent, which shows with two decimals as 34.75%.
        assertShows(R.id.gpu_usage, () -> "34.75%");
        assertShows(R.id.gpu_load, () -> "26.06%");
        // 450 MHz is given in Hz, so FrequencyValue formats it into the same text the label must
        // hold.
        assertShows(R.id.gpu_freq, () -> new FrequencyValue(450000000d).toString());
        overlay.destroy();

        // The monitor's own figures.
        MonitorJob job = Screens.service.get().getMonitorManager().getJob(1);
        overlay = startOverlay(CPUFloatingModeService.class, null);
        // The expected text is rebuilt from a new snapshot on every poll, because usage moves
        // between samples.
        assertShows(R.id.cpu_usage, () -> String.format("%.2f%%",
                ((CpuData) job.getMonitor(0).createSnapshot()).getOverallUsage()));
        overlay.destroy();
        overlay = startOverlay(DiskActivityFloatingModeService.class, null);
        Supplier<DiskIoData> disk = () -> job.getMonitor(4).createSnapshot();
        // The speed's own toString supplies the number and unit, and the label adds /s.
        assertShows(R.id.diskio_r_int, () -> disk.get().getReadSpeed() + "/s");
        assertShows(R.id.diskio_w_int, () -> disk.get().getWriteSpeed() + "/s");
        overlay.destroy();

        // TrafficStats counters: the download one grows with the clock (1 MB/s), the upload one stays.
        boolean usesTrafficStats = ReflectionHelpers.getStaticField(NetMonitor.class, "usesTrafficStats");
        ReflectionHelpers.setStaticField(NetMonitor.class, "usesTrafficStats", true);
        try {
            ShadowTrafficStats.setTotalTxBytes(0);
            long start = System.nanoTime();
            Supplier<NetRecord> net = () -> {
                // Received bytes are set to the elapsed microseconds, so they grow by 1000000 each
                // second, and every call to net.get advances the counter before sampling.
                ShadowTrafficStats.setTotalRxBytes((int) ((System.nanoTime() - start) / 1000));
                return job.getMonitor(3).createSnapshot();
            };
            // Waiting for a positive download speed makes sure the monitor has two differing
            // samples before the overlay starts showing them.
            Screens.waitFor(() -> net.get().getRxSpeed().getOriginalValue() > 0);
            startOverlay(NetFloatingModeService.class, null);
            assertShows(R.id.net_down_usage, () -> net.get().getRxSpeed() + "/s");
            // Sent bytes stay at 0, so the upload label must match however a zero speed is
            // formatted.
            assertShows(R.id.net_up_usage, () -> net.get().getTxSpeed() + "/s");
        } finally {
            ReflectionHelpers.setStaticField(NetMonitor.class, "usesTrafficStats", usesTrafficStats);
        }
    }

    @Test
    public void thermalOverlayFollowsZoneExtraThenSavedZone() {
        // At least two zones are needed so that the second one, zones[1], can be chosen by extra.
        String[] zones = ThermalMonitor.getZoneNames();
        assertTrue(zones.length > 1);
        Intent withZone = new Intent(app, ThermalZoneFloatingModeService.class)
                .putExtra(ThermalZoneFloatingModeService.EXTRA_ZONE_NAME, zones[1]);
        ServiceController<ThermalZoneFloatingModeService> overlay =
                startOverlay(ThermalZoneFloatingModeService.class, withZone);
        // The zone named by EXTRA_ZONE_NAME is the one shown.
        assertEquals(zones[1], shownZone());
        overlay.destroy();

        // Without the extra, the zone saved by the last start is shown again.
        startOverlay(ThermalZoneFloatingModeService.class, null);
        assertEquals(zones[1], shownZone());
        // The stand-in's zones: 41500, 38250, 31200 and 29800 millidegrees.
        Map<String, String> temps = Map.of("cpu-0-0", "42", "gpu0", "38", "battery", "31", "skin-therm", "30");
        assertShows(R.id.thermal_temp, () -> temps.get(zones[1]) + "\u00b0C");
    }

    private String shownZone() {
        return ((TextView) overlayWindow().findViewById(R.id.thermal_zone_name)).getText()
                .toString();
    }

    /** Lets the monitor's values reach the overlay until its label shows the expected text. */
    private void assertShows(int label, Supplier<String> expected) {
        // The label is looked up once, and the overlay keeps updating that same view.
        TextView view = overlayWindow().findViewById(label);
        String want = expected.get();
        // At most 100 rounds of Screens.run(100), recomputing the expected text each time because
        // the monitor's value can change; if the texts never meet, the final assert reports the
        // last pair.
        for (int i = 0; i < 100 && !want.equals(view.getText().toString()); i++) {
            Screens.run(100);
            want = expected.get();
        }
        assertEquals(want, view.getText().toString());
    }

    private Intent nextStartedService(Class<?> service) {
        Intent intent;
        // Drains the application's queue of started services: intents for other services, such as
        // the monitor service, and intents without a component are consumed and dropped, so a
        // later call cannot see them again.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private <T extends Service> ServiceController<T> startOverlay(Class<T> service, Intent intent) {
        // A null intent becomes a plain explicit intent for the service; create followed by
        // startCommand with flags 0 and start id 1 is a first start, and the 500 ms idle lets the
        // service add its window.
        ServiceController<T> controller = Robolectric.buildService(service,
                intent != null ? intent : new Intent(app, service)).create().startCommand(0, 1);
        idle(500);
        return controller;
    }

    /** The window the overlay added: the one view of overlay type that the window manager holds. */
    private View overlayWindow() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // Only a view of TYPE_APPLICATION_OVERLAY counts, so the activity's own windows are
            // skipped; null means no overlay is attached, as after destroy.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }
}
