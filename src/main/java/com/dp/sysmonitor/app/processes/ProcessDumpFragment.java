/*
 * Shows the process list from a DumpSysMonitor and keeps this fragment's tab labelled with the row
 * count. Once the service-bound base class delivers the job manager, onJobsAvailable fetches the
 * monitor, shows its latest cached snapshot and registers for updates. onUpdate posts each new
 * snapshot to the UI thread, and stopUpdates unregisters. The menu stores a show-active-only flag,
 * which disables the hours item while it is set, and a positive hour count entered in a dialog.
 * Tapping a row opens that package's system app settings. When DumpSysMonitor.canRun is false, a
 * how-to view replaces the title info.
 */
package com.dp.sysmonitor.app.processes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.decoration.LinearDividerDecoration;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.dumpsys.DumpSysMonitor;
import com.dp.sysmonitor.app.monitor.dumpsys.ProcessStat;
import com.dp.sysmonitor.app.monitor.dumpsys.ProcessStatList;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class ProcessDumpFragment extends ServiceBoundFragment
        implements MonitorListener, View.OnClickListener {

    /**
     * Made visible only when the monitor can run and the adapter is still empty. Hidden again by
     * the first list update.
     */
    private ProgressBar progressBar;
    /**
     * Looked up by this fragment's title in onViewCreated. updateProcessList rewrites its text
     * with the count.
     */
    private TabLayout.Tab tab;

    private ProcessAdapter adapter;
    /**
     * Kept so onClick can turn a tapped row view back into an adapter position.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Holds the monitor that both onJobsAvailable and stopUpdates use.
     */
    private DumpSysMonitor processMonitor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The adapter is created once per fragment instance. onViewCreated attaches this same adapter, so its
        // item count can already be non-zero there.
        adapter = new ProcessAdapter(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.active_processes_dump_sys_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.active_processes_dump_sys_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View titleInfo = view.findViewById(R.id.titleInfo);
        View canNotRunFrag = view.findViewById(R.id.grantPermissionHowTo);
        progressBar = view.findViewById(R.id.progress_bar);

        // The host activity must be a MainActivity, otherwise this cast throws ClassCastException.
        MainActivity activity = (MainActivity) this.activity;
        tab = activity.getTabForTitle(getTitle());

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this.activity);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The 56 dp value is converted to pixels and truncated to an int before it reaches the
        // decoration.
        recyclerView.addItemDecoration(
                new LinearDividerDecoration(
                        this.activity,
                        LinearLayout.VERTICAL,
                        (int) AndroidUtils.dpToPx(this.activity, 56.0F)
                )
        );
        recyclerView.setAdapter(adapter);
        // Rows are created with this fragment as their click listener, so onClick below receives
        // the row view. The adapter sets the listener in onCreateViewHolder when it creates a row.
        adapter.setOnItemClickListener(this);

        if (DumpSysMonitor.canRun(activity)) {
            canNotRunFrag.setVisibility(View.GONE);
            titleInfo.setVisibility(View.VISIBLE);
            // The spinner is shown only when there is nothing to display yet. A recreated view
            // whose adapter still holds rows shows them at once.
            if (adapter.getItemCount() == 0) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            canNotRunFrag.setVisibility(View.VISIBLE);
            titleInfo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void stopUpdates() {
        // processMonitor stays null until onJobsAvailable has run.
        if (processMonitor != null) {
            // The monitor is paused while the listener is removed and then resumed, so dropping
            // this fragment's updates does not leave the monitor paused.
            processMonitor.pause();
            processMonitor.removeListener(this);
            processMonitor.resume();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.hours:
                // The dialog only writes the hours preference; this fragment never reads it back.
                new HoursDialogFragment().show(getParentFragmentManager(), HoursDialogFragment.TAG);
                return true;
            case R.id.show_active_only:
                // The check is toggled by hand and the new state is stored. onPrepareOptionsMenu reads the same key
                // back, defaulting to true.
                item.setChecked(!item.isChecked());
                preferences.edit().putBoolean(
                        DumpSysMonitor.prefKeyShowActiveOnly, item.isChecked()).apply();
                return true;
            case R.id.monitor_info:
                new InfoDialogFragment().show(getParentFragmentManager(), InfoDialogFragment.TAG);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The stored flag defaults to true, so on first use the item is checked and hours is
        // disabled.
        boolean showActiveOnly = preferences.getBoolean(
                DumpSysMonitor.prefKeyShowActiveOnly, true);

        MenuItem showActiveOnlyItem = menu.findItem(R.id.show_active_only);
        MenuItem hours = menu.findItem(R.id.hours);

        showActiveOnlyItem.setChecked(showActiveOnly);
        // Hours can be edited only while show-active-only is off.
        hours.setEnabled(!showActiveOnly);
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_active_processes_dumpsys);
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager jobManager) {
        // Whatever sits at these job and monitor indices must be a DumpSysMonitor, or the cast
        // fails.
        processMonitor = (DumpSysMonitor) jobManager.getJob(2).getMonitor(11);
        // Removing before the final addListener means repeated calls end with a single
        // registration, even if addListener does not check for duplicates.
        processMonitor.removeListener(this);
        // The latest cached snapshot fills the list right away instead of waiting for the next
        // update. Only the first element is used, and it must be a ProcessStatList.
        List<MonitorSnapshot> snapshots = processMonitor.getLatestAsList();
        if (!snapshots.isEmpty()) {
            ProcessStatList stats = (ProcessStatList) snapshots.get(0);
            showProcessInfo(stats);
        }
        processMonitor.addListener(this);
    }

    private void showProcessInfo(ProcessStatList stats) {
        updateProcessList(stats.getItems());
    }

    @Override
    public void onUpdate(final MonitorSnapshot snapshot) {
        final ProcessStatList stats = (ProcessStatList) snapshot;
        // Snapshots may arrive off the main thread, so the view work is posted to the UI thread
        // with the cast result captured.
        runOnUiThread(() -> updateProcessList(stats.getItems()));
    }

    private void updateProcessList(List<ProcessStat> items) {
        // The first data of any size ends the loading state, including an empty list.
        progressBar.setVisibility(View.GONE);
        adapter.setItems(items);

        // With 42 items the tab reads "<title> (42)"; with none it shows the bare title.
        if (items.isEmpty()) {
            tab.setText(getTitle());
        } else {
            tab.setText(String.format("%s (%d)", getTitle(), items.size()));
        }
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Only the row root id is handled; clicks from any other view id are ignored.
        if (viewId == R.id.root_view) {
            // A position of RecyclerView.NO_POSITION is skipped before indexing the adapter.
            int adapterPos = layoutManager.getPosition(view);
            if (adapterPos != RecyclerView.NO_POSITION) {
                ProcessStat process = adapter.getItem(adapterPos);
                // openAppSettings returning false produces a toast in place of the settings
                // screen.
                if (!AndroidUtils.openAppSettings(activity, process.getName())) {
                    AndroidUtils.showToast(activity, getString(R.string.app_info_not_available));
                }
            }
        }
    }

    /**
     * Shows a fixed informational message with one OK button that only closes the dialog.
     */
    public static class InfoDialogFragment extends BaseDialogFragment {
        public static final String TAG = InfoDialogFragment.class.getCanonicalName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.info);
            builder.setMessage(R.string.procstats_info);
            builder.setPositiveButton(android.R.string.ok, null);
            return builder.create();
        }
    }

    public static class HoursDialogFragment extends BaseDialogFragment {
        static final String TAG = HoursDialogFragment.class.getCanonicalName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View v = LayoutInflater.from(activity).inflate(
                    R.layout.active_processes_dump_sys_frag_hours_input_dialog,
                    null
            );

            // The hours preference defaults to 1 when nothing has been stored yet.
            int hours = preferences.getInt(DumpSysMonitor.prefKeyHours, 1);
            EditText text = v.findViewById(R.id.editTextInput);
            text.setText(String.valueOf(hours));
            // The whole current value is selected, so typing replaces it.
            text.selectAll();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.hours);
            builder.setView(v);

            // Input that does not parse as an int, such as "abc" or "99999999999", shows a toast.
            // So does any value below 1, such as 0. In both cases the preference keeps its old
            // value. Only 1 or more is saved.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                int newHours;
                try {
                    newHours = Integer.parseInt(text.getText().toString());
                } catch (NumberFormatException ex) {
                    AndroidUtils.showToast(activity, "Invalid input");
                    return;
                }
                if (newHours < 1) {
                    AndroidUtils.showToast(activity, "Must be greater than 0");
                    return;
                }
                preferences.edit().putInt(DumpSysMonitor.prefKeyHours, newHours).apply();
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            Dialog dialog = builder.create();
            // Focus and the soft keyboard are requested only after the dialog is shown, when the
            // field is attached and can take input.
            dialog.setOnShowListener((shownDialog) -> {
                text.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
            });

            return dialog;
        }
    }
}
