/*
 * Graphs the three load averages from the CPU monitor as three lines and shows each one as text,
 * interpreted against the core count. The vertical scale is not fixed: on the initial replay and
 * on every update it is reset to the peak load times 1.5, rounded up, and the three axis labels
 * are recomputed to mark its quarters. The lines are registered in reverse of the monitor's loads
 * array, so every addValue call maps index i to line len-i-1. Tapping the graph toggles stacked
 * shading on all lines and stores the choice in preferences, so it survives recreation. Monitor
 * wiring and teardown work the same way as in the total-usage fragment.
 */
package com.dp.sysmonitor.app.cpu.cores;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitors.cpu.CpuData;
import com.dp.sysmonitor.app.monitors.cpu.CpuMonitor;
import com.dp.sysmonitor.app.ui.base.ColorPalette;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.widgets.CustomTextView;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

import java.util.Arrays;

public class LoadAvgFragment extends ServiceBoundFragment implements MonitorListener {
    public static final String className = LoadAvgFragment.class.getCanonicalName();
    /**
     * The preference key is prefixed with the canonical class name, keeping it distinct from other
     * keys in the shared preferences.
     */
    private static final String graphShadeKey = className + "_key_graph_shade_enabled";

    private CpuMonitor cpuMonitor;
    private GraphView graphView;
    private CustomTextView load1Text;
    private CustomTextView load5Text;
    private CustomTextView load15Text;

    /**
     * Allocated with three empty entries in onCreate, then overwritten in place by
     * updateAxisLabels and passed to the graph again after each rewrite.
     */
    private String[] axisLabels;

    public interface LoadAvgColors {
        int load1Color = ColorPalette.nextColor();
        int load5Color = ColorPalette.nextColor();
        int load15Color = ColorPalette.nextColor();
    }

    private void updateAxisLabels(CpuData data) {
        // The graph spans 1.5x the average load, rounded up to a whole number; labels mark its
        // quarters
        float maxLoad = (float) Math.ceil(data.getPeakLoad() * 1.5);
        // For example, a peak of 2.3 gives ceil(3.45) = 4, so inter is 1 and the labels become
        // "1.00", "2.00" and "3.00"; with the array's length of 3, the labels sit at one, two and
        // three quarters of the maximum.
        float inter = maxLoad / 4.0f;

        for (int i = 0, len = axisLabels.length; i < len; ++i) {
            axisLabels[i] = String.format("%.2f", inter * (i + 1));
        }
    }

    private void setupGraph(View rootView) {
        graphView = rootView.findViewById(R.id.graphView);

        graphView.setStaticGrid(isStaticGrid());
        graphView.setGraphLineWidth(getGraphLineWidth());
        graphView.setGridEnabled(!isGridHidden());
        graphView.setGapFactorX(getGridCellSize());
        // Lines are indexed in reverse of the loads array: loads[0] goes to line 2 (load1 color),
        // and loads[2] goes to line 0 (load15 color). The addValue calls rely on this order.
        graphView.addLine(0, LoadAvgColors.load15Color, true);
        graphView.addLine(1, LoadAvgColors.load5Color, true);
        graphView.addLine(2, LoadAvgColors.load1Color, true);
        graphView.setPreAdjustMaxValue(true);
        graphView.setAxisLabels(axisLabels);
        graphView.setShowAxis(true);
        graphView.setShowAxisLabels(true);

        // Shading defaults to on until the user has toggled it.
        boolean shadeEnabled = preferences.getBoolean(graphShadeKey, true);
        for (int i = 0; i < graphView.getGraphLineCount(); ++i) {
            graphView.setLineStacked(i, shadeEnabled);
        }

        graphView.setOnClickListener(v -> {
            // The toggle reads the stored flag rather than the view's state, so the graph and the
            // preference stay in step as long as only this listener changes the flag.
            boolean shaded = preferences.getBoolean(graphShadeKey, true);
            for (int i = 0; i < graphView.getGraphLineCount(); ++i) {
                graphView.setLineStacked(i, !shaded);
            }

            // apply() writes asynchronously; the new value is already visible to the next
            // getBoolean on the same preferences object.
            preferences.edit().putBoolean(graphShadeKey, !shaded).apply();
            graphView.redraw();
        });
    }

    private void setupLabels(View rootView) {
        load1Text = rootView.findViewById(R.id.load_avg_1);
        load5Text = rootView.findViewById(R.id.load_avg_5);
        load15Text = rootView.findViewById(R.id.load_avg_10);

        load1Text.setBackgroundTintColorModified(LoadAvgColors.load1Color);
        load5Text.setBackgroundTintColorModified(LoadAvgColors.load5Color);
        load15Text.setBackgroundTintColorModified(LoadAvgColors.load15Color);
    }

