/*
 * Shows a non-cancelable warning before root mode is enabled, with Accept and Decline buttons.
 * Accept calls the listener's onAccept and then closes the dialog; Decline only closes it. The
 * listener comes from newInstance, is held in a field outside the argument bundle and is dropped
 * in onDestroy.
 */
package com.dp.sysmonitor.app.settings.root;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class RootWarningDialogFragment extends BaseDialogFragment {
    public static final String TAG = RootWarningDialogFragment.class.getCanonicalName();

    private OnRootAcceptListener mListener;

    public static RootWarningDialogFragment newInstance(OnRootAcceptListener listener) {
        Bundle args = new Bundle();
        RootWarningDialogFragment fragment = new RootWarningDialogFragment();
        fragment.setListener(listener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message of a retained dialog before its view goes away
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancellation is disabled on both the fragment and the builder, so the user must press
        // one of the two buttons.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.root_confirm_warning));
        builder.setPositiveButton(getString(R.string.accept), (dialog, which) -> {
            // A missing listener is tolerated: Accept then just closes the dialog, like Decline.
            if (mListener != null)
                mListener.onAccept();
            dismiss();
        });
        builder.setNegativeButton(getString(R.string.decline), (dialog, which) -> dismiss());
        builder.setCancelable(false);
        return builder.create();
    }

    public void setListener(OnRootAcceptListener listener) {
        mListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    public interface OnRootAcceptListener {
        void onAccept();
    }
}
