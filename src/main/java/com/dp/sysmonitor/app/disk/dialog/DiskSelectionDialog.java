/*
 * Shows a layout holding a storage RadioGroup and reports the outcome to the speed-test fragment
 * found by tag in the same fragment manager. OK passes the group and Cancel calls onCancelled.
 */
package com.dp.sysmonitor.app.disk.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.diskactivity.ui.SdSpeedTestFragment;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

/**
 * Asks which storage the speed test runs on, and hands the choice to the speed-test fragment.
 */
public class DiskSelectionDialog extends BaseDialogFragment {
    public static final String TAG = DiskSelectionDialog.class.getCanonicalName();

    /**
     * Looked up at click time rather than kept in a field, so a recreated fragment is still found;
     * null when no fragment with that tag is attached.
     */
    private SdSpeedTestFragment getTestFragment() {
        return (SdSpeedTestFragment) getParentFragmentManager().findFragmentByTag(SdSpeedTestFragment.TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = View.inflate(activity, R.layout.disk_selection_dialog, null);
        final RadioGroup group = view.findViewById(R.id.rwTestStorageGroup);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.disk_select_storage);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            SdSpeedTestFragment fragment = getTestFragment();
            if (fragment != null) {
                // The group itself is passed, so reading which button is checked is left to the
                // fragment.
                fragment.onStorageSelected(group);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            SdSpeedTestFragment fragment = getTestFragment();
            if (fragment != null) {
                fragment.onCancelled();
            }
        });
        // Back presses and outside touches do not close the dialog, so it ends only through OK or
        // Cancel.
        setCancelable(false);
        return builder.create();
    }
}
