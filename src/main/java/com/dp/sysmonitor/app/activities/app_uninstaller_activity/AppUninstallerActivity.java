/*
 * Lists installed apps supplied by a view model and lets the user tick non-system apps, then
 * uninstalls the ticked apps one by one through the system delete screen. Each list update is
 * copied into allApps, and a copy filtered by the show-system-apps preference is given to the
 * adapter. Tapping a row toggles its selection and adds it to or removes it from the queue. The
 * uninstall menu item starts the chain, and each result with request code 12 removes the app on
 * success and starts the next one. The app under deletion is saved across recreation so its result
 * can still find it.
 */
package com.dp.sysmonitor.app.activities.app_uninstaller_activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.NavUtils;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.BaseSettingsActivity;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.decoration.LinearDividerDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AppUninstallerActivity extends BaseSettingsActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    public static final String CLASS_NAME = AppUninstallerActivity.class.getCanonicalName();
    /**
     * Stored in the default shared preferences, so the system-apps toggle persists across
     * launches.
     */
    private static final String KEY_SHOW_SYS_APPS = CLASS_NAME + "_key_show_sys_apps";
    /**
     * The app whose delete screen is open, so its result still names it after a recreation.
     */
    private static final String KEY_CURRENT_APP = CLASS_NAME + "_key_current_app";
    /**
     * Saved with the package name so the result toast can name the app after a recreation.
     */
    private static final String KEY_CURRENT_LABEL = CLASS_NAME + "_key_current_label";

    private AppListAdapter adapter;
    /**
     * The full list, including system apps, in the view model's order; updateSystemAppsVisibility
     * re-inserts system apps from it.
     */
    private List<AppEntry> allApps;
    /**
     * Queue order is selection order, which is also the order of uninstalling.
     */
    private Queue<AppEntry> pendingUninstalls;
    /**
     * The app whose delete screen was last started; it stays set after a cancelled result.
     */
    private AppEntry currentApp;
    private SwipeRefreshLayout swipeRefresh;
    private AppUninstallerViewModel viewModel;

    private void removeSystemApps(List<AppEntry> apps) {
        // The iterator's remove deletes in place without a ConcurrentModificationException.
        Iterator<AppEntry> it = apps.iterator();
        while (it.hasNext()) {
            if (it.next().isSystemApp) {
                it.remove();
            }
        }
    }

    private void setupRecyclerView() {
        adapter = new AppListAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        SimpleItemAnimator animator = new DefaultItemAnimator();
        // With change animations off, notifyItemChanged on a toggle rebinds the row without a
        // cross-fade.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(animator);
        recyclerView.addItemDecoration(new LinearDividerDecoration(
                this,
                LinearLayoutManager.VERTICAL,
                (int) AndroidUtils.dpToPx(this, 72.0F)));
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new AppListAdapter.ItemClickListener() {
            @Override
            public void onClick(View v) {
                // The position is resolved from the clicked row view, since the adapter passes
                // only the view.
                int pos = layoutManager.getPosition(v);
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                AppEntry app = adapter.getApp(pos);
                if (!app.isSystemApp) {
                    // Queue membership mirrors the selected flag; system apps cannot be toggled or
                    // queued.
                    app.selected = !app.selected;
                    if (app.selected) {
                        pendingUninstalls.add(app);
                    } else {
                        pendingUninstalls.remove(app);
                    }
                    adapter.notifyItemChanged(pos);
                    // Rebuilding the menu lets onPrepareOptionsMenu show or hide the uninstall
                    // item for the new queue size.
                    invalidateOptionsMenu();
                    updateSubtitle();
                }
            }
            @Override
            public boolean onLongClick(View v) {
                int pos = layoutManager.getPosition(v);
                if (pos == RecyclerView.NO_POSITION) {
                    return false;
                }
                AppEntry app = adapter.getApp(pos);
                boolean opened = AndroidUtils.openAppSettings(AppUninstallerActivity.this,
                        app.packageName);
                if (!opened) {
                    AndroidUtils.showToast(AppUninstallerActivity.this,
                            "Unable to open app info");
                }
                // true is returned even when app info could not be opened, so the press still
                // counts as handled.
                return true;
            }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefresh.setColorSchemeResources(R.color.accent, R.color.primary,
                R.color.accent_dark, R.color.primary_dark);
        // The spinner shows until the first list arrives, and onPrepareOptionsMenu hides or
        // disables the menu items while it runs.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(this);
    }

    private void updateSystemAppsVisibility(boolean show) {
        if (allApps == null) {
            return;
        }
        // The adapter holds allApps without its system apps, in the same order, so the walk
        // inserts a missing system app wherever the flags differ; for example, allApps [A, S, B]
        // and adapter [A, B] give an insert of S at 1, while allApps [A, S] and adapter [A] give
        // an append of S at 1.
        if (show) {
            // Adding all system apps
            for (int i = 0, s = allApps.size(); i < s; i++) {
                if (i == adapter.getItemCount()) {
                    adapter.addApp(allApps.get(i));
                } else {
                    AppEntry newApp = allApps.get(i);
                    AppEntry oldApp = adapter.getApp(i);
                    if (newApp.isSystemApp != oldApp.isSystemApp) {
                        adapter.insertApp(i, newApp);
                    }
                }
            }
        } else {
            // Removing all system apps
            for (int i = 0; i < adapter.getItemCount(); ) {
                if (adapter.getApp(i).isSystemApp) {
                    adapter.removeAt(i);
                } else {
                    ++i;
                }
            }
        }
        updateSubtitle();
    }

    private void uninstallNext() {
        // poll returns null once the queue is empty, which ends the chain.
        currentApp = pendingUninstalls.poll();
        if (currentApp != null) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse(String.format("package:%s", currentApp.packageName)));
            // EXTRA_RETURN_RESULT asks the delete screen to report a result code, which
            // onActivityResult reacts to.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(intent, 12);
        }
    }

    private void updateSubtitle() {
        if (pendingUninstalls.isEmpty()) {
            // The count covers only shown rows, so system apps count only while visible.
            getToolbar().setSubtitle(String.format("%d apps", adapter.getItemCount()));
        } else {
            getToolbar().setSubtitle(String.format("%d apps, %d selected",
                    adapter.getItemCount(), pendingUninstalls.size()));
        }
    }

    @Override
    public void onRefresh() {
        // Emptying the queue before reloading keeps entries from the old list out of the chain.
        pendingUninstalls.clear();
        invalidateOptionsMenu();
        viewModel.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the base class still handles its own request code 42.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 12:
                // A cancel stops the chain; the remaining apps stay queued and ticked, and the
                // uninstall item can resume them.
                if (resultCode != RESULT_CANCELED) {
                    if (resultCode == RESULT_OK) {
                        AndroidUtils.showToast(this, String.format("Uninstalled %s",
                                currentApp.label));
                        adapter.removeApp(currentApp);
                        // The app is removed from the adapter, allApps and the view model's list,
                        // matched by object identity in each.
                        allApps.remove(currentApp);
                        // The view model's list is shown again after a recreation.
                        if (viewModel.getAppList().getValue() != null) {
                            viewModel.getAppList().getValue().remove(currentApp);
                        }
                        updateSubtitle();
                    } else {
                        AndroidUtils.showToast(this, String.format("Failed to uninstall %s",
                                currentApp.label));
                    }
                    // The chain continues after both success and failure.
                    uninstallNext();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_uninstaller_activity);

        // Created fresh on each creation and filled by the observer below.
        allApps = new ArrayList<>();
        pendingUninstalls = new LinkedList<>();
        currentApp = null;

        setupToolbar(R.id.toolbar);
        getToolbar().setTitle(getString(R.string.app_uninstaller));
        setupHomeButton();

        setupRecyclerView();
        setupSwipeRefresh();

        // The view model outlives a configuration change, so its list is kept across a recreation.
        viewModel = ViewModelProviders.of(this).get(AppUninstallerViewModel.class);
        // A delete screen opened before a recreation reports to this instance. The view model's
        // entry is taken while it still holds the list; otherwise one made from the saved values.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CURRENT_APP)) {
            currentApp = new AppEntry();
            currentApp.packageName = savedInstanceState.getString(KEY_CURRENT_APP);
            currentApp.label = savedInstanceState.getString(KEY_CURRENT_LABEL);
            List<AppEntry> apps = viewModel.getAppList().getValue();
            // The saved app is swapped for the view model's own object, because later removals
            // match by identity; the last entry with that package name wins.
            for (int i = 0; apps != null && i < apps.size(); i++) {
                if (apps.get(i).packageName.equals(currentApp.packageName)) {
                    currentApp = apps.get(i);
                }
            }
        }
        // The observer fires with the current value once started and again after each refresh;
        // null values are ignored.
        viewModel.getAppList().observe(this, apps -> {
            if (apps != null) {
                allApps.clear();
                allApps.addAll(apps);
                List<AppEntry> shown = new ArrayList<>(apps);
                // By default (false) system apps are hidden.
                if (!preferences.getBoolean(KEY_SHOW_SYS_APPS, false)) {
                    removeSystemApps(shown);
                }
                adapter.replaceAll(shown);

                invalidateOptionsMenu();
                updateSubtitle();
                // Posting defers stopping the spinner until the layout has handled the new rows.
                swipeRefresh.post(() -> swipeRefresh.setRefreshing(false));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_uninstaller, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the activity-bound listeners from the views and the adapter.
        swipeRefresh.setOnRefreshListener(null);
        adapter.clearListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.uninstall_app:
                if (pendingUninstalls.isEmpty()) {
                    AndroidUtils.showToast(this, "App(s) not selected");
                } else {
                    uninstallNext();
                }
                return true;
            case R.id.show_sys_apps:
                // Checkable menu items are not toggled automatically, so the new state is set here
                // by hand.
                boolean newChecked = !item.isChecked();
                item.setChecked(newChecked);
                preferences.edit().putBoolean(KEY_SHOW_SYS_APPS, newChecked).apply();
                updateSystemAppsVisibility(newChecked);
                return true;
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(upIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isRefreshing = swipeRefresh.isRefreshing();
        // The uninstall item appears only after loading has finished and while at least one app is
        // queued.
        menu.findItem(R.id.uninstall_app).setVisible(!isRefreshing && !pendingUninstalls.isEmpty());
        menu.findItem(R.id.show_sys_apps)
                .setEnabled(!isRefreshing)
                .setChecked(preferences.getBoolean(KEY_SHOW_SYS_APPS, false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only saved while an app is set, which the restore in onCreate checks with containsKey.
        if (currentApp != null) {
            outState.putString(KEY_CURRENT_APP, currentApp.packageName);
            outState.putString(KEY_CURRENT_LABEL, currentApp.label);
        }
    }
}
