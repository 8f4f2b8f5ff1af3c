/*
 * Asks the user to confirm a RAM boost in an alert dialog. The positive button opens
 * BoostRamProgressDialog to carry out the boost, while cancel only closes this dialog.
 */
package com.dp.sysmonitor.app.boostram;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class BoostRamDialog extends BaseDialogFragment {
    public static final String TAG = BoostRamDialog.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
            // The progress dialog is shown on the activity's fragment manager, not on a child
            // manager of this dialog, which AlertDialog dismisses right after the click.
            new BoostRamProgressDialog().show(activity.getSupportFragmentManager(), BoostRamProgressDialog.TAG);
        });

        builder.setNegativeButton(getString(android.R.string.cancel), null);

        builder.setTitle(R.string.boost_ram);
        builder.setMessage(getResources().getString(R.string.kill_all_warning_msg));
        return builder.create();
    }

}
