/*
 * Opens the sensors screen from the main drawer and checks its toolbar title and up arrow. It then
 * checks that pressing home starts MainActivity with FLAG_ACTIVITY_REORDER_TO_FRONT and finishes
 * the sensors screen. tearDown stops the service.
 */
package com.dp.sysmonitor.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.activities.sensors.SensorsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    @After
    public void tearDown() {
        Screens.stopService();
    }

    @Test
    public void sensorsOpensFromTheDrawerAndUpReturns() {
        MainActivity main = Screens.startMain().get();
        SensorsActivity activity = Screens.openFromDrawer(main, R.id.sensors, SensorsActivity.class).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.sensors), toolbar.getTitle().toString());
        assertTrue(toolbar.getNavigationIcon() != null);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // The flag brings the existing main screen forward instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(activity.isFinishing());
    }
}
