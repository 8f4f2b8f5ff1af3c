/*
 * Shows network upload and download rates as two line graphs, plus text for the current rate, the
 * running total and the peak of each direction. Once monitor jobs are available, onJobsAvailable
 * takes the NetMonitor, registers this fragment as its listener and calls refreshGraphs, which
 * rebuilds both graphs from the monitor's stored snapshots. After that, each onUpdate adds one
 * point per graph, rescales both graphs to the current peaks and relabels their axes. Text views
 * are written only inside a runnable passed to runOnUiThread. stopUpdates detaches and clears the
 * monitor, so refreshView does nothing until jobs are available again.
 */
package com.dp.sysmonitor.app.ui.net;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitor.net.NetMonitor;
import com.dp.sysmonitor.app.monitor.net.NetRecord;
import com.dp.sysmonitor.app.services.floating_mode.NetFloatingModeService;
import com.dp.sysmonitor.app.ui.base.ColorPalette;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;
import com.dp.sysmonitor.app.widgets.CustomTextView;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class NetFragment extends ServiceBoundFragment implements MonitorListener{

    private GraphView upGraph, downGraph;
    private CustomTextView upRateText, downRateText, upTotalText, downTotalText, upMaxText, downMaxText;
    /**
     * Three labels each, one per inner grid line. updateAxisLabels refills the same arrays in
     * place and hands them to the graphs again after each fill.
     */
    private String[] upAxisLabels, downAxisLabels;

    /**
     * Set in onJobsAvailable and cleared in stopUpdates. Null means no monitor is attached, which
     * stopUpdates and refreshView both check.
     */
    private NetMonitor netSource;

    // Labels for the three inner grid lines, at quarters of the current maximum
    private void updateAxisLabels(MonitorSnapshot snapshot) {
        NetRecord record = (NetRecord) snapshot;
        // One quarter of the current up maximum. For example, a maximum of 4000 gives labels for
        // 1000, 2000 and 3000, each with "/s" appended. A maximum of 0 gives three zero labels.
        double gapSize = record.getPeakTx().getOriginalValue() / 4;

        // One SizeValue is reused for all six labels. Each setValue replaces the previous value
        // before toString formats it.
        ValueWithUnit label = new SizeValue();
        for (int i = 0; i < 3; i++) {
            label.setValue(gapSize * (i+1));
            upAxisLabels[i] = label.toString() + "/s";
        }
        upGraph.setAxisLabels(upAxisLabels);

        gapSize = record.getPeakRx().getOriginalValue() / 4;

        for (int i = 0; i < 3; i++) {
            label.setValue(gapSize * (i+1));
            downAxisLabels[i] = label.toString() + "/s";
        }
        downGraph.setAxisLabels(downAxisLabels);
    }

    private void bindViews(ViewGroup view) {
        upGraph = view.findViewById(R.id.netUpUsageGraph);
        downGraph = view.findViewById(R.id.netDownUsageGraph);
        upRateText = view.findViewById(R.id.netUpRate);
        downRateText = view.findViewById(R.id.netDownRate);
        upTotalText = view.findViewById(R.id.netUpTotal);
        downTotalText = view.findViewById(R.id.netDownTotal);
        upMaxText = view.findViewById(R.id.netUpMax);
        downMaxText = view.findViewById(R.id.netDownMax);

        // Initial settings come from the base class getters. Later changes arrive through the
        // onXChanged hooks below, which set the same four properties.
        upGraph.setStaticGrid(isStaticGrid());
        upGraph.setGraphLineWidth(getGraphLineWidth());
        upGraph.setGridEnabled(!isGridHidden());
        upGraph.setGapFactorX(getGridCellSize());

        downGraph.setStaticGrid(isStaticGrid());
        downGraph.setGraphLineWidth(getGraphLineWidth());
        downGraph.setGridEnabled(!isGridHidden());
        downGraph.setGapFactorX(getGridCellSize());

        upRateText.setBackgroundTintColorModified(NetColors.colorUp);
        downRateText.setBackgroundTintColorModified(NetColors.colorDown);
        upTotalText.setBackgroundTintColorModified(NetColors.colorUp);
        downTotalText.setBackgroundTintColorModified(NetColors.colorDown);
        upMaxText.setBackgroundTintColorModified(NetColors.colorUp);
        downMaxText.setBackgroundTintColorModified(NetColors.colorDown);

        // Each graph has one line, index 0, which every addValue call in this class targets.
        upGraph.addLine(0, NetColors.colorUp, true);
        downGraph.addLine(0, NetColors.colorDown, true);
        upGraph.setPreAdjustMaxValue(true);
        downGraph.setPreAdjustMaxValue(true);
        // At this point the arrays still hold the empty strings from onCreate, so the labels stay
        // blank until updateAxisLabels first runs.
        upGraph.setAxisLabels(upAxisLabels);
        upGraph.setShowAxis(true);
        upGraph.setShowAxisLabels(true);
        downGraph.setAxisLabels(downAxisLabels);
        downGraph.setShowAxis(true);
        downGraph.setShowAxisLabels(true);
    }

    private void refreshGraphs() {
        // The pause spans the whole rebuild, from clearing the graphs to updating the texts, and
        // must stay paired with the resume at the end.
        netSource.pause();

        upGraph.clearData();
        downGraph.clearData();

        // One fresh snapshot supplies the peaks for both graph maxima, the axis labels and the
        // texts.
        final NetRecord curRecord = (NetRecord) netSource.createSnapshot();

        // Adding 0.5 before the cast rounds a non-negative peak to the nearest whole number. For
        // example, 1023.6 gives 1024 and 1023.4 gives 1023.
        upGraph.setMaxValue((long) (curRecord.getPeakTx().getOriginalValue() + 0.5));
        downGraph.setMaxValue((long) (curRecord.getPeakRx().getOriginalValue() + 0.5));
        // Replays each stored snapshot in order, adding one point to each graph per snapshot.
        for (MonitorSnapshot snapshot : netSource.getAllSnapshots()) {
            NetRecord record = (NetRecord) snapshot;
            double tx = record.getTxSpeed().getOriginalValue();
            double rx = record.getRxSpeed().getOriginalValue();
            upGraph.addValue(0, tx);
            downGraph.addValue(0, rx);
        }

        updateAxisLabels(curRecord);
        updateValueTexts(curRecord);

        netSource.resume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.net_frag, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager manager) {
        // Job 1, monitor 3 is cast to NetMonitor. The cast throws ClassCastException if that slot
        // holds another monitor type.
        netSource = (NetMonitor) manager.getJob(1).getMonitor(3);
        // Removing first means that calling onJobsAvailable again does not register this fragment a
        // second time.
        netSource.removeListener(this);
        netSource.addListener(this);

        // Runs after registration, so updates that arrive from here on are added on top of the
        // replayed history.
        refreshGraphs();
    }

    @Override
    protected void stopUpdates() {
        // The null check lets this run before any monitor is attached, and again after the monitor
        // has been cleared.
        if(netSource != null) {
            netSource.removeListener(this);
            netSource = null;
        }
    }

    @Override
    public void onUpdate(MonitorSnapshot snapshot) {
        NetRecord record = (NetRecord) snapshot;
        double tx = record.getTxSpeed().getOriginalValue();
        double rx = record.getRxSpeed().getOriginalValue();
        // Every update passes the recorded peak, rounded as in refreshGraphs, as the maximum, so
        // the axis labels mark its quarters. Pre-adjust was switched on in bindViews.
        upGraph.setMaxValue((long) (record.getPeakTx().getOriginalValue() + 0.5));
        downGraph.setMaxValue((long) (record.getPeakRx().getOriginalValue() + 0.5));
        upGraph.addValue(0, tx);
        downGraph.addValue(0, rx);

        // Axis labels and graph points change on every update, but the texts change only while the
        // fragment is selected. refreshView fills the texts in from a fresh snapshot.
        updateAxisLabels(snapshot);
        if(isSelected()) updateValueTexts(snapshot);
    }

    /**
     * Each of these hooks sends one changed display setting to both graphs, matching the setup
     * done in bindViews.
     */
    @Override
    protected void onLineWidthChanged(float width) {
        upGraph.setGraphLineWidth(width);
        downGraph.setGraphLineWidth(width);
    }

    @Override
    protected void onGridHiddenChanged(boolean hidden) {
        upGraph.setGridEnabled(!hidden);
        downGraph.setGridEnabled(!hidden);
    }

    @Override
    protected void onGridCellSizeChanged(int size) {
        upGraph.setGapFactorX(size);
        downGraph.setGapFactorX(size);
    }

    @Override
    protected void onStaticGridChanged(boolean staticGrid) {
        upGraph.setStaticGrid(staticGrid);
        downGraph.setStaticGrid(staticGrid);
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_network);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.floating_mode:
                // If the floating service is already running, the tap does nothing, but it still
                // returns true as handled.
                if(!AndroidUtils.isServiceRunning(activity, NetFloatingModeService.class)) {
                    Intent serviceIntent = new Intent(activity, NetFloatingModeService.class);
                    startMonitorService(serviceIntent);
                }
                return true;
        }
        // Items not handled here go to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void refreshView() {
        if(netSource != null) {
            // Takes a new snapshot rather than waiting for the next update.
            updateValueTexts(netSource.createSnapshot());
        }
    }

    private void updateValueTexts(MonitorSnapshot snapshot) {
        final NetRecord record = (NetRecord) snapshot;
        // The runnable captures the final record, so the text views are written later on the UI
        // thread from these values.
        Runnable action = () -> {
            ValueWithUnit tx = record.getTxSpeed();
            ValueWithUnit rx = record.getRxSpeed();
            ValueWithUnit ttx = record.getTotalTx();
            ValueWithUnit trx = record.getTotalRx();
            ValueWithUnit mtx = record.getPeakTx();
            ValueWithUnit mrx = record.getPeakRx();

            // A value of -1 shows "..." in place of a number. Rates and peaks get "/s" appended;
            // totals do not.
            if(tx.getValue() == -1) {
                upRateText.setText("...");
            } else {
                upRateText.setText(String.format("%s/s", tx.toString()));
            }
            if(rx.getValue() == -1) {
                downRateText.setText("...");
            } else {
                downRateText.setText(String.format("%s/s", rx.toString()));
            }

            if(ttx.getValue() == -1) {
                upTotalText.setText("...");
            } else {
                upTotalText.setText(ttx.toString());
            }
            if(trx.getValue() == -1) {
                downTotalText.setText("...");
            } else {
                downTotalText.setText(trx.toString());
            }

            if(mtx.getValue() == -1) {
                upMaxText.setText("...");
            } else {
                upMaxText.setText(String.format("%s/s", mtx.toString()));
            }
            if(mrx.getValue() == -1) {
                downMaxText.setText("...");
            } else {
                downMaxText.setText(String.format("%s/s", mrx.toString()));
            }
        };
        // Both graphs are redrawn on the calling thread before the text runnable is posted.
        upGraph.redraw();
        downGraph.redraw();
        runOnUiThread(action);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Three empty entries each. onCreate runs before onCreateView, so bindViews receives these
        // arrays rather than null.
        upAxisLabels = new String[]{"", "", ""};
        downAxisLabels = new String[]{"", "", ""};
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds this tab's menu, which includes the floating mode item handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.network, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both colors come from ColorPalette.nextColor when the interface is first initialized.
     * Interface fields are static and final, and colorUp is initialized first.
     */
    public interface NetColors {
        int colorUp = ColorPalette.nextColor();
        int colorDown = ColorPalette.nextColor();
    }
}
