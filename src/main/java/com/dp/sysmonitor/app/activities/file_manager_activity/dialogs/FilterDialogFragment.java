/*
 * Shows a dialog where the user enters a keyword and a case-sensitivity choice to filter
 * FileManagerActivity's file list. The keyword comes from the INITIAL_KEYWORD_EXTRA argument on
 * first creation and from saved state after recreation; the checkbox state lives in preferences
 * and is written on every toggle. The OK button or the keyboard's Done action passes the trimmed
 * keyword and the checkbox to the activity's applyFilter; Cancel passes nothing. The soft keyboard
 * is shown and hidden as the keyword field gains and loses focus.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.file_manager_activity.FileManagerActivity;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class FilterDialogFragment extends BaseDialogFragment {
    public static final String TAG = FilterDialogFragment.class.getCanonicalName();
    /**
     * Public so the caller can put the current keyword into the arguments; it is read only when
     * savedInstanceState is null.
     */
    public static final String INITIAL_KEYWORD_EXTRA = TAG + "_initial_keyword";

    private static final String KEYWORD_EXTRA = TAG + "_keyword";
    /**
     * Used as a preferences key, so case sensitivity persists across dialogs, unlike the keyword.
     */
    private static final String CASE_SENSITIVE_EXTRA = TAG + "_case_sensitive";

    private EditText keywordInput;
    private CheckBox caseSensitiveCheck;

    /**
     * Leading and trailing spaces are trimmed, so "  log " filters by "log"; the cast requires the
     * host activity to be a FileManagerActivity.
     */
    private void applyFilter() {
        ((FileManagerActivity) activity).applyFilter(keywordInput.getText().toString().trim(), caseSensitiveCheck.isChecked());
    }

    /**
     * Run through the handler so the request comes after the focus change that posted it;
     * setKeyboardVisible(false) removes a still pending run, so a quick focus loss does not reopen
     * the keyboard.
     */
    private Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(keywordInput, 0);
        }
    };

    private void setKeyboardVisible(boolean visible) {
        if (visible) {
            handler.post(showKeyboardRunnable);
        } else {
            handler.removeCallbacks(showKeyboardRunnable);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the raw, untrimmed text; this relies on keywordInput having been set in
        // onCreateDialog, which restores it from this key.
        outState.putString(KEYWORD_EXTRA, keywordInput.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.storage_filter_files, null);

        keywordInput = v.findViewById(R.id.input_keyword);
        caseSensitiveCheck = v.findViewById(R.id.input_case_sensitive);
        caseSensitiveCheck.setChecked(preferences.getBoolean(CASE_SENSITIVE_EXTRA, false));
        caseSensitiveCheck.setOnCheckedChangeListener((buttonView, isChecked) -> preferences.edit().putBoolean(CASE_SENSITIVE_EXTRA, isChecked).apply());

        if (savedInstanceState == null) {
            keywordInput.setText(getArguments().getString(INITIAL_KEYWORD_EXTRA));
        } else {
            keywordInput.setText(savedInstanceState.getString(KEYWORD_EXTRA));
        }

        // Selects the whole keyword so that typing replaces it; for empty text this is a selection
        // from 0 to 0.
        int length = keywordInput.getText().length();
        keywordInput.setSelection(0, length);

        builder.setTitle(getString(R.string.filter_files));
        builder.setView(v);
        builder.setPositiveButton(getString(android.R.string.ok), (dialog1, which) -> applyFilter());
        builder.setNegativeButton(getString(android.R.string.cancel), null);

        AlertDialog dialog = builder.create();

        // Done applies the filter and dismisses the dialog itself, since the IME action does not
        // go through the positive button; other actions return false and keep their default
        // handling.
        keywordInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                applyFilter();
                dialog.dismiss();
                return true;
            }
            return false;
        });

        keywordInput.setOnFocusChangeListener((v1, hasFocus) -> setKeyboardVisible(hasFocus));

        return dialog;
    }
}
