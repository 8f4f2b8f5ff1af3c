package com.dp.sysmonitor.app.activities.file_manager_activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.IBinder;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.BaseSettingsActivity;
import com.dp.sysmonitor.app.activities.file_manager_activity.dialogs.FilePropertiesDialogFragment;
import com.dp.sysmonitor.app.activities.file_manager_activity.dialogs.FilterDialogFragment;
import com.dp.sysmonitor.app.activities.file_manager_activity.dialogs.SortDialogFragment;
import com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.ConfirmFileOperationDialog;
import com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.FileOpErrorDialog;
import com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.FileOpProgressDialog;
import com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.RenameFailedDialog;
import com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.RenameFileDialog;
import com.dp.sysmonitor.app.filemanager.FileNode;
import com.dp.sysmonitor.app.filemanager.FileNodeManager;
import com.dp.sysmonitor.app.filemanager.FileUtils;
import com.dp.sysmonitor.app.filemanager.StoragePaths;
import com.dp.sysmonitor.app.services.FileManagerService;
import com.dp.sysmonitor.app.services.FileScannerService;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.ServiceBinder;
import com.dp.sysmonitor.app.util.service.ThemeHelper;
import com.dp.sysmonitor.app.decoration.GridDividerDecoration;
import com.dp.sysmonitor.app.decoration.LinearDividerDecoration;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own file-row listener, its own ServiceConnection for FileManagerService and
 * that service's completion listener, so clicks, binding and operation results all arrive as
 * methods of this class.
 */
