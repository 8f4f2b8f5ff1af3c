/*
 * Shows every thermal zone in a list with its current temperature, plus a graph of the selected
 * zone's history fed by a ThermalMonitor taken from the job manager. onCreate resolves the
 * selected zone and builds the adapter, and onCreateView sets up the graph and the list.
 * onJobsAvailable subscribes this fragment to the monitor and rebuilds the graph from the
 * monitor's stored snapshots. Each later update adds a graph point and, while the fragment is
 * selected, rewrites the list temperatures and resorts the list. The selected zone, sort type and
 * graph visibility persist in shared preferences.
 */
package com.dp.sysmonitor.app.ui.thermal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitor.thermal.ThermalMonitor;
import com.dp.sysmonitor.app.monitor.thermal.ThermalSnapshot;
import com.dp.sysmonitor.app.services.floating_mode.ThermalZoneFloatingModeService;
import com.dp.sysmonitor.app.ui.base.ColorPalette;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.ui.thermal.ThermalZoneAdapter.ThermalZoneItem;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.decoration.LinearDividerDecoration;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThermalZoneFragment extends ServiceBoundFragment
        implements ThermalZoneAdapter.OnZoneClickListener, MonitorListener {
    public static final String TAG = ThermalZoneFragment.class.getCanonicalName();

    /**
     * Sort modes shared with the adapter; the chosen value is stored under SORT_TYPE_PREF_KEY.
     */
    static final int SORT_BY_NAME = 1;
    static final int SORT_BY_TEMP_VALUE = 2;

    private static final String SORT_TYPE_PREF_KEY = TAG + "_sort_type";
    private static final String SELECTED_ZONE_PREF_KEY = TAG + "_thermal_zone_selected";
    private static final String GRAPH_VISIBILITY_PREF_KEY = TAG + "_graph_visibility";

    /**
     * One color per zone, assigned once when the class loads and shared by all instances, so a
     * zone keeps the same line and indicator color across fragment recreations within the process.
     */
    public static final Map<String, Integer> zoneColors;

    static {
        String[] zones = ThermalMonitor.getZoneNames();
        int zoneCount = zones.length;
        zoneColors = new HashMap<>();
        for (int i = 0; i < zoneCount; ++i) {
            zoneColors.put(zones[i], ColorPalette.nextColor());
        }
    }

    private RecyclerView recyclerView;
    private ThermalZoneAdapter adapter;
    private GraphView graphView;
    /**
     * Null until onJobsAvailable, and null again after stopUpdates; refreshView checks it.
     */
    private ThermalMonitor zoneMonitor;
    private LinearLayoutManager layoutManager;
    /**
     * Zone drawn in the graph; also saved under SELECTED_ZONE_PREF_KEY.
     */
    private String selectedZone;
    private boolean fahrenheit;

    /**
     * Builds one item per zone with its color and checked flag, so selectedZone must be set before
     * this runs; temperatures stay empty until the first applyReadings.
     */
    private ThermalZoneAdapter createAdapter() {
        String[] zones = ThermalMonitor.getZoneNames();
        List<ThermalZoneItem> zoneItems = new ArrayList<>();
        for (String zone : zones) {
            ThermalZoneItem item = new ThermalZoneItem();
            item.color = zoneColors.get(zone);
            item.name = zone;
            item.checked = item.name.equals(selectedZone);
            zoneItems.add(item);
        }

        // Adapter with name as default sort
        ThermalZoneAdapter adapter = new ThermalZoneAdapter(zoneItems);
        // Without a saved choice the list is sorted by temperature.
        int sortType = preferences.getInt(SORT_TYPE_PREF_KEY, SORT_BY_TEMP_VALUE);
        adapter.setSortType(sortType);

        // Graph visibility
        if (preferences.getBoolean(GRAPH_VISIBILITY_PREF_KEY, true))
            adapter.setVisibility(View.VISIBLE);
        else
            adapter.setVisibility(View.GONE);

        adapter.setClickListener(this);

        return adapter;
    }

    /**
     * In portrait only, after the first layout pass, gives the list container a 0.5 layout weight
     * if it measured taller than half the base view.
     */
    private void limitRecyclerHeight(final View baseView) {
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            final FrameLayout frameLayout = (FrameLayout) baseView.
                    findViewById(R.id.recycler_view_container);
            frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // The listener removes itself first so the check runs once; the
                                // removal method has a different name before Jelly Bean.
                                frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            // Give recyclerview only half the base view's height
                            int recyclerHeight = frameLayout.getMeasuredHeight();
                            int baseViewHeight = baseView.getMeasuredHeight();
                            // Example: with a 1000 px base view, a 700 px container exceeds 500
                            // and switches to zero height with weight 0.5, while a 400 px
                            // container is left as is.
                            if (recyclerHeight > baseViewHeight / 2) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);
                                frameLayout.setLayoutParams(params);
                            }
                            // A graph saved as hidden is hidden only after this size check has
                            // run.
                            if (!preferences.getBoolean(GRAPH_VISIBILITY_PREF_KEY, true))
                                graphView.setVisibility(View.GONE);
                        }
                    });
        }
    }

    private boolean readFahrenheit() {
        return preferences.getBoolean("key_ssm_temp_format_fahrenheit", false);
    }

    private void setupGraph(View rootView) {
        graphView = (GraphView) rootView.findViewById(R.id.graph_view);
        // The graph spans 0 to 100 and uses a single line, index 0, in the selected zone's color;
        // grid settings come from the base class.
        graphView.setMinValue(0L);
        graphView.setMaxValue(100L);
        graphView.addLine(0, zoneColors.get(selectedZone), true);
        graphView.setStaticGrid(isStaticGrid());
        graphView.setGraphLineWidth(getGraphLineWidth());
        graphView.setGridEnabled(!isGridHidden());
        graphView.setGapFactorX(getGridCellSize());
        updateAxisLabels();
        graphView.setShowAxis(true);
        graphView.setShowAxisLabels(true);
    }

    private void setupRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemDecoration decoration = new LinearDividerDecoration(activity,
                LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void updateAxisLabels() {
        String[] labels;
        // The labels are fixed at 25, 50 and 75 °C; the Fahrenheit set is the same points
        // converted, e.g. 25 × 9/5 + 32 = 77.
        if (fahrenheit)
            labels = new String[]{"77°F", "122°F", "167°F"};
        else
            labels = new String[]{"25°C", "50°C", "75°C"};
        graphView.setAxisLabels(labels);
    }

    /**
     * Rebuilds the graph for the current selectedZone. With the monitor paused, it takes a fresh
     * snapshot, clears the graph and replays every stored snapshot as a point, plotting 0 where
     * the zone is missing. It then redraws, queues the list update and resumes the monitor. Needs
     * zoneMonitor and graphView to be set.
     */
    private void refreshData() {
        zoneMonitor.pause();
        ThermalSnapshot reading = (ThermalSnapshot) zoneMonitor.createSnapshot();
        graphView.clearData();
        for (MonitorSnapshot averagedSnapshot : zoneMonitor.getAllSnapshots()) {
            Double readingTemp =
                    ((ThermalSnapshot) averagedSnapshot).getTemperature(selectedZone);
            if (readingTemp == null)
                readingTemp = 0.0;
            graphView.addValue(0, readingTemp);
        }
        scheduleAdapterUpdate(reading);
        zoneMonitor.resume();
    }

    /**
     * A negative reading shows as "Err". Other readings are converted with NumberUtils when
     * Fahrenheit is on and then rounded, so 36.6 in Celsius gives "37°C".
     */
    private String formatTemperature(ThermalSnapshot reading, String zone) {
        String tempUnit;
        Double temp = reading.getTemperature(zone);
        if (temp < 0)
            return "Err";
        if (fahrenheit) {
            tempUnit = "F";
            temp = NumberUtils.celsiusToFahrenheit(temp);
        } else
            tempUnit = "C";
        return String.format("%s°%s", Math.round(temp), tempUnit);
    }

    /**
     * The graph redraws at once; the list update runs on the UI thread.
     */
    private void scheduleAdapterUpdate(final MonitorSnapshot reading) {
        // The lambda captures this snapshot, so the list shows this reading even if newer ones
        // arrive before it runs.
        Runnable updateRunnable = () -> applyReadings(reading);
        graphView.redraw();
        runOnUiThread(updateRunnable);
    }

    /**
     * Writes each item's display text and numeric temperature from the snapshot. sortItems then
     * reorders the list and redraws every row, which also refreshes the radio buttons.
     */
    private void applyReadings(MonitorSnapshot r) {
        ThermalSnapshot reading = (ThermalSnapshot) r;
        // Update the temperatures in the adapter items
        if (adapter != null) {
            List<ThermalZoneItem> items = adapter.getItems();
            int itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                ThermalZoneItem item = items.get(i);
                item.temperatureText = formatTemperature(reading, item.name);
                item.temperature = reading.getTemperature(item.name);
            }
            // Sort the adapter items again and notify about data change
            adapter.sortItems();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.floating_mode:
                // Starts the floating mode service for the selected zone only if it is not already
                // running; the menu item counts as handled either way.
                if (!AndroidUtils.isServiceRunning(activity, ThermalZoneFloatingModeService.class)) {
                    Intent intent = new Intent(activity, ThermalZoneFloatingModeService.class);
                    intent.putExtra(ThermalZoneFloatingModeService.EXTRA_ZONE_NAME, selectedZone);
                    startMonitorService(intent);
                }
                return true;
            case R.id.sort_by_name:
                setSortType(SORT_BY_NAME);
                return true;
            case R.id.sort_by_temp:
                setSortType(SORT_BY_TEMP_VALUE);
                return true;
            case R.id.toggle_graph_visibility:
                // The new state is the opposite of the graph's current visibility, and the
                // adapter's indicators and radio buttons follow the graph.
                boolean newGraphVisibility = graphView.getVisibility() != View.VISIBLE;
                if (newGraphVisibility) {
                    graphView.setVisibility(View.VISIBLE);
                    adapter.setVisibility(View.VISIBLE);
                } else {
                    graphView.setVisibility(View.GONE);
                    adapter.setVisibility(View.GONE);
                }
                // Save graph visibility
                preferences.edit().putBoolean(GRAPH_VISIBILITY_PREF_KEY, newGraphVisibility).apply();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem toggleGraphVisibility = menu.findItem(R.id.toggle_graph_visibility);
        MenuItem sortByName = menu.findItem(R.id.sort_by_name);
        MenuItem sortByValue = menu.findItem(R.id.sort_by_temp);
        // While the graph is shown, hiding it is offered only when the list content is taller than
        // the list's height; a hidden graph can always be shown again.
        if (graphView.getVisibility() == View.VISIBLE) {
            toggleGraphVisibility.setTitle(R.string.hide_graph);
            boolean isScrollable =
                    (recyclerView.computeVerticalScrollRange() > recyclerView.getHeight());
            toggleGraphVisibility.setVisible(isScrollable);
        } else {
            toggleGraphVisibility.setVisible(true);
            toggleGraphVisibility.setTitle(R.string.show_graph);
        }
        // Sorting one zone or none is pointless, so both sort items are hidden then.
        boolean allowSort = (adapter.getItemCount() > 1);
        sortByName.setVisible(allowSort);
        sortByValue.setVisible(allowSort);
    }

    void setSortType(int sortType) {
        // Choosing the current mode does nothing; otherwise the list is resorted at once and the
        // choice saved.
        if (adapter.getSortType() != sortType) {
            adapter.setSortType(sortType);
            adapter.sortItems();
            preferences.edit().putInt(SORT_TYPE_PREF_KEY, sortType).apply();
        }
    }

    @Override
    protected void stopUpdates() {
        // Unregisters and drops the monitor, after which refreshView does nothing until
        // onJobsAvailable runs again.
        if (zoneMonitor != null) {
            zoneMonitor.removeListener(this);
            zoneMonitor = null;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_thermal_zones);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A saved zone that no longer exists is replaced by the first zone and the preference
        // rewritten; this must happen before createAdapter reads selectedZone.
        String defZonePath = ThermalMonitor.getFirstZoneName();
        selectedZone = preferences.getString(SELECTED_ZONE_PREF_KEY, defZonePath);
        if (!ThermalMonitor.hasZone(selectedZone)) {
            selectedZone = ThermalMonitor.getFirstZoneName();
            preferences.edit().putString(SELECTED_ZONE_PREF_KEY, selectedZone).apply();
        }
        adapter = createAdapter();
        // Read here, before onCreateView calls setupGraph, which picks the axis labels from it.
        fahrenheit = readFahrenheit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.thermal_zone_frag, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.thermal_frag, container, false);
        setupGraph(rootView);
        setupRecyclerView(rootView);
        // The graph and list are set up before the height limit because its layout listener uses
        // graphView.
        limitRecyclerHeight(rootView);
        return rootView;
    }

    /**
     * Subscribes to the thermal monitor found in the job manager and rebuilds the graph from that
     * monitor's history at once.
     */
    @Override
    protected void onJobsAvailable(MonitorJobManager jobManager) {
        zoneMonitor = (ThermalMonitor) jobManager.getJob(1).getMonitor(6);
        // Removing first keeps repeated onJobsAvailable calls from registering this listener
        // twice.
        zoneMonitor.removeListener(this);
        zoneMonitor.addListener(this);
        refreshData();
    }

    @Override
    public void onUpdate(MonitorSnapshot reading) {
        // Every update adds a graph point, 0 when the selected zone is missing from the snapshot;
        // the list is rewritten and resorted only while isSelected() is true.
        Double readingTemp = ((ThermalSnapshot) reading).getTemperature(selectedZone);
        if (readingTemp == null)
            readingTemp = 0.0;
        graphView.addValue(0, readingTemp);
        if (isSelected())
            scheduleAdapterUpdate(reading);
    }

    @Override
    public void refreshView() {
        // Applies a fresh snapshot to the list; nothing happens before the monitor is available.
        if (zoneMonitor != null) {
            MonitorSnapshot reading = zoneMonitor.createSnapshot();
            scheduleAdapterUpdate(reading);
        }
    }

    /**
     * Graph setting callbacks from the base class are applied straight to the graph view.
     */
    @Override
    protected void onLineWidthChanged(float lineWidth) {
        graphView.setGraphLineWidth(lineWidth);
    }

    @Override
    protected void onStaticGridChanged(boolean isStaticGrid) {
        graphView.setStaticGrid(isStaticGrid);
    }

    @Override
    protected void onGridHiddenChanged(boolean hidden) {
        graphView.setGridEnabled(!hidden);
    }

    @Override
    protected void onGridCellSizeChanged(int size) {
        graphView.setGapFactorX(size);
    }

    @Override
    public void onClick(View view) {
        // Clicks on rows the layout has not yet placed, and clicks on the zone already selected,
        // are ignored.
        int position = layoutManager.getPosition(view);
        if (position == RecyclerView.NO_POSITION)
            return;
        final ThermalZoneItem item = adapter.getItem(position);
        if (item.checked)
            return;
        int itemCount = adapter.getItemCount();
        // Exactly one item is left checked; the radio buttons redraw when the list update queued
        // by refreshData resorts the items.
        for (int i = 0; i < itemCount; i++) {
            adapter.getItem(i).checked = false;
        }
        item.checked = true;
        selectedZone = item.name;
        preferences.edit().putString(SELECTED_ZONE_PREF_KEY, item.name).apply();
        // The single graph line is recolored for the new zone, and refreshData replaces its points
        // with that zone's history.
        graphView.setLineColor(0, zoneColors.get(selectedZone));
        refreshData();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only the temperature unit key is handled here; the axis labels change at once, and the
        // list texts change on the next list update.
        switch (key) {
            case "key_ssm_temp_format_fahrenheit":
                fahrenheit = readFahrenheit();
                updateAxisLabels();
                break;
            default:
                break;
        }
    }

}
