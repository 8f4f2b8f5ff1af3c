/*
 * Shows a dialog that cannot be cancelled, listing the paths whose copy, move or delete failed
 * under a title that names the operation and the number of failures. Only the OK button closes it.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2;

import android.app.Dialog;
import android.os.Bundle;

import com.dp.sysmonitor.app.filemanager.FileNode;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

import java.util.ArrayList;

public class FileOpErrorDialog extends BaseDialogFragment {
  public static final String tag = FileOpErrorDialog.class.getCanonicalName();

  public static final String keyFileNodes = tag + "_key_file_nodes";
  public static final String keyFileOp = tag + "_file_op";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Back presses and outside taps do not dismiss it.
    setCancelable(false);

    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.activity);
    builder.setPositiveButton(getString(android.R.string.ok), null);

    // A copy, so the list in the arguments stays for a recreated dialog. A missing list throws here.
    ArrayList<FileNode> fileNodes = new ArrayList<>(getArguments().getParcelableArrayList(keyFileNodes));
    // The count and paths are taken before the node list is cleared.
    int count = fileNodes.size();
    String[] nodeNames = new String[count];
    for (int i = 0; i < count; i++) nodeNames[i] = fileNodes.get(i).getPath();
    fileNodes.clear();

    int fileOp = getArguments().getInt(keyFileOp);
    String fileOpString;
    // Codes 1, 2 and 3 give copying, moving and deleting, and any other code throws.
    switch (fileOp) {
      case 1:
        fileOpString = "copying";
        break;
      case 2:
        fileOpString = "moving";
        break;
      case 3:
        fileOpString = "deleting";
        break;
      default:
        throw new IllegalStateException("invalid file op: " + fileOp);
    }

    // A null listener leaves the path rows as display-only.
    builder.setItems(nodeNames, null);
    // The plural "s" is added only for counts above one. A count of 1 gives "Error moving 1 file",
    // 3 gives "Error moving 3 files", and 0 gives "Error moving 0 file".
    builder.setTitle("Error " + fileOpString + " " + count + " file" + ((count > 1) ? "s" : ""));

    return builder.create();
  }
}
