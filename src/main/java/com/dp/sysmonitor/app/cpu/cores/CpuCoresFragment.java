/*
 * Shows per-core CPU usage and frequency from a CpuMonitor, either as one small graph per core in
 * a table or as one combined graph with a line per core. onCreate restores which cores the
 * combined graph shows. onCreateView then builds both graph forms and a grid of percent/frequency
 * labels. onJobsAvailable registers this fragment as listener and replays the monitor's stored
 * snapshots through refreshGraphs. From then on, onUpdate appends one value per core to both graph
 * forms. The coreEnabled array links the label click handler, the combined graph's line visibility
 * and the saved state.
 */
package com.dp.sysmonitor.app.cpu.cores;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.TypefaceCache;
import com.dp.sysmonitor.app.monitors.cpu.CpuCore;
import com.dp.sysmonitor.app.monitors.cpu.CpuData;
import com.dp.sysmonitor.app.monitors.cpu.CpuMonitor;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;
import com.dp.sysmonitor.app.widgets.CustomTextView;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;
import com.dp.sysmonitor.app.ui.base.ColorPalette;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;

import java.util.Arrays;

public class CpuCoresFragment extends ServiceBoundFragment implements MonitorListener {
    public static final String CLASS_NAME = CpuCoresFragment.class.getCanonicalName();

    /**
     * Saved-state key for coreEnabled, read back in onCreate.
     */
    private static final String ENABLED_CORES_KEY = CLASS_NAME + "_key_enabled_cores";

    private GraphView allCoresGraph;
    private GraphView[] coreGraphs;
    private CustomTextView[] valueViews;
    private CustomTextView[] percentViews;
    private TableLayout graphContainer;

    /**
     * One flag per core, true when that core's line is visible in the combined graph. It must be
     * filled in onCreate before setupGraphViews reads it.
     */
    private boolean[] coreEnabled;
    /**
     * Written by the menu handler and read in updateTextViews, which onUpdate also calls; volatile
     * makes the latest write visible to whichever thread runs it.
     */
    private volatile boolean singleGraphMode;
    private CpuMonitor cpuMonitor;

    /**
     * The colors are computed when the nested interface is first used, one per core index. Every
     * graph line and label pair for core i uses COLORS[i].
     */
    private interface CoreColors {
        int[] COLORS = ColorPalette.getColors(CpuMonitor.getCoreCount());
    }

    private interface PrefKeys {
        String SINGLE_GRAPH_MODE_KEY = CLASS_NAME + "_key_single_graph_mode";
        String SHADE_ENABLED_KEY = CLASS_NAME + "_key_shade_enabled";
    }