    private void refreshGraph() {
        // The monitor is paused while the history is replayed so no update interleaves with the
        // rebuild; resume at the end must stay paired with this.
        cpuMonitor.pause();

        CpuData data = (CpuData) cpuMonitor.createSnapshot();

        updateAxisLabels(data);
        graphView.setAxisLabels(axisLabels);
        // The same ceil(peak × 1.5) as in updateAxisLabels, so the labels line up with the quarter
        // gridlines.
        graphView.setMaxValue((long) Math.ceil(data.getPeakLoad() * 1.5));
        graphView.clearData();

        for (MonitorSnapshot snapshot : cpuMonitor.getAllSnapshots()) {
            float[] loads = ((CpuData) snapshot).getLoads();
            for (int i = 0, len = loads.length; i < len; ++i) {
                graphView.addValue(len - i - 1, loads[i]);
            }
        }

        updateLabelTexts(data);

        cpuMonitor.resume();
    }

    /**
     * Each load is divided by the core count: above 1, the excess is shown as waiting processes,
     * otherwise as the idle share. For example, with 4 cores a load of 6 gives 1.5 and "6.00 (0.50
     * waiting processes)", while a load of 2 gives 0.5 and "2.00 (idle 50.00% of the time)".
     */
    private void updateLabelTexts(MonitorSnapshot snapshot) {
        CpuData data = (CpuData) snapshot;
        Runnable r = () -> {
            float cores = CpuMonitor.getCoreCount();
            float[] loads = data.getLoads();
            String[] loadAvgTexts = new String[loads.length];

            for (int i = 0, len = loads.length; i < len; ++i) {
                float load = loads[i];
                float usages = load / cores;
                String text;

                if (usages > 1) {
                    float waits = usages - 1;
                    text = String.format("%.2f (%.2f waiting processes)", load, waits);
                } else {
                    text = String.format("%.2f (idle %.2f%% of the time)", load, (1 - usages) * 100);
                }

                loadAvgTexts[i] = text;
            }

            // At least three loads are required, in 1-, 5- and 15-minute order; a shorter array
            // would throw ArrayIndexOutOfBoundsException here.
            load1Text.setText(loadAvgTexts[0]);
            load5Text.setText(loadAvgTexts[1]);
            load15Text.setText(loadAvgTexts[2]);
        };

        graphView.redraw();
        runOnUiThread(r);
    }

    @Override
    protected void stopUpdates() {
        // Same teardown as the total-usage fragment: the listener is detached and the field
        // nulled, so refreshView does nothing afterwards.
        if (cpuMonitor != null) {
            cpuMonitor.removeListener(this);
            cpuMonitor = null;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_load_average);
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager jobManager) {
        cpuMonitor = (CpuMonitor) jobManager.getJob(1).getMonitor(0);
        // Removing before adding keeps a repeated call from registering this fragment twice.
        cpuMonitor.removeListener(this);
        cpuMonitor.addListener(this);

        refreshGraph();
    }

    @Override
    public void onUpdate(MonitorSnapshot snapshot) {
        CpuData data = (CpuData) snapshot;

        // Every update rescales the axis to the new peak before appending, so a rising load widens
        // the graph immediately.
        updateAxisLabels(data);
        graphView.setAxisLabels(axisLabels);
        graphView.setMaxValue((long) Math.ceil(data.getPeakLoad() * 1.5));
        float[] loads = data.getLoads();
        for (int i = 0, len = loads.length; i < len; ++i) {
            graphView.addValue(len - i - 1, loads[i]);
        }

        // Graph points are always appended, but the text is only recomputed while this tab is
        // selected.
        if (isSelected()) {
            updateLabelTexts(snapshot);
        }
    }

    @Override
    protected void onLineWidthChanged(float lineWidth) {
        graphView.setGraphLineWidth(lineWidth);
    }

    @Override
    protected void onGridHiddenChanged(boolean isGridHidden) {
        graphView.setGridEnabled(!isGridHidden);
    }

    @Override
    protected void onGridCellSizeChanged(int gridCellSize) {
        graphView.setGapFactorX(gridCellSize);
    }

    @Override
    protected void onStaticGridChanged(boolean isStaticGrid) {
        graphView.setStaticGrid(isStaticGrid);
    }

    @Override
    public void refreshView() {
        if (cpuMonitor != null) {
            updateLabelTexts(cpuMonitor.createSnapshot());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate because onCreate runs before onCreateView, where setupGraph hands
        // this array to the graph; the empty strings keep it free of nulls until the first update
        // fills it.
        axisLabels = new String[3];
        Arrays.fill(axisLabels, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.load_avg_frag, container, false);

        setupGraph(rootView);
        setupLabels(rootView);

        return rootView;
    }
}