public class FileManagerActivity
        extends BaseSettingsActivity
        implements
        FileListAdapter.FileItemListener,
        ServiceConnection,
        FileManagerService.OperationListener {

    /**
     * Each key and extra below is built on the class's canonical name, which keeps it distinct
     * from keys that other classes put in the same preferences or intents.
     */
    public static final String CANONICAL_NAME = FileManagerActivity.class.getCanonicalName();
    /**
     * When this extra is absent, onCreate falls back to the internal storage path.
     */
    public static final String EXTRA_INITIAL_PATH = CANONICAL_NAME + "_initial_path";
    /**
     * When this extra is absent, onCreate opens the initial root itself.
     */
    public static final String EXTRA_CURRENT_PATH = CANONICAL_NAME + "_current_path";
    public static final String PREF_SORT_METHOD = CANONICAL_NAME + "_SORT_TYPE";
    public static final String PREF_SORT_ORDER = CANONICAL_NAME + "_SORT_ORDER";
    public static final String PREF_FOLDERS_FIRST = CANONICAL_NAME + "_SORT_FOLDERS_FIRST";
    /**
     * Written with the new path each time loadFiles receives a non-null listing.
     */
    private static final String LAST_PATH_KEY = CANONICAL_NAME + "_last_path";

    /**
     * Static, so isInForeground can answer without an instance; onResume sets it and onPause
     * clears it, so it reflects whichever instance last changed state.
     */
    private static boolean resumed = false;

    // Views
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Made visible when a listing arrives with no entries, and hidden otherwise.
     */
    private TextView emptyFolderMessage;
    /**
     * The first list shows the folder's contents; the second is the horizontal breadcrumb bar.
     */
    private RecyclerView recyclerView, navigationRecyclerView;
    /**
     * Kept so that click handlers can turn a clicked row view into an adapter position with
     * getPosition.
     */
    private RecyclerView.LayoutManager layoutManager, navigationLayoutManager;
    /**
     * Expanded again on each new listing, so the breadcrumb is visible after navigation.
     */
    private AppBarLayout appBarLayout;

    // Models
    private FileManagerViewModel viewModel;

    // Adapters
    private FileListAdapter fileAdapter;
    /**
     * Holds the breadcrumb FileNodes from a storage root down to the shown folder. Its last item
     * serves as the current folder for getCurrentPath, handleBackNavigation and the transfer
     * destination, so it must never be empty once loading starts.
     */
    private NavigationPathAdapter navigationAdapter;

    // Contextual toolbar
    private Toolbar contextualToolbar;
    /**
     * Non-null only between showContextualToolbar with a callback and closeContextualBar, which
     * calls its onDismiss once and clears it.
     */
    private ContextualCallback activeCallback;
    /**
     * True while the contextual bar's show or hide animation runs; item and icon clicks are
     * ignored meanwhile.
     */
    private boolean animating;

    // File watches
    private FileObserver fileObserver;

    // State
    private volatile boolean loading;
    /**
     * Lets the owner of the contextual bar react when it is shown, dismissed or needs its items
     * and title recomputed; updateContextualMenu forwards to onUpdateMenu only while a callback is
     * active.
     */
    public interface ContextualCallback {
        void onShow(Toolbar toolbar);
        void onDismiss(Toolbar toolbar);
        void onUpdateMenu(Toolbar toolbar);
    }

    /**
     * Binds this activity to FileManagerService. It is bound in startTransferService and in
     * onStart when the service is already running, unbound in onStop and closed in onDestroy.
     */
    private ServiceBinder serviceConnector;
    /**
     * Registered with LocalBroadcastManager in onStart for the scanner's broadcast action and
     * unregistered in onStop, so a finished or progressing scan reloads the shown folder only
     * while the activity is started.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // refreshFiles does nothing while a load is in flight, so broadcasts that arrive
            // during loading are dropped rather than queued.
            refreshFiles();
        }
    };

    // Permissions
    private Runnable pendingAction = null;

    /**
     * Needs fileAdapter and navigationAdapter to exist already; onCreate creates both before
     * calling this.
     */
    private void setupViews() {
        recyclerView = findViewById(R.id.recycler_view);
        navigationRecyclerView = findViewById(R.id.recycler_view_navigation);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        emptyFolderMessage = findViewById(R.id.empty_folder_msg);

        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.accent,
                R.color.primary,
                R.color.accent_dark,
                R.color.primary_dark
        );

        RecyclerView.ItemDecoration itemDecoration;
        // Portrait gives a single-column list and landscape a two-column grid, each with dividers
        // inset by 72 dp, converted to pixels before the cast to int.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new LinearLayoutManager(this);
            itemDecoration = new LinearDividerDecoration(this, LinearLayoutManager.VERTICAL, (int) AndroidUtils.dpToPx(this, 72));
        } else {
            layoutManager = new GridLayoutManager(this, 2);
            itemDecoration = new GridDividerDecoration(this, 2, (int) AndroidUtils.dpToPx(this, 72));
        }

        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, replaceItems swaps the whole listing without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(fileAdapter);
        // Row clicks, icon clicks and long presses from the adapter come back to onItemClick,
        // onItemIconClick and onLongClick of this activity.
        fileAdapter.setListener(this);

        navigationLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        navigationRecyclerView.setLayoutManager(navigationLayoutManager);
        navigationRecyclerView.setItemAnimator(new DefaultItemAnimator());
        navigationRecyclerView.setAdapter(navigationAdapter);
        // A breadcrumb tap opens that folder, and a long press shows its properties.
        navigationAdapter.setListener(new NavigationPathAdapter.PathClickListener() {
            @Override
            public void onItemClick(View view) {
                // Taps that arrive while the bar is computing layout are dropped, since positions
                // may not be settled yet.
                if (navigationRecyclerView.isComputingLayout())
                    return;
                int position = navigationLayoutManager.getPosition(view);
                // A view that is no longer bound to an adapter position yields NO_POSITION and is
                // ignored.
                if (position == RecyclerView.NO_POSITION)
                    return;

                FileNode node = navigationAdapter.getItem(position);
                // navigateTo ignores the tap if a load is already running.
                navigateTo(node.getPath());
            }

            @Override
            public boolean onLongClick(View view) {
                if (navigationRecyclerView.isComputingLayout())
                    return false;
                int position = navigationLayoutManager.getPosition(view);
                if (position == RecyclerView.NO_POSITION)
                    return false;

                FileNode node = navigationAdapter.getItem(position);
                showProperties(node);

                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });

        // If busy, the spinner is stopped at once because no load will stop it. Otherwise
        // refreshFiles starts a load, and the loadFiles observer stops the spinner when the result
        // arrives.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (isBusy()) {
                AndroidUtils.showToast(this, "busy");
                swipeRefreshLayout.setRefreshing(false);
            } else
                refreshFiles();
        });
    }

    /**
     * Answers from the static resumed flag, so it reflects the most recent onResume or onPause of
     * any instance.
     */
    public static boolean isInForeground() {
        return resumed;
    }

    /**
     * Registers the one observer that handles every navigation result for the lifetime of the
     * activity, then makes sure a size scan has run. It is reached only after the read permission
     * is granted, by checkStoragePermission or onRequestPermissionsResult.
     */
    private void loadFiles() {
        // The breadcrumb must already hold a node before the observer reads its last item for
        // counts and updateNavigation.
        ensureRootNavigationNode();

        // Theme colour used to highlight the parts of names that match the filter.
        int colorHighlight = AndroidUtils.resolveThemeColor(this, R.attr.filtered_files_selected_region);
        // The first request passes false for updating the breadcrumb, because
        // ensureRootNavigationNode has just seeded it; later requests from navigateTo pass true.
        NavigationRequest request = new NavigationRequest(viewModel.currentPath, false, colorHighlight);
        // The observer is tied to this activity's lifecycle and receives the result of every later
        // viewModel.navigateTo call as well as this first request.
        viewModel.observeFileNodes(request).observe(this, result -> {
            // A null result skips all view updates, but the code after this block still clears
            // loading and restarts the watch.
            if (result != null) {
                NavigationRequest originalRequest = result.getRequest();
                List<FileListAdapter.FileEntry> entries = result.getResults();

                // When entries is null the old listing, path and breadcrumb stay in place.
                if (entries != null) {
                    // Expand the app bar
                    appBarLayout.setExpanded(true, true);

                    if (entries.isEmpty())
                        emptyFolderMessage.setVisibility(View.VISIBLE);
                    else
                        emptyFolderMessage.setVisibility(View.GONE);

                    fileAdapter.replaceItems(entries);
                    // The current path changes only when a listing arrives, so a navigation that
                    // yields no entries leaves the previous folder current.
                    viewModel.currentPath = originalRequest.getNewPath();
                    // apply writes the preference in the background, without blocking the UI
                    // thread.
                    preferences.edit().putString(LAST_PATH_KEY, originalRequest.getNewPath()).apply();

                    // Runs after currentPath is updated, since updateNavigation compares that
                    // value with the breadcrumb's last item.
                    if (originalRequest.getUpdateNavPath())
                        updateNavigation();

                    // Update scroll state
                    recyclerView.post(() -> {
                        // The breadcrumb should scroll away only if the content is taller than the
                        // space left beside it; for example, a 1500 px range in a 1600 px list
                        // with a 120 px breadcrumb gives 1500 > 1480, so it is scrollable.
                        boolean scrollable = recyclerView.computeVerticalScrollRange() > recyclerView.getHeight() - navigationRecyclerView.getHeight();
                        updateNavigationScrollFlags(scrollable);
                    });
                }

                // Stops the pull-to-refresh spinner whether or not entries were delivered.
                swipeRefreshLayout.setRefreshing(false);

                // Display the count of folders and files in the subtitle
                if (fileAdapter.isEmpty())
                    getToolbar().setSubtitle(null);
                else {
                    // Subtitle example: 3 folders and 1 file give "3 folders, 1 file", 0 folders
                    // and 2 files give "2 files", and only counts above 1 take a plural ending.
                    long total_files;
                    long total_folders;

                    // With a filter active, counts come from the visible adapter items: directories
                    // count as folders, all others as files. Without a filter, the direct file and
                    // folder counts of the last breadcrumb's folder, read anew, are used.
                    if (result.getFilterSuccess()) {
                        total_files = 0;
                        total_folders = 0;
                        int size = fileAdapter.getItemCount();
                        for (int i = 0; i < size; i++) {
                            if (fileAdapter.getFileNode(i).isDirectory())
                                total_folders++;
                            else
                                total_files++;
                        }
                    } else {
                        // Looked up in the shared FileNodeManager by the breadcrumb tail's path,
                        // which after updateNavigation is the folder just listed.
                        FileNode node = FileNodeManager.getInstance().getNode(navigationAdapter.getLastItem().getPath());
                        total_files = node.getFileCount();
                        total_folders = node.getFolderCount();
                    }

                    String files = "file";
                    if (total_files > 1)
                        files += "s";
                    String folders = "folder";
                    if (total_folders > 1)
                        folders += "s";

                    // The first branch needs both counts positive and the second needs files only;
                    // every other case, including zero files, shows the folder count alone.
                    if (total_files > 0 && total_folders > 0) {
                        getToolbar().setSubtitle(
                                String.format("%d %s, %d %s", total_folders, folders, total_files, files)
                        );
                    } else if (total_files > 0 && total_folders == 0) {
                        getToolbar().setSubtitle(
                                String.format("%d %s", total_files, files)
                        );
                    } else {
                        getToolbar().setSubtitle(
                                String.format("%d %s", total_folders, folders)
                        );
                    }
                }
            }

            // Cleared on every result, null or not, so the busy state always ends once the view
            // model answers.
            loading = false;
            // Starts watching viewModel.currentPath, which by now holds the newly listed folder
            // when the result carried entries.
            startWatchingDirectory();
        });

        // Runs once when loadFiles is called, without waiting for the first result.
        startScanIfNeeded();
    }

    /**
     * Used after a successful rename: it reloads the folder, closes the contextual bar and its
     * selection, and starts the scanner so the cached sizes catch up.
     */
    private void refreshAfterChange() {
        refreshFiles();
        closeContextualBar();
        startScannerService();
    }

    /**
     * Runs the action held for the write-permission grant and then clears it, so one grant runs
     * the action only once.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Renames through the Storage Access Framework, using the tree URI saved under
     * DOCUMENT_TREE_URI_KEY. Without that URI it only shows an error toast.
     */
    private void renameInDocumentTree(@NonNull FileNode node, @NonNull String newName) {
        final String cachedUri = preferences.getString(DOCUMENT_TREE_URI_KEY, null);
        if (cachedUri == null) {
            AndroidUtils.showToast(this, "Unknown error");
            return;
        }

        final DocumentFile root = DocumentFile.fromTreeUri(this, Uri.parse(cachedUri));
        // Locates the document matching the node's path inside the granted tree.
        final DocumentFile target = FileUtils.findDocumentFile(root, node.getPath());
        // Checks the parent folder for an existing entry with the new name before renaming, so a
        // clash is reported instead of attempted.
        if (target.getParentFile().findFile(newName) == null) {
            boolean success = target.renameTo(newName);
            if (success)
                refreshAfterChange();
            else
                RenameFailedDialog.newInstance("Error renaming the file")
                        .show(getSupportFragmentManager(), RenameFailedDialog.tag);
        } else
            RenameFailedDialog.newInstance(newName + " already exists")
                    .show(getSupportFragmentManager(), RenameFailedDialog.tag);
    }

    /**
     * Below API 23 the read permission is granted at install time, so the files load at once.
     * Otherwise request code 2 is used, and onRequestPermissionsResult either loads or finishes
     * the activity.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            } else
                loadFiles();
        } else
            loadFiles();
    }

    /**
     * Clears every cached node, redraws the list against the emptied cache, and starts the scanner
     * unless it is already running, so sizes are computed again.
     */
    private void rescanStorage() {
        FileNodeManager.getInstance().clearCache();
        fileAdapter.notifyDataSetChanged();
        startScannerIfStopped();
    }

    /**
     * Each call sends a start command; startScannerIfStopped avoids sending another to a scanner
     * that is already running.
     */
    private void startScannerService() {
        Intent scannerIntent = new Intent(this, FileScannerService.class);
        this.startService(scannerIntent);
    }

    /**
     * With the scroll and enter-always flags, the breadcrumb slides away as the list scrolls up
     * and comes back on any downward scroll. Zero flags pin it in place for lists that fit on
     * screen.
     */
    private void updateNavigationScrollFlags(boolean scrollable) {
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) navigationRecyclerView.getLayoutParams();
        if (scrollable)
            layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        else
            layoutParams.setScrollFlags(0);
        // Setting the params again makes the new flags take effect.
        navigationRecyclerView.setLayoutParams(layoutParams);
    }

    /**
     * Keeps the adapter's highlight and viewModel.getNodes() in step. Deselecting removes the
     * first stored node whose path matches the row, and selecting appends the row's node.
     */
    private void setItemSelected(int position, boolean selected) {
        fileAdapter.setSelected(position, selected);
        List<FileNode> nodes = viewModel.getNodes();

        if (!selected) {
            int size = nodes.size();
            for (int i = 0; i < size; i++) {
                if (nodes.get(i).getPath().equals(fileAdapter.getFileNode(position).getPath())) {
                    nodes.remove(i);
                    break;
                }
            }
        } else
            nodes.add(fileAdapter.getFileNode(position));
    }

    private void showProperties(@NonNull FileNode node) {
        FilePropertiesDialogFragment.newInstance(node)
                .show(getSupportFragmentManager(), FilePropertiesDialogFragment.TAG);
    }

    /**
     * Starts a scan only when the shared FileNodeManager holds no cached sizes.
     */
    private void startScanIfNeeded() {
        boolean empty = !FileNodeManager.getInstance().hasCachedSizes();

        if (empty)
            startScannerIfStopped();
    }

    private void startScannerIfStopped() {
        if (!AndroidUtils.isServiceRunning(this, FileScannerService.class))
            startScannerService();
    }

    /**
     * Replaces any previous watch, so only the folder in viewModel.currentPath is observed.
     */
    private void startWatchingDirectory() {
        if (fileObserver != null)
            fileObserver.stopWatching();

        fileObserver = new FileObserver(new File(viewModel.currentPath)) {
            @Override
            public void onEvent(int event, String path) {
                // Masking with ALL_EVENTS drops extra flag bits, such as the one the kernel adds
                // for directories, so the equality checks below also match folder events.
                event &= FileObserver.ALL_EVENTS;
                if (event == FileObserver.MOVED_FROM
                        || event == FileObserver.MOVED_TO
                        || event == FileObserver.CREATE
                        || event == FileObserver.DELETE)
                    runOnUiThread(() -> refreshFiles());
            }
        };
        fileObserver.startWatching();
    }

    /**
     * Switches to the other storage and returns that storage's root. With no filter text, the
     * current path is handed to setCurrentPath before the currentPath field moves to the other
     * root. Otherwise the field takes the filter text, which is then cleared.
     */
    private String switchStorage() {
        String path;

        if (FileUtils.isExternalPath(viewModel.currentPath))
            path = StoragePaths.getInternalPath();
        else
            path = StoragePaths.getExternalPath();

        if (viewModel.getFilterText().isEmpty()) {
            viewModel.setCurrentPath(viewModel.currentPath);
            viewModel.currentPath = path;
        } else {
            viewModel.currentPath = viewModel.getFilterText();
            viewModel.setFilterText("");
        }

        // Like any navigateTo call, this does nothing if a load is already running.
        navigateTo(viewModel.currentPath);
        // Refreshes the contextual menu so the switch item's title names the other storage.
        updateContextualMenu();

        return path;
    }

    /**
     * Brings the breadcrumb in line with viewModel.currentPath. On the same storage, a longer path
     * pushes one node and a shorter path pops one item for each path segment of difference. On
     * another storage, the whole trail is rebuilt from that storage's root.
     */
    private void updateNavigation() {
        String lastNavPath = navigationAdapter.getLastItem().getPath();
        String lastStorageRoot = getStorageRootForPath(lastNavPath);
        String path = viewModel.currentPath;
        String currentStorageRoot = getStorageRootForPath(path);

        if (lastStorageRoot.equals(currentStorageRoot)) {
            // A path of equal length to the breadcrumb tail leaves the breadcrumb as it is.
            if (path.length() > lastNavPath.length()) {
                navigationAdapter.pushItem(FileNodeManager.getInstance().getNode(path));
                navigationRecyclerView.smoothScrollToPosition(navigationAdapter.getItemCount() - 1);
            } else if (path.length() < lastNavPath.length()) {
                // With splitPath giving segment counts, a tail two segments deeper than the new
                // path leads to two removeLastItem calls.
                int start = FileUtils.splitPath(lastNavPath).length;
                int end = FileUtils.splitPath(path).length;

                for (int i = start - 1; i >= end; i--) {
                    navigationAdapter.removeLastItem();
                    navigationRecyclerView.smoothScrollToPosition(navigationAdapter.getItemCount() - 1);
                }
            }
        } else {
            final String SEPARATOR = FileUtils.getSeparator();
            LinkedList<FileNode> stack = new LinkedList<>();

            // Strips one trailing segment at a time until a storage root is reached. Pushing each
            // node onto the head puts the root first: for root/a/b the stack becomes root, a, b,
            // and polling pushes them into the adapter in that order.
            while (!StoragePaths.isStoragePath(path)) {
                stack.push(FileNodeManager.getInstance().getNode(path));

                int index = path.lastIndexOf(SEPARATOR);
                path = path.substring(0, index);
            }
            stack.push(FileNodeManager.getInstance().getNode(path));

            // The old trail is emptied before the new one is added, since it belongs to the other
            // storage.
            while (navigationAdapter.getItemCount() > 0)
                navigationAdapter.removeLastItem();
            while (!stack.isEmpty())
                navigationAdapter.pushItem(stack.poll());
        }
    }

    /**
     * Seeds an empty breadcrumb with the view model's current path, so the first listing has a
     * last item to read.
     */
    private void ensureRootNavigationNode() {
        if (navigationAdapter.getItemCount() == 0) {
            FileNode node = FileNodeManager.getInstance().getNode(viewModel.getCurrentPath());
            navigationAdapter.pushItem(node);
        }
    }

    /**
     * Uses request code 3. On a grant, onRequestPermissionsResult runs pendingAction, and on a
     * denial it drops it.
     */
    private void requestWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    /**
     * Below API 23 write access comes with the install, so the method answers true.
     */
    private boolean hasWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        return true;
    }

    /**
     * Reads the breadcrumb tail, not viewModel.currentPath; this is the folder that transfers use
     * as their destination.
     */
    private String getCurrentPath() {
        return navigationAdapter.getLastItem().getPath();
    }

    // Get the path of the storage root for the specified path
    private String getStorageRootForPath(@NonNull String path) {
        // Any path that StoragePaths does not see as external maps to the internal root.
        return (StoragePaths.isExternalPath(path) ? StoragePaths.getExternalPath() : StoragePaths.getInternalPath());
    }

    /**
     * Does nothing while no contextual callback is active.
     */
    public void updateContextualMenu() {
        if (activeCallback != null)
            activeCallback.onUpdateMenu(contextualToolbar);
    }

    /**
     * True from navigateTo until the loadFiles observer receives a result.
     */
    boolean isBusy() {
        return loading;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * The bar becomes VISIBLE as its show animation begins and GONE only when the hide animation
     * ends, so it still counts as visible while fading out.
     */
    public boolean isContextualBarVisible() {
        return contextualToolbar.getVisibility() == View.VISIBLE;
    }

    /**
     * A call made while busy is dropped, not queued. Watching stops until the result arrives, when
     * the observer restarts it on the new folder, so changes seen during the load do not trigger
     * more refreshes.
     */
    void navigateTo(@NonNull String path) {
        if (isBusy()) {
            return;
        }

        loading = true;
        stopWatchingDirectory();

        int colorHighlight = AndroidUtils.resolveThemeColor(this, R.attr.filtered_files_selected_region);
        // Passing true makes the observer update the breadcrumb for this path.
        viewModel.navigateTo(new NavigationRequest(path, true, colorHighlight));
    }

    /**
     * Op 3 is delete and carries no destination. For copy and move, the destination is the
     * breadcrumb tail. The dialog needs at least one operation node; confirmTransfer checks this
     * first.
     */
    void showTransferDialog() {
        ConfirmFileOperationDialog dialog = new ConfirmFileOperationDialog();
        Bundle args = new Bundle();
        args.putString(ConfirmFileOperationDialog.keyPath, viewModel.getOperationNodes().get(0).getPath());
        int op = viewModel.getFileOp();
        args.putInt(ConfirmFileOperationDialog.keyFileOp, op);
        if (op != 3)
            args.putString(ConfirmFileOperationDialog.keyDestPath, getCurrentPath());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), ConfirmFileOperationDialog.tag);
    }

    /**
     * Closing the bar runs its onDismiss, which clears the selection and paste mode. The dialog is
     * looked up by tag first, so calls from both startTransferService and onServiceConnected still
     * show only one.
     */
    public void showTransferProgress(int op) {
        if (isContextualBarVisible())
            closeContextualBar();

        FileOpProgressDialog fragment = (FileOpProgressDialog) getSupportFragmentManager()
                .findFragmentByTag(FileOpProgressDialog.tag);
        if (fragment == null) {
            fragment = new FileOpProgressDialog();
            Bundle opBundle = new Bundle();
            opBundle.putInt(FileOpProgressDialog.keyFileOp, op);
            fragment.setArguments(opBundle);
            fragment.show(getSupportFragmentManager(), FileOpProgressDialog.tag);
        }
    }

    /**
     * Called by FileOpProgressDialog once its view is built. Nothing more is needed here, because
     * showTransferProgress has already closed the contextual bar.
     */
    public void onProgressDialogCreated() {
    }

    /**
     * Reloads the folder in viewModel.currentPath, or does nothing while a load is running.
     */
    public void refreshFiles() {
        if (!isBusy())
            navigateTo(viewModel.currentPath);
    }

    /**
     * Empty names are rejected with a toast. Paths that FileUtils marks as document paths are
     * renamed through the document tree, asking for tree access first if needed. All other paths
     * use java.io.File in the same parent folder.
     */
    public void renameFile(@NonNull FileNode node, String newName) {
        if (newName.isEmpty()) {
            AndroidUtils.showToast(this, "File name cannot be empty");
            return;
        }

        if (FileUtils.isDocumentPathSupported(node.getPath())) {
            if (needsDocumentTreeAccess()) {
                // On success the rename runs with the captured node and name. A cancelled picker
                // does nothing.
                requestDocumentTreeAccess(new DocumentTreeCallback() {

                    @Override
                    public void onTreeSelected() {
                        renameInDocumentTree(node, newName);
                    }

                    @Override
                    public void onNoTreeSelected() {
                        AndroidUtils.showToast(FileManagerActivity.this, "Failed to gain SD Card accesss");
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
            } else
                renameInDocumentTree(node, newName);

            // Returns here so the java.io rename below is never tried on a document path.
            return;
        }

        File file = new File(node.getPath());
        File newFile = new File(file.getParentFile(), newName);

        // Checked first, so an existing file of that name is reported instead of being passed to
        // renameTo.
        if (newFile.exists()) {
            RenameFailedDialog.newInstance(newName + " already exists").show(getSupportFragmentManager(), RenameFailedDialog.tag);
            return;
        }

        // File.renameTo reports failure by returning false rather than throwing, which leads to
        // the failure dialog.
        boolean success = file.renameTo(newFile);
        if (success)
            refreshAfterChange();
        else
            RenameFailedDialog.newInstance("Error renaming the file").show(getSupportFragmentManager(), RenameFailedDialog.tag);
    }

    /**
     * Asks for document-tree access and starts the transfer only once a tree is selected. A denial
     * shows a toast, and cancelling does nothing.
     */
    public void transferAfterSdAccess() {
        requestDocumentTreeAccess(new DocumentTreeCallback() {
            @Override
            public void onTreeSelected() {
                startTransferService();
            }

            @Override
            public void onNoTreeSelected() {
                AndroidUtils.showToast(FileManagerActivity.this, "SD Card access denied.");
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    /**
     * Sorting is skipped while a load is running or the list is empty, so the adapter never
     * re-sorts data that is about to be replaced.
     */
    public void applySortOrder(@NonNull FileNodeManager.Options options) {
        if (!isBusy() && !fileAdapter.isEmpty())
            fileAdapter.applySortOptions(options);
    }

    /**
     * Stores the menu listener and callback, then lets the callback prepare the bar and compute
     * its title and items before it appears. The bar then grows from transparent, 1.25 times wider
     * and 0.75 times taller, to its normal size.
     */
    public void showContextualToolbar(Toolbar.OnMenuItemClickListener listener, ContextualCallback callback) {
        contextualToolbar.setOnMenuItemClickListener(listener);
        activeCallback = callback;
        if (callback != null) {
            callback.onShow(contextualToolbar);
            activeCallback.onUpdateMenu(contextualToolbar);
        }

        // Show the bar with a flourish
        contextualToolbar.setAlpha(0.0f);
        contextualToolbar.setScaleX(1.25f);
        contextualToolbar.setScaleY(0.75f);
        contextualToolbar.setVisibility(View.VISIBLE);
        contextualToolbar.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setInterpolator(new DecelerateInterpolator())
                .setListener(
                        new AnimatorListenerAdapter() {
                            // Clicks on file rows are accepted again once the bar has finished
                            // appearing.
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animating = false;
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                animating = true;
                            }
                        }
                );
    }

    /**
     * Shows the progress dialog, then starts FileManagerService with the operation nodes, the
     * breadcrumb tail as destination and the op code. Binding afterwards leads to
     * onServiceConnected, which registers this activity as listener and starts the operation.
     */
    public void startTransferService() {
        int op = viewModel.getFileOp();
        showTransferProgress(op);

        Intent fileOpIntent = new Intent(this, FileManagerService.class);
        fileOpIntent.putExtra(FileManagerService.EXTRA_FILE_NODES, viewModel.getOperationNodes());
        fileOpIntent.putExtra(FileManagerService.EXTRA_FILE_DEST, getCurrentPath());
        fileOpIntent.putExtra(FileManagerService.EXTRA_FILE_OP, op);
        FileManagerActivity.this.startService(fileOpIntent);
        serviceConnector.bind(FileManagerActivity.this);
    }

    /**
     * Only pauses the current observer; startWatchingDirectory replaces it with a new one.
     */
    public void stopWatchingDirectory() {
        if (fileObserver != null)
            fileObserver.stopWatching();
    }

    /**
     * Called by the service when an operation ends. It reloads the folder, dismisses the progress
     * dialog, reports success or the failed nodes, stops the service and clears the size cache. It
     * always returns true.
     */
    @Override
    public boolean onOperationFinished(int op, ArrayList<FileNode> failedSources) {
        refreshFiles();

        FileOpProgressDialog fragment = (FileOpProgressDialog) getSupportFragmentManager()
                .findFragmentByTag(FileOpProgressDialog.tag);
        if (fragment != null)
            fragment.dismiss();

        // Show a Snackbar when all succeeded, otherwise the failed file paths
        if (failedSources == null || failedSources.isEmpty()) {
            // A Snackbar needs an anchor view; when nothing has focus, success is not reported.
            View view = getCurrentFocus();
            if (view != null) {
                String action;
                // Op 1 is copy, 2 is move and 3 is delete; any other value is also reported as
                // deleting.
                switch (op) {
                    case 1:
                        action = "copying";
                        break;
                    case 2:
                        action = "moving";
                        break;
                    case 3:
                        action = "deleting";
                        break;
                    default:
                        action = "deleting";
                }

                Snackbar
                        .make(view, "Finished " + action + " file(s)", Snackbar.LENGTH_SHORT)
                        .show();
            }
        } else {
            // Receives the failed nodes and the op code, so it can list what did not complete.
            FileOpErrorDialog dialog = new FileOpErrorDialog();
            Bundle args = new Bundle();
            args.putParcelableArrayList(FileOpErrorDialog.keyFileNodes, failedSources);
            args.putInt(FileOpErrorDialog.keyFileOp, op);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), FileOpErrorDialog.tag);
        }

        // Stop the service
        Intent fileOpIntent = new Intent(FileManagerActivity.this, FileManagerService.class);
        // Stopped here once the result is handled; the binding itself is released in onStop and
        // onDestroy.
        FileManagerActivity.this.stopService(fileOpIntent);
        // Clears cached sizes and restarts the scanner, since the operation changed folder
        // contents and sizes.
        rescanStorage();

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first goes through handleBackNavigation, and the activity is closed only when that
        // method does not consume the press.
        if (!handleBackNavigation())
            super.onBackPressed();
    }

    /*
     * Activity lifecycle callbacks
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the view model is obtained before any paths are read, both adapters exist
        // before setupViews, and checkStoragePermission comes last because it may start loadFiles
        // immediately.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager_activity);

        // Init view models
        viewModel = ViewModelProviders.of(this).get(FileManagerViewModel.class);

        // Set up toolbar
        appBarLayout = findViewById(R.id.app_bar_layout);
        setupToolbar(R.id.toolbar);
        getToolbar().setTitle(R.string.file_manager);
        setupHomeButton();

        contextualToolbar = findViewById(R.id.toolbar_contextual);
        if (ThemeHelper.isDarkThemeEnabled(this))
            contextualToolbar.setPopupTheme(R.style.DarkToolbarPopupTheme);
        else
            contextualToolbar.setPopupTheme(R.style.LightToolbarPopupTheme);
        // The whole contextual menu is inflated once; onUpdateMenu then decides which items are
        // visible.
        contextualToolbar.inflateMenu(R.menu.storage_contextual);
        contextualToolbar.setBackgroundColor(AndroidUtils.resolveThemeColor(this, R.attr.colorPrimary));
        contextualToolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        contextualToolbar.setClickable(true);
        // The bar's clear icon closes it, which also runs the callback's onDismiss.
        contextualToolbar.setNavigationOnClickListener(v -> closeContextualBar());
        animating = false;
        navigationAdapter = new NavigationPathAdapter(this);

        // Set the listening states
        loading = false;

        // Get state from intent
        Intent intent = getIntent();
        // Falls back from the initial-path extra to internal storage, and from the current-path
        // extra to that initial root.
        String initialRoot = intent.hasExtra(EXTRA_INITIAL_PATH) ? intent.getStringExtra(EXTRA_INITIAL_PATH) : StoragePaths.getInternalPath();
        String currentPath = intent.hasExtra(EXTRA_CURRENT_PATH) ? intent.getStringExtra(EXTRA_CURRENT_PATH) : initialRoot;

        // Create adapters
        viewModel.initRootPath(initialRoot);
        viewModel.initCurrentPath(currentPath);
        // Built after the paths are set and before setupViews attaches it to the list.
        fileAdapter = new FileListAdapter(this);

        // Set up service (for move, copy, delete)
        serviceConnector = new ServiceBinder(FileManagerService.class, this);

        setupViews();
        // Loading waits for the read permission, which may complete later in
        // onRequestPermissionsResult.
        checkStoragePermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.storage_frag_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the service connection, the adapter and the breadcrumb listener. The observer
        // is stopped and dropped so no event reloads a destroyed activity.
        serviceConnector.close();

        fileAdapter.release();
        navigationAdapter.clearListener();

        // Stop observing for file changes
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
    }

    /**
     * With the bar shown outside paste mode, a click toggles selection, and deselecting the last
     * item closes the bar. Otherwise directories are opened. Other nodes open with
     * ACTION_VIEW only outside paste mode.
     */
    @Override
    public void onItemClick(View view) {
        // Taps during a layout pass or a bar animation are ignored, so they cannot change the
        // selection mid-transition.
        if (recyclerView.isComputingLayout() || isAnimating())
            return;

        int position = layoutManager.getPosition(view);
        if (position == RecyclerView.NO_POSITION)
            return;

        boolean pasteMode = viewModel.isPasteMode();
        FileNode selectedNode = fileAdapter.getFileNode(position);
        if (isContextualBarVisible() && !pasteMode) {
            setItemSelected(position, !fileAdapter.isSelected(position));
            if (viewModel.getNodes().isEmpty())
                closeContextualBar();
            else
                updateContextualMenu();
        } else {
            if (selectedNode.isDirectory())
                navigateTo(selectedNode.getPath());
            else if (!pasteMode) {
                String mimeType = FileUtils.getMimeType(selectedNode.getName());
                if (mimeType == null)
                    mimeType = "*/*";

                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the URI built for
                // this file.
                Uri uri = FileUtils.getUriForFile(this, new File(selectedNode.getPath()));
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, mimeType)
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AndroidUtils.showToast(this, "No app can open this file");
                } catch (Exception e) {
                    AndroidUtils.showToast(this, "Unknown error");
                }
            }
        }
    }

    /**
     * The icon sits inside the row, so its parent view is the one passed to getPosition.
     */
    @Override
    public void onItemIconClick(View v) {
        if (recyclerView.isComputingLayout() || isAnimating())
            return;

        int position = layoutManager.getPosition((View) v.getParent());
        if (position == RecyclerView.NO_POSITION)
            return;

        FileNode selectedNode = fileAdapter.getFileNode(position);
        // In paste mode, icon taps never change the selection; they only open directories.
        if (viewModel.isPasteMode()) {
            // Only allow folder navigation
            if (selectedNode.isDirectory())
                navigateTo(selectedNode.getPath());
            return;
        }

        // Outside paste mode, an icon tap always toggles that row's selection, whether or not the
        // bar is showing.
        setItemSelected(position, !fileAdapter.isSelected(position));
        List<FileNode> nodes = viewModel.getNodes();

        // Show contextual bar if needed
        if (isContextualBarVisible()) {
            if (nodes.isEmpty())
                closeContextualBar();
            else
                updateContextualMenu();
        } else if (!nodes.isEmpty())
            showContextualToolbar(contextualMenuListener, contextualCallback);
    }

    /**
     * A long press selects the row and opens the bar only when the bar is hidden. Once the bar is
     * shown the press is not consumed, and ordinary taps toggle the selection instead.
     */
    @Override
    public boolean onLongClick(View v) {
        if (recyclerView.isComputingLayout())
            return false;

        int position = layoutManager.getPosition(v);
        if (position == RecyclerView.NO_POSITION)
            return false;

        if (!isContextualBarVisible()) {
            setItemSelected(position, true);
            showContextualToolbar(contextualMenuListener, contextualCallback);
            return true;
        }

        return false;
    }

    /**
     * Every action except Home is refused with a "busy" toast while a load is running, so no
     * dialog or navigation overlaps an unfinished listing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort:
                if (isBusy()) {
                    AndroidUtils.showToast(this, "busy");
                    return true;
                }

                SortDialogFragment fragment = new SortDialogFragment();
                fragment.show(getSupportFragmentManager(), SortDialogFragment.TAG);
                return true;

            case R.id.filter_files:
                if (isBusy()) {
                    AndroidUtils.showToast(this, "busy");
                    return true;
                }

                FilterDialogFragment dialog = new FilterDialogFragment();
                Bundle args = new Bundle();
                args.putString(FilterDialogFragment.INITIAL_KEYWORD_EXTRA, viewModel.getSearchQuery());
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), FilterDialogFragment.TAG);
                return true;

            case R.id.switch_storage:
                if (isBusy()) {
                    AndroidUtils.showToast(this, "busy");
                    return true;
                }

                // The returned root becomes the view model's root, so back navigation stops at the
                // root of the storage just selected.
                String path = switchStorage();
                viewModel.rootPath = path;
                return true;

            case R.id.refresh:
                if (isBusy()) {
                    AndroidUtils.showToast(this, "busy");
                    return true;
                }

                refreshFiles();
                return true;

            case R.id.rescan:
                if (isBusy()) {
                    AndroidUtils.showToast(this, "busy");
                    return true;
                }
                rescanStorage();
                return true;

            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // REORDER_TO_FRONT brings an existing parent activity forward instead of stacking
                // a new one, and this activity then finishes.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(upIntent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.switch_storage);
        // The switch item appears only when external storage exists, and its title names the
        // storage not currently shown.
        boolean hasExternalStorage = StoragePaths.hasExternalStorage();

        if (hasExternalStorage) {
            if (FileUtils.isExternalPath(viewModel.getCurrentPath()))
                item.setTitle(R.string.internal_storage);
            else
                item.setTitle(R.string.sd_card);
        }
        item.setVisible(hasExternalStorage);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the read permission from checkStoragePermission. Without it nothing can be
            // listed, so the activity finishes.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    loadFiles();
                else
                    ActivityCompat.finishAfterTransition(this);
                break;

            // Code 3 is the write permission from requestWritePermission. A grant runs the held
            // action, while a denial drops it and shows a toast.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    runPendingAction();
                else {
                    AndroidUtils.showToast(this, "Need write permission");
                    pendingAction = null;
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * The cast to LocalBinder assumes FileManagerService runs in this process. Registering the
     * listener comes before startOperation so the completion callback reaches onOperationFinished.
     * showTransferProgress reuses an existing dialog found by tag.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        FileManagerService.LocalBinder binder = (FileManagerService.LocalBinder) service;
        FileManagerService fileManagerService = binder.getService();

        fileManagerService.setListener(this);
        fileManagerService.startOperation();
        showTransferProgress(fileManagerService.getOp());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the keep-screen-on preference on every start, so a changed setting applies on
        // return.
        if (preferences.getBoolean("key_ssm_keep_screen_on", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(FileScannerService.BROADCAST_ACTION));

        // Rebinds to an operation still running from an earlier visit, so its completion is
        // reported here.
        if (AndroidUtils.isServiceRunning(this, FileManagerService.class))
            serviceConnector.bind(this);
        // Brings the bar back if a selection survived a stop or a configuration change.
        if (!viewModel.getNodes().isEmpty() && !isContextualBarVisible())
            showContextualToolbar(contextualMenuListener, contextualCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart: scanner broadcasts and the service binding are released while the
        // activity is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        serviceConnector.unbind(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AndroidUtils.runGc();
    }

    /**
     * Stores the query and case flag, then reloads. While a load is running refreshFiles does
     * nothing, so the filter applies on the next load.
     */
    public void applyFilter(String query, final boolean caseSensitive) {
        viewModel.setSearchQuery(query);
        viewModel.setCaseSensitive(caseSensitive);
        refreshFiles();
    }

    /**
     * onDismiss runs first, while activeCallback still refers to it. The menu listener is removed
     * at once, so items tapped during the fade do nothing. The bar is hidden only when the
     * animation ends.
     */
    public void closeContextualBar() {
        if (activeCallback != null) {
            activeCallback.onDismiss(contextualToolbar);
            activeCallback = null;
        }
        contextualToolbar.setOnMenuItemClickListener(null);

        contextualToolbar.animate()
                .alpha(0.0f)
                .scaleX(1.25f)
                .scaleY(0.75f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        contextualToolbar.setVisibility(View.GONE);
                        animating = false;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }
                });
    }

    /**
     * Package-level accessors for the view model's filter query and its cache of highlighted
     * names.
     */
    String getFilter() {
        return viewModel.getSearchQuery();
    }

    Map<String, SpannableString> getHighlightedNames() {
        return viewModel.getHighlightCache();
    }

    /**
     * Returns true when back is consumed. Outside paste mode, a visible bar is closed. In paste
     * mode, back does nothing at either storage root, so the pending paste stays. Otherwise back
     * moves to the parent of the breadcrumb tail until that tail equals rootPath.
     */
    public boolean handleBackNavigation() {
        // 1. Close the contextual bar unless pasting
        boolean isShowingContextualToolbar = isContextualBarVisible();
        if (isShowingContextualToolbar && !viewModel.isPasteMode()) {
            closeContextualBar();
            return true;
        }

        // 2. Handle storage root
        if (isShowingContextualToolbar
                && (viewModel.currentPath.equals(StoragePaths.getInternalPath())
                || (StoragePaths.hasExternalStorage() && viewModel.currentPath.equals(StoragePaths.getExternalPath())))) {
            return true;
        }

        // 3. Check navigation stack
        FileNode lastNode = navigationAdapter.getLastItem();
        String lastPath = lastNode.getPath();
        if (!lastPath.equals(viewModel.rootPath)) {
            // During a layout pass no navigation happens, yet the press still counts as consumed,
            // so the activity stays open.
            if (!recyclerView.isComputingLayout())
                navigateTo(lastNode.getParentPath());
            return true;
        }


        return false;
    }

    /**
     * Shared by every code path that opens the contextual bar.
     */
    private final ContextualCallback contextualCallback = new ContextualCallback() {
        @Override
        public void onDismiss(Toolbar toolbar) {
            // Clears both the adapter's highlight and the view model's selection, so they cannot
            // drift apart after the bar closes.
            fileAdapter.deselectAll();
            viewModel.getNodes().clear();

            // Navigate back to the saved path
            if (!viewModel.getFilterText().isEmpty()) {
                String path = viewModel.getCurrentPath();
                viewModel.rootPath = getStorageRootForPath(path);
                navigateTo(path);
            }
            // Cleared in every case, together with paste mode, so the next bar starts in selection
            // mode.
            viewModel.setFilterText("");
            viewModel.setPasteMode(false);
        }

        @Override
        public void onUpdateMenu(Toolbar toolbar) {
            Menu menu = toolbar.getMenu();
            MenuItem itemProperties = menu.findItem(R.id.properties);
            MenuItem itemRename = menu.findItem(R.id.rename_file);
            MenuItem itemCopy = menu.findItem(R.id.copy);
            MenuItem itemCut = menu.findItem(R.id.cut);
            MenuItem itemPaste = menu.findItem(R.id.paste);
            MenuItem itemDelete = menu.findItem(R.id.delete);
            MenuItem itemSwitch = menu.findItem(R.id.switch_storage);
            MenuItem itemSelectAll = menu.findItem(R.id.select_all);

            // The toolbar title shows how many nodes are selected; in paste mode this is still the
            // size of the copied or cut selection.
            int selectionSize = viewModel.getNodes().size();
            String title = Integer.toString(selectionSize);
            toolbar.setTitle(title);

            boolean pasteMode = viewModel.isPasteMode();

            // Properties and rename work on a single node, so they appear only for exactly one
            // selection outside paste mode. For example, two selected files show copy, cut, delete
            // and select all only.
            itemProperties.setVisible(selectionSize == 1 && !pasteMode);
            itemRename.setVisible(selectionSize == 1 && !pasteMode);
            itemCopy.setVisible(!pasteMode);
            itemCut.setVisible(!pasteMode);
            itemDelete.setVisible(!pasteMode);
            // In paste mode every item except paste and, with external storage, the storage switch
            // is hidden.
            itemPaste.setVisible(pasteMode);
            itemSelectAll.setVisible(!pasteMode);

            String currentPath = viewModel.getCurrentPath();
            if (FileUtils.isExternalPath(currentPath)) {
                itemSwitch.setTitle(getString(R.string.internal_storage));
                itemSwitch.setTitleCondensed(getString(R.string.internal_storage));
            } else {
                itemSwitch.setTitle(getString(R.string.sd_card));
                itemSwitch.setTitleCondensed(getString(R.string.sd_card));
            }
            // Switching storage is offered only while pasting, so the destination can be on the
            // other storage.
            itemSwitch.setVisible(StoragePaths.hasExternalStorage() && pasteMode);
        }

        @Override
        public void onShow(Toolbar toolbar) {
        }
    };

    /*
     * Contextual menu for file management
     */
    private final Toolbar.OnMenuItemClickListener contextualMenuListener = new Toolbar.OnMenuItemClickListener() {
        // Rename, delete and paste need write permission. When it is missing, the action is held
        // in pendingAction and the permission is requested, and onRequestPermissionsResult runs it
        // only if granted.
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            List<FileNode> nodes = viewModel.getNodes();
            switch (item.getItemId()) {
                case R.id.rename_file:
                    if (hasWritePermission())
                        renameSelection();
                    else {
                        pendingAction = this::renameSelection;
                        requestWritePermission();
                    }
                    return true;

                case R.id.select_all:
                    // Skipped during a layout pass; otherwise the selection list is replaced by
                    // every row currently in the adapter before the adapter marks them all.
                    if (recyclerView.isComputingLayout())
                        return true;

                    int count = fileAdapter.getItemCount();
                    if (count > 0) {
                        nodes.clear();

                        for (int i = 0; i < count; i++)
                            nodes.add(fileAdapter.getFileNode(i));
                    }
                    fileAdapter.selectAll();
                    updateContextualMenu();

                    return true;

                case R.id.properties:
                    // The properties item is shown only when exactly one node is selected, so
                    // get(0) is that node.
                    FileNode node = nodes.get(0);
                    showProperties(node);
                    closeContextualBar();
                    return true;

                case R.id.delete:
                    if (hasWritePermission())
                        deleteSelection();
                    else {
                        pendingAction = this::deleteSelection;
                        requestWritePermission();
                    }
                    return true;

                // Cut and copy snapshot the selection into the operation nodes, record the op (2 =
                // move, 1 = copy) and enter paste mode. Only the adapter highlight is cleared;
                // viewModel.getNodes() keeps the selection, so the toolbar title still shows its
                // size.
                case R.id.cut:
                    if (recyclerView.isComputingLayout())
                        return true;

                    collectSelection();
                    viewModel.setFileOp(2);
                    viewModel.setPasteMode(true);
                    updateContextualMenu();
                    fileAdapter.deselectAll();

                    return true;

                case R.id.copy:
                    if (recyclerView.isComputingLayout())
                        return true;

                    collectSelection();
                    viewModel.setFileOp(1);
                    viewModel.setPasteMode(true);
                    updateContextualMenu();
                    fileAdapter.deselectAll();

                    return true;

                case R.id.paste:
                    // Pasting uses the operation nodes collected at cut or copy time, and the
                    // breadcrumb tail becomes the destination.
                    if (hasWritePermission())
                        confirmTransfer();
                    else {
                        pendingAction = this::confirmTransfer;
                        requestWritePermission();
                    }
                    return true;

                case R.id.switch_storage:
                    // Unlike the options-menu switch, this path has no busy check, and it leaves
                    // rootPath unchanged.
                    switchStorage();
                    return true;
            }
            return false;
        }

        // The op code is set to 3 before the selection is collected, so the confirm dialog
        // receives no destination path.
        private void deleteSelection() {
            viewModel.setFileOp(3);
            collectSelection();
            confirmTransfer();
        }

        // Guards the dialog, which reads the first operation node and would fail on an empty list.
        private void confirmTransfer() {
            if (viewModel.getOperationNodes().isEmpty())
                AndroidUtils.showToast(FileManagerActivity.this, "file(s) not selected");
            else
                showTransferDialog();
        }

        // Collects the selection and opens the rename dialog for its first node; the menu offers
        // rename only when a single node is selected.
        private void renameSelection() {
            collectSelection();
            RenameFileDialog.newInstance(viewModel.getOperationNodes().get(0))
                    .show(getSupportFragmentManager(), RenameFileDialog.tag);
        }

        // Rebuilds the operation nodes from the selection, dropping duplicates by FileNode
        // equality, since setItemSelected appends without checking.
        private void collectSelection() {
            List<FileNode> operationNodes = viewModel.getOperationNodes();
            operationNodes.clear();

            int size = viewModel.getNodes().size();
            for (int i = 0; i < size; i++) {
                FileNode node = viewModel.getNodes().get(i);
                if (!operationNodes.contains(node)) operationNodes.add(node);
            }
        }
    };
}
