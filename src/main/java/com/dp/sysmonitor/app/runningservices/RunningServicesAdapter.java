/*
 * Holds its own sorted list of running-service entries for a RecyclerView. setData replaces the
 * list and sorts it, and resort re-sorts it in place; both then call notifyDataSetChanged. Each
 * row shows the label, service name and memory text, plus an app icon requested by process name,
 * with the default icon shown until that icon arrives. Every row's root view sends clicks to the
 * adapter, which passes them to the one registered listener. releaseResources drops the context,
 * the icon and the entries.
 */
package com.dp.sysmonitor.app.runningservices;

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
import com.dp.sysmonitor.app.monitor.services.RunningServicesSnapshot.ServiceInfo;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class RunningServicesAdapter extends RecyclerView.Adapter<RunningServicesAdapter.ViewHolder>
        implements View.OnClickListener {
    /**
     * Stays null until setOnItemClickListener runs, and onClick drops clicks while it is null.
     */
    private OnItemClickListener listener;
    private Context context;
    private Drawable defaultIcon;
    /**
     * The adapter's own list: setData copies entries into it, so sorting reorders this list and
     * never the caller's.
     */
    private final List<ServiceInfo> services;

    RunningServicesAdapter(RunningServicesFragment fragment) {
        this.context = fragment.getContext();
        services = new ArrayList<>();

        // Loaded once and shared by every row as both the initial image and the request
        // placeholder.
        defaultIcon = ContextCompat.getDrawable(context, R.drawable.sym_def_app_icon);
    }

    /**
     * Called from the fragment's onDestroy. After it, getItemCount returns 0 and any bind would
     * use a null default icon.
     */
    void releaseResources() {
        context = null;
        defaultIcon = null;
        services.clear();
    }

    /**
     * position must lie in 0..getItemCount()-1, or List.get throws IndexOutOfBoundsException.
     */
    ServiceInfo getItem(int position) {
        return services.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.running_services_list_item, viewGroup, false);

        return new ViewHolder(v, this);
    }

    private void sortItems(final int sortBy, final int sortOrder) {
        Comparator<ServiceInfo> comparator;
        Collator collator = Collator.getInstance();
        // PRIMARY strength compares base letters only, so "abc", "ABC" and "Äbc" compare equal and
        // fall through to the next tie-break.
        collator.setStrength(Collator.PRIMARY);
        // sort order 1 is descending
        final boolean reverse = sortOrder == 1;
        // sort type 2 sorts by memory usage, any other by name
        if (sortBy != 2) {
            // Compares labels first and service names on a tie. Negating comp flips the whole
            // order, the tie-break included.
            comparator = (lhs, rhs) -> {
                int comp = collator.compare(
                        lhs.getLabel(),
                        rhs.getLabel());
                if (comp == 0) {
                    comp = collator.compare(
                            lhs.getServiceName(),
                            rhs.getServiceName());
                }
                return reverse ? -comp : comp;
            };
        } else {
            // Memory values compare numerically: 12.5 against 40.0 gives a negative result, so
            // ascending puts 12.5 first and reverse puts 40.0 first. Equal values fall back to
            // label, then service name.
            comparator = (lhs, rhs) -> {
                ValueWithUnit leftUsage = lhs.getMemory();
                ValueWithUnit rightUsage = rhs.getMemory();
                int comp = Double.compare(leftUsage.getOriginalValue(), rightUsage.getOriginalValue());
                if (comp == 0) {
                    comp = collator.compare(
                            lhs.getLabel(),
                            rhs.getLabel());
                    if (comp == 0) {
                        comp = collator.compare(
                                lhs.getServiceName(),
                                rhs.getServiceName());
                    }
                }
                return reverse ? -comp : comp;
            };
        }

        // Collections.sort is stable, so entries equal on every key keep the order they came in.
        Collections.sort(services, comparator);
    }

    void setData(final List<ServiceInfo> servicesList, final int sortBy, final int sortOrder) {
        services.clear();
        services.addAll(servicesList);

        sortItems(sortBy, sortOrder);
        // The whole order may have changed, so every row is rebound rather than notifying single
        // items.
        notifyDataSetChanged();
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void resort(final int sortBy, final int sortOrder) {
        sortItems(sortBy, sortOrder);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        ServiceInfo service = services.get(i);

        viewHolder.name.setText(service.getLabel());
        viewHolder.packageName.setText(service.getServiceName());
        viewHolder.memUsage.setText(service.getMemory().toString());

        // show the default icon until the app icon is loaded
        viewHolder.icon.setTag(i);
        // Rows are recycled, so the default icon is set first; otherwise an icon from an earlier
        // row stays visible.
        viewHolder.icon.setImageDrawable(defaultIcon);

        // The icon is looked up by process name, not service name. The request gets the same
        // placeholder, and the same row position as the tag set on the view above.
        ImageRequest request = AppIconLoader.getInstance().forPackage(service.getProcessName());
        request.placeholder(defaultIcon);
        request.tag(i);
        request.into(viewHolder.icon);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the row root are forwarded. The listener gets the row view itself, which
        // the fragment maps back to a position.
        if (v.getId() == R.id.root_view) {
            if (listener != null) {
                listener.onItemClick(v);
            }
        }
    }

    interface OnItemClickListener {
        void onItemClick(View view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView packageName;
        TextView memUsage;

        ViewHolder(View view, RunningServicesAdapter adapter) {
            super(view);

            icon = view.findViewById(R.id.app_icon);
            name = view.findViewById(R.id.app_name);
            memUsage = view.findViewById(R.id.mem_usage);
            packageName = view.findViewById(R.id.package_name);

            // All rows share this adapter as their click listener, which is why onClick checks the
            // view id.
            view.setOnClickListener(adapter);
        }
    }

}
