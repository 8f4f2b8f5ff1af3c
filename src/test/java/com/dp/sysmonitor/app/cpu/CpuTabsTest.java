/*
 * Robolectric tests that open the CPU tabs of MainActivity and check their labels, graphs, menu
 * actions and saved preferences against known per-core frequency and time_in_state data, plus
 * direct checks of CpuMonitor's arithmetic. openTab is also used by GpuTabTest: it starts the
 * activity, selects a tab by title and returns the current ServiceBoundFragment once its service
 * data is bound. The helpers texts, percent and click flatten label rows, parse percentage text
 * and press menu items. tearDown calls Screens.stopService after every test, whether it passed or
 * not.
 */
package com.dp.sysmonitor.app.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dp.sysmonitor.app.Screens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.ProcFiles;
import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.cpu.cores.CpuCoresFragment;
import com.dp.sysmonitor.app.cpu.cores.CpuFreqTimesFragment;
import com.dp.sysmonitor.app.cpu.cores.LoadAvgFragment;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitors.cpu.CpuData;
import com.dp.sysmonitor.app.monitors.cpu.CpuMonitor;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.util.valuewithunit.FrequencyValue;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The CPU tabs reached from MainActivity on the device stand-in: every core runs at 1497600 kHz
 * of 300000..1804800 kHz, and time_in_state lists five frequencies.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuTabsTest {
    /**
     * The expected frequency label, built through FrequencyValue's own formatting so the test
     * follows its rounding and unit choice; the argument is in hertz, 1497600 kHz times 1000.
     */
    static final String CUR_FREQ = new FrequencyValue(1497600000d).toString();
    /**
     * The time_in_state frequencies in kHz, highest first; tests read it forwards for the
     * by-frequency order and backwards (4 - i) for the by-time order, multiplying by 1000 to get
     * hertz.
     */
    private static final long[] FREQS_KHZ = {1804800, 1497600, 1017600, 576000, 300000};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The fragments save their toggles here; tests read keys after a click, using the opposite
     * default so that an unwritten key fails the assertion.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        Screens.stopService();
    }

    /** Starts MainActivity from its launcher intent and selects the tab with the given title. */
    static ServiceBoundFragment openTab(Application app, int title) {
        MainActivity activity = Screens.startMain().get();
        Screens.selectTab(activity, app.getString(title));
        ServiceBoundFragment fragment = activity.getCurrentFragment();
        // Comparing titles catches a tab selection that landed on another fragment.
        assertEquals(app.getString(title), fragment.getTitle());
        // Callers rely on bound service data, since the fragments' views and
        // getServiceData().getJob(...) need it.
        assertNotNull(fragment.getServiceData());
        return fragment;
    }

    private ServiceBoundFragment open(int title) {
        return openTab(app, title);
    }

    /**
     * Gathers every TextView two levels under containerId in row order; in the core tabs each core
     * contributes a usage label then a frequency label, so even indexes are usages and odd ones
     * frequencies. A row or child of another type throws ClassCastException.
     */
    private static List<TextView> texts(View root, int containerId) {
        List<TextView> out = new ArrayList<>();
        ViewGroup container = root.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) container.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) out.add((TextView) row.getChildAt(j));
        }
        return out;
    }

    /**
     * Requires text such as 42.50%: digits, a point, exactly two decimals and a percent sign,
     * failing with the text as message otherwise; the sign is cut before parsing, so 42.50% gives
     * 42.5.
     */
    private static float percent(TextView view) {
        String text = view.getText().toString();
        assertTrue(text, text.matches("\\d+\\.\\d\\d%"));
        return Float.parseFloat(text.substring(0, text.length() - 1));
    }

    /**
     * Presses an options-menu item of the fragment's activity, then idles so the handler's view
     * and preference changes are applied before the caller asserts.
     */
    private static void click(ServiceBoundFragment fragment, int itemId) {
        shadowOf(fragment.requireActivity()).clickMenuItem(itemId);
        idle(100);
    }

    @Test
    public void coresTabShowsEachCoreAndSwitchesToTheSingleGraph() {
        ServiceBoundFragment fragment = open(R.string.tab_cpu_usage_cores);
        assertTrue(fragment instanceof CpuCoresFragment);
        View root = fragment.requireView();
        List<TextView> labels = texts(root, R.id.textViewsContainer);
        // Two labels per core, usage then current frequency.
        assertEquals(2 * CpuMonitor.getCoreCount(), labels.size());
        for (int i = 0; i < labels.size(); i += 2) {
            float usage = percent(labels.get(i));
            assertTrue(usage >= 0 && usage <= 100);
            assertEquals(CUR_FREQ, labels.get(i + 1).getText().toString());
        }

        GraphView all = root.findViewById(R.id.graphViewAllCores);
        // Per-core graphs are the default, so the combined graph starts hidden.
        assertEquals(View.GONE, all.getVisibility());
        click(fragment, R.id.singleGraphMode);
        assertEquals(View.VISIBLE, all.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.graphViewContainer).getVisibility());
        // The key is the fragment's CLASS_NAME plus a suffix, the same pattern as the shading key
        // below.
        assertTrue(prefs.getBoolean(CpuCoresFragment.CLASS_NAME + "_key_single_graph_mode", false));

        // In the single graph a core's label hides its line; the last shown line stays.
        labels.get(0).performClick();
        assertFalse(all.isLineVisible(0));
        // Steps of 2 skip the frequency labels, so only usage labels toggle lines; the loop tries
        // to hide every remaining line.
        for (int i = 2; i < labels.size(); i += 2) labels.get(i).performClick();
        assertTrue(all.isLineVisible(CpuMonitor.getCoreCount() - 1));
        // A tap on the graph toggles the shading and saves it.
        all.performClick();
        assertFalse(prefs.getBoolean(CpuCoresFragment.CLASS_NAME + "_key_shade_enabled", true));
        all.performClick();
        assertTrue(prefs.getBoolean(CpuCoresFragment.CLASS_NAME + "_key_shade_enabled", false));
    }

    @Test
    public void totalTabShowsUsageAndAverageFrequency() {
        View root = open(R.string.tab_cpu_usage_total).requireView();
        float usage = percent(root.findViewById(R.id.cpuTotalUsage));
        assertTrue(usage >= 0 && usage <= 100);
        // Every core runs at the same frequency, so their average is that frequency.
        assertEquals("AVG FREQ: " + CUR_FREQ,
                ((TextView) root.findViewById(R.id.cpuAvgFreq)).getText().toString());
    }

    /** Usage is the busy share of the ticks between two samples, whatever the time between them. */
    @Test
    public void usageIsTheBusyShareOfTheTicksAtA3SecondInterval() throws Exception {
        CpuMonitor monitor = new CpuMonitor(app, 0);
        // ProcFiles.with runs monitor::update while /proc/stat reads as the given text; this first
        // sample has 100 user and 100 idle ticks per core.
        ProcFiles.with(monitor::update, "/proc/stat", procStat(100, 100));
        // A long gap between samples shows the result depends on ticks alone, not on elapsed time.
        Thread.sleep(3000);
        // 400 ticks more, 100 of them idle.
        ProcFiles.with(monitor::update, "/proc/stat", procStat(400, 200));
        // User rises 100 to 400 (+300) and idle 100 to 200 (+100), 400 ticks in all, so busy is
        // 300 / 400 = 75%.
        assertEquals(75f, ((CpuData) monitor.createSnapshot()).getOverallUsage(), 0.01f);
    }

    /**
     * One cpuN line per core, with user in the first tick field and idle in the fourth, all other
     * fields zero; no aggregate cpu line is written.
     */
    private static String procStat(long user, long idle) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < CpuMonitor.getCoreCount(); i++)
            text.append(String.format("cpu%d %d 0 0 %d 0 0 0 0 0 0\n", i, user, idle));
        return text.toString();
    }

    /** Before the first sample no core counts as online, and the average frequency shows as not yet read. */
    @Test
    public void averageFrequencyBeforeTheFirstSampleIsThePlaceholder() {
        assertEquals("...", ((CpuData) new CpuMonitor(app, 0).createSnapshot()).getFormattedFrequency());
    }

    @Test
    public void frequenciesTabWeighsUsageByTheFrequencyRatioAndListsCoreFrequencies() {
        ServiceBoundFragment fragment = open(R.string.tab_cpu_frequencies);
        List<TextView> labels = texts(fragment.requireView(), R.id.textViewsContainer);
        assertEquals(2 * CpuMonitor.getCoreCount(), labels.size());
        for (int i = 0; i < labels.size(); i += 2) {
            // usage x 1497600 / 1804800 can't pass 82.98%.
            float weighted = percent(labels.get(i));
            // 1497600 / 1804800 = 0.8298, so even a fully busy core weighs to 82.98% at most.
            assertTrue(weighted >= 0 && weighted <= 82.98f);
            assertEquals(CUR_FREQ, labels.get(i + 1).getText().toString());
        }

        // The max and min menus each open a list dialog with one "Core N  -  frequency" entry per
        // core; item 1 checks that a core other than 0 also shows the 1804800 kHz maximum.
        click(fragment, R.id.max_cpu_freqs);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Core 1  -  " + new FrequencyValue(1804800000d),
                dialog.getListView().getAdapter().getItem(1));
        dialog.dismiss();
        click(fragment, R.id.min_cpu_freqs);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Core 0  -  " + new FrequencyValue(300000000d),
                dialog.getListView().getAdapter().getItem(0));
        assertEquals(CpuMonitor.getCoreCount(), dialog.getListView().getAdapter().getCount());
        dialog.dismiss();
        // The info menu shows the string resource in the standard message view.
        click(fragment, R.id.graph_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cpu_freqs_graph_info),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Up to 100 rounds of a 20 ms sleep, an idle and a forced exact 1000 x 4000 measure and
     * layout, stopping once the adapter has items and a child view exists for each; the tall
     * height lets every row be laid out. Then returns each child's cpu_freq text in display order,
     * or whatever is laid out after the last round, leaving the size check to the caller.
     */
    private static List<String> freqColumn(RecyclerView list) {
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() == 0
                || list.getChildCount() < list.getAdapter().getItemCount()); i++) {
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
            idle(50);
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 4000);
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.cpu_freq)).getText().toString());
        return out;
    }

    @Test
    public void frequencyTimesSortByTimeOrFrequencyAndCompactMode() {
        ServiceBoundFragment fragment = open(R.string.tab_cpu_freq_times);
        assertTrue(fragment instanceof CpuFreqTimesFragment);
        RecyclerView list = fragment.requireView().findViewById(R.id.recycler_view);
        // Sorted by time by default: time_in_state times fall as the frequency rises.
        List<String> rows = freqColumn(list);
        // Five frequencies plus the deep sleep row, which stays last.
        assertEquals(6, rows.size());
        for (int i = 0; i < 5; i++)
            assertEquals(new FrequencyValue(FREQS_KHZ[4 - i] * 1000d).toString(), rows.get(i));
        assertEquals(app.getString(R.string.deep_sleep), rows.get(5));

        click(fragment, R.id.sort_by_freq);
        // Rebinding lets freqColumn read the rows in their new order.
        list.getAdapter().notifyDataSetChanged();
        rows = freqColumn(list);
        for (int i = 0; i < 5; i++)
            assertEquals(new FrequencyValue(FREQS_KHZ[i] * 1000d).toString(), rows.get(i));
        // The saved sort type becomes 1; the default 2 fails the check if nothing was saved.
        assertEquals(1, prefs.getInt(CpuFreqTimesFragment.CLASS_NAME + "_sort_type", 2));
        // time_in_state counts clock ticks, 100 a second: 9912 at 1804800 kHz are 99 s on each core.
        long s = 9912 / 100 * CpuMonitor.getCoreCount();
        // Row 0 is now 1804800 kHz. 9912 / 100 is 99 in integer division, times the core count;
        // with 8 cores s = 792, shown as 13:12s, and 3600 s or more adds an hours field.
        assertEquals(s >= 3600 ? String.format("%02d:%02d:%02ds", s / 3600, s / 60 % 60, s % 60)
                : String.format("%02d:%02ds", s / 60, s % 60),
                ((TextView) list.getChildAt(0).findViewById(R.id.time_spent)).getText().toString());

        // Compact mode moves row 0 from view type 0 to 1 and saves the flag.
        assertEquals(0, list.getAdapter().getItemViewType(0));
        click(fragment, R.id.compact_mode);
        assertEquals(1, list.getAdapter().getItemViewType(0));
        assertTrue(prefs.getBoolean(CpuFreqTimesFragment.CLASS_NAME + "_compact_mode", false));
    }

    @Test
    public void loadAverageTabExplainsEachLoadPerCore() {
        ServiceBoundFragment fragment = open(R.string.tab_load_average);
        assertTrue(fragment instanceof LoadAvgFragment);
        MonitorJobManager jobs = fragment.getServiceData();
        // Job 1's monitor 0 is the CpuMonitor; refreshView right after the snapshot redraws the
        // labels from the monitor's current state so they match data.
        CpuData data = (CpuData) ((CpuMonitor) jobs.getJob(1).getMonitor(0)).createSnapshot();
        fragment.refreshView();
        View root = fragment.requireView();
        int[] ids = {R.id.load_avg_1, R.id.load_avg_5, R.id.load_avg_10};
        float cores = CpuMonitor.getCoreCount();
        for (int i = 0; i < 3; i++) {
            float load = data.getLoads()[i];
            float perCore = load / cores;
            // Per core above 1 means more runnable work than cores: load 10 on 8 cores gives 1.25
            // and "10.00 (0.25 waiting processes)", while load 4 on 8 cores gives 0.5 and "4.00
            // (idle 50.00% of the time)".
            String expected = perCore > 1
                    ? String.format("%.2f (%.2f waiting processes)", load, perCore - 1)
                    : String.format("%.2f (idle %.2f%% of the time)", load, (1 - perCore) * 100);
            assertEquals(expected, ((TextView) root.findViewById(ids[i])).getText().toString());
        }

        // This fragment's prefix comes from its lowercase className field.
        String key = LoadAvgFragment.className + "_key_graph_shade_enabled";
        root.findViewById(R.id.graphView).performClick();
        assertFalse(prefs.getBoolean(key, true));
        root.findViewById(R.id.graphView).performClick();
        assertTrue(prefs.getBoolean(key, false));
    }
}
