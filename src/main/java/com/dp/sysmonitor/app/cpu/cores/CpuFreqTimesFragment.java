/*
 * Loads per-frequency CPU time entries through a view model and shows them in a list, with a
 * swipe-to-refresh spinner and a "not available" view for empty or null results. The sort order
 * and compact mode are stored in preferences under keys built from the class's canonical name.
 * They are read back when the adapter, the menu and each reload are created. loadData marks the
 * view model as loading, which disables the menu items in onPrepareOptionsMenu. The observer set
 * up in onActivityCreated clears that flag and the spinner when a result arrives. The nested
 * adapter switches between a full and a compact item layout through its view type.
 */
package com.dp.sysmonitor.app.cpu.cores;

import android.os.Bundle;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.decoration.LinearDividerDecoration;
import com.dp.sysmonitor.app.fragments.cpu.CpuMonitorFrequencyTimesViewModel;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitors.cpu.CpuTimeEntry;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.widgets.SuperSimpleProgressBar;

import java.util.ArrayList;
import java.util.List;

public class CpuFreqTimesFragment extends ServiceBoundFragment {

    private CpuFreqTimesAdapter adapter;
    private CpuMonitorFrequencyTimesViewModel viewModel;
    private SwipeRefreshLayout swipeRefresh;
    private TextView notAvailableView;

    public static final String CLASS_NAME = CpuFreqTimesFragment.class.getCanonicalName();
    private static final String SORT_TYPE_KEY = CLASS_NAME + "_sort_type";
    private static final String COMPACT_MODE_KEY = CLASS_NAME + "_compact_mode";

    /**
     * A null argument means "use the stored choice". Without a stored value the default is 2, the
     * value that sort_by_time saves, so refresh() sorts by time until the user picks another
     * order.
     */
    private int getSortType(Integer type) {
        if (type == null) {
            type = preferences.getInt(SORT_TYPE_KEY, 2);
        }
        return type;
    }

    private void refresh() {
        loadData(null);
    }

