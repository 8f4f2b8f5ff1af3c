/*
 * Builds a plain alert dialog, on the inherited activity, whose title and message explain the GPU
 * frequency graph, with a single OK button.
 */
package com.dp.sysmonitor.app.ui.gpu;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class GraphInfoDialog extends BaseDialogFragment {
    public static final String TAG = GraphInfoDialog.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.graph_info);
        builder.setMessage(R.string.gpu_freq_graph_info);
        // With a null listener, tapping OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
