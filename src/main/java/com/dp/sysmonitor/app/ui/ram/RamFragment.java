/*
 * Shows memory use as one line graph, plotting either the used or the free fraction, with text for
 * used or free memory and for the total. onJobsAvailable takes the RamMonitor, registers this
 * fragment as its listener, sets axis labels once from the total and calls refreshGraphs, which
 * rebuilds the graph from stored snapshots. After that, each onUpdate adds one point. Tapping the
 * used text flips a stored preference between used and free, then rebuilds the graph and texts in
 * the new mode. The options menu starts the floating service or opens a boost dialog; the boost
 * item is hidden on API 23 and above.
 */
package com.dp.sysmonitor.app.ui.ram;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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
import com.dp.sysmonitor.app.monitor.ram.RamMonitor;
import com.dp.sysmonitor.app.monitor.ram.RamSnapshot;
import com.dp.sysmonitor.app.services.floating_mode.RAMFloatingModeService;
import com.dp.sysmonitor.app.ui.base.ColorPalette;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.boostram.BoostRamDialog;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;
import com.dp.sysmonitor.app.widgets.CustomTextView;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class RamFragment extends ServiceBoundFragment implements MonitorListener, View.OnClickListener {

    private GraphView ramGraph;
    private CustomTextView totalText, usedText;

    private RamMonitor ramSource;
    /**
     * Cached copy of the show-free preference, read for every graph point and every text update.
     * It is set in onCreate, onClick and onSharedPreferenceChanged, and volatile gives writes from
     * one thread visibility to reads on another.
     */
    private volatile boolean showFreeRam;

    private void bindViews(ViewGroup view) {
        ramGraph = view.findViewById(R.id.ramUsageGraph);
        totalText = view.findViewById(R.id.ramTotal);
        usedText = view.findViewById(R.id.ramUsed);

        usedText.setBackgroundTintColorModified(RamColors.colorUsed);
        totalText.setBackgroundTintColorModified(RamColors.colorTotal);

        ramGraph.setStaticGrid(isStaticGrid());
        ramGraph.setGraphLineWidth(getGraphLineWidth());
        ramGraph.setGridEnabled(!isGridHidden());
        ramGraph.setGapFactorX(getGridCellSize());
        // The range is fixed at 0 to 1 here, and nothing else in this class rescales the graph.
        ramGraph.setMinValue(0);
        ramGraph.setMaxValue(1);
        ramGraph.addLine(0, RamColors.colorUsed, true);

        // Tapping the used/free text is the only way this class toggles between used and free
        // memory.
        usedText.setOnClickListener(this);
    }

    // Labels for the three inner grid lines, at quarters of the total memory
    private void updateAxisLabels(final MonitorSnapshot snapshot) {
        // A new array is built on each call. The labels get no "/s" because they are sizes, not
        // rates.
        String[] axisLabels = new String[3];
        // This runs once per onJobsAvailable, using that snapshot's total. For example, a total of
        // 8000 gives labels for 2000, 4000 and 6000.
        double gapSize = ((RamSnapshot)snapshot).getTotal().getOriginalValue() / 4;

        ValueWithUnit label = new SizeValue();
        for (int i = 0; i < 3; i++) {
            label.setValue(gapSize * (i+1));
            axisLabels[i] = label.toString();
        }
        ramGraph.setAxisLabels(axisLabels);
        ramGraph.setShowAxis(true);
        ramGraph.setShowAxisLabels(true);
    }

    private void refreshGraphs() {
        // The pause spans the replay and the text update, and must stay paired with the resume at
        // the end.
        ramSource.pause();

        ramGraph.clearData();
        for (MonitorSnapshot snapshot : ramSource.getAllSnapshots()) {
            // After a toggle, the whole history is replayed in the new mode, replacing points
            // drawn in the old mode.
            if(showFreeRam) ramGraph.addValue(0, ((RamSnapshot)snapshot).getFreeFraction());
            else ramGraph.addValue(0, ((RamSnapshot)snapshot).getUsedFraction());
        }

        updateValueTexts(ramSource.createSnapshot());

        ramSource.resume();
    }

    private void updateValueTexts(MonitorSnapshot snapshot) {
        final RamSnapshot record = (RamSnapshot) snapshot;
        Runnable action = () -> {
            // Free mode shows getAvailable, labelled FREE; used mode shows getUsed.
            if(showFreeRam) usedText.setText(String.format("FREE: %s", record.getAvailable().toString()));
            else usedText.setText(String.format("USED: %s", record.getUsed().toString()));
            totalText.setText(String.format("TOTAL: %s", record.getTotal().toString()));
        };
        ramGraph.redraw();
        runOnUiThread(action);
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager manager) {
        // Job 1, monitor 2 is cast to RamMonitor. The cast throws ClassCastException if that slot
        // holds another monitor type.
        ramSource = (RamMonitor) manager.getJob(1).getMonitor(2);
        // Removing first means that calling onJobsAvailable again does not register this fragment a
        // second time.
        ramSource.removeListener(this);
        ramSource.addListener(this);

        // Axis labels are set only here, from the total at this moment. onUpdate never changes
        // them.
        updateAxisLabels(ramSource.createSnapshot());
        refreshGraphs();
    }

    @Override
    protected void stopUpdates() {
        if(ramSource != null) {
            ramSource.removeListener(this);
            ramSource = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.ram_frag, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onUpdate(MonitorSnapshot snapshot) {
        RamSnapshot record = (RamSnapshot) snapshot;
        // One point per update, in whichever mode the cached flag currently selects.
        if(showFreeRam) ramGraph.addValue(0, record.getFreeFraction());
        else ramGraph.addValue(0, record.getUsedFraction());

        // Texts change only while the fragment is selected. refreshView fills them in later from a
        // fresh snapshot.
        if(isSelected()) updateValueTexts(snapshot);
    }

    @Override
    protected void onLineWidthChanged(float width) {
        ramGraph.setGraphLineWidth(width);
    }

    @Override
    protected void onGridHiddenChanged(boolean hidden) {
        ramGraph.setGridEnabled(!hidden);
    }

    @Override
    protected void onGridCellSizeChanged(int size) {
        ramGraph.setGapFactorX(size);
    }

    @Override
    protected void onStaticGridChanged(boolean staticGrid) {
        ramGraph.setStaticGrid(staticGrid);
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_ram);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.floating_mode:
                if(!AndroidUtils.isServiceRunning(activity, RAMFloatingModeService.class)) {
                    Intent serviceIntent = new Intent(activity, RAMFloatingModeService.class);
                    startMonitorService(serviceIntent);
                }
                return true;
            case R.id.boost_ram:
                // Shown through the parent fragment manager under the dialog's own TAG.
                new BoostRamDialog().show(getParentFragmentManager(), BoostRamDialog.TAG);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void refreshView() {
        if(ramSource != null) {
            updateValueTexts(ramSource.createSnapshot());
        }
    }

    protected boolean isShowFreeRam() {
        // Defaults to false, so used memory is shown until the user toggles.
        return preferences.getBoolean("key_ram_monitor_show_free_ram", false);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.ramUsed:
                // The new mode inverts the stored preference, not the cached field. The field is
                // then set directly, so the rebuild below uses it without waiting for the
                // asynchronous apply and the preference callback.
                boolean showFree = !isShowFreeRam();
                preferences.edit().putBoolean("key_ram_monitor_show_free_ram", showFree).apply();
                showFreeRam = showFree;
                // Without an attached monitor, only the preference and flag change; the graph is
                // rebuilt on the next onJobsAvailable.
                if(ramSource != null) refreshGraphs();
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The superclass handles its own keys first; only the show-free key is handled here.
        super.onSharedPreferenceChanged(sharedPreferences, key);
        switch (key) {
            case "key_ram_monitor_show_free_ram":
                showFreeRam = isShowFreeRam();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read before onCreateView, so the first texts and graph points already use the stored
        // mode.
        showFreeRam = isShowFreeRam();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ram, menu);
        // From API 23 on, the boost item stays in the menu but is hidden.
        if(Build.VERSION.SDK_INT >= 23) {
            MenuItem boostRamItem = menu.findItem(R.id.boost_ram);
            boostRamItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public interface RamColors {
        int colorUsed = ColorPalette.nextColor();
        int colorTotal = ColorPalette.nextColor();
    }
}
