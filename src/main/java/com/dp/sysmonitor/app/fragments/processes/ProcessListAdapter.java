/*
 * Feeds a RecyclerView with one row per process, binding label, PID, UID, RAM, CPU and network
 * speeds into a ViewHolder and handing each app icon to AppIconLoader. setProcesses replaces the
 * list and builds coloured name spans keyed by PID, which onBindViewHolder then looks up.
 * sortProcesses records the sort key, reorders the list in place and redraws every row, and the
 * same key decides which columns are drawn bold. Row clicks reach the adapter itself, which
 * forwards them to the optional listeners. release drops the context and cached data, and setFont
 * reads that context, so rows should not be bound after release.
 */
package com.dp.sysmonitor.app.fragments.processes;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.monitors.active_processes.ProcessInfo;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.TypefaceCache;
import com.dp.sysmonitor.app.util.icon.AppIconLoader;
import com.dp.sysmonitor.app.util.image.ImageRequest;
import com.dp.sysmonitor.app.widgets.CustomTextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ProcessListAdapter
        extends RecyclerView.Adapter<ProcessListAdapter.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * The adapter's own list of the shown processes: setProcesses copies entries into it and
     * applySort reorders it, so the caller's list is never reordered.
     */
    private final List<ProcessInfo> processes;
    /**
     * Coloured "label:suffix" names keyed by PID, built only for processes with a non-empty
     * suffix; rows whose PID has no entry show the plain label.
     */
    private final SparseArray<SpannableString> nameSpans;
    private Context context;
    private Drawable defaultIcon;
    /**
     * Stays -1 until sortProcesses is called, so at first no column is bold.
     */
    private int sortKey;
    /**
     * Colour of the process suffix, picked once from the fragment's theme in the constructor.
     */
    private int textColor;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    /**
     * Takes the context from the fragment, so the fragment must be attached here; getDrawable and
     * getColor both need it.
     */
    ProcessListAdapter(ActiveProcessesFragment fragment) {
        context = fragment.getContext();
        processes = new ArrayList<>();
        sortKey = -1;

        defaultIcon = ContextCompat.getDrawable(context, R.drawable.sym_def_app_icon);
        nameSpans = new SparseArray<>();

        if(fragment.isDarkThemeEnabled())
            textColor = ContextCompat.getColor(context, R.color.text_color_secondary_dark);
        else
            textColor = ContextCompat.getColor(context, R.color.text_color_secondary_light);
    }

    /**
     * Creates a SpannableString from process name with process suffix in the specified textColor.
     *
     * @param process the ProcessInfo object
     * @return {@code SpannableString} version of {@code process.name}
     */
    private SpannableString makeNameSpan(ProcessInfo process) {
        // The span covers the colon plus the suffix. For example, label "com.app" (7 chars) and
        // suffix "remote" (6) give highStart 7 and highEnd 14. That colours ":remote" in the
        // 14-char string "com.app:remote".
        int highStart = process.getLabel().length(),
                highEnd = highStart + 1 + process.getProcessSuffix().length();

        SpannableString nameSpan = new SpannableString(
                String.format("%s:%s", process.getLabel(), process.getProcessSuffix())
        );
        nameSpan.setSpan(new ForegroundColorSpan(textColor), highStart, highEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return nameSpan;
    }

    /**
     * Fetches the bold or regular condensed face through TypefaceCache and sets it only when it
     * differs from the view's current face, so rebinding a recycled row with an unchanged sort
     * leaves its typeface alone.
     */
    private void setFont(TextView text, boolean isBold) {
        String font = isBold ? context.getString(R.string.font_RobotoCondensed_Bold)
                : context.getString(R.string.font_RobotoCondensed_Regular);

        Typeface typeface = TypefaceCache.loadTypeface(context, font);
        if(text.getTypeface() == null || !text.getTypeface().equals(typeface))
            text.setTypeface(typeface);
    }

    /**
     * After this getItemCount returns 0, and the context is null until a new adapter is built.
     */
    void release() {
        context = null;
        defaultIcon = null;
        processes.clear();
        nameSpans.clear();
    }

    /**
     * Positions outside the current list throw IndexOutOfBoundsException, as List.get does.
     */
    ProcessInfo getItem(int pos) {
        return processes.get(pos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout params from the XML apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.active_process_list_item, parent, false);

        // The adapter is passed as both the click and long-click listener for the whole row.
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProcessInfo process = processes.get(position);

        // bold the column name currently being sorted
        // (0 pid, 1 cpu, 3 ram, 4 uid, 5 net up, 6 net down, 7 net total)
        setFont(holder.pidView, sortKey == 0);
        setFont(holder.uidView, sortKey == 4);
        setFont(holder.ramView, sortKey == 3);
        setFont(holder.cpuView, sortKey == 1);
        // Net total (7) bolds both speed columns, since that sort uses their sum.
        setFont(holder.netUpView, sortKey == 5
                || sortKey == 7);
        setFont(holder.netDownView, sortKey == 6
                || sortKey == 7);

        int pid = process.getPid();
        SpannableString nameSpan = nameSpans.get(pid);
        // Falls back to the plain label when the process has no suffix or no span is stored for
        // its PID.
        if(process.getProcessSuffix().isEmpty() || nameSpan == null)
            holder.nameView.setText(process.getLabel());
        else
            holder.nameView.setText(nameSpan);

        holder.pidView.setText(String.format("PID: %d", pid));

        // load the app icon into the imageview, showing the default icon meanwhile
        holder.iconView.setTag(position);
        // Setting the default icon before the request is made means a recycled row never keeps the
        // previous app's icon while the new one loads; the view and the request both carry the row
        // position as tag.
        holder.iconView.setImageDrawable(defaultIcon);
        ImageRequest request = AppIconLoader.getInstance().forPackage(process.getPackageName());
        request.placeholder(defaultIcon);
        request.tag(position);
        request.into(holder.iconView);

        // A UID of -1 is shown as an invalid-UID string instead of a number.
        if(process.getUid() == -1)
            holder.uidView.setText(R.string.process_monitor_invalid_uid);
        else
            holder.uidView.setText(String.format("UID: %d", process.getUid()));

        float ramUsage = process.getMemoryMb();
        // Zero or negative memory counts as no reading and shows a not-available string; for
        // example 12.345 prints as "RAM: 12.35 MB".
        if(ramUsage > 0.0f)
            holder.ramView.setText(String.format("RAM: %.2f MB", ramUsage));
        else
            holder.ramView.setText(R.string.ram_usage_not_available);

        // CPU usage is held as a fraction, so 0.125 prints as "CPU: 12.50%"; the percent sign is
        // passed as an argument instead of being written as %% in the format.
        holder.cpuView.setText(String.format("CPU: %.2f%s", process.getCpuPercent()*100f, "%"));
        // The up and down triangles mark transmit and receive speed, each followed by the speed
        // object's own text and "/s".
        holder.netUpView.setText(String.format("\u25B2 %s/s", process.getTxSpeed().toString()));
        holder.netDownView.setText(String.format("\u25BC %s/s", process.getRxSpeed().toString()));
    }

    @Override
    public int getItemCount() {
        return processes.size();
    }

    /**
     * Rebuilds the list and the span cache from scratch but neither sorts nor notifies, so the
     * RecyclerView redraws only after a later sortProcesses or notify call.
     */
    void setProcesses(List<ProcessInfo> processes) {
        this.processes.clear();
        nameSpans.clear();
        this.processes.addAll(processes);

        // make the span for the name to show it in highlighted form
        int len = this.processes.size();
        ProcessInfo process;
        for (int i = 0; i < len; i++) {
            process = this.processes.get(i);
            if (!process.getProcessSuffix().isEmpty()) {
                SpannableString nameSpan = makeNameSpan(process);
                // A later process with the same PID replaces the earlier span.
                nameSpans.put(process.getPid(), nameSpan);
            }
        }
    }

    void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    void setItemLongClickListener(ItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /**
     * Stores the key for the bold columns, sorts, then redraws every row with
     * notifyDataSetChanged, because any row may have moved.
     */
    void sortProcesses(int sortKey, int sortOrder) {
        this.sortKey = sortKey;
        applySort(sortKey, sortOrder);
        notifyDataSetChanged();
    }

    // sort keys: 0 pid, 1 cpu, 2 name, 3 ram, 4 uid, 5 net up, 6 net down, otherwise net total;
    // sort order 1 means descending
    private void applySort(int sortKey, int sortOrder) {
        // Any sortOrder other than 1 sorts ascending.
        boolean isDescending = sortOrder == 1;
        Collator collator = Collator.getInstance();
        // PRIMARY strength ignores case and accents, so "app" and "App" compare equal when sorting
        // by label.
        collator.setStrength(Collator.PRIMARY);
        Comparator<ProcessInfo> comparator;

        switch (sortKey) {
            case 0:
                comparator = (o1, o2) -> {
                    int result = NumberUtils.compareInt(o1.getPid(), o2.getPid());
                    // Every comparator below negates its result for descending order, reversing
                    // the ordering while keeping equal items equal.
                    if (isDescending)
                        return -result;
                    else
                        return result;
                };
                break;
            case 1:
                comparator = (o1, o2) -> {
                    int result = Float.compare(o1.getCpuPercent(), o2.getCpuPercent());
                    if (isDescending)
                        return -result;
                    else
                        return result;
                };
                break;
            case 2:
                comparator = (o1, o2) -> {
                    int result = collator.compare(o1.getLabel(), o2.getLabel());
                    if (isDescending)
                        return -result;
                    else
                        return result;
                };
                break;
            case 3:
                comparator = (o1, o2) -> {
                    int result = Float.compare(o1.getMemoryMb(), o2.getMemoryMb());
                    if (isDescending)
                        return -result;
                    else
                        return result;
                };
                break;
            case 4:
                comparator = (o1, o2) -> {
                    int result = NumberUtils.compareInt(o1.getUid(), o2.getUid());
                    if (isDescending)
                        return -result;
                    else
                        return result;
                };
                break;
            case 5:
                comparator = (o1, o2) -> {
                    int result = Double.compare(
                            o1.getTxSpeed().getOriginalValue(),
                            o2.getTxSpeed().getOriginalValue()
                    );
                    if (isDescending)
                        return -result;
                    else
                        return result;
                };
                break;
            case 6:
                comparator = (o1, o2) -> {
                    int result = Double.compare(
                            o1.getRxSpeed().getOriginalValue(),
                            o2.getRxSpeed().getOriginalValue()
                    );
                    if (isDescending)
                        return -result;
                    else
                        return result;
                };
                break;
            default:
                // Sums transmit and receive values, so ascending, a process with 3 up and 5 down
                // (8) comes after one with 6 up and 0 down (6).
                comparator = (o1, o2) -> {
                    int result = Double.compare(
                            o1.getTxSpeed().getOriginalValue() + o1.getRxSpeed().getOriginalValue(),
                            o2.getTxSpeed().getOriginalValue() + o2.getRxSpeed().getOriginalValue()
                    );
                    if (isDescending)
                        return -result;
                    else
                        return result;
                };
        }

        // Collections.sort is stable, so processes that compare equal keep their order from the
        // previous list.
        Collections.sort(processes, comparator);
    }

    @Override
    public void onClick(View v) {
        // Only a view with the row layout's id fires the listener; clicks from views with any
        // other id are ignored.
        switch (v.getId()) {
            case R.id.active_processes_list_item:
                if (itemClickListener != null)
                    itemClickListener.onItemClick(v);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false when no listener is set, telling Android the long click was not consumed.
        if (itemLongClickListener != null)
            return itemLongClickListener.onItemLongClick(v);

        return false;
    }

    interface ItemClickListener {
        void onItemClick(View view);
    }

    interface ItemLongClickListener {
        boolean onItemLongClick(View view);
    }

    /**
     * Looks up the row's child views once when the holder is made, so binding does not search the
     * layout each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CustomTextView nameView, pidView, ramView, uidView, cpuView, netUpView, netDownView;
        ImageView iconView;

        ViewHolder(View itemView, ProcessListAdapter clickListener) {
            super(itemView);

            nameView = itemView.findViewById(R.id.processName);
            pidView = itemView.findViewById(R.id.processPID);
            iconView = itemView.findViewById(R.id.icon);
            ramView = itemView.findViewById(R.id.ramUsage);
            uidView = itemView.findViewById(R.id.processUID);
            cpuView = itemView.findViewById(R.id.cpuUsage);
            netUpView = itemView.findViewById(R.id.netUp);
            netDownView = itemView.findViewById(R.id.netDown);

            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(clickListener);
        }

    }
}
