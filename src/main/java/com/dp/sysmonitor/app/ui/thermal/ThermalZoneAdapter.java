/*
 * Backs the thermal zone list, with one row per zone showing a color indicator, the name, the
 * temperature text and a radio button for the zone drawn in the graph. The items are plain mutable
 * holders owned by the caller, who writes temperatures into them and then calls sortItems.
 * sortItems reorders the list in place by name or by temperature and redraws every row. Row clicks
 * reach the adapter, which forwards them to a single OnZoneClickListener.
 */
package com.dp.sysmonitor.app.ui.thermal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ThermalZoneAdapter extends RecyclerView.Adapter<ThermalZoneAdapter.ThermalZoneViewHolder>
        implements View.OnClickListener {
    private List<ThermalZoneItem> items;
    private OnZoneClickListener clickListener;
    /**
     * Visibility applied to every row's indicator and radio button; setVisibility redraws all
     * rows.
     */
    private int visibility;
    /**
     * setSortType only records the mode; the list is reordered on the next sortItems call.
     */
    private int sortType;

    ThermalZoneAdapter(List<ThermalZoneItem> items) {
        this.items = items;
        sortType = ThermalZoneFragment.SORT_BY_NAME;
        visibility = View.VISIBLE;
    }

    ThermalZoneItem getItem(int position) {
        return items.get(position);
    }

    List<ThermalZoneItem> getItems() {
        return items;
    }

    int getSortType() {
        return sortType;
    }

    @Override
    public void onBindViewHolder(ThermalZoneViewHolder holder, int position) {
        ThermalZoneItem item = items.get(position);
        holder.nameView.setText(item.name);
        holder.indicatorView.setBackgroundColor(item.color);
        holder.radioButton.setChecked(item.checked);
        holder.tempView.setText(item.temperatureText);
        // With one zone or none there is nothing to choose, so the radio button is hidden whatever
        // the visibility setting.
        holder.radioButton.setVisibility(items.size() <= 1 ? View.GONE : visibility);
        holder.indicatorView.setVisibility(visibility);
    }

    @Override
    public ThermalZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thermal_zone_frag_list_item,
                parent, false);
        return new ThermalZoneViewHolder(view, this);
    }

    void setVisibility(int visibility) {
        this.visibility = visibility;
        notifyDataSetChanged();
    }

    void setClickListener(OnZoneClickListener listener) {
        clickListener = listener;
    }

    void setSortType(int sortType) {
        this.sortType = sortType;
    }

    void sortItems() {
        Comparator<ThermalZoneItem> comparator;
        // Any value other than temperature sorting falls back to name order. The temperature
        // comparator is negated, so the hottest zone comes first: 60, 45, 30.
        if (sortType != ThermalZoneFragment.SORT_BY_TEMP_VALUE)
            comparator = new NameComparator();
        else
            comparator = (o1, o2) -> -Double.compare(o1.temperature, o2.temperature);
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null)
            clickListener.onClick(v);
    }

    static class ThermalZoneViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView tempView;
        View indicatorView;
        RadioButton radioButton;

        ThermalZoneViewHolder(View itemView, ThermalZoneAdapter adapter) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.thermal_zone_name);
            tempView = (TextView) itemView.findViewById(R.id.thermal_zone_temp);
            indicatorView = itemView.findViewById(R.id.thermal_zone_indicator);
            radioButton = (AppCompatRadioButton) itemView.findViewById(R.id.radio_button);
            // The adapter is each row's click listener, so a single forwarding path serves all
            // rows.
            itemView.setOnClickListener(adapter);
        }
    }

    static class ThermalZoneItem {
        String name;
        int color;
        boolean checked;
        String temperatureText;
        /**
         * Numeric reading used only for sorting; temperatureText is what the row shows.
         */
        double temperature;
    }

    private static class NameComparator implements Comparator<ThermalZoneItem> {
        /**
         * Captures the trailing run of digits; a name with no trailing number does not match.
         */
        Pattern suffixPattern = Pattern.compile(".*?([0-9]+)$");

        @Override
        public int compare(ThermalZoneItem o1, ThermalZoneItem o2) {
            Matcher match1 = suffixPattern.matcher(o1.name);
            Matcher match2 = suffixPattern.matcher(o2.name);
            boolean match1Matches = match1.matches();
            boolean match2Matches = match2.matches();
            // Names with the same prefix (ignoring case) and a numeric suffix are ordered by
            // number, so "zone2" precedes "zone10", though string order puts "zone10" first. All
            // other pairs use case-sensitive string order, as do suffixes too long for an int.
            if (match1Matches && match2Matches) {
                String group1 = match1.group(1);
                String group2 = match2.group(1);
                // The prefix is the name up to the last occurrence of the digit group, which is
                // the trailing one.
                String prefix1 = o1.name.substring(0, o1.name.lastIndexOf(group1));
                String prefix2 = o2.name.substring(0, o2.name.lastIndexOf(group2));
                if (prefix1.equalsIgnoreCase(prefix2)) {
                    try {
                        int int1 = Integer.parseInt(group1);
                        int int2 = Integer.parseInt(group2);
                        return Integer.valueOf(int1).compareTo(int2);
                    } catch (NumberFormatException e) {
                        return o1.name.compareTo(o2.name);
                    }
                }
                return o1.name.compareTo(o2.name);
            }
            return o1.name.compareTo(o2.name);
        }
    }

    interface OnZoneClickListener {
        void onClick(View view);
    }
}
