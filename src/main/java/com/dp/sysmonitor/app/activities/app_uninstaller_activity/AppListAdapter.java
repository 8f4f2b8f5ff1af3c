/*
 * RecyclerView adapter over its own list of AppEntry rows; each method that changes the list sends
 * the matching notify call so the view animates that change. Every row view gets the adapter as
 * its click and long-click listener, and the adapter forwards these to a single ItemClickListener,
 * which must work out the row's position from the view. Icons load through AppIconLoader with a
 * shared default drawable as placeholder, and system apps are shown without a checkbox.
 */
package com.dp.sysmonitor.app.activities.app_uninstaller_activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.icon.AppIconLoader;
import com.dp.sysmonitor.app.util.image.ImageRequest;

import java.util.ArrayList;
import java.util.List;

class AppListAdapter
        extends RecyclerView.Adapter<AppListAdapter.AppViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    static class AppViewHolder extends RecyclerView.ViewHolder {
        TextView appNameView;
        TextView packageNameView;
        CheckBox checkBox;
        ImageView iconView;

        AppViewHolder(View itemView) {
            super(itemView);
            appNameView = (TextView) itemView.findViewById(R.id.app_name);
            packageNameView = (TextView) itemView.findViewById(R.id.package_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
        }
    }

    interface ItemClickListener {
        void onClick(View v);
        boolean onLongClick(View v);
    }

    /**
     * Owned by the adapter; changing it from outside without a notify call would put the view out
     * of step.
     */
    private List<AppEntry> apps;
    private Drawable defaultIcon;
    private ItemClickListener itemClickListener;

    AppListAdapter(Context context) {
        apps = new ArrayList<>();
        itemClickListener = null;
        // Loaded once and reused as the placeholder for every row.
        defaultIcon = ContextCompat.getDrawable(context, R.drawable.sym_def_app_icon);
    }

    void insertApp(int index, AppEntry app) {
        // The index may range from 0 to the current size; values outside that throw from the list.
        apps.add(index, app);
        notifyItemInserted(index);
    }

    void addApp(AppEntry app) {
        apps.add(app);
        // After the add, the new entry sits at size - 1; for example, a third entry is reported at
        // index 2.
        notifyItemInserted(apps.size() - 1);
    }

    void clearListener() {
        this.itemClickListener = null;
    }

    AppEntry getApp(int index) {
        return apps.get(index);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        AppEntry app = apps.get(position);
        holder.iconView.setTag(position);
        ImageRequest request = AppIconLoader.getInstance().forPackage(app.packageName);
        request.placeholder(defaultIcon);
        request.tag(position);
        request.into(holder.iconView);
        holder.appNameView.setText(app.label);
        holder.packageNameView.setText(app.packageName);
        if (app.isSystemApp) {
            // Holders are recycled, so visibility is set on every bind; a system row keeps
            // whatever checked state it had before, but that state is hidden.
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setChecked(app.selected);
            holder.checkBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.app_uninstaller_list_item, parent, false);
        // One listener instance serves every row; the row's identity comes only from the view
        // passed to it.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        return new AppViewHolder(itemView);
    }

    void removeAt(int index) {
        apps.remove(index);
        notifyItemRemoved(index);
    }

    void removeApp(AppEntry app) {
        // AppEntry does not override equals, so indexOf matches only the same object, not an equal
        // package name.
        int i = apps.indexOf(app);
        if (i != -1) {
            removeAt(i);
        }
    }

    void replaceAll(List<AppEntry> newList) {
        int oldSize = apps.size();
        apps.clear();
        // The old range is reported removed and the new range inserted; for example, 5 old and 3
        // new rows give remove(0, 5) and then insert(0, 3).
        notifyItemRangeRemoved(0, oldSize);
        apps.addAll(newList);
        notifyItemRangeInserted(0, newList.size());
    }

    void setItemClickListener(ItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // With no listener, false is returned so the long press is not consumed.
        return itemClickListener != null && itemClickListener.onLongClick(v);
    }
}
