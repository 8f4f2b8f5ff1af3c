package com.dp.sysmonitor.app.cpu.cores;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.ThemeHelper;
import com.dp.sysmonitor.app.util.service.TypefaceCache;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitors.cpu.CpuCore;
import com.dp.sysmonitor.app.monitors.cpu.CpuData;
import com.dp.sysmonitor.app.monitors.cpu.CpuMonitor;
import com.dp.sysmonitor.app.ui.base.ColorPalette;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.ui.cpu.dialogs.CpuFreqsInfoDialog;
import com.dp.sysmonitor.app.ui.cpu.dialogs.FreqsDialog;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;
import com.dp.sysmonitor.app.widgets.CustomTextView;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class CpuFreqUsagesFragment extends ServiceBoundFragment
        implements MonitorListener {

    private CpuMonitor cpuMonitor;
    private CustomTextView[] freqLabels;
    private CustomTextView[] usageLabels;
    private GraphView[] graphViews;

    /**
     * Creates one graph per core with a value range of 0 to 1, because both plotted lines are
     * ratios. The graphs are then placed in TableLayout rows of perRow graphs, with gaps between
     * neighbours.
     */
    private void addGraphViews(ViewGroup root) {
        int numCores = CpuMonitor.getCoreCount();
        TableLayout tableLayout = root.findViewById(R.id.graphViewContainer);
        graphViews = new GraphView[numCores];
        for (int i = 0; i < numCores; ++i) {
            GraphView graphView = new GraphView(activity);
            graphView.setMinValue(0L);
            graphView.setMaxValue(1L);
            if (!ThemeHelper.isCpuUsageUnreadable()) {
                graphView.addLine(0, GraphColors.grey, false);
            }
            graphView.addLine(1, GraphColors.colors[i], true);
            graphView.setShowAxis(true);
            graphView.setStaticGrid(isStaticGrid());
            graphView.setGraphLineWidth(getGraphLineWidth());
            graphView.setGridEnabled(!isGridHidden());
            graphView.setGapFactorX(getGridCellSize());

            graphViews[i] = graphView;
        }

        int gapX = (int) AndroidUtils.dpToPx(activity, 2.5f);
        int gapY = (int) AndroidUtils.dpToPx(activity, 2.5f);
        // Row weight is a quarter of the core count, for example 8 cores give 2.0 for every row.
        float weight = numCores / 2f / 2f;

        int perRow;
        // For 8 cores, floor(sqrt) is 2, so landscape puts 8 / 2 = 4 graphs in each row and
        // portrait puts 2. For 6 cores the counts are 3 and 2.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            perRow = numCores / (int) Math.sqrt(numCores);
        } else {
            perRow = (int) Math.sqrt(numCores);
        }

        // Rows of perRow graphs; the last graph of a short final row spans the remaining cells
        for (int i = 0; i < numCores; i = i + perRow) {
            TableRow tableRow = new TableRow(activity);
            TableLayout.LayoutParams tParams = new TableLayout.LayoutParams();
            tParams.weight = weight;
            // Every row except the first gets a top gap, and rows that start before numCores -
            // perRow get a bottom gap. For 8 cores with perRow 2, rows start at 0, 2, 4 and 6, and
            // only the row at 6 has no bottom gap.
            tParams.setMargins(0, i >= perRow ? gapY : 0, 0, i < (numCores - perRow) ? gapY : 0);
            tableRow.setLayoutParams(tParams);
            for (int j = i; j < (i + perRow) && j < numCores; ++j) {
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                // The else branch is taken only for the last core when its row would extend past
                // numCores. For 5 cores in portrait, perRow is 2 and rows start at 0, 2 and 4. At
                // j = 4 both tests fail, so span = 6 - 4 = 2.
                if ((j + 1) < numCores || ((i + perRow) - 1) < numCores) {
                    params.setMargins(j > i ? gapX : 0, 0, j < (i + perRow) - 1 ? gapX : 0, 0);
                } else {
                    params.span = (i + perRow) - j;
                    params.setMargins(j > i ? gapX : 0, 0, 0, 0);
                }
                graphViews[j].setLayoutParams(params);
                tableRow.addView(graphViews[j]);
            }
            tableLayout.addView(tableRow);
        }
    }

    private void addTextViews(ViewGroup root) {
        int numCores = CpuMonitor.getCoreCount();
        freqLabels = new CustomTextView[numCores];
        usageLabels = new CustomTextView[numCores];

        final int paddingLeft = (int) AndroidUtils.dpToPx(activity, 5f);
        final int paddingRight = (int) AndroidUtils.dpToPx(activity, 5f);
        final int paddingTop = (int) AndroidUtils.dpToPx(activity, 2f);
        final int paddingBottom = (int) AndroidUtils.dpToPx(activity, 2f);

        Typeface tf = TypefaceCache.loadTypeface(activity,
                getResources().getString(R.string.font_RobotoCondensed_Regular));

        for (int i = 0; i < numCores; ++i) {
            CustomTextView textView = new CustomTextView(activity);
            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            textView.setTypeface(tf);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            textView.setTextColor(getResources().getColor(R.color.white_text));

            // Below API 16 the deprecated setBackgroundDrawable is used, because setBackground
            // only exists from that level.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                textView.setBackgroundDrawable(ContextCompat.getDrawable(activity,
                        R.drawable.default_textview_bg));
            } else {
                textView.setBackground(ContextCompat.getDrawable(activity,
                        R.drawable.default_textview_bg));
            }

            // "..." stays until updateGraphs writes the first frequency.
            textView.setText("...");
            textView.setSingleLine(true);
            textView.setClickable(true);

            freqLabels[i] = textView;
        }
        for (int i = 0; i < numCores; ++i) {
            CustomTextView textView = new CustomTextView(activity);
            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            textView.setTypeface(tf);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            textView.setText("...");
            textView.setTextColor(getResources().getColor(R.color.white_text));

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                textView.setBackgroundDrawable(ContextCompat.getDrawable(activity,
                        R.drawable.default_textview_bg));
            } else {
                textView.setBackground(ContextCompat.getDrawable(activity,
                        R.drawable.default_textview_bg));
            }

            textView.setSingleLine(true);
            textView.setClickable(true);

            // Usage labels are hidden when usage is marked unreadable; addGraphViews also skips
            // the usage line in that case.
            if (ThemeHelper.isCpuUsageUnreadable()) {
                textView.setVisibility(View.GONE);
            }

            usageLabels[i] = textView;
        }

        LinearLayout layout = root.findViewById(R.id.textViewsContainer);

        final int pairGap = (int) AndroidUtils.dpToPx(activity, 2.5f);
        final int paddingBetween = (int) AndroidUtils.dpToPx(activity, 2.5f);
        final int rowMargin = (int) AndroidUtils.dpToPx(activity, 5f);
        final int paddingBetweenInside = (int) AndroidUtils.dpToPx(activity, 1.25f);

        // index always equals i, so each label pair takes the same palette color as its core's
        // graph.
        int index = 0;
        // Each row holds the usage and frequency labels of cores i and i + 1. With an odd core
        // count, the last row holds one pair, for example 5 cores give rows (0,1), (2,3) and (4).
        for (int i = 0; i < freqLabels.length; i = i + 2) {
            LinearLayout rowLayout = new LinearLayout(root.getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            usageLabels[i].setBackgroundTintColorModified(GraphColors.colors[index]);
            freqLabels[i].setBackgroundTintColorModified(GraphColors.colors[index]);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The bottom margin separates rows and is left off the last one.
            if (i + 2 < freqLabels.length) {
                rowParams.setMargins(0, 0, 0, rowMargin);
            }
            rowLayout.setLayoutParams(rowParams);

            // All labels have zero width and equal weight, so the visible labels in a row share
            // its width equally.
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.25f);

            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.25f);

            if (!ThemeHelper.isCpuUsageUnreadable()) {
                childParams.setMargins(0, 0, paddingBetweenInside, 0);
                valueParams.setMargins(paddingBetweenInside, 0, 0, 0);
            }
            // When a second pair follows, the first pair's frequency label gets paddingBetween on
            // its right side.
            if ((i + 1) < freqLabels.length) {
                if (ThemeHelper.isCpuUsageUnreadable()) {
                    valueParams.setMargins(0, 0, paddingBetween, 0);
                } else {
                    valueParams.setMargins(paddingBetweenInside, 0, paddingBetween, 0);
                }
            }

            usageLabels[i].setLayoutParams(childParams);
            rowLayout.addView(usageLabels[i]);
            freqLabels[i].setLayoutParams(valueParams);
            rowLayout.addView(freqLabels[i]);

            if ((i + 1) < freqLabels.length) {
                LinearLayout.LayoutParams childParams2 = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        0.25f);

                LinearLayout.LayoutParams valueParams2 = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        0.25f);

                // pairGap separates the second pair from the first. Without usage labels, that gap
                // goes on the frequency label.
                if (ThemeHelper.isCpuUsageUnreadable()) {
                    childParams2.setMargins(0, 0, 0, 0);
                    valueParams2.setMargins(pairGap, 0, 0, 0);
                } else {
                    childParams2.setMargins(pairGap, 0, paddingBetweenInside, 0);
                    valueParams2.setMargins(paddingBetweenInside, 0, 0, 0);
                }

                usageLabels[i + 1].setBackgroundTintColorModified(GraphColors.colors[index + 1]);
                freqLabels[i + 1].setBackgroundTintColorModified(GraphColors.colors[index + 1]);

                usageLabels[i + 1].setLayoutParams(childParams2);
                freqLabels[i + 1].setLayoutParams(valueParams2);
                rowLayout.addView(usageLabels[i + 1]);
                rowLayout.addView(freqLabels[i + 1]);
            }
            layout.addView(rowLayout);
            index = index + 2;
        }
    }

    /**
     * The constants are initialized once, on first use: one palette color per core for the
     * frequency lines and labels, plus a grey for the usage line.
     */
    private interface GraphColors {
        int[] colors = ColorPalette.getColors(CpuMonitor.getCoreCount());

        int grey = Color.parseColor("#9E9E9E");
    }

    /**
     * Formats one "Core i - value" entry per maximum frequency the monitor returns and shows them
     * in a dialog.
     */
    private void showMaxFreqs() {
        ValueWithUnit[] freqs = cpuMonitor.getMaxFreqValues();
        int size = freqs.length;
        String[] entries = new String[size];
        for (int i = 0; i < size; ++i) {
            entries[i] = String.format("Core %d  -  %s", i, freqs[i].toString());
        }

        FreqsDialog.newInstance(
                R.string.max_core_freqs, entries)
                .show(getParentFragmentManager(),
                        FreqsDialog.className);
    }

    /**
     * Same as showMaxFreqs, using the monitor's minimum frequencies and the min-frequency title.
     */
    private void showMinFreqs() {
        ValueWithUnit[] freqs = cpuMonitor.getMinFreqValues();
        int size = freqs.length;
        String[] entries = new String[size];
        for (int i = 0; i < size; ++i) {
            entries[i] = String.format("Core %d  -  %s", i, freqs[i].toString());
        }

        FreqsDialog.newInstance(
                R.string.min_core_freqs, entries)
                .show(getParentFragmentManager(),
                        FreqsDialog.className);
    }

    /**
     * Clears every graph and rebuilds it from the monitor's stored snapshots, then refreshes the
     * labels from a new snapshot. All of this runs between the monitor's pause and resume calls.
     */
    private void refreshGraphs() {
        cpuMonitor.pause();
        int numCores = CpuMonitor.getCoreCount();
        for (int i = 0; i < numCores; ++i) {
            graphViews[i].clearData();
        }
        // Each snapshot is cast to CpuData, and its core array is indexed up to getCoreCount(), so
        // each array must be at least that long.
        for (MonitorSnapshot snapshot : cpuMonitor.getAllSnapshots()) {
            CpuCore[] cores = ((CpuData) snapshot)
                    .getCores();
            for (int i = 0; i < numCores; ++i) {
                CpuCore core = cores[i];
                float freqRatio = core.getFreqRatio();

                GraphView graphView = graphViews[i];

                if (!ThemeHelper.isCpuUsageUnreadable()) {
                    // The usage line plots usage/100 × freqRatio, clamped to 0..1. For example,
                    // 50% usage at a ratio of 0.8 gives 0.4.
                    float val =
                            NumberUtils.clampFloat(
                                    (core.getUsageIfOnline() / 100f) * freqRatio, 0, 1f);
                    graphView.addValue(0, val);
                }
                graphView.addValue(1, freqRatio);
            }
        }
        updateGraphs(cpuMonitor.createSnapshot());
        cpuMonitor.resume();
    }

    /**
     * Redraws every graph on the calling thread, then posts the label text updates to the UI
     * thread through runOnUiThread.
     */
    private void updateGraphs(MonitorSnapshot snapshot) {
        CpuCore[] cores = ((CpuData) snapshot).getCores();
        int numCores = cores.length;

        Runnable runnable = () -> {
            for (int i = 0; i < numCores; ++i) {
                CpuCore core = cores[i];
                if (core.isOnline()) {
                    ValueWithUnit freqTxt = core.getFreqValue();
                    // A negative frequency value shows the "..." placeholder instead of a number.
                    if (freqTxt.getOriginalValue() < 0) {
                        freqLabels[i].setText("...");
                    } else {
                        freqLabels[i].setText(freqTxt.toString());
                    }
                } else {
                    freqLabels[i].setText(R.string.core_offline);
                }

                // Shows the same product as the usage graph line, in percent, clamped to 0..100.
                // For example, 50 × 0.8 = 40, shown as "40.00%" with the default locale's
                // formatting.
                usageLabels[i].setText(String.format("%.2f%s",
                        NumberUtils.clampFloat(core.getUsageIfOnline()
                                        * core.getFreqRatio(),
                                0f, 100f),
                        "%"));
            }
        };

        for (int i = 0; i < numCores; ++i) {
            graphViews[i].redraw();
        }

        runOnUiThread(runnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.graph_info:
                new CpuFreqsInfoDialog().show(activity.getSupportFragmentManager(),
                        CpuFreqsInfoDialog.className);
                return true;
            case R.id.max_cpu_freqs:
                showMaxFreqs();
                return true;
            case R.id.min_cpu_freqs:
                showMinFreqs();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clearing the monitor makes refreshView do nothing until onJobsAvailable runs again.
     */
    @Override
    protected void stopUpdates() {
        if (cpuMonitor != null) {
            cpuMonitor.removeListener(this);
            cpuMonitor = null;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_cpu_frequencies);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager manager) {
        // Takes monitor 0 of job 1 as the CPU monitor. Removing the listener before adding it
        // keeps repeated calls from registering this fragment twice.
        cpuMonitor = (CpuMonitor) manager.getJob(1).getMonitor(0);
        cpuMonitor.removeListener(this);
        cpuMonitor.addListener(this);
        // Replays the history so that the graphs already show past samples when first drawn.
        refreshGraphs();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cpu_freq_usages, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cpu_freq_usages_frag, container,
                false);

        // Both builders size their arrays from getCoreCount(), which the monitor callbacks also
        // use to index them.
        addGraphViews(root);
        addTextViews(root);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int numCores = CpuMonitor.getCoreCount();
        for (int i = 0; i < numCores; ++i) {
            freqLabels[i].setOnClickListener(null);
        }
    }

    @Override
    public void onUpdate(MonitorSnapshot snapshot) {
        // New samples are added to every graph on each update, so the history stays complete while
        // the tab is hidden.
        CpuCore[] cores = ((CpuData) snapshot).getCores();
        int numCores = cores.length;
        for (int i = 0; i < numCores; ++i) {
            CpuCore core = cores[i];
            float freqRatio = core.getFreqRatio();

            GraphView graphView = graphViews[i];
            if (!ThemeHelper.isCpuUsageUnreadable()) {
                float val = NumberUtils.clampFloat(
                        (core.getUsageIfOnline() / 100f)
                                * freqRatio, 0, 1f);
                graphView.addValue(0, val);
            }
            graphView.addValue(1, freqRatio);
        }

        // Redraws only while this tab is selected; otherwise refreshView draws the latest state
        // later.
        if (isSelected()) {
            updateGraphs(snapshot);
        }
    }

    @Override
    protected void onLineWidthChanged(float width) {
        // Each graph-setting callback applies the new value to every core's graph.
        int cores = CpuMonitor.getCoreCount();
        for (int i = 0; i < cores; ++i) {
            graphViews[i].setGraphLineWidth(width);
        }
    }

    @Override
    protected void onGridHiddenChanged(boolean hidden) {
        int cores = CpuMonitor.getCoreCount();
        for (int i = 0; i < cores; ++i) {
            graphViews[i].setGridEnabled(!hidden);
        }
    }

    @Override
    protected void onGridCellSizeChanged(int size) {
        int cores = CpuMonitor.getCoreCount();
        for (int i = 0; i < cores; ++i) {
            graphViews[i].setGapFactorX(size);
        }
    }

    @Override
    protected void onStaticGridChanged(boolean enabled) {
        int cores = CpuMonitor.getCoreCount();
        for (int i = 0; i < cores; ++i) {
            graphViews[i].setStaticGrid(enabled);
        }
    }

    @Override
    public void refreshView() {
        // The monitor is null before onJobsAvailable runs and after stopUpdates, and in both cases
        // nothing is drawn.
        if (cpuMonitor != null) {
            updateGraphs(cpuMonitor.createSnapshot());
        }
    }
}
