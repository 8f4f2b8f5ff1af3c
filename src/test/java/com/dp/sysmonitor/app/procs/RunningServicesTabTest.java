/*
 * Checks the running services tab on a phone without root below Android O by forcing the root
 * decision of AndroidUtils to false and SDK_INT to 25, then opening MainActivity through
 * ProcsScreen. Each service gets an installed app label, a class name and a PSS figure in kB given
 * to the shadow ActivityManager. Rows read as label, short class name and memory. setUp and
 * tearDown must pair up, because both settings are static and would otherwise reach other tests.
 */
package com.dp.sysmonitor.app.procs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.runningservices.RunningServicesFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A phone without root below Android O also shows the running services tab. */
@RunWith(RobolectricTestRunner.class)
public class RunningServicesTabTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Captured before setUp changes it, so tearDown can put it back.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private boolean wasRooted;
    private ProcsScreen screen;

    @Before
    public void setUp() throws Exception {
        wasRooted = ProcsScreen.setRooted(false);
        // 25 is below Android O, which is API level 26.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    }

    @After
    public void tearDown() throws Exception {
        // The finally block restores the SDK level, the root decision and the PSS figures even if
        // closing the screen fails.
        try {
            if (screen != null) screen.close();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ProcsScreen.setRooted(wasRooted);
            ShadowProcessMemoryActivityManager.clearTotalPss();
        }
    }

    private ActivityManager.RunningServiceInfo service(String pkg, String label, String cls,
                                                       int pid, int pssKb) {
        // The installed app supplies the label that starts the row.
        Screens.installApp(pkg, label, 0, 0, false);
        // The PSS figure in kB is the memory the row shows.
        ShadowProcessMemoryActivityManager.setTotalPss(pid, pssKb);
        ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
        s.pid = pid;
        s.process = pkg;
        s.service = new ComponentName(pkg, cls);
        return s;
    }

    @Test
    public void listsServicesWithMemorySortedByMemoryThenByName() throws Exception {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        services.add(service("com.example.beta", "Beta", "com.example.beta.SyncService", 201, 2048));
        services.add(service("com.example.alpha", "Alpha", "com.example.alpha.push.PushService", 202, 512));
        services.add(service("com.example.gamma", "Gamma", "com.example.gamma.Player", 203, 10240));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(services);

        screen = new ProcsScreen();
        TabLayout.Tab tab = Screens.selectTab(screen.activity, app.getString(R.string.tab_running_services));
        RecyclerView list = screen.page().findViewById(R.id.recycler_view);
        // Once all three are listed, memory shows as 10240 kB to 10 MB, 2048 kB to 2 MB, with 512
        // staying 512 KB, after the label and the class's simple name.
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 3);

        // By memory, most first, until the user picks another order.
        assertEquals(Arrays.asList(
                "Gamma | Player | 10 MB",
                "Beta | SyncService | 2 MB",
                "Alpha | PushService | 512 KB"), ProcsScreen.rows(list));
        // The tab label carries the number of listed services.
        assertEquals(app.getString(R.string.tab_running_services) + " (3)", tab.getText());

        shadowOf(screen.activity).clickMenuItem(R.id.sort);
        Screens.idle(0);
        // Name and ascending reorder the rows by label: Alpha, Beta, Gamma.
        AlertDialog dialog = ProcsScreen.dialog();
        ((RadioGroup) dialog.findViewById(R.id.sort_methods)).check(R.id.name);
        ((RadioGroup) dialog.findViewById(R.id.sort_order)).check(R.id.ascending);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        assertEquals(Arrays.asList(
                "Alpha | PushService | 512 KB",
                "Beta | SyncService | 2 MB",
                "Gamma | Player | 10 MB"), ProcsScreen.rows(list));
        // Sorting by name is saved as 0 under SORT_TYPE_KEY.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(RunningServicesFragment.SORT_TYPE_KEY, -1));
    }
}
