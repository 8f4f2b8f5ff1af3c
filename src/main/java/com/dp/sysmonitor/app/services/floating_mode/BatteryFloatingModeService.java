/*
 * Shows the battery temperature in a floating overlay as a one-line history graph and a text
 * label. Once the base class hands over a MonitorJobManager, onMonitorBound takes the
 * BatteryMonitor, refills the graph from its stored snapshots, then registers sampleListener. That
 * listener appends each new reading and posts a label update through handler. The graph field is
 * set in bindContent, and the settings callbacks and size getters dereference it, so they depend
 * on bindContent having run. Graph size and window position are kept in SharedPreferences under
 * keys prefixed with the class name, and releaseMonitor detaches the listener.
 */
package com.dp.sysmonitor.app.services.floating_mode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.battery.BatteryData;
import com.dp.sysmonitor.app.monitor.battery.BatteryMonitor;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.ui.battery.BatteryFragment.BatteryColors;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class BatteryFloatingModeService extends FloatingModeOverlay {

    public static final String CLASS_NAME = BatteryFloatingModeService.class.getCanonicalName();

    private static final String graphWidthKey = CLASS_NAME + "_key_gv_width";
    private static final String graphHeightKey = CLASS_NAME + "_key_gv_height";
    private static final String posXKey = CLASS_NAME + "_x";
    private static final String posYKey = CLASS_NAME + "_y";

    /**
     * Loaded from the stored preference in onStartCommand and updated in
     * onSharedPreferenceChanged; it picks which reading and which suffix showTemperature uses.
     */
    private boolean useFahrenheit;

    private GraphView graph;
    private TextView tempLabel;

    private BatteryMonitor monitor;

    /**
     * Runs for each new sample: the graph is changed directly, while the label text goes through
     * handler.post.
     */
    private MonitorListener sampleListener = snapshot -> {
        float temp = ((BatteryData) snapshot).getTemperature();
        // widen the graph's range when the temperature goes above it
        if (temp > graph.getMaxValue()) {
            // Rounds to the nearest whole number, so a reading of 104.6 sets the maximum to 105;
            // since the maximum is whole and the reading is above it, this never lowers the range.
            graph.setMaxValue((long) (0.5f + temp));
        }
        graph.addValue(0, temp);
        graph.redraw();
        handler.post(() -> showTemperature(snapshot));
    };

    @Override
    int getLayoutResId() {
        return R.layout.battery_floating_system_monitor;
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
    void onMonitorBound(MonitorJobManager jobManager) {
        monitor = (BatteryMonitor) jobManager.getJob(1).getMonitor(7);
        // The history is drawn before the listener is added, so live samples are appended after
        // the stored ones rather than mixed into the refill.
        refreshGraph();
        monitor.addListener(sampleListener);
        // Fills the label at once from a fresh snapshot instead of leaving it empty until the next
        // sample.
        showTemperature(monitor.createSnapshot());
    }

    private void refreshGraph() {
        // The monitor stays paused while the graph is refilled from getAllSnapshots(), and resumes
        // afterwards.
        monitor.pause();
        // Clearing first keeps a repeated bind from stacking the history twice.
        graph.clearData();
        for (MonitorSnapshot snapshot : monitor.getAllSnapshots()) {
            graph.addValue(0, ((BatteryData) snapshot).getTemperature());
        }
        monitor.resume();
    }

    @Override
    void bindContent(View layout) {
        graph = layout.findViewById(R.id.battery_temp_graph);
        tempLabel = layout.findViewById(R.id.battery_temp);

        // Without stored values the graph is 150 by 60 dp. Stored values are the ones resizeOverlay
        // saved.
        int graphWidth = preferences.getInt(graphWidthKey, (int) AndroidUtils.dpToPx(this, 150));
        int graphHeight = preferences.getInt(graphHeightKey, (int) AndroidUtils.dpToPx(this, 60));
        setViewSize(graph, graphWidth, graphHeight);

        // Temperature starts on a 0 to 100 scale; sampleListener raises the top when a reading
        // goes above it.
        graph.setMinValue(0);
        graph.setMaxValue(100);
        graph.addLine(0, AndroidUtils.withValue(BatteryColors.colorTemp, 1f), true);
        graph.setOnTouchListener(this);
        graph.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_window_bg));
        graph.setGridLineColor(ContextCompat.getColor(this, R.color.grid_line_color_dark));
        float graphBdWidth = AndroidUtils.dpToPx(this, 2);
        graph.setBorderStrokeWidth(graphBdWidth);

        // Applies the current line, grid and static-grid settings to the freshly bound graph;
        // these calls need graph to be set, so they stay last.
        onLineWidthChanged();
        onGridCellSizeChanged();
        onGridHiddenChanged();
        onStaticGridChanged();
    }

    @Override
    int getDragRatio() {
        // Matches the count of graphs this overlay shows, as in the other floating services.
        return 1;
    }

    @Override
    void releaseMonitor() {
        // After the first call monitor is null, so later calls do nothing and
        // onSharedPreferenceChanged stops refreshing the label.
        if (monitor != null) {
            monitor.removeListener(sampleListener);
            monitor = null;
        }
    }

    @Override
    int getWindowWidth() {
        // The overlay's size is taken from the graph view, which bindContent and resizeOverlay
        // size.
        return graph.getWidth();
    }

    @Override
    int getWindowHeight() {
        return graph.getHeight();
    }

    @Override
    int getDefaultX() {
        // Falls back to 0 when onPositionChanged has never stored a position.
        return preferences.getInt(posXKey, 0);
    }

    @Override
    int getDefaultY() {
        return preferences.getInt(posYKey, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read before delegating, so the flag already holds the stored setting when the base
        // class's start logic runs.
        useFahrenheit = preferences.getBoolean("key_ssm_temp_format_fahrenheit", false);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        switch (key) {
            case "key_ssm_temp_format_fahrenheit": {
                useFahrenheit = sharedPreferences.getBoolean("key_ssm_temp_format_fahrenheit", false);
                // Re-renders the label in the new unit right away; skipped when no monitor is
                // bound.
                if (monitor != null) showTemperature(monitor.createSnapshot());
                break;
            }
        }
    }

    @Override
    void onPositionChanged(int x, int y) {
        preferences.edit()
                .putInt(posXKey, x)
                .putInt(posYKey, y)
                .apply();
    }

    @Override
    void resizeOverlay(int x, int y) {
        // x and y are the new width and height; they are saved under the same keys bindContent
        // reads, so a later bind restores this size.
        setViewSize(graph, x, y);
        preferences.edit()
                .putInt(graphWidthKey, x)
                .putInt(graphHeightKey, y)
                .apply();
    }

    private void showTemperature(MonitorSnapshot snapshot) {
        BatteryData data = (BatteryData) snapshot;

        String text;
        if (useFahrenheit) {
            // %.1f keeps one decimal, so in the Celsius branch a reading of 36.54 becomes
            // "36.5°C".
            text = String.format("%.1f°F", data.getDisplayTemperature());
        } else {
            text = String.format("%.1f°C", data.getTemperature());
        }

        tempLabel.setText(text);
    }

}
