/*
 * Shows a titled, read-only list of frequency strings in a dialog. newInstance stores the title
 * resource id and the strings in the fragment's arguments, and onCreateDialog reads them back from
 * there, including when the dialog is recreated.
 */
package com.dp.sysmonitor.app.ui.cpu.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class FreqsDialog extends BaseDialogFragment {
    public static final String className = FreqsDialog.class.getCanonicalName();

    /**
     * Both argument keys are prefixed with the class name; titleKey holds the title resource id
     * despite its suffix.
     */
    private static final String freqsKey = className + "_key_freqs";
    private static final String titleKey = className + "_key_msg";

    /**
     * title is a string resource id. freqs is stored in the arguments, so it is available again
     * when the dialog is recreated.
     */
    public static FreqsDialog newInstance(int title, String[] freqs) {
        Bundle bundle = new Bundle();
        bundle.putStringArray(freqsKey, freqs);
        bundle.putInt(titleKey, title);

        FreqsDialog fragment = new FreqsDialog();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is only populated when the fragment is built through newInstance; a
        // FreqsDialog created directly would have no arguments to read here.
        String[] freqs = getArguments().getStringArray(freqsKey);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(getArguments().getInt(titleKey));
        // With a null item listener the rows are display-only, and tapping one just dismisses the
        // dialog.
        builder.setItems(freqs, null);
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
