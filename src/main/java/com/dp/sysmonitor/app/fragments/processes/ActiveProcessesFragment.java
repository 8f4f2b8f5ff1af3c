/*
 * Lists running processes from a shared ActiveProcessesMonitor in a RecyclerView, with a debounced
 * label search, a sort chosen through a dialog and kept in preferences, a show-all toggle and kill
 * actions. onJobsAvailable registers the fragment as a listener and draws the latest cached
 * snapshot. onUpdate then posts each new list to the UI thread, where updateProcesses stores it
 * and updates the tab count, and displayProcesses applies the current query and sort when the tab
 * is selected. An empty snapshot removes the listener and shows the root warning. The processes
 * field holds the latest unfiltered list, while the adapter holds what is shown.
 */
package com.dp.sysmonitor.app.fragments.processes;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.processes.dialogs.KillAllDialog;
import com.dp.sysmonitor.app.processes.dialogs.KillProcessDialog;
import com.dp.sysmonitor.app.processes.dialogs.SortOptionsDialog;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitors.active_processes.ActiveProcessesMonitor;
import com.dp.sysmonitor.app.monitors.active_processes.ProcessInfo;
import com.dp.sysmonitor.app.monitors.active_processes.ProcessSnapshot;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.decoration.LinearDividerDecoration;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ActiveProcessesFragment extends ServiceBoundFragment
  implements MonitorListener {
  public static final String tag = ActiveProcessesFragment.class.getCanonicalName();

  /**
   * Preference key for the show-all toggle. It is read in onPrepareOptionsMenu and written on
   * every toggle.
   */
  public static final String keyShowAllProcesses = tag + "_show_all_processes";

  /**
   * Sort type and order are stored as ints, and applySortPrefs defaults both to 1 when they are
   * unset.
   */
  public static final String keySortType = tag + "_SORT_TYPE";
  public static final String keySortOrder = tag + "_SORT_ORDER";
  /**
   * Saved-state key for searchVisibility, so a search bar that was open reopens after recreation.
   */
  private static final String keySearchContainerVisibility = tag + "_key_search_container_visibility";

  private RecyclerView.LayoutManager layoutManager;
  private ProcessListAdapter adapter;
  private ActiveProcessesMonitor monitor;
  /**
   * Stays null until the first list arrives. applyFilter and the filter menu item check for that.
   */
  private List<ProcessInfo> processes;

  /**
   * Tracks the search bar as View.VISIBLE or View.GONE. This value is saved in onSaveInstanceState
   * and checked by handleBackPressed.
   */
  private int searchVisibility;
  private LinearLayout searchContainer;
  private EditText searchText;
  private TextView rootWarning;
  private ProgressBar progressBar;

  private ActivityManager activityManager;

  private TabLayout.Tab tab;

  /**
   * Restarted on every edit, so the filter runs only after typing has paused for 200 ms. For
   * example, three keystrokes 100 ms apart filter once, 200 ms after the last one.
   */
  private CountDownTimer searchDebounceTimer = new CountDownTimer(200, 200) {
    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
      applyFilter(searchText.getText().toString().trim());
    }
  };

  private TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
      // Cancelling before starting resets the countdown, so an earlier countdown cannot fire.
      searchDebounceTimer.cancel();
      searchDebounceTimer.start();
    }
  };

  private void showRootWarning() {
    rootWarning.setVisibility(View.VISIBLE);
  }

  /**
   * Receives the full list. With a non-empty query only matching entries reach the adapter. Either
   * way, the stored sort is then applied to the new contents.
   */
  private void displayProcesses(final List<ProcessInfo> processes) {
    rootWarning.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);

    String query = searchText.getText().toString().trim();
    if (query.isEmpty()) {
      adapter.setProcesses(processes);
      applySortPrefs();
    } else {
      filterList(query, processes);
    }
  }

  /**
   * Stores the list and refreshes the tab count without touching the adapter, which suits updates
   * that arrive while the tab is not selected.
   */
  private void updateProcesses(final List<ProcessInfo> processes) {
    this.processes = processes;
    progressBar.setVisibility(View.GONE);
    updateTabTitle(processes.size());
  }

  private void applySortPrefs() {
    int sortType = preferences.getInt(keySortType, 1);
    int sortOrder = preferences.getInt(keySortOrder, 1);
    adapter.sortProcesses(sortType, sortOrder);
  }

  /**
   * Used for the cached snapshot in onJobsAvailable. Unlike onUpdate, it draws whether or not the
   * tab is selected, and an empty list shows the warning without removing the listener.
   */
  private void displayResult(ProcessSnapshot snapshot) {
    List<ProcessInfo> processList = snapshot.getProcesses();
    processes = processList;
    if (processList.isEmpty()) showRootWarning();
    else displayProcesses(processList);
    updateTabTitle(processList.size());
  }

  /**
   * Zero shows the plain title. Otherwise the count is appended, so 42 processes give the title
   * followed by " (42)".
   */
  private void updateTabTitle(int length) {
    if (length == 0) {
      tab.setText(R.string.tab_active_processes);
    } else {
      tab.setText(String.format("%s (%d)",
        getString(R.string.tab_active_processes), length));
    }
  }

  /**
   * Filters the stored full list, not the adapter's contents, so widening the query brings back
   * entries that a narrower query had hidden. The monitor is paused for the duration of the
   * filter.
   */
  private void applyFilter(String query) {
    // There is nothing to filter before data has arrived or while no process is listed.
    if (processes == null || processes.isEmpty()) return;
    monitor.pause();
    filterList(query, processes);
    monitor.resume();
  }

  private void filterList(String query, List<ProcessInfo> processes) {
    List<ProcessInfo> filteredList = new ArrayList<>();
    for (int i = 0, itemCount = processes.size(); i < itemCount; i++) {
      ProcessInfo processInfo = processes.get(i);
      // A case-insensitive substring test on the label: the query "LEN" matches the label
      // "Calendar", and an empty query matches every entry.
      if (processInfo.getLabel().toLowerCase().contains(query.toLowerCase())) {
        filteredList.add(processInfo);
      }
    }
    adapter.setProcesses(filteredList);
    applySortPrefs();
  }

  /**
   * Clearing the text fires the watcher, so the debounce later runs applyFilter with an empty
   * query, which lists every stored process. Clearing focus hides the keyboard through the focus
   * listener.
   */
  private void hideSearch() {
    searchVisibility = View.GONE;
    searchContainer.setVisibility(View.GONE);
    searchText.setText("");
    searchText.clearFocus();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Until onJobsAvailable sets the monitor, every item goes to the base class.
    if (monitor == null) return super.onOptionsItemSelected(item);
    // nothing is listed yet
    if (adapter.getItemCount() == 0) {
      // still let the user toggle the show all processes check box
      if (item.getItemId() == R.id.showAllProcesses) {
        // Repeats the showAllProcesses case below, so the toggle still works while the list is
        // empty, for example after an empty snapshot.
        item.setChecked(!item.isChecked());
        preferences.edit().putBoolean(keyShowAllProcesses, item.isChecked()).apply();
        monitor.setProcDirScan(item.isChecked());
      }
      return super.onOptionsItemSelected(item);
    }

    switch (item.getItemId()) {
      case R.id.filter_items: {
        if (searchContainer.getVisibility() != View.VISIBLE) {
          // The search bar stays closed until a first list has arrived.
          if (processes == null) return true;
          searchVisibility = View.VISIBLE;
          searchContainer.setVisibility(View.VISIBLE);
          searchText.requestFocus();
        }
        return true;
      }

      case R.id.sort: {
        SortOptionsDialog sortOptionsDialog = new SortOptionsDialog();
        sortOptionsDialog.show(getParentFragmentManager(), SortOptionsDialog.TAG);
      }
      return true;

      case R.id.killAll:
        KillAllDialog killAllDialog = new KillAllDialog();
        killAllDialog.show(getParentFragmentManager(), KillAllDialog.TAG);
        return true;

      case R.id.showAllProcesses:
        // The flipped state is stored for onPrepareOptionsMenu and passed to the monitor through
        // setProcDirScan.
        boolean newVal = !item.isChecked();
        item.setChecked(newVal);
        preferences.edit().putBoolean(keyShowAllProcesses, newVal).apply();
        monitor.setProcDirScan(newVal);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Saves both values, so later refreshes through applySortPrefs keep this order, and then
   * re-sorts the shown list at once.
   */
  public void setSort(int sortType, int sortOrder) {
    preferences.
      edit().
      putInt(keySortType, sortType).
      putInt(keySortOrder, sortOrder).
      apply();
    adapter.sortProcesses(sortType, sortOrder);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.showAllProcesses);
    // Only a visible item is synced, because onCreateOptionsMenu hides it in app-only mode.
    if (item.isVisible()) {
      boolean isChecked = preferences.getBoolean(keyShowAllProcesses, false);
      item.setChecked(isChecked);
    }
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Requesting focus again while the search bar is open reopens the keyboard through the focus
    // listener set in onCreateView.
    if (searchContainer != null && searchContainer.getVisibility() == View.VISIBLE) {
      searchText.requestFocus();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(keySearchContainerVisibility, searchVisibility);
  }

  @Override
  public boolean handleBackPressed() {
    // Back first closes an open search bar and consumes the press. Returning false leaves the
    // press to the host.
    if (searchVisibility != View.GONE) {
      hideSearch();
      return true;
    }

    return false;
  }

  @Override
  protected void stopUpdates() {
    // The listener is removed between pause and resume, the same order onJobsAvailable uses.
    if (monitor != null) {
      monitor.pause();
      monitor.removeListener(this);
      monitor.resume();
    }
  }

  @Override
  public String getTitle() {
    return getString(R.string.tab_active_processes);
  }

  @Override
  protected void onJobsAvailable(MonitorJobManager jobManager) {
    monitor = (ActiveProcessesMonitor) jobManager.getJob(2).getMonitor(5);
    // The monitor is paused while listeners are changed and the cached snapshot is drawn. Removing
    // before adding lets this run more than once for the same fragment.
    monitor.pause();
    monitor.removeListener(this);
    monitor.addListener(this);
    List<MonitorSnapshot> history = monitor.getLatestAsList();
    // Only the first entry of the cached history is drawn.
    if (!history.isEmpty()) {
      displayResult((ProcessSnapshot) history.get(0));
    }
    monitor.resume();
  }

  @Override
  public void onUpdate(final MonitorSnapshot snapshot) {
    final List<ProcessInfo> processes = ((ProcessSnapshot) snapshot).getProcesses();
    // An empty list stops further updates to this fragment. The empty list is still stored, so
    // applyFilter later returns early, and the warning appears only if the tab is selected.
    if (processes.isEmpty() && monitor != null) {
      monitor.removeListener(this);
      runOnUiThread(() -> {
        updateProcesses(processes);
        if (isSelected()) {
          showRootWarning();
        }
      });
      return;
    }

    // A non-empty list is always stored and counted, but it is drawn only while the tab is
    // selected.
    runOnUiThread(() -> {
      updateProcesses(processes);
      if (isSelected()) {
        displayProcesses(processes);
      }
    });
  }

  @Override
  public void refreshView() {
    // Updates the tab count and hides the progress bar from the stored list. The adapter is not
    // redrawn.
    if (processes != null) {
      updateProcesses(processes);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    // GONE on first creation. Otherwise the saved value is restored, and onCreateView applies it
    // to the bar.
    searchVisibility = savedInstanceState == null ? View.GONE : savedInstanceState.getInt(keySearchContainerVisibility);
    adapter = new ProcessListAdapter(this);
    // Starts as null so nothing stale is filtered before the first list arrives.
    processes = null;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.active_processes_menu, menu);

    // hide kill all and show all processes in app only mode
    if (ActiveProcessesMonitor.isAppOnlyMode()) {
      MenuItem killAllItem = menu.findItem(R.id.killAll);
      MenuItem showAllItem = menu.findItem(R.id.showAllProcesses);
      killAllItem.setVisible(false);
      showAllItem.setVisible(false);
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Builds a new snapshot from the monitor on each call instead of returning the stored list. It
   * throws if the monitor has not yet been set.
   */
  public List<ProcessInfo> getCurrentProcesses() {
    return ((ProcessSnapshot) monitor.createSnapshot()).getProcesses();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.active_processes_frag, container, false);

    searchText = (EditText) v.findViewById(R.id.search_text);
    searchContainer = (LinearLayout) v.findViewById(R.id.search_container);
    rootWarning = (TextView) v.findViewById(R.id.need_root_access_warning);
    RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
    ImageButton cancelButton = (ImageButton) v.findViewById(R.id.btn_cancel_search);
    progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

    // The tab is found by the base title from getTitle once per view creation.
    tab = ((MainActivity) activity).getTabForTitle(getTitle());

    // Cancel closes the bar and restores the full stored list at once, ahead of the debounced
    // refilter that clearing the text triggers.
    cancelButton.setOnClickListener(view -> {
      hideSearch();
      adapter.setProcesses(processes);
      applySortPrefs();
    });

    searchText.setOnFocusChangeListener((view, hasFocus) -> {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (hasFocus) {
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
      } else {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    });

    layoutManager = new LinearLayoutManager(activity);
    SimpleItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
    // With change animations off, rows updated in place are redrawn without a cross-fade.
    itemAnimator.setSupportsChangeAnimations(false);
    recyclerView.setItemAnimator(itemAnimator);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(new LinearDividerDecoration(activity,
      1,
      (int) AndroidUtils.dpToPx(activity, 72.0F)));
    recyclerView.setAdapter(adapter);

    adapter.setItemClickListener(view -> {
      // The position is taken from the layout manager, and a view with no position is ignored.
      int adapterPosition = layoutManager.getPosition(view);
      if (adapterPosition == RecyclerView.NO_POSITION) return;
      ProcessInfo processInfo = adapter.getItem(adapterPosition);
      AndroidUtils.openAppSettings(activity, processInfo.getPackageName());
    });

    adapter.setItemLongClickListener(new ProcessListAdapter.ItemLongClickListener() {
      // In app-only mode, a kill is allowed only when the device is rooted and the root preference
      // is on. If the device is rooted but the preference is off, two toasts explain this. Outside
      // app-only mode, any long press is allowed once the monitor is set.
      private boolean canKillProcess() {
        if (monitor == null) return false;
        if (ActiveProcessesMonitor.isAppOnlyMode()) {
          if (AndroidUtils.isRooted()) {
            boolean useRootToKillProcess = preferences.getBoolean("key_use_root_to_kill_pid", false);
            if (useRootToKillProcess) return true;
            AndroidUtils.showToast(activity, "Error: process not killed");
            AndroidUtils.showToast(activity, "Please enable ROOT access in Settings");
          }
          return false;
        }

        return true;
      }

      @Override
      public boolean onItemLongClick(View itemView) {
        if (canKillProcess()) {
          int adapterPosition = layoutManager.getPosition(itemView);
          if (adapterPosition == RecyclerView.NO_POSITION) return false;
          KillProcessDialog dialog = new KillProcessDialog();
          Bundle bundle = new Bundle();
          ProcessInfo processInfo = adapter.getItem(adapterPosition);
          bundle.putInt(KillProcessDialog.KEY_PROCESS_ID, processInfo.getPid());
          bundle.putString(KillProcessDialog.KEY_NAME, processInfo.getLabel());
          dialog.setArguments(bundle);
          dialog.show(getParentFragmentManager(), KillProcessDialog.TAG);
        }
        // Returns true even when no dialog opens, so the long press is always consumed.
        return true;
      }
    });

    searchText.addTextChangedListener(searchWatcher);
    // Applies the restored visibility to the newly created view.
    searchContainer.setVisibility(searchVisibility);

    // the root warning is hidden when root is not supported
    if (!ActiveProcessesMonitor.isRootSupported()) rootWarning.setVisibility(View.GONE);

    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancelling the pending debounce keeps applyFilter from running after the fragment is
    // destroyed.
    searchDebounceTimer.cancel();
    adapter.setItemClickListener(null);
    adapter.release();
    searchText.removeTextChangedListener(searchWatcher);
  }

  /**
   * Runs on a new thread and asks killBackgroundProcesses for each running process name in turn.
   */
  public void killAllBackgroundProcesses() {
    new Thread(() -> {
      List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo: procInfos) {
        activityManager.killBackgroundProcesses(runningAppProcessInfo.processName);
      }
    }).start();
  }
}
