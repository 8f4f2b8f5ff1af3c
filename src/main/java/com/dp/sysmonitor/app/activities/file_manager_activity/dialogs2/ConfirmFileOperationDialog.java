/*
 * Builds a yes/cancel confirmation for a copy, move or delete, chosen by an integer code in the
 * fragment arguments, and hands a confirmed operation to the hosting FileManagerActivity. The code
 * decides both the verb shown and which path picks the document route: the destination for copy
 * and move, the source for delete. On confirm, the activity is asked either to gain tree access
 * first or to start the transfer service directly. Cancel only closes the dialog.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dp.sysmonitor.app.activities.file_manager_activity.FileManagerActivity;
import com.dp.sysmonitor.app.filemanager.FileUtils;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class ConfirmFileOperationDialog extends BaseDialogFragment {
  /**
   * The tag is also the prefix of every argument key, which keeps these keys apart from other
   * dialogs' keys.
   */
  public static final String tag = ConfirmFileOperationDialog.class.getCanonicalName();

  public static final String keyPath = tag + "_key_path";
  public static final String keyFileOp = tag + "_file_op";
  public static final String keyDestPath = tag + "_dest_path";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String path = getArguments().getString(keyPath);
    int fileOp = getArguments().getInt(keyFileOp);
    String fileOpString;
    boolean checkDestination = true;
    // Codes 1, 2 and 3 map to copy, move and delete, and any other code throws before a dialog
    // exists. For example, code 2 gives "move" and keeps the destination check on.
    switch (fileOp) {
      case 1:
        fileOpString = "copy";
        break;
      case 2:
        fileOpString = "move";
        break;
      case 3:
        fileOpString = "delete";
        checkDestination = false;
        break;
      default:
        throw new IllegalStateException("invalid file op: " + fileOp);
    }

    String destPath = getArguments().getString(keyDestPath);
    // Copy and move must have a destination. Delete may have none, because its check uses the
    // source path.
    if (fileOp != 3 && destPath == null) throw new IllegalStateException("dest is null");

    // copy and move check the destination, delete checks the source
    final boolean documentSupported = checkDestination ? FileUtils.isDocumentPathSupported(destPath) :
      FileUtils.isDocumentPathSupported(path);

    androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
    dialogBuilder.setMessage("Are you sure you want to " + fileOpString +
      " selected file(s)?");
    dialogBuilder.setPositiveButton(getString(android.R.string.yes),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // The cast requires the host to be FileManagerActivity; any other host throws
          // ClassCastException on confirm.
          FileManagerActivity fileManagerActivity = (FileManagerActivity) activity;
          // The document route, which first asks for tree access, is taken only when the checked
          // path supports it and the activity still needs tree access. Otherwise the operation
          // runs at once.
          if (documentSupported && fileManagerActivity.needsDocumentTreeAccess()) fileManagerActivity.transferAfterSdAccess();
          else fileManagerActivity.startTransferService();
        }
      });
    // A null listener makes cancel simply dismiss the dialog.
    dialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);
    return dialogBuilder.create();
  }
}
