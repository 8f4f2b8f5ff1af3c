package com.dp.sysmonitor.app.boostram;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.fragments.ram.dialogs.BoostRamDialogFragmentViewModel;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

/**
 * Non-cancelable progress dialog that starts the boost itself and reacts to the boost state.
 */
public class BoostRamProgressDialog extends BaseDialogFragment {
    public static final String TAG = BoostRamProgressDialog.class.getCanonicalName();
    private BoostRamDialogFragmentViewModel viewModel;

    @Override
    public void onResume() {
        super.onResume();

        // The boost is requested each time onResume runs, using the view model obtained in onCreate.
        viewModel.boostRam();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setView(R.layout.boosting_ram_dialog);
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the view model lives as long as this dialog.
        viewModel = ViewModelProviders.of(this).get(BoostRamDialogFragmentViewModel.class);

        // Any emitted state, whatever its value, leads to dismiss(); the state itself is never
        // inspected.
        viewModel.getBoostState().observe(this, state -> dismiss());
    }

}
