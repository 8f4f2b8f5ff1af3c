/*
 * Tests the RAM and network tabs opened through TabHarness. The RAM test reads the machine's
 * /proc/meminfo itself and parses the TOTAL, USED and FREE labels back to bytes to compare them
 * within tolerances; the boost test lowers SDK_INT to 22 and gives ActivityManager two processes;
 * the network tests switch NetMonitor to TrafficStats and set Robolectric's counters. Every static
 * field changed is put back in a finally block, so later tests see the original values.
 */
package com.dp.sysmonitor.app.devices;

import static com.dp.sysmonitor.app.Screens.idle;
import static com.dp.sysmonitor.app.Screens.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.boostram.BoostRamDialog;
import com.dp.sysmonitor.app.boostram.BoostRamProgressDialog;
import com.dp.sysmonitor.app.monitor.net.NetMonitor;
import com.dp.sysmonitor.app.monitor.net.NetRecord;
import com.dp.sysmonitor.app.ui.net.NetFragment;
import com.dp.sysmonitor.app.ui.ram.RamFragment;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 16: the RAM tab with its used/free toggle and boost, and the network tab. */
@RunWith(RobolectricTestRunner.class)
public class RamNetTabTest extends TabHarness {

    @Test
    public void ramTabShowsMeminfoFiguresAndTogglesUsedAndFree() throws IOException {
        View root = openTab(R.id.ram, RamFragment.class).getView();
        Map<String, Long> kb = meminfo();
        // /proc/meminfo is in kB, so times 1024 gives bytes.
        long total = kb.get("MemTotal:") * 1024;
        // Available memory is free plus cached, buffers and reclaimable slab; used is the total
        // minus it.
        long available = (kb.get("MemFree:") + kb.get("Cached:") + kb.get("Buffers:")
                + kb.get("SReclaimable:")) * 1024;
        // The total is stable, so 0.5% is enough; used and free may move between the tab's sample
        // and this read, hence 2%.
        assertEquals(total, bytes(text(root, R.id.ramTotal), "TOTAL: "), total * 0.005);
        assertEquals(total - available, bytes(text(root, R.id.ramUsed), "USED: "), total * 0.02);

        // The click switches the label to free memory and saves the choice.
        root.findViewById(R.id.ramUsed).performClick();
        idle(0);
        assertEquals(available, bytes(text(root, R.id.ramUsed), "FREE: "), total * 0.02);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("key_ram_monitor_show_free_ram", false));