    /**
     * Sets the spinner and the loading flag before the reload is requested. Both are cleared only
     * by the observer registered in onActivityCreated.
     */
    private void loadData(Integer sortType) {
        swipeRefresh.setRefreshing(true);
        viewModel.setLoading(true);
        viewModel.reloadFrequencyTimesData(getSortType(sortType));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                refresh();
                return true;
            case R.id.compact_mode:
                // The new state is the inverse of the item's current check mark. The adapter
                // rebinds with the matching layout, and the value is saved so that onCreate and
                // onCreateOptionsMenu restore the same state later.
                boolean compactMode = !item.isChecked();
                adapter.setCompactMode(compactMode);
                item.setChecked(compactMode);
                preferences.edit().putBoolean(COMPACT_MODE_KEY, compactMode).apply();
                return true;
            case R.id.sort_by_freq:
                // The preference is written before reloading so that later refreshes, which pass
                // null, keep this order.
                preferences.edit().putInt(SORT_TYPE_KEY, 1).apply();
                loadData(1);
                return true;
            case R.id.sort_by_time:
                preferences.edit().putInt(SORT_TYPE_KEY, 2).apply();
                loadData(2);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every item, including refresh and the sort choices, is disabled while the view model
        // reports loading, so none of them can be chosen until the observer clears the flag.
        int size = menu.size();
        for (int i = 0; i < size; ++i) {
            menu.getItem(i).setEnabled(!viewModel.isLoading());
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_cpu_freq_times);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Subscribes with the stored sort type and is bound to the view's lifecycle. The adapter
        // is cleared on every emission, and both a null list and an empty list show the
        // not-available view.
        viewModel.getFrequencyTimes(getSortType(null)).observe(getViewLifecycleOwner(), items -> {
            adapter.clearItems();
            if (items != null) {
                if (items.isEmpty()) {
                    notAvailableView.setVisibility(View.VISIBLE);
                } else {
                    adapter.setItems(items);
                    notAvailableView.setVisibility(View.GONE);
                }
            } else {
                notAvailableView.setVisibility(View.VISIBLE);
            }
            // Only the spinner is posted; the loading flag is cleared at once so the next menu
            // preparation enables the items again.
            swipeRefresh.post(() -> swipeRefresh.setRefreshing(false));
            viewModel.setLoading(false);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        viewModel = ViewModelProviders.of(this).get(CpuMonitorFrequencyTimesViewModel.class);
        // Compact mode is read from the same preference key that onCreateOptionsMenu uses for the
        // check mark, so the list layout and the menu agree on first display.
        adapter = new CpuFreqTimesAdapter(preferences.getBoolean(COMPACT_MODE_KEY, false));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cpu_freq_times_frag, menu);
        menu.findItem(R.id.compact_mode).setChecked(preferences.getBoolean(COMPACT_MODE_KEY, false));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater
                .inflate(R.layout.cpu_freq_times_frag, container, false);

        swipeRefresh = root.findViewById(R.id.swipeRefresh);
        notAvailableView = root.findViewById(R.id.not_available);
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);

        // Stays hidden until the observer receives a null or empty result.
        notAvailableView.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new LinearDividerDecoration(activity, 1));
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::refresh);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefresh.setColorSchemeResources(R.color.accent, R.color.primary, R.color.accent_dark,
                R.color.primary_dark);
        // If a reload started before the view was recreated, the spinner is shown again; the
        // pending observer result still turns it off.
        if (viewModel.isLoading()) {
            swipeRefresh.setRefreshing(true);
        }

        return root;
    }

    /**
     * Left empty: this fragment's data comes from the view model, not from monitor jobs.
     */
    @Override
    protected void onJobsAvailable(MonitorJobManager manager) {

    }

    @Override
    protected void stopUpdates() {

    }

    @Override
    public void refreshView() {

    }

    /**
     * Holds its own list of entries and chooses one of two row layouts for all rows at once, based
     * on compactMode.
     */
    private static class CpuFreqTimesAdapter
            extends RecyclerView.Adapter<CpuFreqTimesAdapter.ItemViewHolder> {
        private boolean compactMode;
        private List<CpuTimeEntry> items;

        CpuFreqTimesAdapter(boolean compactMode) {
            this.compactMode = compactMode;
            items = new ArrayList<>();
        }

        void clearItems() {
            this.items.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(CpuFreqTimesAdapter.ItemViewHolder holder, int pos) {
            CpuTimeEntry item = items.get(pos);
            // A frequency that is not positive is shown with the deep-sleep label instead of a
            // number.
            if (item.getFreqValue().getOriginalValue() > 0) {
                holder.cpuFreqText.setText(item.getFreqValue().toString());
            } else {
                holder.cpuFreqText.setText(R.string.deep_sleep);
            }
            holder.timeSpentText.setText(item.getLabel());
            holder.progressBar.setProgress(item.getPercent());
        }

        @Override
        public CpuFreqTimesAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // View type 0 comes from getItemViewType when compact mode is off and selects the full
            // row. Any other value selects the compact row.
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cpu_freq_times_frag_list_item_data, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cpu_freq_times_frag_list_item_data_compact, parent, false);
            }

            return new ItemViewHolder(view);
        }

        void setCompactMode(boolean enabled) {
            this.compactMode = enabled;
            // Marking every row as changed makes RecyclerView ask for view types again, so rows
            // are rebound with the other layout.
            notifyItemRangeChanged(0, items.size());
        }

        /**
         * Copies the given entries into the adapter's own list, so later changes to the caller's
         * list are not seen here.
         */
        void setItems(List<CpuTimeEntry> items) {
            int size = this.items.size();
            this.items.clear();
            notifyItemRangeChanged(0, size);
            this.items.addAll(items);
            notifyItemRangeInserted(0, this.items.size());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return compactMode ? 1 : 0;
        }

        static class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView cpuFreqText;
            TextView timeSpentText;
            SuperSimpleProgressBar progressBar;

            ItemViewHolder(View itemView) {
                super(itemView);
                cpuFreqText = itemView.findViewById(R.id.cpu_freq);
                timeSpentText = itemView.findViewById(R.id.time_spent);
                progressBar = itemView.findViewById(R.id.progress_bar);

                // The same accent color is used at both ends, so the bar is drawn in a single
                // color.
                int color = ContextCompat.getColor(
                        itemView.getContext(), R.color.accent);
                progressBar.setStartColor(color);
                progressBar.setEndColor(color);
                progressBar.setRoundedCorners(true);
            }
        }
    }
}
