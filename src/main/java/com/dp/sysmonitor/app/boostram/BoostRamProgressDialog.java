package com.dp.sysmonitor.app.boostram;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

/**
 * Non-cancelable progress dialog that starts the boost itself and reacts to the boost state.
 */
public class BoostRamProgressDialog extends BaseDialogFragment {
    public static final String TAG = BoostRamProgressDialog.class.getCanonicalName();
    private BoostRamViewModel viewModel;

    @Override
    public void O0() {
        super.O0();

        // The boost is requested each time O0 runs, using the view model obtained in t0.
        viewModel.boostRam();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Y1(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.r(R.string.app_name);
        builder.t(R.layout.boosting_ram_dialog);
        builder.d(false);
        return builder.a();
    }

    @Override
    public void t0(Bundle savedInstanceState) {
        super.t0(savedInstanceState);

        // Scoped to this fragment, so the view model lives as long as this dialog.
        viewModel = ViewModelProviders.of(this).get(BoostRamViewModel.class);

        // Any emitted state, whatever its value, leads to S1(); the state itself is never
        // inspected.
        viewModel.getBoostState().d(this, state -> S1());
    }

}
