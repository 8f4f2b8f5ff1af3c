/*
 * Scans installed apps for cache size, lists them, and lets the user clear one app's cache, with
 * the combined size shown as the action bar subtitle. onCreate sets up the state and the adapter.
 * onActivityCreated checks read permission, either at once or after request 3 is granted, and then
 * observeScan subscribes to the view model's scan events. A clear starts in onClearClick, passes
 * checkWritePermission (a denied row waits in pendingDeletePos for request 4), may need document
 * tree access in confirmAndClear, and finishes in clearCache. The busy and deleting flags are
 * shared by these paths and disable the sort and refresh menu items through onPrepareOptionsMenu.
 */
package com.dp.sysmonitor.app.cachecleaner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.BaseSettingsActivity;
import com.dp.sysmonitor.app.activities.CacheCleanerActivity;
import com.dp.sysmonitor.app.filemanager.FileUtils;
import com.dp.sysmonitor.app.filemanager.StoragePaths;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.decoration.LinearDividerDecoration;
import com.dp.sysmonitor.app.ui.base.BasePreferenceFragment;
import com.dp.sysmonitor.app.cache.sort.SortDialog;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;

import java.util.List;

public class CacheCleanerFragment extends BasePreferenceFragment implements CacheListAdapter.CacheItemListener {
    public static final String CLASS_NAME = CacheCleanerFragment.class.getCanonicalName();
    /**
     * The CLASS_NAME prefix keeps these keys apart from other entries in the same saved-state
     * Bundle.
     */
    private static final String KEY_SORT_METHOD = CLASS_NAME + "_sort_method";
    private static final String KEY_SORT_ORDER = CLASS_NAME + "_sort_order";
    private static final String KEY_TOTAL_SIZE = CLASS_NAME + "_total_size";
    private static final String KEY_PENDING_DELETE_POS = CLASS_NAME + "_pending_delete_pos";

    private View initialScanView;
    private RecyclerView recycler;
    private TextView progressText;
    private LinearLayoutManager layoutManager;
    private CacheListAdapter adapter;
    private CacheCleanerViewModel viewModel;

    /**
     * Codes handed to CacheListAdapter.sortItems: method 1 sorts by name and any other value by
     * size; order 4 is descending.
     */
    private int sortMethod, sortOrder;
    /**
     * A value of -1 means the total is not known yet, so the next updateTotal call sums it from
     * the adapter.
     */
    private long totalSize;
    /**
     * busy is true from onCreate until a scan result arrives, and again during rescan. deleting is
     * true while a clear is running.
     */
    private boolean busy, deleting;
    /**
     * Row waiting for write permission; -1 means none.
     */
    private int pendingDeletePos;

