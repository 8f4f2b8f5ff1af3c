package com.dp.sysmonitor.app.boostram;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

/**
 * Confirmation dialog for the RAM boost. It only asks; the progress dialog opened on confirm is
 * what calls boostRam().
 */
public class BoostRamDialog extends BaseDialogFragment {
    public static final String TAG = BoostRamDialog.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v());

        builder.o(W(android.R.string.yes), (dialog, which) -> {
            new BoostRamProgressDialog().a2(activity.u(), BoostRamProgressDialog.TAG);
        });

        builder.l(W(android.R.string.cancel), null);

        builder.r(R.string.boost_ram);
        builder.i(Q().getString(R.string.kill_all_warning_msg));
        return builder.a();
    }

}
