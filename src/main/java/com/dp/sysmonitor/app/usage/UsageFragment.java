/*
 * Lists per-app usage from an AppUsageViewModel in a swipe-to-refresh RecyclerView, once the app
 * has usage access. Without access only a permission prompt is shown. Tapping it opens the system
 * usage-access settings, and onActivityResult (request code 1) rechecks access and starts loading.
 * loadUsage observes the view model's LiveData: each non-null list clears the refresh flag, fills
 * the adapter sorted by the stored preferences, updates the tab count and stops the spinner. Menu
 * actions store the time span and installed-only flag and then ask the view model to refresh.
 * While a refresh is pending, every menu item is disabled.
 */
package com.dp.sysmonitor.app.usage;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.UsageStatsHelper;
import com.dp.sysmonitor.app.decoration.LinearDividerDecoration;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.usage.sort.SortDialogFragment;
import com.google.android.material.tabs.TabLayout;

@TargetApi(Build.VERSION_CODES.M)
public class UsageFragment extends ServiceBoundFragment
        implements View.OnClickListener {

    /**
     * Also serves as the prefix of the preference keys below, which ties each key to this class's
     * canonical name.
     */
    public static final String TAG = UsageFragment.class.getCanonicalName();
    public static final String PREF_SORT_TYPE = TAG + "_key_sort_type";
    public static final String PREF_SORT_ORDER = TAG + "_key_sort_order";
    static final String PREF_TIME_SPAN = TAG + "_key_time_span";
    static final String PREF_INSTALLED_ONLY = TAG + "_key_installed_only";

    /**
     * Obtained with this fragment as owner, so it outlives view recreation and configuration
     * changes. It carries the refresh-requested flag that the menu reads.
     */
    private AppUsageViewModel viewModel;

    private TextView permissionText;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private AppUsageAdapter usageAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        viewModel = ViewModelProviders.of(this).get(
                AppUsageViewModel.class);
        usageAdapter = new AppUsageAdapter(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.apps_usage, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.apps_usage_frag, container, false);

        permissionText = view.findViewById(R.id.permission_for_usage);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);

        // Each row is separated by a divider built with an 80 dp value converted to whole pixels.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(
                new LinearDividerDecoration(
                        activity,
                        LinearLayout.VERTICAL,
                        (int) AndroidUtils.dpToPx(activity, 80.0F)
                )
        );
        recyclerView.setAdapter(usageAdapter);

        // Without access, only the permission text is shown. Tapping it opens the usage-access
        // settings, and the result returns to onActivityResult.
        if (hasUsageAccess()) {
            permissionText.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
        } else {
            permissionText.setOnClickListener(this);
            swipeRefresh.setVisibility(View.GONE);
        }

        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefresh.setColorSchemeResources(
                R.color.accent,
                R.color.primary,
                R.color.accent_dark,
                R.color.primary_dark
        );
        // The pull gesture already shows the layout's own spinner, so only reloadUsage is needed
        // here, not refreshUsage.
        swipeRefresh.setOnRefreshListener(
                () -> UsageFragment.this.reloadUsage()
        );

        // A tap opens the row's app settings. A long press toasts the package name and consumes
        // the event. At NO_POSITION the long press returns false, so the event is not consumed.
        usageAdapter.setListener(new AppUsageAdapter.OnItemActionListener() {
            @Override
            public void onClick(View itemView) {
                int adapterPos = recyclerView.getLayoutManager().getPosition(itemView);
                if (adapterPos == RecyclerView.NO_POSITION) {
                    return;
                }
                UsageEntry usageEntry = usageAdapter.getItem(adapterPos);
                AndroidUtils.openAppSettings(UsageFragment.this.activity, usageEntry.packageName);
            }

            @Override
            public boolean onLongClick(View view) {
                int adapterPos = recyclerView.getLayoutManager().getPosition(view);
                if (adapterPos == RecyclerView.NO_POSITION) {
                    return false;
                }
                UsageEntry usageEntry = usageAdapter.getItem(adapterPos);
                AndroidUtils.showToast(
                        UsageFragment.this.activity,
                        usageEntry.packageName
                );
                return true;
            }
        });

        // The spinner starts now because onActivityCreated begins loading when access exists.
        if (hasUsageAccess()) {
            swipeRefresh.setRefreshing(true);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading is skipped without access. onActivityResult starts it once access has been granted.
        if (hasUsageAccess()) {
            loadUsage();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the adapter created in onCreate with the activity as its context.
        usageAdapter.detachContext();
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_apps_usage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches openUsageSettings; results with other codes are ignored.
        if (requestCode == 1) {
            if (hasUsageAccess()) {
                permissionText.setVisibility(View.GONE);
                swipeRefresh.setVisibility(View.VISIBLE);

                // Rebuilds the menu so onPrepareOptionsMenu shows the items it hid while access
                // was missing.
                activity.invalidateOptionsMenu();

                swipeRefresh.setRefreshing(true);

                loadUsage();
            } else {
                AndroidUtils.showToast(activity, "permission not granted");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.permission_for_usage) {
            openUsageSettings();
        }
    }

    @Override
    protected void stopUpdates() {
    }

    @Override
    protected void onJobsAvailable(MonitorJobManager jobManager) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each time-span branch stores its UsageStatsManager interval, checks the item and
        // refreshes with the spinner shown.
        switch (item.getItemId()) {
            case R.id.time_span_daily:
                preferences.edit().putInt(
                        PREF_TIME_SPAN, UsageStatsManager.INTERVAL_DAILY).apply();
                item.setChecked(true);
                refreshUsage();
                return true;
            case R.id.time_span_weekly:
                preferences.edit().putInt(
                        PREF_TIME_SPAN, UsageStatsManager.INTERVAL_WEEKLY).apply();
                item.setChecked(true);
                refreshUsage();
                return true;
            case R.id.time_span_monthly:
                preferences.edit().putInt(
                        PREF_TIME_SPAN, UsageStatsManager.INTERVAL_MONTHLY).apply();
                item.setChecked(true);
                refreshUsage();
                return true;
            case R.id.time_span_yearly:
                preferences.edit().putInt(
                        PREF_TIME_SPAN, UsageStatsManager.INTERVAL_YEARLY).apply();
                item.setChecked(true);
                refreshUsage();
                return true;
            case R.id.time_span_best:
                preferences.edit().putInt(
                        PREF_TIME_SPAN, UsageStatsManager.INTERVAL_BEST).apply();
                item.setChecked(true);
                refreshUsage();
                return true;
            case R.id.sort:
                SortDialogFragment sortDialog = new SortDialogFragment();
                // The dialog gets this fragment as its target. applySortPreferences is the public
                // way to re-sort with the stored sort settings.
                sortDialog.setTargetFragment(this, 0);
                sortDialog.show(getParentFragmentManager(), SortDialogFragment.TAG);
                return true;
            case R.id.refresh:
                // Has the same effect as refreshUsage: spinner on, then reload.
                swipeRefresh.setRefreshing(true);
                reloadUsage();
                return true;
            // Stores the toggled state and reloads. This branch then returns whatever super.onOptionsItemSelected
            // returns.
            case R.id.show_installed_only:
                // The new state is computed from the current check mark, so each tap flips it.
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                preferences.edit().putBoolean(PREF_INSTALLED_ONLY, checked).apply();
                refreshUsage();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Every item is disabled while a refresh is pending. The loadUsage observer clears the
        // flag and invalidates the menu, which re-enables them.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(!viewModel.isRefreshRequested());
        }

        // Without usage access, refresh, sort, installed-only and time span are all hidden.
        boolean permission = hasUsageAccess();

        MenuItem refresh = menu.findItem(R.id.refresh);
        refresh.setVisible(permission);
        MenuItem sort = menu.findItem(R.id.sort);
        sort.setVisible(permission);
        MenuItem installedOnly = menu.findItem(R.id.show_installed_only);
        installedOnly.setVisible(permission);
        installedOnly.setChecked(
                preferences.getBoolean(PREF_INSTALLED_ONLY, true));

        MenuItem timespan = menu.findItem(R.id.time_span);
        timespan.setVisible(permission);

        // The span defaults to INTERVAL_BEST. Any stored value not matched below also checks the
        // best item.
        int storedSpan = preferences.getInt(PREF_TIME_SPAN, UsageStatsManager.INTERVAL_BEST);
        switch (storedSpan) {
            case UsageStatsManager.INTERVAL_DAILY:
                timespan.getSubMenu().findItem(R.id.time_span_daily).setChecked(true);
                break;
            case UsageStatsManager.INTERVAL_WEEKLY:
                timespan.getSubMenu().findItem(R.id.time_span_weekly).setChecked(true);
                break;
            case UsageStatsManager.INTERVAL_MONTHLY:
                timespan.getSubMenu().findItem(R.id.time_span_monthly).setChecked(true);
                break;
            case UsageStatsManager.INTERVAL_YEARLY:
                timespan.getSubMenu().findItem(R.id.time_span_yearly).setChecked(true);
                break;
            default:
                timespan.getSubMenu().findItem(R.id.time_span_best).setChecked(true);
                break;
        }
    }

    /**
     * Re-sorts the rows the adapter already holds without loading new usage data.
     */
    public void applySortPreferences() {
        int sortBy = getSortType(preferences);
        int sortOrder = getSortOrder(preferences);
        usageAdapter.sortItems(sortBy, sortOrder);
    }

    /**
     * MODE_ALLOWED grants access outright. MODE_DEFAULT falls back to checking the
     * PACKAGE_USAGE_STATS permission. Any other mode means no access.
     */
    private boolean hasUsageAccess() {
        int mode = UsageStatsHelper.getUsageStatsMode(activity);
        if (mode == AppOpsManager.MODE_ALLOWED) {
            return true;
        } else if (mode == AppOpsManager.MODE_DEFAULT) {
            return activity.checkCallingOrSelfPermission(
                    Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return false;
        }
    }

    /**
     * Sets the refresh flag and rebuilds the menu before observing. The observer is tied to the
     * view lifecycle, so this needs a live view: getViewLifecycleOwner throws when there is none.
     */
    private void loadUsage() {
        viewModel.setRefreshRequested(true);
        activity.invalidateOptionsMenu();

        viewModel.getAppUsageData().observe(
                UsageFragment.this.getViewLifecycleOwner(), usageEntries -> {
                    if (usageEntries == null) {
                        // No data yet.
                        return;
                    }

                    // Data has arrived: clearing the flag and rebuilding the menu re-enables its
                    // items.
                    viewModel.setRefreshRequested(false);
                    activity.invalidateOptionsMenu();

                    // Sort type and order are read fresh on each emission, so a later change of
                    // sort preferences applies to the next data.
                    usageAdapter.updateItems(
                            usageEntries,
                            getSortType(preferences),
                            getSortOrder(preferences)
                    );

                    updateTabTitle(usageEntries.size());

                    // Only a running spinner is stopped.
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
        );
    }

    /**
     * Used by the menu actions, which have no gesture spinner of their own.
     */
    private void refreshUsage() {
        swipeRefresh.setRefreshing(true);
        reloadUsage();
    }

    private void openUsageSettings() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivityForResult(intent, 1);
    }

    /**
     * Only asks the view model for new data. The result is shown through the observer that
     * loadUsage registered, which exists only after access was confirmed.
     */
    private void reloadUsage() {
        viewModel.setRefreshRequested(true);
        activity.invalidateOptionsMenu();

        viewModel.refresh();
    }

    /**
     * The tab is found by title on each call. With 12 entries it reads "<title> (12)", and with 0
     * it shows the bare title.
     */
    private void updateTabTitle(final int count) {
        MainActivity activity = (MainActivity) this.activity;
        TabLayout.Tab tab = activity.getTabForTitle(getTitle());
        if (count > 0) {
            tab.setText(String.format("%s (%d)",
                    getString(R.string.tab_apps_usage), count));
        } else {
            tab.setText(R.string.tab_apps_usage);
        }
    }

    /**
     * Falls back to 3 when no sort type is stored, and the value is passed to the adapter
     * unchanged.
     */
    private static int getSortType(SharedPreferences preferences) {
        return preferences.getInt(PREF_SORT_TYPE, 3);
    }

    /**
     * Falls back to 2 when no sort order is stored.
     */
    private static int getSortOrder(SharedPreferences preferences) {
        return preferences.getInt(PREF_SORT_ORDER, 2);
    }

    @Override
    public void refreshView() {
    }
}
