/*
 * Shows a blocking dialog with a custom layout while a view model requests root access, then
 * reports the boolean outcome to a listener and closes itself. The listener is passed through
 * newInstance and held in a field, not in the argument bundle, and it is cleared in onDestroy. The
 * request is observed from onCreate, and the dialog stays open until the view model's LiveData
 * emits a non-null result.
 */
package com.dp.sysmonitor.app.settings.root;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.fragments.settings.dialogs.AskForRootDialogFragmentViewModel;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class AskForRootDialogFragment extends BaseDialogFragment {
    public static final String TAG = AskForRootDialogFragment.class.getCanonicalName();

    private OnRootResultListener mListener;

    public static AskForRootDialogFragment newInstance(OnRootResultListener listener) {
        Bundle args = new Bundle();
        AskForRootDialogFragment fragment = new AskForRootDialogFragment();
        fragment.setListener(listener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the fragment and the builder are made non-cancelable, so back presses and outside
        // touches cannot close the dialog before a result arrives.
        setCancelable(false);
        final View view = LayoutInflater.from(activity).inflate(R.layout.ask_for_root_dialog_fragment, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        return builder.create();
    }

    public void setListener(OnRootResultListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AskForRootDialogFragmentViewModel model = ViewModelProviders.of(this).get(AskForRootDialogFragmentViewModel.class);
        // A null emission is ignored; only a real true or false result notifies the listener and
        // closes the dialog.
        model.askForRoot().observe(this, result -> {
            if (result != null) {
                if (mListener != null) {
                    mListener.onResult(result);
                }
                // Dismissing after the state has been saved throws, so when the fragment is not
                // resumed the dialog closes with dismissAllowingStateLoss instead.
                if (isResumed()) {
                    dismiss();
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    public interface OnRootResultListener {
        void onResult(boolean success);
    }
}
