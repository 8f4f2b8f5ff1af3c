/*
 * Holds a modal dialog whose message follows the test phase. setMessage updates the live dialog or
 * stores the text for onCreateDialog, and dismissSafely closes it in any lifecycle state.
 */
package com.dp.sysmonitor.app.disk.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.diskactivity.ui.SdSpeedTestFragment;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

/**
 * Shows the phase of a running speed test. Its cancel button cancels the test.
 */
public class ProgressDialog extends BaseDialogFragment {
    public static final String TAG = ProgressDialog.class.getCanonicalName();

    /**
     * Null until setMessage is first called; read again each time the dialog is built.
     */
    private String message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.disk_speed_test);
        // Until a phase is set, the dialog says the test is preparing.
        builder.setMessage(message != null ? message : getString(R.string.disk_speed_test_preparing));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            // Found by tag when Cancel is tapped; if the fragment is gone, the tap only closes the
            // dialog.
            SdSpeedTestFragment fragment = (SdSpeedTestFragment) getParentFragmentManager()
                    .findFragmentByTag(SdSpeedTestFragment.TAG);
            if (fragment != null) {
                fragment.cancel();
            }
        });
        setCancelable(false);
        return builder.create();
    }

    /**
     * Kept for a dialog not created yet; shown at once otherwise. Call on the main thread.
     */
    public void setMessage(String message) {
        this.message = message;
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog is null before onCreateDialog has run, so only the stored text changes then.
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    /**
     * Dismisses without failing when the state is already saved or the dialog is gone.
     */
    public void dismissSafely() {
        // Once the fragment is removed, isAdded is false, so a second call does nothing.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
