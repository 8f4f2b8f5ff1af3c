/*
 * RecyclerView adapter that lists app usage entries. Each row shows name, uid, foreground time and
 * last-used text, plus an icon requested from AppIconLoader. Entries are ordered by a comparator
 * chosen from a sort mode and an order, and the current sort mode also decides which time column
 * is drawn in bold. updateItems replaces the whole list, while sortItems reorders the current one
 * in place. Row clicks and long clicks are forwarded to an optional OnItemActionListener.
 */
package com.dp.sysmonitor.app.usage;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.TypefaceCache;
import com.dp.sysmonitor.app.util.icon.AppIconLoader;
import com.dp.sysmonitor.app.util.image.ImageRequest;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The adapter registers itself as the click and long-click listener of every row it inflates.
 */
class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;
        TextView uid;
        TextView foregroundTime;
        TextView lastUsed;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            name = (TextView) itemView.findViewById(R.id.app_name);
            uid = (TextView) itemView.findViewById(R.id.uid);
            foregroundTime = (TextView) itemView.findViewById(R.id.foregound_time);
            lastUsed = (TextView) itemView.findViewById(R.id.last_used);
        }

    }

    interface OnItemActionListener {

        void onClick(View view);

        boolean onLongClick(View v);

    }

    private List<UsageEntry> items;
    private Drawable defaultIcon;
    private OnItemActionListener listener;

    /**
     * Starts as 3, foreground time, the same default sort type SortDialogFragment reads from
     * preferences.
     */
    private int sortMode;

    private Context context;

    AppUsageAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        // Shown at once on every bind and passed as the placeholder for the icon request.
        defaultIcon = ContextCompat.getDrawable(context, R.drawable.sym_def_app_icon);
        sortMode = 3;
        listener = null;
    }

    private static void applyTextColor(TextView textView, boolean installedApp) {
        Context context = textView.getContext();
        int textColorRes = installedApp ? R.attr.primary_text_color : R.attr.secondary_text_color;
        textView.setTextColor(AndroidUtils.resolveThemeColor(context, textColorRes));
    }

    // Sort modes: 1 name, 2 uid, 3 foreground time, 4 last used; sort order 2 is descending.
    private static Comparator<UsageEntry> createComparator(int sortMode, int sortOrder) {
        // Any order other than 2, including unknown values, sorts ascending.
        final boolean reverse = sortOrder == 2;
        switch (sortMode) {
            case 2:
                return (usage1, usage2) -> {
                    int result = NumberUtils.compareInt(usage1.uid, usage2.uid);
                    return reverse ? -result : result;
                };
            case 3:
                return (usage1, usage2) -> {
                    int result = NumberUtils.compareLong(usage1.totalTime, usage2.totalTime);
                    return reverse ? -result : result;
                };
            case 4:
                return (usage1, usage2) -> {
                    int result = NumberUtils.compareLong(usage1.lastUsed, usage2.lastUsed);
                    return reverse ? -result : result;
                };
            default:
                // Also covers unknown modes. SECONDARY strength ignores case but keeps accent
                // differences, so "apple" and "Apple" compare equal.
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.SECONDARY);
                return (usage1, usage2) -> {
                    int result = collator.compare(usage1.appName, usage2.appName);
                    return reverse ? -result : result;
                };
        }
    }

    private void applyTypeface(TextView textView, boolean boldFont) {
        String fontName = boldFont
                ? context.getString(R.string.font_RobotoCondensed_Bold)
                : context.getString(R.string.font_RobotoCondensed_Regular);
        Typeface typeface = TypefaceCache.loadTypeface(context, fontName);
        // setTypeface is skipped when the cached typeface is already applied. Requires context, so
        // rows can only be bound before detachContext.
        if (textView.getTypeface() == null || !textView.getTypeface().equals(typeface)) {
            textView.setTypeface(typeface);
        }
    }

    void clearItems() {
        int itemCount = items.size();
        items.clear();
        // The count is read before clearing so the removal notice covers every old row; with an
        // empty list it reports a range of 0.
        notifyItemRangeRemoved(0, itemCount);
    }

    void detachContext() {
        context = null;
    }

    public UsageEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void updateItems(List<UsageEntry> usages, int sortMode, int sortOrder) {
        this.sortMode = sortMode;
        clearItems();
        // Sorts the caller's list in place before copying it into items.
        Collections.sort(usages, createComparator(sortMode, sortOrder));
        items.addAll(usages);
        notifyItemRangeInserted(0, items.size());
    }

    void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    void sortItems(int sortMode, int sortOrder) {
        this.sortMode = sortMode;
        Comparator<UsageEntry> comparator = createComparator(sortMode, sortOrder);
        Collections.sort(items, comparator);
        // The row count is unchanged and only the contents move, so every position is reported as
        // changed.
        notifyItemRangeChanged(0, items.size());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UsageEntry usage = items.get(position);
        holder.name.setText(usage.appName);
        // A uid of -1 hides the uid field. Any other value is shown as a number.
        if (usage.uid == -1) {
            holder.uid.setVisibility(View.GONE);
        } else {
            holder.uid.setText(String.valueOf(usage.uid));
            holder.uid.setVisibility(View.VISIBLE);
        }
        holder.foregroundTime.setText(usage.foregroundTimeText);
        holder.lastUsed.setText(usage.lastUsedText);
        holder.icon.setTag(position);
        // The default icon is set before the request so a recycled row does not keep the previous
        // app's icon while the new one loads.
        holder.icon.setImageDrawable(defaultIcon);
        ImageRequest request = AppIconLoader.getInstance().forPackage(usage.packageName);
        request.placeholder(defaultIcon);
        request.tag(position);
        request.into(holder.icon);
        // Bolds the column being sorted on: mode 4 bolds last used, mode 3 bolds foreground time,
        // and modes 1 and 2 leave both regular.
        applyTypeface(holder.lastUsed, sortMode == 4);
        applyTypeface(holder.foregroundTime, sortMode == 3);
        applyTextColor(holder.name, usage.installed);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_usage_list_item, parent, false);
        item.setOnClickListener(this);
        item.setOnLongClickListener(this);
        return new ViewHolder(item);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the row root, identified by its id, are forwarded.
        if (v.getId() == R.id.app_usage_list_item && listener != null) {
            listener.onClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() != R.id.app_usage_list_item) {
            return false;
        }
        // Without a listener the long click is reported as not consumed.
        return listener != null && listener.onLongClick(v);
    }

}
