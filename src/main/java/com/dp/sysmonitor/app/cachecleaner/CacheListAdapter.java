/*
 * Feeds CacheItem rows to a RecyclerView, sorts them in place, and reports row and clear-button
 * taps. One adapter instance is the click listener for every holder, and onClick tells the two
 * taps apart by view id. The listener receives the row view rather than a position, and
 * CacheCleanerFragment turns that view back into an index with getItem. The items list belongs to
 * the adapter: it is emptied and refilled, never replaced.
 */
package com.dp.sysmonitor.app.cachecleaner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.icon.AppIconLoader;
import com.dp.sysmonitor.app.util.image.ImageRequest;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CacheListAdapter extends RecyclerView.Adapter<CacheListAdapter.CacheViewHolder> implements View.OnClickListener {
    private int iconTint;
    private final Drawable defaultIcon;
    /**
     * Kept as one list instance, so indices from getItem match the bound positions.
     */
    private List<CacheItem> items;
    private CacheItemListener listener;

    public interface CacheItemListener {
        void onClearClick(View itemView);
        void onRootClick(View itemView);
    }

    CacheListAdapter(Context context) {
        // The theme tint is resolved once and is used for the delete icon only.
        iconTint = AndroidUtils.resolveThemeColor(context, R.attr.icon_tint_color);
        items = new ArrayList<>();
        defaultIcon = ContextCompat.getDrawable(context, R.drawable.sym_def_app_icon);
    }

    /**
     * Removal is reported for the old count, so with no items the range is empty.
     */
    public void clearItems() {
        int oldCount = items.size();
        items.clear();
        notifyItemRangeRemoved(0, oldCount);
    }

    /**
     * Clears without notifying, and drops the listener so that onClick no longer forwards taps.
     */
    public void release() {
        listener = null;
        items.clear();
    }

    CacheItem getItem(int position) {
        return items.get(position);
    }

    boolean hasNoItems() {
        return items.isEmpty();
    }

    @Override
    public void onBindViewHolder(final CacheViewHolder holder, int position) {
        CacheItem item = items.get(position);
        holder.nameText.setText(item.appName);
        holder.packageText.setText(item.packageName);
        holder.clearButton.setTag(position);
        holder.icon.setTag(position);
        // The icon is loaded by package name, with the default app icon shown as a placeholder.
        ImageRequest request = AppIconLoader.getInstance().forPackage(item.packageName);
        request.placeholder(defaultIcon);
        request.tag(position);
        request.into(holder.icon);
        double value = item.size.getValue();
        // Whole values drop the decimals: 512.0 prints as "512" and 1.5 as "1.50", each followed
        // by the unit and "B".
        if (value == (long) value) {
            holder.sizeText.setText(String.format("%.0f %s%s", value, item.size.getUnit(), "B"));
        } else {
            holder.sizeText.setText(String.format("%.2f %s%s", value, item.size.getUnit(), "B"));
        }
        if (item.deleting) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.clearButton.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.clearButton.setVisibility(View.VISIBLE);
            // Rows with zero bytes show a check icon, and a color filter of 0 removes the theme
            // tint.
            if ((long) item.size.getOriginalValue() > 0L) {
                /* still have cache */
                holder.clearButton.setImageResource(R.drawable.ic_delete_grey_700_36dp);
                holder.clearButton.setColorFilter(iconTint);
            } else {
                /* cache already cleared */
                holder.clearButton.setImageResource(R.drawable.ic_check_box_green_500_36dp);
                holder.clearButton.setColorFilter(0);
            }
        }
    }

    @Override
    public CacheViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cache_cleaner_list_item, parent, false);
        return new CacheViewHolder(view, this);
    }

    void setItems(List<CacheItem> items) {
        clearItems();
        this.items.addAll(items);
        notifyItemRangeInserted(0, this.items.size());
    }

    void setListener(CacheItemListener listener) {
        this.listener = listener;
    }

    /**
     * PRIMARY strength compares base letters only, so case and accent differences are ignored. For
     * name sorting, equal names always put the larger cache first, whatever the order. For size
     * sorting, equal sizes fall back to ascending name. Order 4 negates only the results that are
     * not ties. Example: sizes 10 and 20 compare to -1; with order 4 this becomes 1, so 20 comes
     * first.
     */
    void sortItems(int sortMethod, final int sortOrder) {
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(items, (first, second) -> {
            int result;
            // 1: sort by app name, otherwise by cache size; 4: descending order
            if (sortMethod == 1) {
                result = collator.compare(first.appName, second.appName);
                if (result == 0) {
                    /* equal names: larger cache first */
                    result = -Double.compare(first.size.getOriginalValue(), second.size.getOriginalValue());
                    /* if sort order is descending return the negated result */
                } else if (sortOrder == 4) {
                    result = -result;
                }
            } else {
                result = Double.compare(first.size.getOriginalValue(), second.size.getOriginalValue());
                if (result == 0) {
                    result = collator.compare(first.appName, second.appName);
                    /* if sort order is descending return the negated result */
                } else if (sortOrder == 4) {
                    result = -result;
                }
            }
            return result;
        });
        // Every position may have moved, so the whole range is reported as changed.
        notifyItemRangeChanged(0, items.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each holder registers the adapter itself as the click listener for the row and for its clear
     * button.
     */
    static class CacheViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameText, sizeText, packageText;
        ImageButton clearButton;
        ProgressBar progressBar;

        CacheViewHolder(View itemView, CacheListAdapter adapter) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            nameText = (TextView) itemView.findViewById(R.id.app_name);
            clearButton = (ImageButton) itemView.findViewById(R.id.clear_cache);
            sizeText = (TextView) itemView.findViewById(R.id.cache_size);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            packageText = (TextView) itemView.findViewById(R.id.package_name);
            itemView.setOnClickListener(adapter);
            clearButton.setOnClickListener(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.clear_cache:
            if (listener != null) {
                // The clear button must sit two levels below the row root, because the fragment
                // maps this view to a position with its layout manager.
                listener.onClearClick((View) v.getParent().getParent());
            }
            break;
        case R.id.root_view:
            if (listener != null) {
                listener.onRootClick(v);
            }
            break;
        }
    }
}
