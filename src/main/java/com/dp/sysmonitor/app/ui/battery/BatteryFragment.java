/*
 * Plots battery temperature on a graph and shows the latest reading once a monitoring service
 * hands over its jobs. onJobsAvailable takes the battery monitor, registers this fragment as its
 * listener, and rebuilds the graph from the stored snapshots. After that, each onUpdate appends a
 * point, and the text is refreshed only while the tab is selected. The Fahrenheit preference
 * changes the axis labels and the displayed text. The graph's line width, grid and cell size come
 * from ServiceBoundFragment getters and change callbacks.
 */
package com.dp.sysmonitor.app.ui.battery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.battery.BatteryData;
import com.dp.sysmonitor.app.monitor.battery.BatteryMonitor;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.services.floating_mode.BatteryFloatingModeService;
import com.dp.sysmonitor.app.ui.base.ColorPalette;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.widgets.CustomTextView;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

/**
 * Shows battery temperature as a graph line, plus text for temperature, level and health.
 * batteryMonitor is null after stopUpdates, so refreshView does nothing until onJobsAvailable runs
 * again.
 */
public class BatteryFragment extends ServiceBoundFragment implements MonitorListener {
    /**
     * Set in onJobsAvailable and nulled in stopUpdates, so every use outside the listener
     * callbacks checks for null.
     */
    BatteryMonitor batteryMonitor;
    GraphView graph;
    CustomTextView tempText, levelText, healthText;
    private boolean useFahrenheit;

    /**
     * Interface fields are static final and are set once when the interface is first used, so each
     * color stays fixed for the whole process.
     */
    public interface BatteryColors {
        int colorTemp = ColorPalette.nextColor();
        int colorLevel = ColorPalette.nextColor();
        int colorHealth = ColorPalette.nextColor();
    }

    private boolean readFahrenheitPref() {
        return preferences.getBoolean("key_ssm_temp_format_fahrenheit", false);
    }

    private void openPowerUsage() {
        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
            activity.startActivity(intent);
        } else {
            AndroidUtils.showToast(activity, "couldn't open power usage summary");
        }
    }

    private void updateAxisLabels() {
        String[] labels;
        if (useFahrenheit) {
            // The Fahrenheit labels are the same three points converted: 25°C, 50°C and 75°C give
            // 77°F, 122°F and 167°F. The plotted values stay in Celsius.
            labels = new String[] { "77°F", "122°F", "167°F" };
        } else {
            labels = new String[] { "25°C", "50°C", "75°C" };
        }
        graph.setAxisLabels(labels);
    }

    private void refreshGraph() {
        // Between pause and resume, the graph is cleared and refilled from getAllSnapshots, and
        // then a fresh snapshot is shown as text.
        batteryMonitor.pause();
        graph.clearData();
        for (MonitorSnapshot reading : batteryMonitor.getAllSnapshots()) {
            BatteryData data = (BatteryData) reading;
            graph.addValue(0, data.getTemperature());
        }
        showReading(batteryMonitor.createSnapshot());
        batteryMonitor.resume();
    }

    private void showReading(MonitorSnapshot snapshot) {
        final BatteryData data = (BatteryData) snapshot;
        // The text views are written only inside r, which runOnUiThread runs.
        Runnable r = () -> {
            String temperature;
            if (useFahrenheit) {
                temperature = String.format("%.1f°F", data.getDisplayTemperature());
            } else {
                temperature = String.format("%.1f°C", data.getTemperature());
            }
            tempText.setText(temperature);
            levelText.setText(String
                    .format("LEVEL: %d%s %s", (int) (data.getLevelFraction() * 100.0F + 0.5F), "%", data.isFull() ? "(F)" : data.isCharging() ? "(C)" : ""));
            healthText.setText(String.format("%s: %s", getString(R.string.batt_health), data.getHealth()));
        };
        graph.redraw();
        runOnUiThread(r);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case R.id.battery_usage:
            openPowerUsage();
            return true;
        case R.id.floating_mode:
            // The floating service is started only if it is not already running.
            if (!AndroidUtils.isServiceRunning(activity, BatteryFloatingModeService.class)) {
                startMonitorService(new Intent(activity, BatteryFloatingModeService.class));
            }
            return true;
        default:
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void stopUpdates() {
        if (batteryMonitor != null) {
            batteryMonitor.removeListener(this);
            batteryMonitor = null;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_battery_temp);
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager monitorJobManager) {
        batteryMonitor = (BatteryMonitor) monitorJobManager.getJob(1).getMonitor(7);
        // Removing the listener before adding it keeps repeated calls from registering this
        // fragment twice.
        batteryMonitor.removeListener(this);
        batteryMonitor.addListener(this);
        refreshGraph();
    }

    @Override
    public void onUpdate(MonitorSnapshot snapshot) {
        BatteryData data = (BatteryData) snapshot;
        float temperature = data.getTemperature();
        // The upper bound only grows here: it is raised to the temperature rounded to a whole
        // number.
        if (temperature > graph.getMaxValue()) {
            graph.setMaxValue((long) (temperature + 0.5f));
        }
        graph.addValue(0, temperature);
        // The graph always takes the point, but the text changes only when this tab is selected.
        if (isSelected()) {
            showReading(data);
        }
    }

    @Override
    protected void onLineWidthChanged(float lineWidth) {
        graph.setGraphLineWidth(lineWidth);
    }

    @Override
    protected void onGridHiddenChanged(boolean hidden) {
        graph.setGridEnabled(!hidden);
    }

    @Override
    protected void onGridCellSizeChanged(int size) {
        graph.setGapFactorX(size);
    }

    @Override
    protected void onStaticGridChanged(boolean isStatic) {
        graph.setStaticGrid(isStatic);
    }

    @Override
    public void refreshView() {
        if (batteryMonitor != null) {
            showReading(batteryMonitor.createSnapshot());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        switch (key) {
        case "key_ssm_temp_format_fahrenheit":
            // The new unit reaches the text on the next showReading call.
            useFahrenheit = readFahrenheitPref();
            updateAxisLabels();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // This must be set before updateAxisLabels runs in onCreateView.
        useFahrenheit = readFahrenheitPref();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.battery_frag, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.battery_frag, container, false);
        graph = (GraphView) rootView.findViewById(R.id.graphView);
        tempText = (CustomTextView) rootView.findViewById(R.id.battery_temp);
        levelText = (CustomTextView) rootView.findViewById(R.id.battery_level);
        healthText = (CustomTextView) rootView.findViewById(R.id.battery_health);
        // The graph starts with a range of 0 to 100, and setMaxValue in onUpdate may raise the
        // top.
        graph.setMinValue(0L);
        graph.setMaxValue(100L);
        graph.addLine(0, BatteryColors.colorTemp, true);
        graph.setShowAxis(true);
        graph.setShowAxisLabels(true);
        tempText.setBackgroundTintColorModified(BatteryColors.colorTemp);
        levelText.setBackgroundTintColorModified(BatteryColors.colorLevel);
        healthText.setBackgroundTintColorModified(BatteryColors.colorHealth);
        // Tapping the graph opens the system power usage screen, as the menu item does.
        graph.setOnClickListener(v -> openPowerUsage());
        // The style settings from the base fragment are applied here. Later changes arrive through
        // the on...Changed callbacks.
        graph.setStaticGrid(isStaticGrid());
        graph.setGraphLineWidth(getGraphLineWidth());
        graph.setGridEnabled(!isGridHidden());
        graph.setGapFactorX(getGridCellSize());
        updateAxisLabels();
        return rootView;
    }
}
