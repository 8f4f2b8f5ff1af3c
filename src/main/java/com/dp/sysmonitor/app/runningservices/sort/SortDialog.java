/*
 * Lets the user pick the running-services sort type and order with two radio groups, preselected
 * from the codes stored in shared preferences. On OK, the checked buttons are mapped back to those
 * codes and passed to RunningServicesFragment.saveSortAndResort, which stores them and re-sorts
 * the list. The dialog itself writes no preferences.
 */
package com.dp.sysmonitor.app.runningservices.sort;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.runningservices.RunningServicesFragment;

public class SortDialog extends BaseDialogFragment {
    public static final String TAG = SortDialog.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.running_services_frag_sort_dialog, null);

        // sort type: 0 = name, 2 = memory usage; sort order: 0 = ascending, 1 = descending
        int sortType = preferences.getInt(RunningServicesFragment.SORT_TYPE_KEY,
                2);
        int sortOrder = preferences.getInt(RunningServicesFragment.SORT_ORDER_KEY,
                1);

        final RadioGroup sortMethods = view.findViewById(R.id.sort_methods);
        final RadioGroup sortOrderGroup = view.findViewById(R.id.sort_order);

        // A stored code other than 0 or 2 leaves the group with no checked button.
        switch (sortType) {
            case 0:
                sortMethods.check(R.id.name);
                break;
            case 2:
                sortMethods.check(R.id.mem_usage);
                break;
            default:
                break;
        }

        switch (sortOrder) {
            case 0:
                sortOrderGroup.check(R.id.ascending);
                break;
            case 1:
                sortOrderGroup.check(R.id.descending);
                break;
            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
            int checkedMethodId = sortMethods.getCheckedRadioButtonId();
            int checkedOrderId = sortOrderGroup.getCheckedRadioButtonId();
            // -1 stands for no matching button and survives only if a group has nothing checked.
            int newSortType = -1;
            int newSortOrder = -1;
            switch (checkedMethodId) {
                case R.id.name:
                    newSortType = 0;
                    break;
                case R.id.mem_usage:
                    newSortType = 2;
                    break;
                default:
                    break;
            }
            switch (checkedOrderId) {
                case R.id.ascending:
                    newSortOrder = 0;
                    break;
                case R.id.descending:
                    newSortOrder = 1;
                    break;
                default:
                    break;
            }

            // Both groups need a checked button. If either has none, for example after an unknown
            // stored code, OK changes nothing.
            if (newSortType != -1 && newSortOrder != -1) {
                MainActivity mainActivity =  (MainActivity) activity;
                // The choice is applied only when MainActivity's current fragment is the services
                // fragment; otherwise it is discarded.
                if (mainActivity.getCurrentFragment() instanceof RunningServicesFragment) {
                    RunningServicesFragment fragment = (RunningServicesFragment) mainActivity
                            .getCurrentFragment();
                    fragment.saveSortAndResort(newSortType, newSortOrder);
                }
            }
        });
        return builder.create();
    }
}