        // A second click switches back to USED and clears the saved flag.
        root.findViewById(R.id.ramUsed).performClick();
        idle(0);
        assertTrue(text(root, R.id.ramUsed).startsWith("USED: "));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("key_ram_monitor_show_free_ram", true));
    }

    @Test
    public void boostRamBelowApi23KillsGivenProcessesAndClosesDialog() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 22 takes the boost down its path for versions below 23; the real value is saved to
        // restore.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
            for (String name : new String[]{"com.example.first", "com.example.last"}) {
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
                info.processName = name;
                processes.add(info);
            }
            shadowOf(am).setProcesses(processes);
            openTab(R.id.ram, RamFragment.class);

            shadowOf(activity).clickMenuItem(R.id.boost_ram);
            idle(0);
            FragmentManager fm = activity.getSupportFragmentManager();
            DialogFragment ask = (DialogFragment) fm.findFragmentByTag(BoostRamDialog.TAG);
            ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run(1000);

            // The shadow keeps the last package killed, so com.example.last shows the boost went
            // through the whole list.
            assertEquals("com.example.last", shadowOf(am).getBackgroundPackage());
            // The progress dialog closes once the boost ends.
            assertNull(fm.findFragmentByTag(BoostRamProgressDialog.TAG));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void networkTabShowsTrafficTotalsAndRates() {
        // Robolectric's TrafficStats reports UNSUPPORTED unless a test sets the counters.
        boolean usesTrafficStats = ReflectionHelpers.getStaticField(NetMonitor.class, "usesTrafficStats");
        // The original value was saved above to put back in finally.
        ReflectionHelpers.setStaticField(NetMonitor.class, "usesTrafficStats", true);
        try {
            // 3 MiB received and 512 KiB sent, shown as "3 MB" and "512 KB".
            ShadowTrafficStats.setTotalRxBytes(3 * 1024 * 1024);
            ShadowTrafficStats.setTotalTxBytes(512 * 1024);
            View root = openTab(R.id.network, NetFragment.class).getView();
            assertEquals("3 MB", text(root, R.id.netDownTotal));
            assertEquals("512 KB", text(root, R.id.netUpTotal));
            // The counters have not moved since the tab opened, so the rate is zero.
            assertEquals("0 B/s", text(root, R.id.netDownRate));

            // As after a start, the next samples' rates stay out of the recorded peak.
            NetMonitor monitor = (NetMonitor) jobs().getJob(1).getMonitor(3);
            monitor.release();
            ShadowTrafficStats.setTotalRxBytes(5 * 1024 * 1024);
            // Up to 30 rounds of 100 ms, until the label shows the new 5 MiB total.
            for (int i = 0; i < 30 && !text(root, R.id.netDownTotal).equals("5 MB"); i++) {
                run(100);
            }
            assertEquals("5 MB", text(root, R.id.netDownTotal));
            // Dropping "/s" leaves "value unit", which bytes parses with an empty prefix.
            double rate = bytes(text(root, R.id.netDownRate).replace("/s", ""), "");
            // The bound assumes samples at least 0.2 s apart: 2 MiB over 0.2 s is 10 MiB/s.
            assertTrue(text(root, R.id.netDownRate), rate > 0 && rate <= 2 * 1024 * 1024 / 0.2);
            // The graph's maximum stays the recorded peak, whose quarters its axis labels mark.
            assertEquals(Math.round(((NetRecord) monitor.createSnapshot()).getPeakRx().getOriginalValue()),
                    ((GraphView) root.findViewById(R.id.netDownUsageGraph)).getMaxValue());
        } finally {
            ReflectionHelpers.setStaticField(NetMonitor.class, "usesTrafficStats", usesTrafficStats);
        }
    }

    /** The peak is the highest speed so far, whatever the time between samples. */
    @Test
    public void networkPeakIsTheHighestSpeedAtA100MsInterval() throws Exception {
        boolean usesTrafficStats = ReflectionHelpers.getStaticField(NetMonitor.class, "usesTrafficStats");
        ReflectionHelpers.setStaticField(NetMonitor.class, "usesTrafficStats", true);
        try {
            ShadowTrafficStats.setTotalRxBytes(0);
            NetMonitor monitor = new NetMonitor(app, 3);
            monitor.initialize();
            // Initialize and a first update record the zero baseline the later speeds are measured
            // from.
            monitor.update();
            // 1000 bytes, then 9000: fewer than the first speed in bytes a second, yet a higher speed.
            for (int total : new int[]{1000, 10000}) {
                Thread.sleep(100);
                ShadowTrafficStats.setTotalRxBytes(total);
                monitor.update();
            }
            NetRecord record = monitor.createSnapshot();
            assertEquals(record.getRxSpeed().getOriginalValue(), record.getPeakRx().getOriginalValue(), 0);
        } finally {
            ReflectionHelpers.setStaticField(NetMonitor.class, "usesTrafficStats", usesTrafficStats);
        }
    }

    /**
     * Maps each field name, colon included, to its number in kB; the unit word is ignored and
     * putIfAbsent keeps the first of any repeated key.
     */
    private static Map<String, Long> meminfo() throws IOException {
        Map<String, Long> values = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                values.putIfAbsent(parts[0], Long.parseLong(parts[1]));
            }
        }
        return values;
    }

    /** "USED: 1.5 GB" → bytes. */
    private static double bytes(String shown, String prefix) {
        assertTrue(shown, shown.startsWith(prefix));
        String[] parts = shown.substring(prefix.length()).trim().split(" ");
        int power = "BKMGT".indexOf(parts[1].charAt(0));
        return Double.parseDouble(parts[0]) * Math.pow(1024, power);
    }
}
