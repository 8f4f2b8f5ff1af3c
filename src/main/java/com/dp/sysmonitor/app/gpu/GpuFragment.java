/*
 * Draws live GPU graphs and readouts from the GPU monitor that the bound service's job manager
 * provides. onCreateView builds two graphs with fixed line ids. onJobsAvailable takes the monitor,
 * registers this fragment as a listener and replays the stored history. After that, each onUpdate
 * appends one point per line and, when the tab is selected, refreshes the texts. stopUpdates
 * unregisters and drops the monitor, so refreshView shows nothing new until jobs arrive again; the
 * display preference callbacks apply to both graphs alike.
 */
package com.dp.sysmonitor.app.gpu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.gpu2.GpuData;
import com.dp.sysmonitor.app.gpu2.GpuMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.services.floating_mode.GPUFloatingModeService;
import com.dp.sysmonitor.app.ui.base.ColorPalette;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.ui.gpu.GraphInfoDialog;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;
import com.dp.sysmonitor.app.widgets.CustomTextView;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

/**
 * Graphs GPU usage (busy ratio) and, on a second graph, the frequency ratio and the effective
 * load, from the monitor at job 1, slot 1. All three are ratios, so both graphs span 0 to 1.
 */
public class GpuFragment extends ServiceBoundFragment implements MonitorListener {
    /**
     * Null before onJobsAvailable and after stopUpdates; refreshView checks this.
     */
    private GpuMonitor gpuMonitor;
    private GraphView usageGraph;
    private GraphView freqGraph;
    private CustomTextView usageText;
    private CustomTextView loadText;
    private CustomTextView freqText;

    /**
     * Shared with the floating overlay.
     */
    public interface GpuColors {
        /**
         * Interface fields are static and initialised once, on first use, so each of the three
         * nextColor calls happens once. The graph lines, the text tints and the overlay all read
         * the same values.
         */
        int COLOR_USAGE = ColorPalette.nextColor();
        int COLOR_FREQ = ColorPalette.nextColor();
        int COLOR_LOAD = ColorPalette.nextColor();
    }

    private void setupGraph(GraphView graph) {
        graph.setStaticGrid(isStaticGrid());
        graph.setGraphLineWidth(getGraphLineWidth());
        graph.setGridEnabled(!isGridHidden());
        graph.setGapFactorX(getGridCellSize());
        graph.setMinValue(0);
        graph.setMaxValue(1);
        // The 0..1 range is labelled at its quarter marks as percentages.
        graph.setAxisLabels(new String[]{"25%", "50%", "75%"});
        graph.setShowAxis(true);
        graph.setShowAxisLabels(true);
    }

    private void addValues(GpuData data) {
        usageGraph.addValue(0, data.getBusyRatio());
        freqGraph.addValue(0, data.getFreqRatio());
        freqGraph.addValue(1, data.getEffectiveLoad());
    }

    private void refreshGraphs() {
        // The monitor is paused while the graphs are emptied and refilled from its stored
        // snapshots. It is resumed only after the texts are set from a new snapshot.
        gpuMonitor.pause();
        usageGraph.clearData();
        freqGraph.clearData();

        for (MonitorSnapshot snapshot : gpuMonitor.getAllSnapshots()) {
            addValues((GpuData) snapshot);
        }

        updateTexts(gpuMonitor.createSnapshot());
        gpuMonitor.resume();
    }

