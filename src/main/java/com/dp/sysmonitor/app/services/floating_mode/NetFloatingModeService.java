/*
 * Floating overlay that plots upload and download speed on two graphs with a text label for each.
 * bindContent finds the views, sizes them from saved preferences and applies the current line and
 * grid settings. onMonitorBound then fills both graphs from the monitor's history and subscribes a
 * listener, so bindContent must have run first because both steps use the graph fields. Each later
 * sample is appended by the listener, which also posts a text refresh through handler. Size and
 * position are saved under keys prefixed with the class name, and releaseMonitor unsubscribes the
 * listener.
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
import com.dp.sysmonitor.app.monitor.net.NetMonitor;
import com.dp.sysmonitor.app.monitor.net.NetRecord;
import com.dp.sysmonitor.app.ui.net.NetFragment;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class NetFloatingModeService extends FloatingModeOverlay {
    /**
     * Used as a prefix so the keys below differ from the RAM and thermal overlays' keys, which
     * share the same suffixes.
     */
    public static final String SERVICE_NAME = NetFloatingModeService.class.getCanonicalName();

    private static final String KEY_GRAPH_WIDTH = SERVICE_NAME + "_key_gv_width";
    private static final String KEY_GRAPH_HEIGHT = SERVICE_NAME + "_key_gv_height";

    private static final String KEY_X = SERVICE_NAME + "_x";
    private static final String KEY_Y = SERVICE_NAME + "_y";

    private TextView upText;
    private GraphView upGraph;

    private TextView downText;
    private GraphView downGraph;

    private NetMonitor usageSource;

    /**
     * Rebuilds both graphs from the monitor's whole history, setting each scale from the peak
     * speed before any points are added.
     */
    private void refreshGraphs() {
        // Pause monitor before making changes to graph.
        // Resume monitor only after adding all data to graph.
        usageSource.pause();

        // Find max values and set properties of graph view
        NetRecord sample = (NetRecord) usageSource.createSnapshot();
        upGraph.clearData();
        downGraph.clearData();
        // Adding 0.5 and casting to long rounds a non-negative speed to the nearest whole number:
        // a peak of 1234.6 gives 1235, while 0.4 gives 0.
        upGraph.setMaxValue((long) (sample.getPeakTx().getOriginalValue() + 0.5));
        downGraph.setMaxValue((long) (sample.getPeakRx().getOriginalValue() + 0.5));

        // Points are added in the order getAllSnapshots() returns them, one per snapshot on each
        // graph.
        for (MonitorSnapshot sampleBase : usageSource.getAllSnapshots()) {
            sample = (NetRecord) sampleBase;
            upGraph.addValue(0, sample.getTxSpeed().getOriginalValue());
            downGraph.addValue(0, sample.getRxSpeed().getOriginalValue());
        }

        usageSource.resume();
    }

    /**
     * Graphs are fed and redrawn directly in this callback, while the text change is posted
     * through handler so it runs on that handler's thread.
     */
    private MonitorListener sampleListener = data -> {
        NetRecord sample = (NetRecord) data;
        double rawUpSpeed = sample.getTxSpeed().getOriginalValue();
        double rawDownSpeed = sample.getRxSpeed().getOriginalValue();
        // Each live sample widens the scale to its own speed, rounded the same way, before the
        // point is added; setMaxValue never narrows it, so the scale keeps the highest speed.
        upGraph.setMaxValue((long) (rawUpSpeed + 0.5));
        downGraph.setMaxValue((long) (rawDownSpeed + 0.5));
        upGraph.addValue(0, rawUpSpeed);
        downGraph.addValue(0, rawDownSpeed);
        upGraph.redraw();
        downGraph.redraw();
        handler.post(() -> updateTexts(data));
    };

    /**
     * A speed of exactly -1 counts as no reading yet and shows "..."; any other value shows its
     * text form followed by "/s".
     */
    private void updateTexts(MonitorSnapshot data) {
        NetRecord record = (NetRecord) data;
        final ValueWithUnit upSpeed = record.getTxSpeed();
        final ValueWithUnit downSpeed = record.getRxSpeed();
        if (upSpeed.getOriginalValue() == -1) {
            upText.setText("...");
        } else {
            upText.setText(String.format("%s/s", upSpeed.toString()));
        }
        if (downSpeed.getOriginalValue() == -1) {
            downText.setText("...");
        } else {
            downText.setText(String.format("%s/s", downSpeed.toString()));
        }
    }

    @Override
    int getLayoutResId() {
        return R.layout.net_floating_system_monitor;
    }

    @Override
    void bindContent(View layout) {
        upGraph = layout.findViewById(R.id.net_up_usage_graph);
        downGraph = layout.findViewById(R.id.net_down_usage_graph);

        // If graph dimensions have been previously saved, use it,
        // else use default
        int savedWidth = preferences.getInt(KEY_GRAPH_WIDTH, (int) AndroidUtils.dpToPx(this, 150));
        int savedHeight = preferences.getInt(KEY_GRAPH_HEIGHT, (int) AndroidUtils.dpToPx(this, 60));
        setViewSize(upGraph, savedWidth, savedHeight);
        setViewSize(downGraph, savedWidth, savedHeight);

        upText = layout.findViewById(R.id.net_up_usage);
        downText = layout.findViewById(R.id.net_down_usage);

        upGraph.setMinValue(0);
        // The scale starts at 0 to 1 and is widened later by refreshGraphs and by each live
        // sample.
        upGraph.setMaxValue(1);
        // Line index 0 is the only line added, matching the index used by every addValue call.
        upGraph.addLine(0, AndroidUtils.withValue(NetFragment.NetColors.colorUp, 1f), true);
        upGraph.setOnTouchListener(this);

        downGraph.setMinValue(0);
        downGraph.setMaxValue(1);
        downGraph.addLine(0, AndroidUtils.withValue(NetFragment.NetColors.colorDown, 1f), true);
        downGraph.setOnTouchListener(this);

        int floatingModeBg = ContextCompat.getColor(this, R.color.dark_window_bg);
        upGraph.setBackgroundColor(floatingModeBg);
        downGraph.setBackgroundColor(floatingModeBg);

        float strokeWidth = AndroidUtils.dpToPx(this, 2);
        upGraph.setBorderStrokeWidth(strokeWidth);
        downGraph.setBorderStrokeWidth(strokeWidth);

        upGraph.setGridLineColor(ContextCompat.getColor(this, R.color.grid_line_color_dark));
        downGraph.setGridLineColor(ContextCompat.getColor(this, R.color.grid_line_color_dark));

        // Running the four setting hooks here applies the current line width and grid settings at
        // bind time; they run again whenever a setting changes.
        onLineWidthChanged();
        onGridCellSizeChanged();
        onGridHiddenChanged();
        onStaticGridChanged();
    }

    @Override
    void releaseMonitor() {
        if (usageSource != null) {
            usageSource.removeListener(sampleListener);
            usageSource = null;
        }
    }

    @Override
    int getDragRatio() {
        // The single-graph overlays in this package return 1 here.
        return 2;
    }

    @Override
    void resizeOverlay(int windowWidth, int windowHeight) {
        setViewSize(upGraph, windowWidth, windowHeight);
        setViewSize(downGraph, windowWidth, windowHeight);
        preferences.edit()
                .putInt(KEY_GRAPH_WIDTH, windowWidth)
                .putInt(KEY_GRAPH_HEIGHT, windowHeight)
                .apply();
    }

    @Override
    void onLineWidthChanged() {
        upGraph.setGraphLineWidth(getLineWidth());
        downGraph.setGraphLineWidth(getLineWidth());
    }

    @Override
    void onGridCellSizeChanged() {
        upGraph.setGapFactorX(getGridCellSize());
        downGraph.setGapFactorX(getGridCellSize());
    }

    @Override
    void onGridHiddenChanged() {
        upGraph.setGridEnabled(!isGridHidden());
        downGraph.setGridEnabled(!isGridHidden());
    }

    @Override
    void onStaticGridChanged() {
        upGraph.setStaticGrid(isStaticGrid());
        downGraph.setStaticGrid(isStaticGrid());
    }

    @Override
    void onMonitorBound(MonitorJobManager manager) {
        // The cast requires the monitor at these indices to be a NetMonitor; any other type throws
        // ClassCastException.
        usageSource = (NetMonitor) manager.getJob(1).getMonitor(3);
        // History is loaded before the listener is added, then the labels are filled from a fresh
        // snapshot so they aren't left blank until the next sample.
        refreshGraphs();
        usageSource.addListener(sampleListener);
        updateTexts(usageSource.createSnapshot());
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
        // Only upGraph is measured, which holds because both graphs are always given the same
        // size.
        return upGraph.getHeight();
    }

    @Override
    int getWindowWidth() {
        return upGraph.getWidth();
    }

    @Override
    int getDefaultX() {
        // With no saved position the overlay starts at 0,0.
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