    /**
     * Per-core graphs are fixed to a 0–100 range with one line at index 0. The combined graph gets
     * line i for core i, with visibility taken from coreEnabled. The per-core graphs are then
     * placed in TableRows inside graphContainer, perRow to a row.
     */
    private void setupGraphViews(ViewGroup root) {
        int cores = CpuMonitor.getCoreCount();

        graphContainer = (TableLayout) root.findViewById(R.id.graphViewContainer);
        allCoresGraph = (GraphView) root.findViewById(R.id.graphViewAllCores);

        coreGraphs = new GraphView[cores];
        for (int i = 0; i < cores; i++) {
            GraphView g = new GraphView(activity);
            g.setMinValue(0);
            g.setMaxValue(100);
            g.addLine(0, CoreColors.COLORS[i], true);
            g.setShowAxis(true);
            g.setStaticGrid(isStaticGrid());
            g.setGraphLineWidth(getGraphLineWidth());
            g.setGridEnabled(!isGridHidden());
            g.setGapFactorX(getGridCellSize());
            coreGraphs[i] = g;
        }

        allCoresGraph.setMinValue(0);
        allCoresGraph.setMaxValue(100);
        allCoresGraph.setStaticGrid(isStaticGrid());
        allCoresGraph.setGraphLineWidth(getGraphLineWidth());
        allCoresGraph.setGridEnabled(!isGridHidden());
        allCoresGraph.setGapFactorX(getGridCellSize());
        allCoresGraph.setAxisLabels(new String[]{"25%", "50%", "75%"});
        allCoresGraph.setShowAxis(true);
        allCoresGraph.setShowAxisLabels(true);

        // Shading defaults to on; the stored value is what addLine receives as its last argument
        // the next time the view is built.
        boolean shadeEnabled = preferences.getBoolean(PrefKeys.SHADE_ENABLED_KEY, true);

        for (int i = 0; i < cores; i++) {
            allCoresGraph.addLine(i,CoreColors.COLORS[i],shadeEnabled);
        }

        for (int i = 0;i<cores;i++) {
            allCoresGraph.setLineVisible(i,coreEnabled[i]);
        }

        // For each line, clicking the combined graph sets stacking to the opposite of
        // isLineEnabled and writes that value to the shade preference, then redraws once.
        allCoresGraph.setOnClickListener(v -> {
            for (int i = 0; i < cores; i++) {
                boolean shade = !allCoresGraph.isLineEnabled(i);
                allCoresGraph.setLineStacked(i, shade);
                preferences.edit().putBoolean(PrefKeys.SHADE_ENABLED_KEY,shade).apply();
            }
            allCoresGraph.redraw();
        });

        final int horizontalMargin = (int) AndroidUtils.dpToPx(activity, 2.5f);
        final int verticalMargin = (int) AndroidUtils.dpToPx(activity, 2.5f);

        // Every row gets the same weight, cores / 4; for example, 8 cores give 2.0.
        float weight = cores / 2.f / 2.f;

        // Portrait uses floor(sqrt(cores)) graphs per row; landscape divides the core count by
        // that number. With 8 cores, sqrt gives 2, so portrait has 2 per row (4 rows) and
        // landscape has 4 per row (2 rows).
        int perRow;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            perRow = cores / (int) Math.sqrt(cores);
        } else {
            perRow = (int) Math.sqrt(cores);
        }

