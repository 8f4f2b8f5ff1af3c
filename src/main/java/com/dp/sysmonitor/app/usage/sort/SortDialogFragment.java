/*
 * Dialog for choosing the usage list's sort type and direction. It preselects radio buttons from
 * the stored preferences, and on OK maps the checked buttons back to numbers, saves them and asks
 * the target UsageFragment to re-sort. Nothing is saved unless a target fragment is set and both
 * groups hold a recognized checked button.
 */
package com.dp.sysmonitor.app.usage.sort;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.usage.UsageFragment;

public class SortDialogFragment extends BaseDialogFragment {

    public static final String TAG = SortDialogFragment.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(activity).inflate(R.layout.apps_usage_frag_sort_dialog, null);
        // Defaults are type 3 and order 2, foreground time descending, when nothing has been
        // stored.
        int sortType = preferences.getInt(UsageFragment.PREF_SORT_TYPE, 3);
        int sortOrder = preferences.getInt(UsageFragment.PREF_SORT_ORDER, 2);
        RadioGroup sortMethods = view.findViewById(R.id.sort_methods);
        RadioGroup sortDirections = view.findViewById(R.id.sort_order);
        // Sort types: 1 name, 2 uid, 3 foreground time, 4 last used
        switch (sortType) {
            case 1:
                sortMethods.check(R.id.name);
                break;
            case 2:
                sortMethods.check(R.id.uid);
                break;
            case 3:
                sortMethods.check(R.id.foregound_time);
                break;
            case 4:
                sortMethods.check(R.id.last_used_time);
                break;
        }
        // Sort order: 1 ascending, 2 descending
        switch (sortOrder) {
            case 1:
                sortDirections.check(R.id.ascending);
                break;
            case 2:
                sortDirections.check(R.id.descending);
                break;
        }
        // Only a positive button is set, so closing the dialog any other way saves nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
            int methodId = sortMethods.getCheckedRadioButtonId();
            int directionId = sortDirections.getCheckedRadioButtonId();
            // -1 stays when the checked id matches no case, including the -1 that
            // getCheckedRadioButtonId returns when nothing is checked.
            int sortTypePref = -1;
            switch (methodId) {
                case R.id.name:
                    sortTypePref = 1;
                    break;
                case R.id.uid:
                    sortTypePref = 2;
                    break;
                case R.id.foregound_time:
                    sortTypePref = 3;
                    break;
                case R.id.last_used_time:
                    sortTypePref = 4;
                    break;
            }
            int sortOrderPref = -1;
            switch (directionId) {
                case R.id.ascending:
                    sortOrderPref = 1;
                    break;
                case R.id.descending:
                    sortOrderPref = 2;
                    break;
            }
            // The target must be a UsageFragment, since it is cast without a check.
            Fragment fragment = getTargetFragment();
            if (fragment != null && sortTypePref != -1 && sortOrderPref != -1) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                preferences.edit().putInt(UsageFragment.PREF_SORT_TYPE, sortTypePref)
                        .putInt(UsageFragment.PREF_SORT_ORDER, sortOrderPref).apply();
                ((UsageFragment) fragment).applySortPreferences();
            }
        });
        return builder.create();
    }

}
