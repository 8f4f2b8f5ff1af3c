/*
 * Asks for a new name for one FileNode, prefilled with its current name. On OK it passes the
 * trimmed text to FileManagerActivity.renameFile. The fragment also listens to the text field's
 * focus: gaining focus posts a task that opens the soft keyboard, and losing focus cancels any
 * pending task and hides the keyboard.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.file_manager_activity.FileManagerActivity;
import com.dp.sysmonitor.app.filemanager.FileNode;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class RenameFileDialog extends BaseDialogFragment implements View.OnFocusChangeListener {
  public static final String tag = RenameFileDialog.class.getCanonicalName();

  private static final String keyFileNode = tag + "_key_file_node";

  private EditText nameEditText;

  /**
   * The task is posted through the handler, so it runs after the focus callback returns. It reads
   * nameEditText, which onCreateDialog must already have set.
   */
  private Runnable showKeyboardTask = new Runnable() {
    @Override
    public void run() {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.showSoftInput(nameEditText, 0);
      }
    }
  };

  /**
   * The node is stored in the arguments so a recreated dialog still knows which file to rename.
   */
  public static RenameFileDialog newInstance(FileNode fileNode) {
    Bundle bundle = new Bundle();
    bundle.putParcelable(keyFileNode, fileNode);
    RenameFileDialog dialogFragment = new RenameFileDialog();
    dialogFragment.setArguments(bundle);
    return dialogFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = activity.getLayoutInflater().inflate(R.layout.storage_frag_rename_file_dialog, null);
    FileNode fileNode = getArguments().getParcelable(keyFileNode);
    nameEditText = (EditText) view.findViewById(R.id.new_name);
    nameEditText.setText(fileNode.getName());
    // Selecting all text on focus lets typing replace the whole old name.
    nameEditText.setSelectAllOnFocus(true);
    nameEditText.setOnFocusChangeListener(this);

    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
    builder.setView(view);
    builder.setTitle(R.string.rename);
    builder.setPositiveButton(android.R.string.ok,
      (dialog, which) -> {
        FileManagerActivity fileManagerActivity = (FileManagerActivity) activity;
        // Trimming turns " a.txt " into "a.txt". Whatever remains, even an empty string, is passed
        // on as the new name.
        fileManagerActivity.renameFile(fileNode, nameEditText.getText().toString().trim());
      });
    builder.setNegativeButton(android.R.string.cancel, null);
    return builder.create();
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      handler.post(showKeyboardTask);
    } else {
      // Removing the pending task keeps a post that has not yet run from reopening the keyboard
      // after focus is lost.
      handler.removeCallbacks(showKeyboardTask);
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
      }
    }
  }
}
