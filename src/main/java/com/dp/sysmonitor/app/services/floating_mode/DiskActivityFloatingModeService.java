package com.dp.sysmonitor.app.services.floating_mode;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.diskio.DiskIoData;
import com.dp.sysmonitor.app.diskio.DiskIoMonitor;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.diskactivity.ui.DiskIoFragment;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class DiskActivityFloatingModeService extends FloatingModeOverlay {

    public static final String CLASS_NAME = DiskActivityFloatingModeService.class.getCanonicalName();

    private static final String graphWidthKey = CLASS_NAME + "_key_gv_width";
    private static final String graphHeightKey = CLASS_NAME + "_key_gv_height";
    private static final String posXKey = CLASS_NAME + "_x";
    private static final String posYKey = CLASS_NAME + "_y";

    /**
     * internalGraph is the primary device's graph and sets the window size; externalGraph belongs
     * to the secondary device and is hidden when there is none.
     */
    private GraphView internalGraph;
    private GraphView externalGraph;

    private TextView internalReadLabel;
    private TextView internalWriteLabel;
    private TextView externalReadLabel;
    private TextView externalWriteLabel;

    private DiskIoMonitor monitor;

    /**
     * Graphs are updated directly when the listener is called and labels through handler.post; the
     * external graph is touched only when a secondary device exists, matching the lines
     * bindContent gave it.
     */
    private MonitorListener sampleListener = snapshot -> {
        DiskIoData data = (DiskIoData) snapshot;
        internalGraph.addValue(0, data.getReadUtil());
        internalGraph.addValue(1, data.getWriteUtil());
        internalGraph.redraw();
        if (DiskIoMonitor.hasSecondaryDevice()) {
            externalGraph.addValue(0, data.getSecondaryReadUtil());
            externalGraph.addValue(1, data.getSecondaryWriteUtil());
            externalGraph.redraw();
        }
        handler.post(() -> updateLabels(snapshot));
    };

    @Override
    int getLayoutResId() {
        return R.layout.diskio_floating_system_monitor;
    }

    @Override
    void onLineWidthChanged() {
        // The external graph is configured only when it is in use, in step with bindContent.
        internalGraph.setGraphLineWidth(getLineWidth());
        if (DiskIoMonitor.hasSecondaryDevice()) {
            externalGraph.setGraphLineWidth(getLineWidth());
        }
    }

    @Override
    void onGridCellSizeChanged() {
        internalGraph.setGapFactorX(getGridCellSize());
        if (DiskIoMonitor.hasSecondaryDevice()) {
            externalGraph.setGapFactorX(getGridCellSize());
        }
    }

    @Override
    void onGridHiddenChanged() {
        internalGraph.setGridEnabled(!isGridHidden());
        if (DiskIoMonitor.hasSecondaryDevice()) {
            externalGraph.setGridEnabled(!isGridHidden());
        }
    }

    @Override
    void onStaticGridChanged() {
        internalGraph.setStaticGrid(isStaticGrid());
        if (DiskIoMonitor.hasSecondaryDevice()) {
            externalGraph.setStaticGrid(isStaticGrid());
        }
    }

    @Override
    void onMonitorBound(MonitorJobManager manager) {
        monitor = (DiskIoMonitor) manager.getJob(1).getMonitor(4);
        // History is drawn before the listener is added, so live samples follow it in order.
        refreshGraphs();
        monitor.addListener(sampleListener);
        // Fills all labels at once from a fresh snapshot instead of waiting for the next sample.
        updateLabels(monitor.createSnapshot());
    }

    private void refreshGraphs() {
        // Paused while both graphs are cleared and refilled from the stored snapshots, then
        // resumed.
        monitor.pause();
        internalGraph.clearData();
        if (DiskIoMonitor.hasSecondaryDevice()) {
            externalGraph.clearData();
        }
        // Each snapshot adds one point per line, read before write, in the same order
        // sampleListener uses.
        for (MonitorSnapshot snapshot : monitor.getAllSnapshots()) {
            DiskIoData data = (DiskIoData) snapshot;
            internalGraph.addValue(0, data.getReadUtil());
            internalGraph.addValue(1, data.getWriteUtil());
            if (DiskIoMonitor.hasSecondaryDevice()) {
                externalGraph.addValue(0, data.getSecondaryReadUtil());
                externalGraph.addValue(1, data.getSecondaryWriteUtil());
            }
        }
        monitor.resume();
    }

    private void updateLabels(MonitorSnapshot snapshot) {
        DiskIoData data = (DiskIoData) snapshot;
        // A speed whose original value is -1 has no reading yet and shows a placeholder instead of
        // a rate.
        ValueWithUnit intRead = data.getReadSpeed();
        ValueWithUnit intWrite = data.getWriteSpeed();
        if (intRead.getOriginalValue() == -1) {
            internalReadLabel.setText("...");
        } else {
            // Appends "/s" to the value's own text, which carries its unit.
            internalReadLabel.setText(String.format("%s/s", intRead.toString()));
        }
        if (intWrite.getOriginalValue() == -1) {
            internalWriteLabel.setText("...");
        } else {
            internalWriteLabel.setText(String.format("%s/s", intWrite.toString()));
        }

        // External speeds are read and shown only when the secondary device exists, because their
        // label containers are hidden otherwise.
        if (DiskIoMonitor.hasSecondaryDevice()) {
            ValueWithUnit extRead = data.getSecondaryReadSpeed();
            ValueWithUnit extWrite = data.getSecondaryWriteSpeed();
            if (extRead.getOriginalValue() == -1) {
                // External placeholders come from string resources, while the internal ones use a
                // literal "...".
                externalReadLabel.setText(R.string.disk_io_read_none);
            } else {
                externalReadLabel.setText(String.format("%s/s", extRead.toString()));
            }
            if (extWrite.getOriginalValue() == -1) {
                externalWriteLabel.setText(R.string.disk_io_write_none);
            } else {
                externalWriteLabel.setText(String.format("%s/s", extWrite.toString()));
            }
        }
    }

    @Override
    void bindContent(View layout) {
        internalGraph = layout.findViewById(R.id.diskio_int_usage_graph);
        externalGraph = layout.findViewById(R.id.diskio_ext_usage_graph);

        internalReadLabel = layout.findViewById(R.id.diskio_r_int);
        internalWriteLabel = layout.findViewById(R.id.diskio_w_int);
        externalReadLabel = layout.findViewById(R.id.diskio_r_ext);
        externalWriteLabel = layout.findViewById(R.id.diskio_w_ext);

        // Without stored values both graphs are 150 by 60 dp; they share one width and height,
        // which resizeOverlay saves.
        int graphWidth = preferences.getInt(graphWidthKey, (int) AndroidUtils.dpToPx(this, 150));
        int graphHeight = preferences.getInt(graphHeightKey, (int) AndroidUtils.dpToPx(this, 60));
        setViewSize(internalGraph, graphWidth, graphHeight);
        setViewSize(externalGraph, graphWidth, graphHeight);

        float graphBdWidth = AndroidUtils.dpToPx(this, 2);
        int graphBg = ContextCompat.getColor(this, R.color.dark_window_bg);

        internalGraph.setMinValue(0);
        // Utilisation values are plotted on a fixed 0 to 1 scale.
        internalGraph.setMaxValue(1);
        internalGraph.addLine(0, AndroidUtils.withValue(DiskIoFragment.GraphColors.readColor, 1f), true);
        internalGraph.addLine(1, AndroidUtils.withValue(DiskIoFragment.GraphColors.writeColor, 1f), true);
        internalGraph.setOnTouchListener(this);
        internalGraph.setGridLineColor(ContextCompat.getColor(this, R.color.grid_line_color_dark));
        internalGraph.setBackgroundColor(graphBg);
        internalGraph.setBorderStrokeWidth(graphBdWidth);

        if (DiskIoMonitor.hasSecondaryDevice()) {
            externalGraph.setMinValue(0);
            externalGraph.setMaxValue(1);
            externalGraph.addLine(0, AndroidUtils.withValue(DiskIoFragment.GraphColors.readColor, 1f), true);
            externalGraph.addLine(1, AndroidUtils.withValue(DiskIoFragment.GraphColors.writeColor, 1f), true);
            externalGraph.setOnTouchListener(this);
            externalGraph.setBackgroundColor(graphBg);
            externalGraph.setBorderStrokeWidth(graphBdWidth);
            externalGraph.setGridLineColor(ContextCompat.getColor(this, R.color.grid_line_color_dark));
        } else {
            // Without a secondary device, the external graph and both external label containers
            // are hidden. The graph is still sized, and resizeOverlay still resizes it, but it gets
            // no lines or data.
            externalGraph.setVisibility(View.GONE);
            layout.findViewById(R.id.diskio_r_ext_container).setVisibility(View.GONE);
            layout.findViewById(R.id.diskio_w_ext_container).setVisibility(View.GONE);
        }

        // Applies the current settings to the bound graphs; each callback checks for the secondary
        // device itself.
        onLineWidthChanged();
        onGridCellSizeChanged();
        onGridHiddenChanged();
        onStaticGridChanged();
    }

    @Override
    int getDragRatio() {
        // With both graphs visible the ratio is 2 and with only the internal one it is 1, matching
        // the count of graphs shown.
        if (externalGraph.getVisibility() == View.VISIBLE) return 2;
        else return 1;
    }

    @Override
    void releaseMonitor() {
        // Only the first call detaches; afterwards monitor is null and repeat calls do nothing.
        if (monitor != null) {
            monitor.removeListener(sampleListener);
            monitor = null;
        }
    }

    @Override
    int getWindowWidth() {
        // The window size is taken from the internal graph; the external one shares its size
        // through bindContent and resizeOverlay.
        return internalGraph.getWidth();
    }

    @Override
    int getWindowHeight() {
        return internalGraph.getHeight();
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
        // x and y are width and height; both graphs are resized, including a hidden external one,
        // and the pair is saved for bindContent.
        setViewSize(internalGraph, x, y);
        setViewSize(externalGraph, x, y);
        preferences.edit()
                .putInt(graphWidthKey, x)
                .putInt(graphHeightKey, y)
                .apply();
    }

}
