/*
 * Builds a one-button alert from the fragment's arguments: the title is fixed and the body is the
 * string stored under MESSAGE_KEY. OK has no listener, so it only closes the dialog.
 */
package com.dp.sysmonitor.app.disk.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

/**
 * Shows the speed-test result text given under MESSAGE_KEY.
 */
public class DiskPerformanceDialog extends BaseDialogFragment {
    public static final String TAG = DiskPerformanceDialog.class.getCanonicalName();
    public static final String MESSAGE_KEY = TAG + "_message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.disk_speed_test_result);
        // requireArguments throws IllegalStateException when the fragment was shown without an
        // arguments bundle.
        builder.setMessage(requireArguments().getString(MESSAGE_KEY));
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
