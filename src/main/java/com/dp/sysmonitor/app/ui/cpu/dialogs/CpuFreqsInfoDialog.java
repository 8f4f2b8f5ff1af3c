/*
 * Builds an informational dialog that shows a fixed title and explanatory message about the CPU
 * frequency graph, with a single OK button.
 */
package com.dp.sysmonitor.app.ui.cpu.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class CpuFreqsInfoDialog extends BaseDialogFragment {
    public static final String className = CpuFreqsInfoDialog.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.graph_info);
        builder.setMessage(R.string.cpu_freqs_graph_info);
        // A null listener means OK has no action of its own; the button simply closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
