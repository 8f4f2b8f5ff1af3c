/*
 * Shows the services from the latest running-services snapshot in a list tab and keeps the list
 * current. When the monitor jobs become available, it takes the services monitor and, while that
 * monitor is paused, re-registers itself as a listener and shows any snapshot already held; then
 * it resumes the monitor. Each later onUpdate hands the new list to the UI thread. Sort type and
 * order live in shared preferences under SORT_TYPE_KEY and SORT_ORDER_KEY: they are read every
 * time data is shown and written by saveSortAndResort, which SortDialog calls. The adapter lives
 * from onCreate to onDestroy, while views are built in onCreateView.
 */
package com.dp.sysmonitor.app.runningservices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.decoration.LinearDividerDecoration;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitor.services.RunningServicesMonitor;
import com.dp.sysmonitor.app.monitor.services.RunningServicesSnapshot;
import com.dp.sysmonitor.app.monitor.services.RunningServicesSnapshot.ServiceInfo;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.runningservices.sort.SortDialog;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class RunningServicesFragment extends ServiceBoundFragment
        implements MonitorListener, RunningServicesAdapter.OnItemClickListener {
    public static final String TAG = RunningServicesFragment.class.getCanonicalName();
    /**
     * Both keys start with the canonical class name, giving keys such as TAG + "_sort_type".
     */
    public static final String SORT_TYPE_KEY = TAG + "_sort_type";
    public static final String SORT_ORDER_KEY = TAG + "_sort_order";
    private RunningServicesMonitor dataProvider;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout recyclerContainer;
    private TabLayout.Tab tab;
    private RunningServicesAdapter adapter;

    private void showServices(List<ServiceInfo> services) {
        // defaults: sort by memory usage (2), descending (1)
        int sortType = preferences.getInt(SORT_TYPE_KEY, 2);
        int sortOrder = preferences.getInt(SORT_ORDER_KEY, 1);
        adapter.setData(services, sortType, sortOrder);
        updateTitle(services.size());

        // The first call that gets here ends the loading state, hiding the progress bar and
        // revealing the list.
        progressBar.setVisibility(View.GONE);
        recyclerContainer.setVisibility(View.VISIBLE);
    }

    private void loadServices() {
        // Only the first entry of the history is used. An empty history or an empty service list
        // leaves the progress bar showing until onUpdate delivers data.
        List<MonitorSnapshot> history = dataProvider.getLatestAsList();
        if (!history.isEmpty()) {
            RunningServicesSnapshot servicesSnap = (RunningServicesSnapshot) history.get(0);
            List<ServiceInfo> services = servicesSnap.getServices();
            if (!services.isEmpty()) {
                showServices(services);
            }
        }
    }

    private void updateTitle(int num) {
        // With a title T and 12 services the tab reads "T (12)"; with 0 it reads just T.
        if (num > 0) {
            tab.setText(String.format("%s (%d)", getTitle(), num));
        } else {
            tab.setText(getTitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort:
                // SortDialog finds this fragment through MainActivity.getCurrentFragment when OK
                // is pressed, not through a reference passed here.
                new SortDialog().show(getParentFragmentManager(), SortDialog.TAG);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager jobManager) {
        // The cast requires the monitor returned for these indices to be a RunningServicesMonitor;
        // anything else throws ClassCastException.
        dataProvider = (RunningServicesMonitor) jobManager.getJob(3)
                .getMonitor(9);
        // Pause and resume bracket the listener change and the first load. Removing before adding
        // keeps a repeat call from leaving this fragment registered twice.
        dataProvider.pause();
        dataProvider.removeListener(this);
        dataProvider.addListener(this);

        loadServices();

        dataProvider.resume();
    }

    @Override
    public void refreshView() {
        // no-op, changes reach the view through onUpdate()
    }

    @Override
    public void onUpdate(MonitorSnapshot snapshot) {
        final List<ServiceInfo> services =
                ((RunningServicesSnapshot) snapshot).getServices();

        // The snapshot list is captured in a final local, and views are touched only inside
        // runOnUiThread.
        runOnUiThread(() -> showServices(services));
    }

    @Override
    protected void stopUpdates() {
        // dataProvider stays null until onJobsAvailable has run.
        if (dataProvider != null) {
            // Uses the same pause and resume bracket as onJobsAvailable, but only removes this
            // listener, so the monitor is left resumed afterwards.
            dataProvider.pause();
            dataProvider.removeListener(this);
            dataProvider.resume();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_running_services);
    }

    public void saveSortAndResort(int sortType, int sortOrder) {
        // apply() writes asynchronously, but resort uses the arguments directly, so the list
        // reorders at once.
        preferences.edit()
                .putInt(SORT_TYPE_KEY, sortType)
                .putInt(SORT_ORDER_KEY, sortOrder)
                .apply();
        adapter.resort(sortType, sortOrder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created here rather than in onCreateView, so the same adapter and its data are attached
        // to each new RecyclerView.
        adapter = new RunningServicesAdapter(this);
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.running_services_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.running_services_frag,
                container, false);
        recyclerContainer = view.findViewById(R.id.recycler_view_container);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        // Needs the host activity to be MainActivity and looks the tab up by this fragment's
        // title.
        tab = ((MainActivity) activity).getTabForTitle(getTitle());
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new LinearDividerDecoration(activity, LinearLayoutManager.VERTICAL,
                (int) AndroidUtils.dpToPx(activity, 64)));
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is released only here, after super.onDestroy, not when the view goes away.
        adapter.releaseResources();
    }

    @Override
    public void onItemClick(View view) {
        int position = recyclerView.getLayoutManager().getPosition(view);
        // getPosition can return NO_POSITION, and getItem would throw on -1.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        ServiceInfo service = adapter.getItem(position);
        // Opens settings for the entry's process name, the same name used to load its icon.
        AndroidUtils.openAppSettings(activity, service.getProcessName());
    }
}
