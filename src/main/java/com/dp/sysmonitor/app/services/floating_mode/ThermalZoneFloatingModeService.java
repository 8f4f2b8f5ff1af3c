/*
 * Floating overlay that plots one thermal zone's temperature and shows it as a rounded Celsius or
 * Fahrenheit label. onStartCommand picks the zone from an intent extra or the saved choice and
 * reads the unit setting before calling super.onStartCommand. bindContent uses that zone for the
 * title and line colour, so the zone must already be set. onMonitorBound loads the history,
 * subscribes a listener that appends each new reading and posts label updates, and
 * onSharedPreferenceChanged redraws the label when the unit setting changes.
 */
package com.dp.sysmonitor.app.services.floating_mode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitor.thermal.ThermalMonitor;
import com.dp.sysmonitor.app.monitor.thermal.ThermalSnapshot;
import com.dp.sysmonitor.app.ui.thermal.ThermalZoneFragment;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class ThermalZoneFloatingModeService extends FloatingModeOverlay {
    public static final String SERVICE_NAME = ThermalZoneFloatingModeService.class
            .getCanonicalName();

    /**
     * Intent extra naming the zone to show; when it is absent the saved name is used.
     */
    public static final String EXTRA_ZONE_NAME = SERVICE_NAME + "_name";

    /**
     * Remembers the last chosen zone so a start without the extra reopens it.
     */
    private static final String KEY_SAVED_NAME = SERVICE_NAME + "_saved_name";
    private static final String KEY_GRAPH_WIDTH = SERVICE_NAME + "_key_gv_width";
    private static final String KEY_GRAPH_HEIGHT = SERVICE_NAME + "_key_gv_height";

    private static final String KEY_X = SERVICE_NAME + "_x";
    private static final String KEY_Y = SERVICE_NAME + "_y";

    private TextView tempText;

    private String zoneName;

    private GraphView graph;

    private ThermalMonitor thermalSource;

    /**
     * Volatile because it is written in onStartCommand and the preference callback and read when
     * the label is updated, so a write is visible to whichever thread reads it next.
     */
    private volatile boolean useFahrenheit;

    private void refreshGraph() {
        // Pause monitor before making changes to graph.
        // Resume monitor only after adding all data to graph.
        thermalSource.pause();

        graph.clearData();

        for (final MonitorSnapshot sampleBase : thermalSource.getAllSnapshots()) {
            ThermalSnapshot sample = (ThermalSnapshot) sampleBase;
            Double temp = sample.getTemperature(zoneName);
            // A snapshot without this zone still adds a point, plotted as 0, so the graph keeps
            // one point per snapshot.
            if (temp == null) {
                temp = 0D;
            }
            graph.addValue(0, temp);
        }

        thermalSource.resume();
    }

    private MonitorListener sampleListener = data -> {
        ThermalSnapshot sample = (ThermalSnapshot) data;
        final Double temp = sample.getTemperature(zoneName);
        // Same 0 substitute as in refreshGraph, so live points line up with the loaded history.
        graph.addValue(0, temp == null ? 0 : temp);
        graph.redraw();
        handler.post(() -> updateTemperatureText(data));
    };

    private void updateTemperatureText(MonitorSnapshot data) {
        final ThermalSnapshot snapshot = (ThermalSnapshot) data;
        Double value = snapshot.getTemperature(zoneName);
        // A missing or negative reading shows the error abbreviation instead of a number.
        if (value == null || value < 0) {
            tempText.setText(R.string.error_abbrev);
        } else {
            String unitString = "C";
            if (useFahrenheit) {
                value = NumberUtils.celsiusToFahrenheit(value);
                unitString = "F";
            }
            // The value is rounded to a whole degree: 36.6 in Celsius shows as "37°C".
            tempText.setText(String.format("%s\u00b0%s", Math.round(value), unitString));
        }
    }

    @Override
    int getLayoutResId() {
        return R.layout.thermal_zone_floating_system_monitor;
    }

    @Override
    void bindContent(View layout) {
        ((TextView) layout.findViewById(R.id.thermal_zone_name)).setText(zoneName);

        graph = layout.findViewById(R.id.graph_view);

        // If graph dimensions have been previously saved, use it,
        // else use default
        int savedWidth = preferences.getInt(KEY_GRAPH_WIDTH, (int) AndroidUtils.dpToPx(this, 150));
        int savedHeight = preferences.getInt(KEY_GRAPH_HEIGHT, (int) AndroidUtils.dpToPx(this, 60));
        setViewSize(graph, savedWidth, savedHeight);

        tempText = layout.findViewById(R.id.thermal_temp);

        graph.setMinValue(0);
        // The scale is fixed at 0 to 100 and never widened in this class.
        graph.setMaxValue(100);

        // Unboxing requires zoneColors to hold an entry for zoneName; a missing entry throws
        // NullPointerException here.
        final int zoneColor = ThermalZoneFragment.zoneColors.get(zoneName);
        graph.addLine(0, AndroidUtils.withValue(zoneColor, 1f), true);

        graph.setOnTouchListener(this);
        graph.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_window_bg));

        final float strokeWidth = AndroidUtils.dpToPx(this, 2);
        graph.setBorderStrokeWidth(strokeWidth);

        graph.setGridLineColor(ContextCompat.getColor(this, R.color.grid_line_color_dark));

        // Applies the current line and grid settings at bind time; the hooks run again on later
        // changes.
        onLineWidthChanged();
        onGridCellSizeChanged();
        onGridHiddenChanged();
        onStaticGridChanged();
    }

    @Override
    void releaseMonitor() {
        if (thermalSource != null) {
            // Removing the listener and clearing the field makes a second call a no-op.
            thermalSource.removeListener(sampleListener);
            thermalSource = null;
        }
    }

    @Override
    int getDragRatio() {
        return 1;
    }

    @Override
    void resizeOverlay(int windowWidth, int windowHeight) {
        setViewSize(graph, windowWidth, windowHeight);
        preferences.edit()
                .putInt(KEY_GRAPH_WIDTH, windowWidth)
                .putInt(KEY_GRAPH_HEIGHT, windowHeight)
                .apply();
    }

    @Override
    void onLineWidthChanged() {
        graph.setGraphLineWidth(getLineWidth());
    }

    @Override
    void onGridCellSizeChanged() {
        graph.setGapFactorX(getGridCellSize());
    }

    @Override
    void onGridHiddenChanged() {
        graph.setGridEnabled(!isGridHidden());
    }

    @Override
    void onStaticGridChanged() {
        graph.setStaticGrid(isStaticGrid());
    }

    @Override
    void onMonitorBound(MonitorJobManager manager) {
        // The cast requires the monitor at these indices to be a ThermalMonitor, otherwise
        // ClassCastException is thrown.
        thermalSource = (ThermalMonitor) manager.getJob(1).getMonitor(6);
        // History goes in before subscribing, and the label is filled from a fresh snapshot so it
        // isn't blank until the next reading.
        refreshGraph();
        thermalSource.addListener(sampleListener);
        updateTemperatureText(thermalSource.createSnapshot());
    }

    @Override
    void onPositionChanged(int newX, int newY) {
        preferences.edit()
                .putInt(KEY_X, newX)
                .putInt(KEY_Y, newY)
                .apply();
    }

    @Override
    int getWindowHeight() {
        // The window size is read from the graph's laid-out size.
        return graph.getHeight();
    }

    @Override
    int getWindowWidth() {
        return graph.getWidth();
    }

    @Override
    int getDefaultX() {
        // No saved position means the overlay opens at 0,0.
        return preferences.getInt(KEY_X, 0);
    }

    @Override
    int getDefaultY() {
        return preferences.getInt(KEY_Y, 0);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only the temperature unit key is handled here; other keys are left to the superclass
        // call above.
        switch (key) {
            case "key_ssm_temp_format_fahrenheit":
                useFahrenheit = sharedPreferences.getBoolean("key_ssm_temp_format_fahrenheit",
                        false);
                // The monitor may not be bound yet or may already be released, so the label is
                // only refreshed when a source exists.
                if (thermalSource != null) updateTemperatureText(thermalSource.createSnapshot());
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The unit is read here so the first label update already uses the saved choice.
        useFahrenheit = preferences.getBoolean("key_ssm_temp_format_fahrenheit",
                false);
        if (intent != null && intent.hasExtra(EXTRA_ZONE_NAME)) {
            zoneName = intent.getStringExtra(EXTRA_ZONE_NAME);
            preferences.edit().putString(KEY_SAVED_NAME, zoneName).apply();
        } else {
            // Falls back to the first zone when nothing is saved; this needs getZoneNames() to
            // return at least one name.
            zoneName = preferences.getString(KEY_SAVED_NAME, ThermalMonitor.getZoneNames()[0]);
            // A saved zone that no longer exists is replaced by the first zone and that choice is
            // saved.
            if (!ThermalMonitor.hasZone(zoneName)) {
                zoneName = ThermalMonitor.getZoneNames()[0];
                preferences.edit().putString(KEY_SAVED_NAME, zoneName).apply();
            }
        }
        // zoneName is set before the superclass runs, as bindContent needs it for the title and
        // colour.
        return super.onStartCommand(intent, flags, startId);
    }

}
