/*
 * Shows a rename-failure message, passed in through newInstance, under the rename-failed title
 * with an OK button that only dismisses.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2;

import android.app.Dialog;
import android.os.Bundle;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class RenameFailedDialog extends BaseDialogFragment {
  public static final String tag = RenameFailedDialog.class.getCanonicalName();

  private static final String keyFailedMsg = tag + "_key_failed_msg";

  /**
   * The message is kept in the arguments, which the fragment framework restores, so a recreated
   * dialog still shows it.
   */
  public static RenameFailedDialog newInstance(String failedMsg) {
    Bundle bundle = new Bundle();
    bundle.putString(keyFailedMsg, failedMsg);
    RenameFailedDialog dialogFragment = new RenameFailedDialog();
    dialogFragment.setArguments(bundle);
    return dialogFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
    builder.setTitle(R.string.rename_failed);
    builder.setMessage(getArguments().getString(keyFailedMsg));
    builder.setPositiveButton(android.R.string.ok, null);
    return builder.create();
  }
}