    private void checkReadPermission() {
        // Below API 16 there is no runtime check. A result for request code 3 comes back through
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 3);
        } else {
            observeScan();
        }
    }

    /**
     * Sums the original byte values of all rows only when the total is unknown or resetSize is
     * set. For example, rows of 1024 and 2048 give 3072. That number is scaled by SizeValue and
     * shown with its unit followed by "B".
     */
    private void updateTotal(boolean resetSize) {
        // Passing false keeps a total that was restored from the saved state.
        if (totalSize == -1 || resetSize) {
            int count = adapter.getItemCount();
            totalSize = 0;
            for (int i=0; i < count; i++) {
                CacheItem item = adapter.getItem(i);
                totalSize += item.size.getOriginalValue();
            }
        }

        SizeValue total = new SizeValue(totalSize);
        ((CacheCleanerActivity) activity).getSupportActionBar()
                .setSubtitle(String.format("Total: %.2f %s%s", total.getValue(), total.getUnit(), "B"));
    }

    private void clearCache(int position) {
        final CacheItem item = adapter.getItem(position);
        // The per-item flag stops a second clear on the same row while one is running.
        if (item.deleting) {
            return;
        }
        item.deleting = true;
        // Rebinding the row swaps its clear button for the progress bar.
        adapter.notifyItemChanged(position);
        deleting = true;
        activity.supportInvalidateOptionsMenu();
        // On a non-null result the item takes its new size and shows its button again. In every
        // case the list is sorted again, because the size may change its place, and the total is
        // summed afresh.
        viewModel.cleanCache(item).observe(getViewLifecycleOwner(), result -> {
            if (result != null) {
                item.setSize(result);
                item.deleting = false;
            }
            deleting = false;
            adapter.sortItems(sortMethod, sortOrder);
            updateTotal(true);
            activity.supportInvalidateOptionsMenu();
        });
    }

    private void confirmAndClear(final int position) {
        CacheItem item = adapter.getItem(position);
        // Document tree access is asked for only when external storage exists, the app's
        // Android/data cache path is a supported document path, and needsDocumentTreeAccess
        // returns true. Otherwise the clear starts at once.
        if (StoragePaths.hasExternalStorage() &&
                FileUtils.isDocumentPathSupported(String.format("%s/Android/data/%s/cache/",
                        StoragePaths.getExternalPath(), item.packageName)) &&
                needsDocumentTreeAccess()) {
            requestTreeAccess(new BaseSettingsActivity.DocumentTreeCallback() {
                @Override
                public void onTreeSelected() {
                    clearCache(position);
                }

                @Override
                public void onNoTreeSelected() {
                    AndroidUtils.showToast(activity, "SD Card access denied.");
                }

                // Cancelling leaves the row unchanged, with no message.
                @Override
                public void onCancelled() {
                }
            });
        } else {
            clearCache(position);
        }
    }

    /**
     * Progress events only replace the status text. A result event ends the busy state, fills and
     * sorts the list, and sets the total.
     */
    private void observeScan() {
        viewModel.getAppList().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }
            if (event instanceof CacheCleanerViewModel.CleanerEvent.ProgressEvent) {
                SpannableString text = ((CacheCleanerViewModel.CleanerEvent.ProgressEvent) event).getData();
                progressText.setText(text);
            } else if (event instanceof CacheCleanerViewModel.CleanerEvent.ResultEvent) {
                List<CacheItem> cacheItems = ((CacheCleanerViewModel.CleanerEvent.ResultEvent) event).getData();
                busy = false;
                recycler.setVisibility(View.VISIBLE);
                initialScanView.setVisibility(View.GONE);
                adapter.setItems(cacheItems);
                adapter.sortItems(sortMethod, sortOrder);
                // false keeps a restored total; after rescan totalSize is -1, so the total is
                // still summed here.
                updateTotal(false);
                activity.supportInvalidateOptionsMenu();
            }
        });

        // While no result has arrived, the list is emptied and the scanning view is shown in its
        // place.
        if (busy) {
            adapter.clearItems();
            initialScanView.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.GONE);
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Goes straight to confirmAndClear, so the size > 0 test in onClearClick is not repeated.
     * Resetting to -1 keeps a later grant from clearing the same row again.
     */
    private void retryPendingDelete() {
        if (pendingDeletePos != -1) {
            confirmAndClear(pendingDeletePos);
            pendingDeletePos = -1;
        }
    }

    /**
     * totalSize is reset so the next result sums it again. reloadApps sends new events to the
     * observer that observeScan already added.
     */
    private void rescan() {
        busy = true;
        adapter.clearItems();
        totalSize = -1;
        recycler.setVisibility(View.GONE);
        initialScanView.setVisibility(View.VISIBLE);
        activity.supportInvalidateOptionsMenu();
        viewModel.reloadApps();
    }

    private boolean checkWritePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // no permission check before API 16
            return true;
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // A result for request code 4 comes back through onRequestPermissionsResult. On a false return the caller
            // remembers the row.
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Both actions only show a toast while a scan is running.
        switch (menuItem.getItemId()) {
        case R.id.refresh:
            if (busy) {
                AndroidUtils.showToast(activity, "busy");
            } else {
                rescan();
            }
            return true;
        case R.id.sort:
            if (busy) {
                AndroidUtils.showToast(activity, "busy");
            } else {
                // The dialog gets the current method and order, and this fragment is set as its
                // target.
                SortDialog dialog = SortDialog.newInstance(sortMethod, sortOrder);
                dialog.setTargetFragment(this, 0);
                dialog.show(activity.getSupportFragmentManager(), SortDialog.CLASS_NAME);
            }
            return true;
        default:
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem sort = menu.findItem(R.id.sort);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Sorting or refreshing is disabled while a scan or a clear is running.
        boolean enabled = !busy && !deleting;
        if (sort != null) {
            sort.setEnabled(enabled);
        }
        if (refresh != null) {
            refresh.setEnabled(enabled);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                observeScan();
            } else {
                // Without read permission the list cannot be built, so a denial closes the
                // activity.
                androidx.core.app.ActivityCompat.finishAfterTransition(activity);
            }
            break;
        case 4:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                retryPendingDelete();
            } else {
                AndroidUtils.showToast(activity, "Required permission not granted");
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SORT_METHOD, sortMethod);
        outState.putInt(KEY_SORT_ORDER, sortOrder);
        // Saving the total lets the first result after a restore skip the sum.
        outState.putLong(KEY_TOTAL_SIZE, totalSize);
        outState.putInt(KEY_PENDING_DELETE_POS, pendingDeletePos);
    }

    @Override
    public void onClearClick(View itemView) {
        // Maps the row view back to its adapter position; NO_POSITION means the view is no longer
        // laid out as a row.
        int position = layoutManager.getPosition(itemView);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (checkWritePermission()) {
            // Rows whose cache is already zero ignore the tap.
            if ((long) adapter.getItem(position).size.getOriginalValue() > 0L) {
                confirmAndClear(position);
            }
        } else {
            // Remembered so that onRequestPermissionsResult can retry it after code 4 is granted.
            pendingDeletePos = position;
        }
    }

    /**
     * Stored so that later scans and clears keep this order and onSaveInstanceState saves it.
     */
    public void setSort(int method, int order) {
        sortMethod = method;
        sortOrder = order;
        adapter.sortItems(sortMethod, sortOrder);
    }

    @Override
    public void onRootClick(View itemView) {
        int position = layoutManager.getPosition(itemView);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        CacheItem item = adapter.getItem(position);
        // A false return from openAppSettings is reported with a toast.
        if (!AndroidUtils.openAppSettings(activity, item.packageName)) {
            AndroidUtils.showToast(activity, "Unable to open app info");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scanning is observed only after the read permission check.
        checkReadPermission();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The view model is scoped to this fragment and outlives view rebuilds.
        viewModel = ViewModelProviders.of(this).get(CacheCleanerViewModel.class);
        if (savedInstanceState == null) {
            // default: sort by cache size, descending
            sortMethod = 2;
            sortOrder = 4;
            totalSize = -1;
            pendingDeletePos = -1;
        } else {
            sortMethod = savedInstanceState.getInt(KEY_SORT_METHOD);
            sortOrder = savedInstanceState.getInt(KEY_SORT_ORDER);
            totalSize = savedInstanceState.getLong(KEY_TOTAL_SIZE);
            // The default of -1 covers bundles that lack this key.
            pendingDeletePos = savedInstanceState.getInt(KEY_PENDING_DELETE_POS, -1);
        }
        // busy starts true even after a restore; only the next ResultEvent clears it.
        busy = true;
        deleting = false;
        // The adapter is created here, not with the view, so its items outlast a view rebuild and
        // onCreateView can show them at once.
        adapter = new CacheListAdapter(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cache_cleaner, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.cache_cleaner_frag, container, false);
        recycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        initialScanView = rootView.findViewById(R.id.initial_scan);
        progressText = (TextView) rootView.findViewById(R.id.progress_msg);
        layoutManager = new LinearLayoutManager(activity);
        recycler.setLayoutManager(layoutManager);
        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off, notifyItemChanged and the full-range notify after sorting
        // redraw rows without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        recycler.setItemAnimator(itemAnimator);
        recycler.addItemDecoration(new LinearDividerDecoration(activity, LinearLayoutManager.VERTICAL,
                (int) AndroidUtils.dpToPx(activity, 72.0F)));
        recycler.setAdapter(adapter);
        adapter.setListener(this);
        // Items kept in the adapter are shown at once, with their total.
        if (adapter.hasNoItems()) {
            recycler.setVisibility(View.GONE);
            initialScanView.setVisibility(View.VISIBLE);
        } else {
            updateTotal(false);
            initialScanView.setVisibility(View.GONE);
            recycler.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener reference and the items once the fragment is gone.
        adapter.release();
    }
}
