/*
 * Gives tab tests one way to launch MainActivity through Screens, switch to a drawer tab and wait
 * until the switch has finished. openTab fills controller and activity, and settle, jobs and the
 * tests all use them, so openTab must run first in each test. stopAll tears down the activity and
 * the service after every test, so the next one starts fresh.
 */
package com.dp.sysmonitor.app.devices;

import static com.dp.sysmonitor.app.Screens.idle;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does (Screens), and opens a tab from the drawer. */
abstract class TabHarness {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Starts MainActivity from its launcher intent and taps the drawer item of the tab. */
    <T extends ServiceBoundFragment> T openTab(int drawerItem, Class<T> type) {
        controller = Screens.startMain();
        activity = controller.get();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // This triggers the same item-selected handling as a tap. The fragment switch is not
        // complete until settle has run.
        navigation.getMenu().performIdentifierAction(drawerItem, 0);
        settle();
        // The failure message is the class that is actually showing, so a wrong tab is named in
        // the report.
        assertTrue(activity.getCurrentFragment().getClass().getName(),
                type.isInstance(activity.getCurrentFragment()));
        return type.cast(activity.getCurrentFragment());
    }

    /**
     * Draws frames while the clock runs, as the screen would: the pager's page scroll ends in a
     * frame, and only then is the new tab marked selected.
     */
    void settle() {
        View decor = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap at least 1x1, because Bitmap.createBitmap rejects a
        // zero width or height and the decor may not be laid out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        // Ten idle(100) steps, each followed by a drawn frame, give the page scroll time and
        // frames to finish. The final idle(0) then runs any work left after the last frame.
        for (int i = 0; i < 10; i++) {
            idle(100);
            decor.draw(new Canvas(bitmap));
        }
        idle(0);
    }

    MonitorJobManager jobs() {
        return Screens.service.get().getMonitorManager();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @After
    public void stopAll() {
        // controller is still null if the test failed before openTab started the activity; in that
        // case only the service is stopped.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Screens.stopService();
    }
}
