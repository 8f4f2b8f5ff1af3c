package com.dp.sysmonitor.app.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.gpu.GpuFragment;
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
        ServiceBoundFragment fragment = CpuTabsTest.openTab(app, R.string.tab_gpu);
        assertTrue(fragment instanceof GpuFragment);
        View root = fragment.requireView();
        // busy 0.34752; effective load 0.34752 x 450 / 600 = 0.26064.
        assertEquals("34.75%", ((TextView) root.findViewById(R.id.gpu_usage)).getText().toString());
        assertEquals("26.06%", ((TextView) root.findViewById(R.id.gpu_load)).getText().toString());
        assertEquals(new FrequencyValue(450000000d).toString(),
                ((TextView) root.findViewById(R.id.gpu_freq)).getText().toString());
    }
}
