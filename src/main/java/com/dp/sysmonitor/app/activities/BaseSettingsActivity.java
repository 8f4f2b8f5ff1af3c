/*
 * Shared base for settings-style screens: it applies the theme, lays out content behind the status
 * bar and pads the toolbar's parent to clear it, and runs a flow for obtaining persistent access
 * to a user-chosen document tree. requestDocumentTreeAccess stores the caller's callback and shows
 * SdCardAccessDialog; its OK button calls openDocumentTree, which starts the system folder picker
 * with request code 42. onActivityResult then stores the chosen URI string in the default shared
 * preferences under DOCUMENT_TREE_URI_KEY, takes a persistable read/write grant and posts the
 * matching callback method. onCreate must run first because it creates the preferences and handler
 * the other methods use.
 */
package com.dp.sysmonitor.app.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.ThemeHelper;

import androidx.core.view.ViewCompat;

public abstract class BaseSettingsActivity extends androidx.appcompat.app.AppCompatActivity {

    public static final String CLASS_NAME = BaseSettingsActivity.class.getCanonicalName();
    /**
     * Preference key under which the granted tree URI is stored as a string;
     * needsDocumentTreeAccess reads it back.
     */
    public static final String DOCUMENT_TREE_URI_KEY = CLASS_NAME + "_document_tree_uri";

    protected SharedPreferences preferences;
    private Handler handler;

    private Toolbar toolbar;

    /**
     * Set by requestDocumentTreeAccess and read by the dialog's cancel button and by
     * onActivityResult; cleared in onDestroy.
     */
    private DocumentTreeCallback callback;

    private void applyStatusBarPadding(ViewGroup view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Fixed 25-unit offset scaled by scaledDensity, which also follows the user's font scale;
        // for example, a scaledDensity of 2.0 gives 50 px of top padding.
        int padding = (int) (25 * displayMetrics.scaledDensity);
        view.setPadding(0, padding, 0, 0);
    }

    public final void requestDocumentTreeAccess(DocumentTreeCallback callback) {
        this.callback = callback;
        SdCardAccessDialog dialog = new SdCardAccessDialog();
        dialog.show(getSupportFragmentManager(), SdCardAccessDialog.CLASS_NAME);
    }

    protected void applyInsetPadding(View view, boolean consumeInsets) {
        // Only API 19 gets the fixed estimate; API 20 gets no padding, and API 21 and later use
        // the real inset reported by the system.
        if (Build.VERSION.SDK_INT == 19) {
            applyStatusBarPadding((ViewGroup) view.getParent());
        } else if (Build.VERSION.SDK_INT >= 21) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                ((ViewGroup) v.getParent()).setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                // Consuming stops the insets from reaching other views; setupToolbar passes false
                // so later views still receive them.
                return consumeInsets ? insets.consumeSystemWindowInsets() : insets;
            });
        }
    }

    protected void setupHomeButton() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public final boolean needsDocumentTreeAccess() {
        // Only the presence of a stored string is checked, so once a URI is saved this returns
        // false without testing whether the grant still holds.
        return preferences.getString(DOCUMENT_TREE_URI_KEY, null) == null;
    }

    protected void setupToolbar(int resId) {
        toolbar = (Toolbar) findViewById(resId);
        applyInsetPadding(toolbar, false);
        setSupportActionBar(toolbar);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void openDocumentTree() {
        try {
            // Request code 42 is the one onActivityResult matches.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
        } catch (ActivityNotFoundException e) {
            openDocumentTreeAnyType();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void openDocumentTreeAnyType() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.setType("*/*");
            startActivityForResult(intent, 42);
        } catch (ActivityNotFoundException e) {
            // When both attempts fail, only a toast is shown and no callback method runs.
            AndroidUtils.showToast(this, "Unknown error occurred");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 42) {
            // Results other than RESULT_OK for code 42, such as the user backing out of the
            // picker, end here without calling the callback or super.
            if (resultCode == RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    // The URI is stored before the grant is taken, and the grant is persistable so
                    // it outlasts restarts.
                    preferences.edit().putString(DOCUMENT_TREE_URI_KEY, treeUri.toString()).apply();
                    getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (callback != null) {
                        // Posting defers the callback until after onActivityResult returns, on the
                        // looper of the thread that ran onCreate.
                        handler.post(() -> callback.onTreeSelected());
                    }
                } else {
                    if (callback != null) {
                        handler.post(() -> callback.onNoTreeSelected());
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With readAgain false, the defaults from R.xml.settings are written only if they were not
        // applied before.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        ThemeHelper.applyTheme(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Content is laid out under the status bar, which is why applyInsetPadding adds top
            // padding to the toolbar's parent.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A Handler made without a looper binds to the current thread's looper, here the one
        // running onCreate.
        handler = new Handler();
        toolbar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After a recreation the callback is gone, so a dialog button that is pressed later finds
        // null and skips it.
        callback = null;
    }

    /**
     * Explains why access to a folder is needed; its buttons cast the hosting activity to
     * BaseSettingsActivity, so it must be shown by one.
     */
    public static class SdCardAccessDialog extends BaseDialogFragment {

        public static final String CLASS_NAME = SdCardAccessDialog.class.getCanonicalName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(com.dp.sysmonitor.app.R.string.sd_card_access);
            builder.setMessage(com.dp.sysmonitor.app.R.string.sd_card_access_info);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                ((BaseSettingsActivity) activity).openDocumentTree();
                dismiss();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                // Reads the host's private callback directly, which the nested class is allowed to
                // do.
                DocumentTreeCallback cb = ((BaseSettingsActivity) activity).callback;
                if (cb != null) {
                    cb.onCancelled();
                }
                dismiss();
            });
            return builder.create();
        }
    }

    /**
     * onTreeSelected runs after the URI is saved, onNoTreeSelected when the picker returns OK
     * without a URI, and onCancelled when the dialog's cancel button is pressed.
     */
    public interface DocumentTreeCallback {
        void onTreeSelected();
        void onCancelled();
        void onNoTreeSelected();
    }
}
