/*
 * Checks the thermal-zone and battery tabs against the sysfs files they read. Each test computes
 * its expected figures from /sys itself and compares them with the text the fragment's views show.
 * The thermal tests read every row through the adapter, click a zone, and check the stored
 * preference, the radio buttons and the graph color. The battery tests cover both sysfs and the
 * sticky ACTION_BATTERY_CHANGED broadcast as sources. Tests that change files or static fields
 * restore them in finally blocks, because later tests read the same paths.
 */
package com.dp.sysmonitor.app.devices;

import static com.dp.sysmonitor.app.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.monitor.battery.BatteryMonitor;
import com.dp.sysmonitor.app.monitor.thermal.ThermalMonitor;
import com.dp.sysmonitor.app.ui.battery.BatteryFragment;
import com.dp.sysmonitor.app.ui.thermal.ThermalZoneFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 9: thermal zones and battery tabs over the device stand-in (stubs/device/run.sh). */
@RunWith(RobolectricTestRunner.class)
public class ThermalBatteryTabTest extends TabHarness {

    @Test
    public void thermalTabListsZonesAndPickingOneSelectsItForTheGraph() throws IOException {
        Map<String, Double> zones = new HashMap<>();
        for (File zone : new File("/sys/class/thermal").listFiles()) {
            // Each raw reading is scaled to degrees by its size: 41500 (at least 1000) becomes
            // 41.5, 312 (over 150) becomes 31.2, and 38 stays 38. Keys are zone types, so two
            // zones with the same type would collapse into one entry.
            double temp = Double.parseDouble(read(new File(zone, "temp")));
            zones.put(read(new File(zone, "type")), temp >= 1000 ? temp / 1000 : temp > 150 ? temp / 10 : temp);
        }
        // At least two zones are needed so that some row is unselected and can be clicked below.
        assertTrue(zones.size() > 1);
        RecyclerView list = openTab(R.id.thermal_zones, ThermalZoneFragment.class).getView()
                .findViewById(R.id.recycler_view);
        List<String> rows = rows(list);
        // rows counts adapter items, not laid-out children, so every zone is checked even when
        // some rows are off screen.
        assertEquals(zones.size(), rows.size());
        double last = Double.MAX_VALUE;
        for (int i = 0; i < rows.size(); i++) {
            String name = rows.get(i);
            // The expected text rounds the scaled value; Math.round rounds halves up, so 41.5
            // shows as "42°C".
            assertEquals(Math.round(zones.get(name)) + "\u00b0C",
                    text(row(list, i), R.id.thermal_zone_temp));
            // last starts at Double.MAX_VALUE so the first row always passes. Each later row must
            // be no hotter than the one above, which means descending order.
            assertTrue("sorted by temperature", zones.get(name) <= last);
            last = zones.get(name);
        }

        View picked = list.getChildAt(0);
        // Walks down the attached children until it finds one whose radio button is unchecked.
        // After i checked rows, picked is child i + 1.
        for (int i = 0; ((RadioButton) picked.findViewById(R.id.radio_button)).isChecked(); i++) {
            picked = list.getChildAt(i + 1);
        }
        picked.performClick();
        // idle(0) lets the work posted by the click run before the preference is read.
        idle(0);
        String key = ThermalZoneFragment.TAG + "_thermal_zone_selected";
        assertEquals(text(picked, R.id.thermal_zone_name),
                PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));
        // Only attached children are compared. Exactly the rows whose name equals the picked row's
        // name must be checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals(text(row, R.id.thermal_zone_name).equals(text(picked, R.id.thermal_zone_name)),
                    ((RadioButton) row.findViewById(R.id.radio_button)).isChecked());
        }
        // The graph's line takes the picked zone's color, the one its row shows.
        SparseArray<?> lines = ReflectionHelpers.getField(
                activity.getCurrentFragment().getView().findViewById(R.id.graph_view), "graphLines");
        // Reads the private fields graphLines and linePaint by reflection and takes the line
        // stored under key 0. Renaming either field breaks this test.
        Paint line = ReflectionHelpers.getField(lines.get(0), "linePaint");
        assertEquals((int) ThermalZoneFragment.zoneColors.get(text(picked, R.id.thermal_zone_name)), line.getColor());
    }

    @Test
    public void thermalSortMenuOrdersByNameOrTemperature() {
        RecyclerView list = openTab(R.id.thermal_zones, ThermalZoneFragment.class).getView()
                .findViewById(R.id.recycler_view);
        // The order right after opening is the temperature order that the first test checks.
        List<String> byTemp = rows(list);
        shadowOf(activity).clickMenuItem(R.id.sort_by_name);
        idle(100);
        List<String> byName = new ArrayList<>(byTemp);
        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
        byName.sort(String::compareTo);
        assertEquals(byName, rows(list));
        shadowOf(activity).clickMenuItem(R.id.sort_by_temp);
        idle(100);
        // Switching back must give exactly the first order again, not just some temperature order.
        assertEquals(byTemp, rows(list));
    }

    /** The scan that runs when ThermalMonitor loads passes over a zone whose reading file is empty. */
    @Test
    public void zoneScanPassesOverAZoneWithAnEmptyReadingFile() throws IOException {
        // mkdir returns false if thermal_zone9 already exists, so the test fails before it writes
        // anything.
        File zone = new File("/sys/class/thermal/thermal_zone9");
        assertTrue(zone.mkdir());
        try {
            Files.write(new File(zone, "type").toPath(), "empty-zone\n".getBytes());
            // The zero-byte temp file is the case under test; the type file is an ordinary one.
            Files.write(new File(zone, "temp").toPath(), new byte[0]);
            // findThermalZones is private and static, so it is called by reflection to run the
            // scan again. It must still return true with the empty zone present, and it must leave
            // that zone out of getZoneNames.
            assertTrue(ReflectionHelpers.<Boolean>callStaticMethod(ThermalMonitor.class, "findThermalZones"));
            assertFalse(Arrays.asList(ThermalMonitor.getZoneNames()).contains("empty-zone"));
        } finally {
            // Files are deleted first because File.delete does not remove a directory that still
            // has entries.
            for (File file : zone.listFiles()) file.delete();
            zone.delete();
        }
    }

    @Test
    public void batteryTabShowsStandInBatteryFigures() throws IOException {
        File battery = new File("/sys/class/power_supply/battery");
        View root = openTab(R.id.battery_temp, BatteryFragment.class).getView();
        // The temp file is read in tenths of a degree: 312 / 10f formats as "31.2°C".
        assertEquals(String.format("%.1f\u00b0C", Integer.parseInt(read(new File(battery, "temp"))) / 10f),
                text(root, R.id.battery_temp));
        String status = read(new File(battery, "status"));
        // For capacity 80 the expected text is "LEVEL: 80% (F)" when status is Full, "LEVEL: 80%
        // (C)" when Charging, and otherwise "LEVEL: 80%". Trimming both sides drops the trailing
        // space in the last case.
        assertEquals(("LEVEL: " + read(new File(battery, "capacity")) + "% "
                + (status.equals("Full") ? "(F)" : status.equals("Charging") ? "(C)" : "")).trim(),
                text(root, R.id.battery_level).trim());
        assertEquals(app.getString(R.string.batt_health) + ": " + read(new File(battery, "health")),
                text(root, R.id.battery_health));
    }

    @Test
    public void batteryTabShowsStickyBroadcastWithoutSysfsBattery() throws IOException {
        // The old value is saved so the finally block can put it back for later tests in the same
        // JVM.
        boolean useIntentData = ReflectionHelpers.getStaticField(BatteryMonitor.class, "useIntentData");
        ReflectionHelpers.setStaticField(BatteryMonitor.class, "useIntentData", true);
        // Without a status file the status comes from the broadcast too.
        File status = new File("/sys/class/power_supply/battery/status");
        File aside = new File(status.getPath() + ".aside");
        // Moving the file aside, rather than deleting it, lets the finally block restore exactly
        // the same file.
        Files.move(status.toPath(), aside.toPath());
        try {
            // Because the broadcast is sticky, a receiver registered later still gets this intent,
            // so it can be sent before the tab opens.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                    .putExtra(BatteryManager.EXTRA_SCALE, 50)
                    .putExtra(BatteryManager.EXTRA_TEMPERATURE, 287)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                    .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT));
            View root = openTab(R.id.battery_temp, BatteryFragment.class).getView();
            assertEquals("28.7\u00b0C", text(root, R.id.battery_temp));
            // Level 45 of scale 50 gives 45 * 100 / 50 = 90%, and BATTERY_STATUS_CHARGING adds
            // "(C)". Temperature 287 in tenths shows as 28.7.
            assertEquals("LEVEL: 90% (C)", text(root, R.id.battery_level));
            assertEquals(app.getString(R.string.batt_health) + ": Overheat", text(root, R.id.battery_health));
        } finally {
            // The file is moved back before the flag is reset, so the restore runs even when an
            // assertion fails.
            Files.move(aside.toPath(), status.toPath());
            ReflectionHelpers.setStaticField(BatteryMonitor.class, "useIntentData", useIntentData);
        }
    }

    private static List<String> rows(RecyclerView list) {
        // idle(100) lets pending list updates, such as a re-sort, land before the names are read.
        idle(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(row(list, i), R.id.thermal_zone_name));
        }
        return names;
    }

    /** The row view of that position, bound as the list binds it (only some rows are on screen). */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Each call creates and binds a new holder outside the list, so the returned view is a
        // detached copy. Code that needs the views inside the list uses getChildAt instead.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String read(File file) throws IOException {
        // trim drops the newline at the end of sysfs values, so a file holding "Full\n" compares
        // as "Full".
        return new String(Files.readAllBytes(file.toPath())).trim();
    }
}
