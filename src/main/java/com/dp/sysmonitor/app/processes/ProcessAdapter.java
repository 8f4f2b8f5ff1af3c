/*
 * Shows one RecyclerView row per ProcessStat: its label, its package name (only when that differs
 * from the label), a percentage, a memory value and an app icon. Missing numbers are shown as
 * "n/a". The icon is loaded through AppIconLoader with the default drawable as placeholder.
 * setItems swaps in the caller's list and redraws everything. The click listener is read only when
 * a row is inflated, so it must be set before rows are created.
 */
package com.dp.sysmonitor.app.processes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.icon.AppIconLoader;
import com.dp.sysmonitor.app.util.image.ImageRequest;
import com.dp.sysmonitor.app.monitor.dumpsys.ProcessStat;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

import java.util.ArrayList;
import java.util.List;

class ProcessAdapter extends RecyclerView.Adapter<ProcessAdapter.ProcessViewHolder> {

    /**
     * Starts empty so getItemCount is 0 before the first setItems. setItems stores the caller's
     * list reference itself instead of a copy.
     */
    private List<ProcessStat> items = new ArrayList<>();
    /**
     * Resolved once in the constructor. Each bind shows it at once and also hands it to the icon
     * request as placeholder.
     */
    private Drawable defaultIcon;
    /**
     * Stays null until setOnItemClickListener is called. Rows inflated before then keep a null
     * listener, because only onCreateViewHolder reads this field.
     */
    private View.OnClickListener clickListener = null;

    /**
     * Looks up the row's child views once per inflated row, so each rebind reuses them without
     * calling findViewById again.
     */
    static class ProcessViewHolder extends RecyclerView.ViewHolder {

        ImageView appIcon;
        TextView appName;
        TextView packageName;
        TextView memUsage;
        TextView runningTime;

        public ProcessViewHolder(View itemView) {
            super(itemView);

            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            packageName = itemView.findViewById(R.id.package_name);
            runningTime = itemView.findViewById(R.id.runningTime);
            memUsage = itemView.findViewById(R.id.mem_usage);
        }
    }

    ProcessAdapter(Context context) {
        defaultIcon = ContextCompat.getDrawable(
                context, R.drawable.sym_def_app_icon);
    }

    ProcessStat getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public void onBindViewHolder(ProcessViewHolder holder, int position) {
        ProcessStat item = items.get(position);
        String state = item.getLabel();
        holder.appName.setText(state);

        // Avoids showing the same text twice: with label and name both "com.example", only the
        // label line remains.
        if (state.equals(item.getName())) {
            holder.packageName.setVisibility(View.GONE);
        } else {
            holder.packageName.setText(item.getName());
            holder.packageName.setVisibility(View.VISIBLE);
        }

        // A negative percentage marks a missing value. Otherwise one decimal is kept, so 12.345
        // becomes "12.3%".
        if (item.getPercent() < 0) {
            holder.runningTime.setText("n/a");
        } else {
            holder.runningTime.setText(String.format("%.1f%%", item.getPercent()));
        }

        ValueWithUnit memory = item.getMemory();
        // The sign of the original value decides: a negative value prints "n/a", anything else
        // uses the ValueWithUnit text.
        if (memory.getOriginalValue() < 0) {
            holder.memUsage.setText("n/a");
        } else {
            holder.memUsage.setText(memory.toString());
        }

        // The default icon is set before the request. A recycled row then does not keep the
        // previous item's icon until the new request sets one.
        holder.appIcon.setTag(position);
        holder.appIcon.setImageDrawable(defaultIcon);

        // Both the view tag and the request tag carry the bound position for this request.
        ImageRequest request = AppIconLoader.getInstance().forPackage(item.getName());
        request.placeholder(defaultIcon);
        request.tag(position);
        request.into(holder.appIcon);
    }

    @Override
    public ProcessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.active_processes_dump_sys_frag_list_item, parent, false
        );
        // Each new row view gets the listener that is current at inflation time.
        view.setOnClickListener(clickListener);
        return new ProcessViewHolder(view);
    }

    /**
     * No diffing is done: every row is rebound after the swap.
     */
    public void setItems(List<ProcessStat> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    void setOnItemClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
