/*
 * Shows overall CPU usage in a floating overlay as a one-line graph on a 0 to 100 scale and a
 * percentage label. onMonitorBound fetches the CpuMonitor from the job manager, refills the graph
 * from its stored snapshots, registers sampleListener for live samples and fills the label from a
 * fresh snapshot. The graph reference comes from bindContent, and the settings callbacks and size
 * getters rely on it. Graph size and window position persist in SharedPreferences under keys
 * prefixed with the class name.
 */
package com.dp.sysmonitor.app.services.floating_mode;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitors.cpu.CpuData;
import com.dp.sysmonitor.app.monitors.cpu.CpuMonitor;
import com.dp.sysmonitor.app.cpu.cores.CpuTotalFragment.CpuTotalColors;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class CPUFloatingModeService extends FloatingModeOverlay {

    public static final String CLASS_NAME = CPUFloatingModeService.class.getCanonicalName();

    private static final String graphWidthKey = CLASS_NAME + "_key_gv_width";
    private static final String graphHeightKey = CLASS_NAME + "_key_gv_height";
    private static final String posXKey = CLASS_NAME + "_x";
    private static final String posYKey = CLASS_NAME + "_y";

    private GraphView graph;
    private TextView usageLabel;

    private CpuMonitor monitor;

    /**
     * Each sample is drawn into the graph directly, while the label update is posted through
     * handler; a usage of 37.456 is shown as "37.46%".
     */
    private MonitorListener sampleListener = snapshot -> {
        CpuData data = (CpuData) snapshot;
        graph.addValue(0, data.getOverallUsage());
        graph.redraw();
        handler.post(() -> usageLabel.setText(String.format("%.2f%s", data.getOverallUsage(), "%")));
    };

    @Override
    int getLayoutResId() {
        return R.layout.cpu_floating_system_monitor;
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
        monitor = (CpuMonitor) manager.getJob(1).getMonitor(0);
        // Drawing the stored history before adding the listener keeps live samples after it, in
        // order.
        refreshGraph();
        monitor.addListener(sampleListener);
        CpuData latestData = (CpuData) monitor.createSnapshot();
        // Uses the same format as sampleListener, so the label is filled before the first live
        // sample arrives.
        usageLabel.setText(String.format("%.2f%s", latestData.getOverallUsage(), "%"));
    }

    private void refreshGraph() {
        // The monitor stays paused while the graph is refilled from getAllSnapshots(), and resumes
        // afterwards.
        monitor.pause();
        // Clearing first keeps a repeated bind from drawing the history twice.
        graph.clearData();
        for (MonitorSnapshot snapshot : monitor.getAllSnapshots()) {
            graph.addValue(0, ((CpuData) snapshot).getOverallUsage());
        }
        monitor.resume();
    }

    @Override
    void bindContent(View layout) {
        graph = layout.findViewById(R.id.cpu_usage_graph);
        usageLabel = layout.findViewById(R.id.cpu_usage);

        // Without stored values the graph is 150 by 60 dp; resizeOverlay writes these keys.
        int graphWidth = preferences.getInt(graphWidthKey, (int) AndroidUtils.dpToPx(this, 150));
        int graphHeight = preferences.getInt(graphHeightKey, (int) AndroidUtils.dpToPx(this, 60));
        setViewSize(graph, graphWidth, graphHeight);

        graph.setMinValue(0);
        // Fixed 0 to 100 range; unlike the battery overlay, nothing widens it.
        graph.setMaxValue(100);
        graph.addLine(0, AndroidUtils.withValue(CpuTotalColors.usageColor, 1f), true);
        graph.setOnTouchListener(this);
        graph.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_window_bg));
        graph.setGridLineColor(ContextCompat.getColor(this, R.color.grid_line_color_dark));
        float graphBdWidth = AndroidUtils.dpToPx(this, 2);
        graph.setBorderStrokeWidth(graphBdWidth);

        // Applies the current line width and grid settings to the new graph, which must already be
        // bound.
        onLineWidthChanged();
        onGridCellSizeChanged();
        onGridHiddenChanged();
        onStaticGridChanged();
    }

    @Override
    int getDragRatio() {
        // There is one graph, so the value is 1, matching the graph count used by the other
        // floating services.
        return 1;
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
        // The window size follows the graph view as sized by bindContent and resizeOverlay.
        return graph.getWidth();
    }

    @Override
    int getWindowHeight() {
        return graph.getHeight();
    }

    @Override
    int getDefaultX() {
        // Stays 0 until onPositionChanged has stored a position.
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
        // x and y are width and height, stored where bindContent will read them next time.
        setViewSize(graph, x, y);
        preferences.edit()
                .putInt(graphWidthKey, x)
                .putInt(graphHeightKey, y)
                .apply();
    }

}
