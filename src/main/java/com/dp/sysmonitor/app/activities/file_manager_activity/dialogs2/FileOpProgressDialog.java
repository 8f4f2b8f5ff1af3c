/*
 * Shows a progress message for a running copy, move or delete that the user cannot dismiss. Each
 * time the dialog is built, it notifies the hosting FileManagerActivity.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.file_manager_activity.FileManagerActivity;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class FileOpProgressDialog extends BaseDialogFragment {
  public static final String tag = FileOpProgressDialog.class.getCanonicalName();

  public static final String keyFileOp = tag + "_key_file_op";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Back presses and outside taps are ignored, so only code can close this dialog.
    setCancelable(false);
    LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(activity).inflate
      (R.layout.progress_dialog, null);

    TextView textView = (TextView) linearLayout.findViewById(R.id.message);
    int fileOp = getArguments().getInt(keyFileOp);
    String fileOpString;
    // Code 1 gives Copying, 2 gives Moving and 3 gives Deleting. Any other code throws before the
    // activity is notified.
    switch (fileOp) {
      case 1:
        fileOpString = "Copying";
        break;
      case 2:
        fileOpString = "Moving";
        break;
      case 3:
        fileOpString = "Deleting";
        break;
      default:
        throw new IllegalStateException("invalid file op: " + fileOp);
    }
    textView.setText(String.format("%s selected file(s)", fileOpString));

    ((FileManagerActivity) activity).onProgressDialogCreated();

    androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
    dialogBuilder.setView(linearLayout);
    return dialogBuilder.create();
  }
}
