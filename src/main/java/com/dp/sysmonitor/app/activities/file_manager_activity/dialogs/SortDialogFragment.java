/*
 * Shows sort settings for the file list: sort method, order and folders-first, read from
 * preferences with defaults of name, ascending and true. The stored values preset the radio groups
 * and the checkbox, and one Options object, captured by both listeners, collects the choices.
 * Folders-first is saved and put into options on each toggle; sort method and order are saved only
 * when OK is pressed with a selection in both groups, after which the options go to
 * FileManagerActivity.applySortOrder.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.file_manager_activity.FileManagerActivity;
import com.dp.sysmonitor.app.filemanager.FileNodeManager;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class SortDialogFragment extends BaseDialogFragment {
    public static final String TAG = SortDialogFragment.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.storage_frag_sort_dialog, null);

        int sortBy = preferences.getInt(FileManagerActivity.PREF_SORT_METHOD, FileNodeManager.Options.SORT_BY_NAME);
        // 1 is the ascending value, used literally here and in both order switches below, next to
        // ORDER_DESCENDING.
        int orderBy = preferences.getInt(FileManagerActivity.PREF_SORT_ORDER, 1);
        boolean foldersFirst = preferences.getBoolean(FileManagerActivity.PREF_FOLDERS_FIRST, true);

        FileNodeManager.Options options = new FileNodeManager.Options();
        options.foldersFirst = foldersFirst;
        options.sortMethod = sortBy;
        options.sortOrder = orderBy;

        RadioGroup sortMethodRadioGroup = dialogView.findViewById(R.id.sort_methods);
        RadioGroup orderMethodRadioGroup = dialogView.findViewById(R.id.sort_order);

        CheckBox foldersFirstCheckBox = dialogView.findViewById(R.id.showFoldersFirst);
        foldersFirstCheckBox.setChecked(foldersFirst);
        // Saved at once, so a toggle persists even if the dialog is cancelled; the options object
        // reaches the activity only on OK.
        foldersFirstCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean(FileManagerActivity.PREF_FOLDERS_FIRST, isChecked).apply();
            options.foldersFirst = isChecked;
        });

        // A stored value matching no case leaves the group unchecked, and OK then changes nothing
        // until the user picks an entry.
        switch (sortBy) {
            case FileNodeManager.Options.SORT_BY_NAME:
                sortMethodRadioGroup.check(R.id.name);
                break;
            case FileNodeManager.Options.SORT_BY_SIZE:
                sortMethodRadioGroup.check(R.id.size);
                break;
            case FileNodeManager.Options.SORT_BY_DATE:
                sortMethodRadioGroup.check(R.id.last_modified);
                break;
        }

        switch (orderBy) {
            case 1:
                orderMethodRadioGroup.check(R.id.ascending);
                break;
            case FileNodeManager.Options.ORDER_DESCENDING:
                orderMethodRadioGroup.check(R.id.descending);
                break;
        }

        builder.setView(dialogView);
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
            int selectedSortMethod = sortMethodRadioGroup.getCheckedRadioButtonId();
            int selectedOrderMethod = orderMethodRadioGroup.getCheckedRadioButtonId();
            // -1 marks that a group has no recognised selection.
            int newSortMethod = -1;
            int newOrderMethod = -1;

            switch (selectedSortMethod) {
                case R.id.name:
                    newSortMethod = FileNodeManager.Options.SORT_BY_NAME;
                    break;
                case R.id.size:
                    newSortMethod = FileNodeManager.Options.SORT_BY_SIZE;
                    break;
                case R.id.last_modified:
                    newSortMethod = FileNodeManager.Options.SORT_BY_DATE;
                    break;
            }

            switch (selectedOrderMethod) {
                case R.id.ascending:
                    newOrderMethod = 1;
                    break;
                case R.id.descending:
                    newOrderMethod = FileNodeManager.Options.ORDER_DESCENDING;
                    break;
            }

            // Nothing is saved or applied unless both groups map to a value; for example, with no
            // order checked getCheckedRadioButtonId returns -1, newOrderMethod stays -1, and the
            // click only closes the dialog.
            if (newSortMethod == -1 || newOrderMethod == -1) return;

            // Both values are written in one editor and applied asynchronously.
            preferences.edit().putInt(FileManagerActivity.PREF_SORT_ORDER, newOrderMethod).
                    putInt(FileManagerActivity.PREF_SORT_METHOD, newSortMethod).apply();

            // options still holds the folders-first value, either from preferences or from the
            // latest toggle.
            options.sortOrder = newOrderMethod;
            options.sortMethod = newSortMethod;

            ((FileManagerActivity) activity).applySortOrder(options);
        });

        return builder.create();
    }
}