    /**
     * Ratios are shown in percent with two decimals. A negative frequency means no reading yet.
     */
    private void updateTexts(MonitorSnapshot snapshot) {
        GpuData data = (GpuData) snapshot;
        // The texts are set in a Runnable run on the UI thread, so the views are touched there
        // whichever thread called this. A busy ratio of 0.4237 shows as 42.37%. String.format uses
        // the default locale, so the decimal separator can be a comma.
        Runnable r = () -> {
            usageText.setText(String.format("%.2f%s", data.getBusyRatio() * 100, "%"));
            loadText.setText(String.format("%.2f%s", data.getEffectiveLoad() * 100, "%"));
            ValueWithUnit freq = data.getCurrentFrequency();
            if (freq.getOriginalValue() < 0) {
                freqText.setText("...");
            } else {
                freqText.setText(freq.toString());
            }
        };

        // The graphs are redrawn on the calling thread; only the texts go through runOnUiThread.
        usageGraph.redraw();
        freqGraph.redraw();
        runOnUiThread(r);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.floating_mode) {
            // The overlay service is started only when it is not already running, so repeated taps
            // start nothing more.
            if (!AndroidUtils.isServiceRunning(activity, GPUFloatingModeService.class)) {
                startMonitorService(new Intent(activity, GPUFloatingModeService.class));
            }
            return true;
        } else if (id == R.id.graph_info) {
            // Shown with the activity's fragment manager, not this fragment's own.
            new GraphInfoDialog().show(activity.getSupportFragmentManager(), GraphInfoDialog.TAG);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void stopUpdates() {
        if (gpuMonitor != null) {
            // Unregisters, then drops the reference, so refreshView skips the texts until
            // onJobsAvailable sets the monitor again.
            gpuMonitor.removeListener(this);
            gpuMonitor = null;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_gpu);
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager jobs) {
        // The GPU monitor is expected at job 1, slot 1; any other monitor type there fails the
        // cast with ClassCastException.
        gpuMonitor = (GpuMonitor) jobs.getJob(1).getMonitor(1);
        // Removing before adding keeps a repeated call from registering this fragment a second
        // time.
        gpuMonitor.removeListener(this);
        gpuMonitor.addListener(this);

        // Replays the stored history so the graphs are full at once instead of starting empty.
        refreshGraphs();
    }

    @Override
    public void onUpdate(MonitorSnapshot snapshot) {
        // Points are added whether or not the tab is selected, so the graphs have no gap when the
        // tab is shown again; only the texts wait for selection.
        addValues((GpuData) snapshot);

        if (isSelected()) {
            updateTexts(snapshot);
        }
    }

    @Override
    protected void onLineWidthChanged(float lineWidth) {
        usageGraph.setGraphLineWidth(lineWidth);
        freqGraph.setGraphLineWidth(lineWidth);
    }

    @Override
    protected void onGridHiddenChanged(boolean hidden) {
        usageGraph.setGridEnabled(!hidden);
        freqGraph.setGridEnabled(!hidden);
    }

    @Override
    protected void onGridCellSizeChanged(int size) {
        usageGraph.setGapFactorX(size);
        freqGraph.setGapFactorX(size);
    }

    @Override
    protected void onStaticGridChanged(boolean isStatic) {
        usageGraph.setStaticGrid(isStatic);
        freqGraph.setStaticGrid(isStatic);
    }

    @Override
    public void refreshView() {
        // There is nothing to show before jobs are available or after stopUpdates.
        if (gpuMonitor != null) {
            updateTexts(gpuMonitor.createSnapshot());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the floating-mode and graph-info items
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gpu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.gpu_frag, container, false);

        usageGraph = rootView.findViewById(R.id.gpu_usage_graph);
        freqGraph = rootView.findViewById(R.id.gpu_freq_graph);
        usageText = rootView.findViewById(R.id.gpu_usage);
        loadText = rootView.findViewById(R.id.gpu_load);
        freqText = rootView.findViewById(R.id.gpu_freq);

        setupGraph(usageGraph);
        setupGraph(freqGraph);
        // Each line id here is the one addValues writes to, and each line takes the same color as
        // its text tint below.
        usageGraph.addLine(0, GpuColors.COLOR_USAGE, true);
        freqGraph.addLine(0, GpuColors.COLOR_FREQ, true);
        freqGraph.addLine(1, GpuColors.COLOR_LOAD, true);

        usageText.setBackgroundTintColorModified(GpuColors.COLOR_USAGE);
        freqText.setBackgroundTintColorModified(GpuColors.COLOR_FREQ);
        loadText.setBackgroundTintColorModified(GpuColors.COLOR_LOAD);

        return rootView;
    }
}
