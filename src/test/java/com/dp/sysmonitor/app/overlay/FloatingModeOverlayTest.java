package com.dp.sysmonitor.app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.monitor.ram.RamMonitor;
import com.dp.sysmonitor.app.monitor.ram.RamSnapshot;
import com.dp.sysmonitor.app.monitor.thermal.ThermalMonitor;
import com.dp.sysmonitor.app.services.floating_mode.BatteryFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.CPUFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.DiskActivityFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.GPUFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.NetFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.RAMFloatingModeService;
import com.dp.sysmonitor.app.services.floating_mode.ThermalZoneFloatingModeService;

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
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Floating-mode overlays, started the way the tabs start them. Battery, GPU and thermal data need
 * the device stand-in (stubs/device/run.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingModeOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** MainActivity with the monitor service it starts, whose tabs start the overlays. */
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Screens.startMain().get();
    }

    @After
    public void tearDown() {
        Screens.stopService();
    }

    @Test
    public void floatingModeItemWithPermissionStartsOverlayShowingMonitorValues() {
        ShadowSettings.setCanDrawOverlays(true);
        Screens.selectTab(activity, app.getString(R.string.tab_ram));

        shadowOf(activity).clickMenuItem(R.id.floating_mode);
        Intent started = nextStartedService(RAMFloatingModeService.class);
        assertNotNull(started);

        startOverlay(RAMFloatingModeService.class, started);
        View window = overlayWindow();
        assertNotNull(window);
        RamSnapshot snapshot = (RamSnapshot) ((RamMonitor) Screens.service.get()
                .getMonitorManager().getJob(1).getMonitor(2)).createSnapshot();
        String shown = ((TextView) window.findViewById(R.id.ram_usage)).getText().toString();
        assertTrue(shown, shown.matches("\\d+\\.\\d\\d%"));
        assertEquals(100 * snapshot.getUsedFraction(),
                Float.parseFloat(shown.replace("%", "")), 2f);
    }

    @Test
    public void withoutPermissionAsksForItAndStartsOverlayWhenItReturns() {
        ShadowSettings.setCanDrawOverlays(false);
        Screens.selectTab(activity, app.getString(R.string.tab_ram));

        shadowOf(activity).clickMenuItem(R.id.floating_mode);
        assertNull(nextStartedService(RAMFloatingModeService.class));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertNotNull(nextStartedService(RAMFloatingModeService.class));
    }

    @Test
    public void cancelButtonFadesWindowAndStopsService() {
        ServiceController<RAMFloatingModeService> overlay =
                startOverlay(RAMFloatingModeService.class, null);
        View window = overlayWindow();

        window.findViewById(R.id.cancel_button).performClick();
        idle(1000);
        assertEquals(View.GONE, window.getVisibility());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());

        overlay.destroy();
        assertNull(overlayWindow());
    }

    @Test
    public void opacityPreferenceChangeReachesWindow() {
        startOverlay(CPUFloatingModeService.class, null);
        View window = overlayWindow();

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_fm_opacity", "0.5f").commit();
        idle(1000);
        assertEquals(0.5f, window.getAlpha(), 0.01f);
    }

    @Test
    public void otherOverlaysAddWindowsWithTheirValues() {
        int[][] labels = {{R.id.cpu_usage}, {R.id.gpu_usage, R.id.gpu_freq, R.id.gpu_load},
                {R.id.diskio_r_int, R.id.diskio_w_int}, {R.id.battery_temp},
                {R.id.net_up_usage, R.id.net_down_usage}};
        Class<?>[] services = {CPUFloatingModeService.class, GPUFloatingModeService.class,
                DiskActivityFloatingModeService.class, BatteryFloatingModeService.class,
                NetFloatingModeService.class};
        for (int i = 0; i < services.length; i++) {
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> overlay =
                    startOverlay((Class<? extends Service>) services[i], null);
            View window = overlayWindow();
            for (int id : labels[i]) {
                CharSequence text = ((TextView) window.findViewById(id)).getText();
                assertFalse(services[i].getSimpleName(), text.length() == 0);
            }
            overlay.destroy();
        }
    }

    @Test
    public void thermalOverlayFollowsZoneExtraThenSavedZone() {
        String[] zones = ThermalMonitor.getZonePaths();
        assertTrue(zones.length > 1);
        Intent withZone = new Intent(app, ThermalZoneFloatingModeService.class)
                .putExtra(ThermalZoneFloatingModeService.EXTRA_ZONE_NAME, zones[1]);
        ServiceController<ThermalZoneFloatingModeService> overlay =
                startOverlay(ThermalZoneFloatingModeService.class, withZone);
        assertEquals(zones[1], shownZone());
        overlay.destroy();

        // Without the extra, the zone saved by the last start is shown again.
        startOverlay(ThermalZoneFloatingModeService.class, null);
        assertEquals(zones[1], shownZone());
        assertTrue(((TextView) overlayWindow().findViewById(R.id.thermal_temp)).getText()
                .toString().matches("-?\\d+\u00b0C"));
    }

    private String shownZone() {
        return ((TextView) overlayWindow().findViewById(R.id.thermal_zone_name)).getText()
                .toString();
    }

    private Intent nextStartedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private <T extends Service> ServiceController<T> startOverlay(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service,
                intent != null ? intent : new Intent(app, service)).create().startCommand(0, 1);
        idle(500);
        return controller;
    }

    /** The window the overlay added: the one view of overlay type that the window manager holds. */
    private View overlayWindow() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }
}