        // Lay the per-core graphs out as a grid; the last graph spans the remaining cells of its row.
        for (int i = 0; i < cores; i += perRow) {
            TableRow row = new TableRow(activity);
            TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
            rowParams.weight = weight;
            // A top margin is added only to rows after the first, and a bottom margin only when
            // another row follows (i < cores - perRow). With 5 cores and perRow 2, the row at i=4
            // gets no bottom margin because 4 < 3 is false.
            rowParams.setMargins(0, i >= perRow ? verticalMargin : 0,
                    0, i < cores - perRow ? verticalMargin : 0);
            row.setLayoutParams(rowParams);

            for (int j = i; j < i + perRow && j < cores; j++) {
                TableRow.LayoutParams params = new TableRow.LayoutParams();

                // Only the last cell of a short final row takes the else branch. With 5 cores in
                // portrait (perRow 2), rows start at 0, 2 and 4. At j=4, both 5 < 5 and 4+2-1 < 5
                // are false, so span = 4+2-4 = 2 and the lone graph fills both columns. The other
                // cells get a left margin unless first in the row and a right margin unless last.
                if ((j + 1 < cores) || (i + perRow - 1 < cores)) {
                    int rightMargin = j < i + perRow - 1 ? horizontalMargin : 0;
                    params.setMargins(j > i ? horizontalMargin : 0,
                            0, rightMargin, 0);
                } else {
                    params.span = i + perRow - j;
                    params.setMargins(j > i ? horizontalMargin : 0,
                            0, 0, 0);
                }

                coreGraphs[j].setLayoutParams(params);
                row.addView(coreGraphs[j]);
            }

            graphContainer.addView(row);
        }
    }

    /**
     * Builds a frequency label and a usage-percent label per core, tags both with the core index,
     * and places them two cores to a horizontal row in textViewsContainer. The click handler needs
     * allCoresGraph, so setupGraphViews must run first.
     */
    private void setupTextViews(ViewGroup root) {
        int cores = CpuMonitor.getCoreCount();

        valueViews = new CustomTextView[cores];
        percentViews = new CustomTextView[cores];

        int valPadLeft = (int) AndroidUtils.dpToPx(activity, 5);
        int valPadRight = (int) AndroidUtils.dpToPx(activity, 5);
        int valPadTop = (int) AndroidUtils.dpToPx(activity, 2);
        int valPadBottom = (int) AndroidUtils.dpToPx(activity, 2);

        String title_font = getResources().getString(R.string.font_RobotoCondensed_Regular);
        Typeface text_font = TypefaceCache.loadTypeface(activity, title_font);

        // Clicking a label shows or hides that core's line in the combined graph, but only while
        // the combined graph is visible. coreEnabled is kept in step, and the labels are turned
        // grey or back to the core's color.
        View.OnClickListener clickListener = v -> {
            if (allCoresGraph.getVisibility() != View.VISIBLE)
                return;
            // The tag is the core index set in the loops below; a view without one is ignored.
            Integer index = (Integer) v.getTag();
            if (index == null)
                return;

            // Hiding the last visible core is refused, so the combined graph always shows at least
            // one line.
            if(isOnlyCoreEnabled(index))
                return;

            // The new state is the opposite of the line's current visibility, not of coreEnabled.
            boolean enabled = !allCoresGraph.isLineVisible(index);
            allCoresGraph.setLineVisible(index, enabled);

            coreEnabled[index] = enabled;

            if (enabled) {
                percentViews[index].setBackgroundTintColorModified(CoreColors.COLORS[index]);
                valueViews[index].setBackgroundTintColorModified(CoreColors.COLORS[index]);
            } else {
                int disabledBg = ContextCompat.getColor(activity, R.color.graph_view_single_mode_core_disabled);
                percentViews[index].setBackgroundTintColor(disabledBg);
                valueViews[index].setBackgroundTintColor(disabledBg);
            }

            allCoresGraph.redraw();
        };

        for (int i = 0; i < cores; i++) {
            CustomTextView cpuFreq = new CustomTextView(activity);
            cpuFreq.setPadding(valPadLeft, valPadTop, valPadRight, valPadBottom);
            cpuFreq.setTypeface(text_font);
            cpuFreq.setGravity(Gravity.CENTER);
            cpuFreq.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            cpuFreq.setTextColor(getResources().getColor(R.color.white_text));
            // View.setBackground exists only from API 16 (JELLY_BEAN), so older releases use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                cpuFreq.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.default_textview_bg));
            } else {
                cpuFreq.setBackground(ContextCompat.getDrawable(activity, R.drawable.default_textview_bg));
            }
            cpuFreq.setText("...");
            cpuFreq.setSingleLine(true);

            cpuFreq.setTag(i);
            cpuFreq.setOnClickListener(clickListener);
            cpuFreq.setClickable(true);

            valueViews[i] = cpuFreq;
        }

        for (int i = 0; i < cores; i++) {
            CustomTextView percent = new CustomTextView(activity);
            percent.setPadding(valPadLeft, valPadTop, valPadRight, valPadBottom);
            percent.setTypeface(text_font);
            percent.setGravity(Gravity.CENTER);
            percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            percent.setText("...");
            percent.setTextColor(getResources().getColor(R.color.white_text));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                percent.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.default_textview_bg));
            } else {
                percent.setBackground(ContextCompat.getDrawable(activity, R.drawable.default_textview_bg));
            }
            percent.setSingleLine(true);

            percent.setTag(i);
            percent.setOnClickListener(clickListener);
            percent.setClickable(true);

            percentViews[i] = percent;
        }

        LinearLayout container = (LinearLayout) root.findViewById(R.id.textViewsContainer);

        final int leftMargin = (int) AndroidUtils.dpToPx(activity, 2.5f);
        final int rightMargin = (int) AndroidUtils.dpToPx(activity, 2.5f);
        final int verticalMargins = (int) AndroidUtils.dpToPx(activity, 5f);
        int margins = (int) AndroidUtils.dpToPx(activity, 1.25f);

        // Two cores per row, each shown as a usage/frequency pair.
        int colorIndex = 0;
        for (int i = 0; i < valueViews.length; i += 2) {
            LinearLayout ll = new LinearLayout(root.getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);

            percentViews[i].setBackgroundTintColorModified(CoreColors.COLORS[colorIndex]);
            valueViews[i].setBackgroundTintColorModified(CoreColors.COLORS[colorIndex]);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The bottom margin goes only on rows followed by another. With 4 cores, the row at
            // i=0 gets it (2 < 4) and the row at i=2 does not.
            if (i + 2 < valueViews.length) {
                rowParams.setMargins(0, 0, 0, verticalMargins);
            }
            ll.setLayoutParams(rowParams);

            LinearLayout.LayoutParams frequencyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
            LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);

            percentParams.setMargins(0, 0, margins, 0);
            frequencyParams.setMargins(margins, 0, 0, 0);

            // When a second core shares the row, the first core's frequency label also gets a
            // right margin to separate the two pairs.
            if (i + 1 < valueViews.length) {
                frequencyParams.setMargins(margins, 0, rightMargin, 0);
            }
            percentViews[i].setLayoutParams(percentParams);
            ll.addView(percentViews[i]);
            valueViews[i].setLayoutParams(frequencyParams);
            ll.addView(valueViews[i]);

            // With an odd core count, the last row holds only one percent/frequency pair.
            if (i + 1 < valueViews.length) {
                LinearLayout.LayoutParams percentParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
                LinearLayout.LayoutParams frequencyParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);

                percentParams1.setMargins(leftMargin, 0, margins, 0);
                frequencyParams1.setMargins(margins, 0, 0, 0);


                colorIndex++;
                percentViews[i + 1].setBackgroundTintColorModified(CoreColors.COLORS[colorIndex]);
                valueViews[i + 1].setBackgroundTintColorModified(CoreColors.COLORS[colorIndex]);

                percentViews[i + 1].setLayoutParams(percentParams1);
                valueViews[i + 1].setLayoutParams(frequencyParams1);

                ll.addView(percentViews[i + 1]);
                ll.addView(valueViews[i + 1]);
            }

            container.addView(ll);

            colorIndex++;
        }
    }

    // True if the given core is the only one still shown, so it must not be hidden.
    private boolean isOnlyCoreEnabled(int index) {
        if(!coreEnabled[index]) {
            return false;
        }

        for(int i=0,s=coreEnabled.length;i<s;i++) {
            if(index==i) continue;
            if(coreEnabled[i]) return false;
        }

        return true;
    }

    /**
     * Shows one graph form, hides the other, and redraws only the one now visible. In single mode,
     * labels of hidden lines turn grey, so the labels act as a legend and toggles. In per-core
     * mode every label keeps its core color. The singleGraphMode field is not changed here;
     * callers set it.
     */
    private void setSingleGraphMode(boolean single) {
        if (single) {
            allCoresGraph.setVisibility(View.VISIBLE);
            graphContainer.setVisibility(View.GONE);
            allCoresGraph.redraw();
        } else {
            graphContainer.setVisibility(View.VISIBLE);
            allCoresGraph.setVisibility(View.GONE);
            for (GraphView g : coreGraphs) {
                g.redraw();
            }
        }


        int cores = CpuMonitor.getCoreCount();
        for (int i = 0; i < cores; i++) {
            if(single) {
                if (allCoresGraph.isLineVisible(i)) {
                    percentViews[i].setBackgroundTintColorModified(CoreColors.COLORS[i]);
                    valueViews[i].setBackgroundTintColorModified(CoreColors.COLORS[i]);
                } else {
                    int disabledBg = ContextCompat.getColor(activity, R.color.graph_view_single_mode_core_disabled);
                    percentViews[i].setBackgroundTintColor(disabledBg);
                    valueViews[i].setBackgroundTintColor(disabledBg);
                }
            } else {
                percentViews[i].setBackgroundTintColorModified(CoreColors.COLORS[i]);
                valueViews[i].setBackgroundTintColorModified(CoreColors.COLORS[i]);
            }
        }
    }

    /**
     * Clears all graphs and refills them from every snapshot the monitor holds, between pause()
     * and resume(), then fills the labels from a new snapshot. Each snapshot must be CpuData with
     * at least getCoreCount() cores, because the loop indexes that far.
     */
    private void refreshGraphs() {
        cpuMonitor.pause();

        int cores = CpuMonitor.getCoreCount();
        for (int i = 0; i < cores; i++) {
            coreGraphs[i].clearData();
        }
        allCoresGraph.clearData();

        for (MonitorSnapshot ts : cpuMonitor.getAllSnapshots()) {
            CpuCore[] cpuCores = ((CpuData) ts).getCores();
            for (int i = 0; i < cores; i++) {
                float val = cpuCores[i].getUsageIfOnline();
                coreGraphs[i].addValue(0, val);
                allCoresGraph.addValue(i, val);
            }
        }

        MonitorSnapshot ts = cpuMonitor.createSnapshot();
        updateTextViews(ts);

        cpuMonitor.resume();
    }

    /**
     * Redraws the graph form chosen by singleGraphMode on the calling thread and posts the label
     * text to the UI thread.
     */
    private void updateTextViews(MonitorSnapshot ts) {
        CpuCore[] cpuCores = ((CpuData) ts).getCores();
        final int length = cpuCores.length;

        Runnable task = () -> {
            for (int i = 0; i < length; i++) {
                CpuCore c = cpuCores[i];

                if(c.isOnline()) {
                    ValueWithUnit freq = c.getFreqValue();
                    // A negative frequency shows the "..." placeholder; offline cores show the
                    // core_offline string instead of a frequency.
                    if (freq.getOriginalValue() < 0) {
                        valueViews[i].setText("...");
                    } else {
                        valueViews[i].setText(freq.toString());
                    }
                } else {
                    valueViews[i].setText(R.string.core_offline);
                }

                float usage = c.getUsageIfOnline();
                // Formats with two decimals in the default locale, for example 7.5 as "7.50%", or
                // "7,50%" where a comma is the decimal separator.
                String percent = String.format("%.2f%s", usage,"%");
                percentViews[i].setText(percent);
            }
        };

        if(singleGraphMode) {
            allCoresGraph.redraw();
        } else {
            for(GraphView g:coreGraphs) {
                g.redraw();
            }
        }

        runOnUiThread(task);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item's checked state is toggled by hand. The mode is saved to preferences so
        // onCreateView and onCreateOptionsMenu can restore it.
        if (item.getItemId() == R.id.singleGraphMode) {
            boolean checked = !item.isChecked();
            item.setChecked(checked);

            setSingleGraphMode(checked);
            singleGraphMode = checked;
            preferences.edit().putBoolean(PrefKeys.SINGLE_GRAPH_MODE_KEY, checked).apply();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the visible-core flags; onCreate reads them back when the fragment is recreated.
        outState.putBooleanArray(ENABLED_CORES_KEY, coreEnabled);
    }

    @Override
    protected void stopUpdates() {
        // Clearing cpuMonitor makes refreshView do nothing until onJobsAvailable attaches again.
        if (cpuMonitor != null) {
            cpuMonitor.removeListener(this);
            cpuMonitor = null;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_cpu_usage_cores);
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager jobManager) {
        // The CPU monitor is taken as monitor 0 of job 1. Removing before adding leaves one
        // registration even if this method runs more than once.
        cpuMonitor = (CpuMonitor) jobManager.getJob(1).getMonitor(0);
        cpuMonitor.removeListener(this);
        cpuMonitor.addListener(this);
        refreshGraphs();
    }

    @Override
    public void onUpdate(MonitorSnapshot data) {
        CpuCore[] cpuCores = ((CpuData) data).getCores();
        int coreCount = cpuCores.length;
        // The loop runs over the snapshot's own core count, while coreGraphs has
        // CpuMonitor.getCoreCount() entries.
        for (int i = 0; i < coreCount; i++) {
            float val = cpuCores[i].getUsageIfOnline();
            allCoresGraph.addValue(i, val);
            coreGraphs[i].addValue(0, val);
        }

        if (isSelected()) {
            updateTextViews(data);
        }
    }

    /**
     * This and the grid hooks below apply a changed display setting to every per-core graph and to
     * the combined graph.
     */
    @Override
    protected void onLineWidthChanged(float width) {
        for (GraphView g : coreGraphs) {
            g.setGraphLineWidth(width);
        }
        allCoresGraph.setGraphLineWidth(width);
    }

    @Override
    protected void onGridHiddenChanged(boolean hidden) {
        for (GraphView g : coreGraphs) {
            g.setGridEnabled(!hidden);
        }

        allCoresGraph.setGridEnabled(!hidden);
    }

    @Override
    protected void onGridCellSizeChanged(int cellSize) {
        for (GraphView g : coreGraphs) {
            g.setGapFactorX(cellSize);
        }

        allCoresGraph.setGapFactorX(cellSize);
    }

    @Override
    protected void onStaticGridChanged(boolean staticGrid) {
        for (GraphView g : coreGraphs) {
            g.setStaticGrid(staticGrid);
        }

        allCoresGraph.setStaticGrid(staticGrid);

    }

    @Override
    public void refreshView() {
        if(cpuMonitor!=null) {
            MonitorSnapshot ts = cpuMonitor.createSnapshot();
            updateTextViews(ts);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With no saved state, every core starts visible.
        if (savedInstanceState != null) {
            coreEnabled = savedInstanceState.getBooleanArray(ENABLED_CORES_KEY);
        } else {
            coreEnabled = new boolean[CpuMonitor.getCoreCount()];
            Arrays.fill(coreEnabled, true);
        }

        // Uses the same preference and default (false) as onCreateView and the menu, so the field
        // matches the mode actually shown.
        singleGraphMode = preferences.getBoolean(PrefKeys.SINGLE_GRAPH_MODE_KEY, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        inflater.inflate(R.menu.cpu_core, menu);
        MenuItem singleGraphMode = menu.findItem(R.id.singleGraphMode);
        if (singleGraphMode != null) {
            singleGraphMode.setChecked(preferences.getBoolean(PrefKeys.SINGLE_GRAPH_MODE_KEY, false));
        }
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cpu_cores_frag, container, false);
        setupGraphViews(root);
        setupTextViews(root);

        // The FrameLayout's layout transition animates the swap between the two graph forms, using
        // the platform's short animation time and a decelerate curve on the view that disappears.
        FrameLayout frameLayout = (FrameLayout) root.findViewById(R.id.frameLayout);
        LayoutTransition transition = frameLayout.getLayoutTransition();
        transition.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transition.setInterpolator(LayoutTransition.DISAPPEARING, new DecelerateInterpolator());

        boolean singleGraphMode = preferences.getBoolean(PrefKeys.SINGLE_GRAPH_MODE_KEY, false);
        // The mode is applied after both setup methods, since setSingleGraphMode uses the graphs
        // and labels they create.
        setSingleGraphMode(singleGraphMode);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The click lambdas refer to this fragment's fields, so they are detached from the views
        // here.
        allCoresGraph.setOnClickListener(null);
        int cores = CpuMonitor.getCoreCount();
        for (int i = 0; i < cores; i++) {
            valueViews[i].setOnClickListener(null);
            percentViews[i].setOnClickListener(null);
        }
    }
}
