package com.dp.sysmonitor.app.services.floating_mode;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.gpu2.GpuData;
import com.dp.sysmonitor.app.gpu2.GpuMonitor;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.gpu.GpuFragment;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class GPUFloatingModeService extends FloatingModeOverlay {

    public static final String CLASS_NAME = GPUFloatingModeService.class.getCanonicalName();

    private static final String graphWidthKey = CLASS_NAME + "_key_gv_width";
    private static final String graphHeightKey = CLASS_NAME + "_key_gv_height";
    private static final String posXKey = CLASS_NAME + "_x";
    private static final String posYKey = CLASS_NAME + "_y";

    /**
     * usageGraph holds the busy ratio and sets the window size; frequencyGraph holds the frequency
     * ratio and the effective load.
     */
    private GraphView usageGraph;
    private GraphView frequencyGraph;
    private TextView usageLabel;
    private TextView loadLabel;
    private TextView frequencyLabel;

    private GpuMonitor monitor;

    /**
     * Each sample adds one point to usageGraph and two to frequencyGraph, in the same line order
     * that bindContent created.
     */
    private MonitorListener sampleListener = snapshot -> {
        GpuData data = (GpuData) snapshot;
        usageGraph.addValue(0, data.getBusyRatio());
        frequencyGraph.addValue(0, data.getFreqRatio());
        frequencyGraph.addValue(1, data.getEffectiveLoad());
        usageGraph.redraw();
        frequencyGraph.redraw();
        handler.post(() -> updateLabels(snapshot));
    };

    @Override
    int getLayoutResId() {
        return R.layout.gpu_floating_system_monitor;
    }

    @Override
    void onLineWidthChanged() {
        usageGraph.setGraphLineWidth(getLineWidth());
        frequencyGraph.setGraphLineWidth(getLineWidth());
    }

    @Override
    void onGridCellSizeChanged() {
        usageGraph.setGapFactorX(getGridCellSize());
        frequencyGraph.setGapFactorX(getGridCellSize());
    }

    @Override
    void onGridHiddenChanged() {
        usageGraph.setGridEnabled(!isGridHidden());
        frequencyGraph.setGridEnabled(!isGridHidden());
    }

    @Override
    void onStaticGridChanged() {
        usageGraph.setStaticGrid(isStaticGrid());
        frequencyGraph.setStaticGrid(isStaticGrid());
    }

    @Override
    void onMonitorBound(MonitorJobManager manager) {
        monitor = (GpuMonitor) manager.getJob(1).getMonitor(1);
        // History is drawn before the listener is added, so live samples follow it in order.
        refreshGraphs();
        monitor.addListener(sampleListener);
        // Labels are filled from a fresh snapshot instead of waiting for the next sample.
        updateLabels(monitor.createSnapshot());
    }

    private void refreshGraphs() {
        // Paused while both graphs are cleared and refilled from the stored snapshots, then
        // resumed.
        monitor.pause();
        usageGraph.clearData();
        frequencyGraph.clearData();
        for (MonitorSnapshot snapshot : monitor.getAllSnapshots()) {
            GpuData data = (GpuData) snapshot;
            double u = data.getBusyRatio();
            double f = data.getFreqRatio();
            usageGraph.addValue(0, u);
            frequencyGraph.addValue(0, f);
            // effective load is usage scaled by the frequency ratio
            frequencyGraph.addValue(1, u * f);
        }
        monitor.resume();
    }

    private void updateLabels(MonitorSnapshot snapshot) {
        GpuData data = (GpuData) snapshot;
        ValueWithUnit latestFreq = data.getCurrentFrequency();
        // Ratios are scaled to percent, so a busy ratio of 0.4567 shows as "45.67%".
        usageLabel.setText(String.format("%.2f%s", data.getBusyRatio() * 100,
                "%"));
        loadLabel.setText(String.format("%.2f%s", data.getEffectiveLoad() * 100,
                "%"));
        // A negative frequency means no reading yet, so a placeholder is shown instead.
        if (latestFreq.getOriginalValue() < 0) {
            frequencyLabel.setText("...");
        } else {
            frequencyLabel.setText(latestFreq.toString());
        }
    }

    @Override
    void bindContent(View layout) {
        usageGraph = layout.findViewById(R.id.gpu_usage_graph);
        frequencyGraph = layout.findViewById(R.id.gpu_freq_graph);

        usageLabel = layout.findViewById(R.id.gpu_usage);
        frequencyLabel = layout.findViewById(R.id.gpu_freq);
        loadLabel = layout.findViewById(R.id.gpu_load);

        // Without stored values each graph is 150 by 60 dp; resizeOverlay saves new sizes to these
        // keys.
        int graphWidth = preferences.getInt(graphWidthKey, (int) AndroidUtils.dpToPx(this, 150));
        int graphHeight = preferences.getInt(graphHeightKey, (int) AndroidUtils.dpToPx(this, 60));
        setViewSize(usageGraph, graphWidth, graphHeight);
        setViewSize(frequencyGraph, graphWidth, graphHeight);

        float graphBdWidth = AndroidUtils.dpToPx(this, 2);
        int graphBg = ContextCompat.getColor(this, R.color.dark_window_bg);

        usageGraph.setMinValue(0);
        // Ratios are plotted on a fixed 0 to 1 scale, and nothing widens it.
        usageGraph.setMaxValue(1);
        usageGraph.addLine(0, AndroidUtils.withValue(GpuFragment.GpuColors.COLOR_USAGE, 1f),
                true);
        usageGraph.setOnTouchListener(this);
        usageGraph.setBackgroundColor(graphBg);
        usageGraph.setBorderStrokeWidth(graphBdWidth);
        usageGraph.setGridLineColor(ContextCompat.getColor(this, R.color.grid_line_color_dark));

        frequencyGraph.setMinValue(0);
        frequencyGraph.setMaxValue(1);
        frequencyGraph.addLine(0, AndroidUtils.withValue(GpuFragment.GpuColors.COLOR_FREQ, 1f), true);
        // The effective load line is drawn in GpuColors.COLOR_LOAD.
        frequencyGraph.addLine(1, AndroidUtils.withValue(GpuFragment.GpuColors.COLOR_LOAD, 1f), true);
        frequencyGraph.setOnTouchListener(this);
        frequencyGraph.setBackgroundColor(graphBg);
        frequencyGraph.setBorderStrokeWidth(graphBdWidth);
        frequencyGraph.setGridLineColor(ContextCompat.getColor(this, R.color.grid_line_color_dark));

        // Pushes the current line width and grid settings to both graphs, which must already be
        // bound.
        onLineWidthChanged();
        onGridCellSizeChanged();
        onGridHiddenChanged();
        onStaticGridChanged();
    }

    @Override
    int getDragRatio() {
        // Both graphs are shown, so the value is 2, matching the graph count in the other floating
        // services.
        return 2;
    }

    @Override
    void releaseMonitor() {
        // Only the first call detaches; monitor is null afterwards, so repeat calls do nothing.
        if (monitor != null) {
            monitor.removeListener(sampleListener);
            monitor = null;
        }
    }

    @Override
    int getWindowWidth() {
        // The window size follows usageGraph; frequencyGraph gets the same size from bindContent
        // and resizeOverlay.
        return usageGraph.getWidth();
    }

    @Override
    int getWindowHeight() {
        return usageGraph.getHeight();
    }

    @Override
    int getDefaultX() {
        // Stays 0 until onPositionChanged stores a position.
        return preferences.getInt(posXKey, 0);
    }

    @Override
    int getDefaultY() {
        return preferences.getInt(posYKey, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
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
        // x and y are width and height; both graphs take them, and they are saved for the next
        // bindContent.
        setViewSize(usageGraph, x, y);
        setViewSize(frequencyGraph, x, y);
        preferences.edit()
                .putInt(graphWidthKey, x)
                .putInt(graphHeightKey, y)
                .apply();
    }

}
