/*
 * Opens the GPU tab through CpuTabsTest.openTab with a 2000 ms overview update interval, waits for
 * the GPU monitor to collect three snapshots, and checks the usage, effective load and frequency
 * labels against the fixed kgsl readings. The interval is written with commit before the tab
 * opens, so it is in place from the start, and tearDown stops the service after each test.
 */
package com.dp.sysmonitor.app.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.gpu.GpuFragment;
import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.util.valuewithunit.FrequencyValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GPU tab over the stand-in's kgsl files: gpubusy 347520/1000000, gpuclk 450 of 600 MHz. */
@RunWith(RobolectricTestRunner.class)
public class GpuTabTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Screens.stopService();
    }

    @Test
    public void gpuTabShowsUsageLoadAndFrequency() {
        // The busy share is the same at a longer interval.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_overview_update_interval", "2000").commit();
        ServiceBoundFragment fragment = CpuTabsTest.openTab(app, R.string.tab_gpu);
        assertTrue(fragment instanceof GpuFragment);
        // Job 1's monitor 1 is the GPU monitor whose snapshots feed the tab.
        AbstractMonitor gpu = fragment.getServiceData().getJob(1).getMonitor(1);
        // Setting the interval at the start wakes the job once: the third reading is the first to
        // come a whole interval after the one before.
        Screens.waitFor(() -> gpu.getAllSnapshots().size() >= 3);
        // Runs pending main-thread work so the labels show the latest reading before they are
        // read.
        Screens.idle(0);
        View root = fragment.requireView();
        // busy 0.34752; effective load 0.34752 x 450 / 600 = 0.26064.
        assertEquals("34.75%", ((TextView) root.findViewById(R.id.gpu_usage)).getText().toString());
        assertEquals("26.06%", ((TextView) root.findViewById(R.id.gpu_load)).getText().toString());
        // 450 MHz in hertz, formatted the same way as the label.
        assertEquals(new FrequencyValue(450000000d).toString(),
                ((TextView) root.findViewById(R.id.gpu_freq)).getText().toString());
    }
}
