/*
 * Floating overlay that plots RAM usage as a fraction on one graph with a percentage label.
 * bindContent sizes the graph from saved preferences and fixes its scale at 0 to 1. onMonitorBound
 * then loads the monitor's history and subscribes a listener that appends each new sample and
 * posts the label update through handler. Size and position are kept in preferences under keys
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
import com.dp.sysmonitor.app.monitor.ram.RamMonitor;
import com.dp.sysmonitor.app.monitor.ram.RamSnapshot;
import com.dp.sysmonitor.app.ui.ram.RamFragment;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class RAMFloatingModeService extends FloatingModeOverlay {
    /**
     * Prefix that keeps these preference keys apart from the net and thermal overlays, which use
     * the same suffixes.
     */
    public static final String SERVICE_NAME = RAMFloatingModeService.class.getCanonicalName();

    private static final String KEY_GRAPH_WIDTH = SERVICE_NAME + "_key_gv_width";
    private static final String KEY_GRAPH_HEIGHT = SERVICE_NAME + "_key_gv_height";

    private static final String KEY_X = SERVICE_NAME + "_x";
    private static final String KEY_Y = SERVICE_NAME + "_y";

    private GraphView graph;
    private TextView usageText;

    private RamMonitor usageSource;

    /**
     * Clears the graph and refills it from the monitor's history. Order of the plotted points
     * follows the order of getAllSnapshots().
     */
    private void refreshGraph() {
        // Pause monitor before making changes to graph.
        // Resume monitor only after adding all data to graph.
        usageSource.pause();

        // Old points are cleared first so rebinding doesn't plot the history twice.
        graph.clearData();

        for (MonitorSnapshot sampleBase : usageSource.getAllSnapshots()) {
            RamSnapshot sample = (RamSnapshot) sampleBase;
            graph.addValue(0, sample.getUsedFraction());
        }

        usageSource.resume();
    }

    /**
     * The graph is updated in the callback itself, while the label change is posted through
     * handler to run on its thread.
     */
    private MonitorListener sampleListener = data -> {
        RamSnapshot sample = (RamSnapshot) data;
        graph.addValue(0, sample.getUsedFraction());
        graph.redraw();
        handler.post(() -> usageText
                .setText(String.format("%.2f%s", 100 * sample.getUsedFraction(), "%")));
    };

    @Override
    int getLayoutResId() {
        return R.layout.ram_floating_system_monitor;
    }

    @Override
    void bindContent(View layout) {
        graph = layout.findViewById(R.id.ram_usage_graph);

        // If graph dimensions have been previously saved, use it,
        // else use default
        int savedWidth = preferences.getInt(KEY_GRAPH_WIDTH, (int) AndroidUtils.dpToPx(this, 150));
        int savedHeight = preferences.getInt(KEY_GRAPH_HEIGHT, (int) AndroidUtils.dpToPx(this, 60));
        setViewSize(graph, savedWidth, savedHeight);

        usageText = layout.findViewById(R.id.ram_usage);

        graph.setMinValue(0);
        // The scale is fixed at 0 to 1 and nothing in this class widens it, unlike the net
        // overlay.
        graph.setMaxValue(1);
        graph.addLine(0, AndroidUtils.withValue(RamFragment.RamColors.colorUsed, 1f), true);
        graph.setOnTouchListener(this);

        int floatingModeBg = ContextCompat.getColor(this, R.color.dark_window_bg);
        graph.setBackgroundColor(floatingModeBg);

        graph.setGridLineColor(ContextCompat.getColor(this, R.color.grid_line_color_dark));

        float strokeWidth = AndroidUtils.dpToPx(this, 2);
        graph.setBorderStrokeWidth(strokeWidth);

        // Applies the current line and grid settings once at bind time; the same hooks run again
        // on later changes.
        onLineWidthChanged();
        onGridCellSizeChanged();
        onGridHiddenChanged();
        onStaticGridChanged();
    }

    @Override
    void releaseMonitor() {
        // Safe to call twice; the field is cleared after the listener is removed.
        if (usageSource != null) {
            usageSource.removeListener(sampleListener);
            usageSource = null;
        }
    }

    @Override
    int getDragRatio() {
        return 1;
    }

    @Override
    void resizeOverlay(int windowWidth, int windowHeight) {
        // The size is saved so bindContent restores it on the next start.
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
        // The cast requires the monitor at these indices to be a RamMonitor, otherwise a
        // ClassCastException is thrown.
        usageSource = (RamMonitor) manager.getJob(1).getMonitor(2);
        // History is plotted before subscribing, and the label is set from a fresh snapshot here
        // without handler, on whatever thread calls this method.
        refreshGraph();
        usageSource.addListener(sampleListener);
        RamSnapshot latest = (RamSnapshot) usageSource.createSnapshot();
        usageText.setText(String.format("%.2f%s", 100 * latest.getUsedFraction(), "%"));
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
        // The window size is taken from the graph's laid-out size.
        return graph.getHeight();
    }

    @Override
    int getWindowWidth() {
        return graph.getWidth();
    }

    @Override
    int getDefaultX() {
        // With no saved position the overlay opens at 0,0.
        return preferences.getInt(KEY_X, 0);
    }

    @Override
    int getDefaultY() {
        return preferences.getInt(KEY_Y, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
