/*
 * Shows total CPU usage as a single 0–100 graph line, with text boxes for the exact usage and the
 * average frequency. When the service's jobs become available, the fragment takes monitor 0 of job
 * 1, registers itself as a listener and replays the monitor's stored snapshots into the graph.
 * After that, each onUpdate appends one point and refreshes the text only while this tab is
 * selected. stopUpdates detaches the listener and clears the monitor reference, which turns
 * refreshView into a no-op. The options menu can start the floating-mode service.
 */
package com.dp.sysmonitor.app.cpu.cores;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.ui.base.ColorPalette;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.monitors.cpu.CpuData;
import com.dp.sysmonitor.app.monitors.cpu.CpuMonitor;
import com.dp.sysmonitor.app.services.floating_mode.CPUFloatingModeService;
import com.dp.sysmonitor.app.widgets.CustomTextView;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class CpuTotalFragment extends ServiceBoundFragment implements MonitorListener {
    private CpuMonitor cpuMonitor;
    private GraphView graphView;
    private CustomTextView avgFreqText;
    private CustomTextView totalUsageText;

    /**
     * Interface fields are implicitly static final, so each color is drawn from the palette once,
     * when the interface is first used, and usage takes its color before frequency.
     */
    public interface CpuTotalColors {
        int usageColor = ColorPalette.nextColor();
        int freqColor = ColorPalette.nextColor();
    }

    private void updateGraph() {
        // Keep the monitor from delivering updates while the history is replayed
        cpuMonitor.pause();
        // Clearing first means the replay below rebuilds the history rather than appending a
        // second copy onto points already drawn.
        graphView.clearData();

        for (MonitorSnapshot snapshot : cpuMonitor.getAllSnapshots()) {
            // Line index 0 is the only line, registered in onCreateView.
            graphView.addValue(0, ((CpuData) snapshot).getOverallUsage());
        }

        // The summary comes from a fresh snapshot, not the last replayed one, so the text reflects
        // the current reading.
        updateSummary(cpuMonitor.createSnapshot());

        // Must pair with the pause above; returning early between the two would leave the monitor
        // paused.
        cpuMonitor.resume();
    }

    /**
     * The redraw is requested on the calling thread, while the text updates are posted to the UI
     * thread; for example, a usage of 37.5 displays as "37.50%".
     */
    private void updateSummary(MonitorSnapshot snapshot) {
        CpuData data = (CpuData) snapshot;
        Runnable r = () -> {
            totalUsageText.setText(String.format("%.2f%s", data.getOverallUsage(), "%"));
            avgFreqText.setText(String.format("AVG FREQ: %s", data.getFormattedFrequency()));
        };

        graphView.redraw();
        runOnUiThread(r);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The service is only started when it is not already running, so repeated taps do not
        // launch it again; the item is consumed in both cases.
        if (item.getItemId() == R.id.floating_mode) {
            if (!AndroidUtils.isServiceRunning(activity, CPUFloatingModeService.class)) {
                startMonitorService(new Intent(activity, CPUFloatingModeService.class));
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void stopUpdates() {
        // The null check allows this to run before onJobsAvailable or more than once, and nulling
        // the field makes refreshView skip work afterwards.
        if (cpuMonitor != null) {
            cpuMonitor.removeListener(this);
            cpuMonitor = null;
        }
    }

    @Override
    public String getTitle() {
        // With more than one core the tab reads as the total-usage tab; a single-core device gets
        // the plain usage title.
        return CpuMonitor.getCoreCount() > 1 ? getString(R.string.tab_cpu_usage_total) : getString(R.string.cpu_usage);
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager jobManager) {
        // Job 1's monitor 0 must be a CpuMonitor, or this cast throws ClassCastException.
        cpuMonitor = (CpuMonitor) jobManager.getJob(1).getMonitor(0);
        // Removing before adding keeps a repeated onJobsAvailable call from leaving two
        // registrations.
        cpuMonitor.removeListener(this);
        cpuMonitor.addListener(this);

        updateGraph();
    }

    @Override
    public void onUpdate(MonitorSnapshot snapshot) {
        // Points are appended even when the tab is hidden so the graph history stays continuous;
        // only the text work is skipped.
        graphView.addValue(0, ((CpuData) snapshot).getOverallUsage());

        if (isSelected()) {
            updateSummary(snapshot);
        }
    }

    /**
     * These setting callbacks forward the shared graph preferences to the view; onCreateView
     * applies their initial values.
     */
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
        // Before jobs are available, or after stopUpdates, there is nothing to read, so the call
        // does nothing.
        if (cpuMonitor != null) {
            updateSummary(cpuMonitor.createSnapshot());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the floating-mode item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cpu_total, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.cpu_total_frag, container, false);

        graphView = rootView.findViewById(R.id.graphView);
        avgFreqText = rootView.findViewById(R.id.cpuAvgFreq);
        totalUsageText = rootView.findViewById(R.id.cpuTotalUsage);

        graphView.setStaticGrid(isStaticGrid());
        graphView.setGraphLineWidth(getGraphLineWidth());
        graphView.setGridEnabled(!isGridHidden());
        graphView.setGapFactorX(getGridCellSize());
        // A fixed 0–100 percentage scale, so the three labels mark its quarters.
        graphView.setMinValue(0);
        graphView.setMaxValue(100);
        graphView.addLine(0, CpuTotalColors.usageColor, true);
        graphView.setAxisLabels(new String[]{"25%", "50%", "75%"});
        graphView.setShowAxis(true);
        graphView.setShowAxisLabels(true);

        // Each text box is tinted with the color of the graph line it describes.
        avgFreqText.setBackgroundTintColorModified(CpuTotalColors.freqColor);
        totalUsageText.setBackgroundTintColorModified(CpuTotalColors.usageColor);

        return rootView;
    }
}
