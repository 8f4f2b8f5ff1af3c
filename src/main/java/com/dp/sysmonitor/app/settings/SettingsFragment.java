/*
 * Builds the app's settings screen from the settings XML resource and wires each editable value to
 * a change listener that checks typed input, shows a toast on bad input and updates the summary
 * text. The listener returns false to keep the old stored value or true to store the new one. At
 * startup it keeps either the legacy active processes category or the ds category, depending on
 * ActiveProcessesMonitor.isLegacyDevice() and the SDK level, and removes the others. Two grid
 * settings share one size dialog, and fmGridSelected records which of them opened it, including
 * across recreation. Root process killing goes through a warning dialog and then a request dialog,
 * while a one-time coffee purchase runs through BillingClient with its result stored in shared
 * preferences. onAttach must set settingsActivity before onCreatePreferences runs, because the
 * setup methods use it for intents, toasts and billing.
 */
package com.dp.sysmonitor.app.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.dp.sysmonitor.app.GraphViewOptions;
import com.dp.sysmonitor.app.GraphViewSettings;
import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.activities.SettingsActivity;
import com.dp.sysmonitor.app.settings.root.AskForRootDialogFragment;
import com.dp.sysmonitor.app.settings.root.ClearHistoryDialogFragment;
import com.dp.sysmonitor.app.settings.root.GridSizeDialogFragment;
import com.dp.sysmonitor.app.settings.root.RootWarningDialogFragment;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.Logger;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.ThemeHelper;
import com.dp.sysmonitor.app.monitors.active_processes.ActiveProcessesMonitor;
import com.dp.sysmonitor.app.widgets.graphview.GraphSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the grid-size dialog's listener and as the billing client's purchase listener, so
 * results from both arrive in onGridSizeChanged and onPurchasesUpdated on this fragment.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements GridSizeDialogFragment.OnGridSizeListener, PurchasesUpdatedListener {
    public static final String TAG = SettingsFragment.class.getCanonicalName();
    /**
     * Shared-preferences flag set once the coffee product is reported bought or already owned.
     * setupBillingClient reads it so the thank-you state appears without querying the store.
     */
    private static final String PREF_KEY_PURCHASED = TAG + "_key_purchased";
    /**
     * Bundle key for fmGridSelected, so a grid dialog that outlives recreation still updates the
     * setting that opened it.
     */
    private static final String STATE_FM_GRID_SELECTED =
            TAG + "_key_pref_grid_cell_size_fm_selected";
    private SharedPreferences prefs;
    /**
     * Set in onAttach and cleared in onDetach. Serves as the Context for intents, toasts, billing
     * and the theme restart.
     */
    private SettingsActivity settingsActivity;
    private BillingClient billingClient;
    private Preference buyCoffeePreference;
    /**
     * Tri-state: true when the fm grid setting opened the dialog, false when the overview grid
     * setting did, and null when neither has been opened. onGridSizeChanged ignores results while
     * it is null.
     */
    private Boolean fmGridSelected;
    private Preference fmGridPreference;
    private Preference overviewGridPreference;

    /**
     * Opens the store's purchase UI on the hosting activity for the queried product. The outcome
     * arrives in onPurchasesUpdated because setupBillingClient registered this fragment as the
     * listener.
     */
    private void launchPurchaseFlow(SkuDetails purchase) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        BillingFlowParams params = builder.setSkuDetails(purchase).build();
        billingClient.launchBillingFlow(settingsActivity, params);
    }

    /**
     * Looks for an activity of the store app that can show the market URI and pins the intent to
     * it. If no resolved activity belongs to that package, it falls back to the web listing, which
     * opens in whatever handles https.
     */
    private void openStoreListing() {
        final String packageName = settingsActivity.getPackageName();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Flags 0 lists every activity that can view the URI, which may include other store apps.
        // The loop picks the one from the package checked below.
        final List<ResolveInfo> results = settingsActivity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : results) {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
                settingsActivity.startActivity(intent);
                return;
            }
        }

        final Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        settingsActivity.startActivity(webIntent);
    }

    /**
     * Writes the flag before changing the preference, so the thank-you state is shown again on
     * later visits by setupBillingClient.
     */
    private void onPurchaseCompleted() {
        prefs.edit().putBoolean(PREF_KEY_PURCHASED, true).apply();
        showThanksForCoffee();
    }

    // Recreates the main and settings screens so a theme change takes effect.
    private void restartApp() {
        // The back stack is rebuilt with MainActivity under SettingsActivity, so pressing back
        // from the recreated settings screen returns to the main screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(settingsActivity);
        stackBuilder.addNextIntent(new Intent(settingsActivity, MainActivity.class));
        stackBuilder.addNextIntent(new Intent(settingsActivity, SettingsActivity.class));
        // The current settings activity is finished before the new stack starts, and the
        // transition override makes the swap fade instead of using the default animation.
        settingsActivity.finish();
        settingsActivity.overridePendingTransition(
                android.R.anim.fade_in, android.R.anim.fade_out);
        stackBuilder.startActivities();
    }

    private void setupPlaceholderPreferences() {
    }

    private void setupAboutPreferences() {
        Preference versionPref = findPreference("key_ssm_version_name");
        String versionName = "3.7.5";
        versionPref.setSummary(String.format("Version %s", versionName));

        Preference bugReportsPref = findPreference("pref_key_about_report_bugs");
        // If startActivity throws, for example ActivityNotFoundException when nothing can view the
        // URI, the exception is printed and the click is reported as not handled.
        bugReportsPref.setOnPreferenceClickListener(preference -> {
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse("https://git.example/sysmonitor/SimpleSystemMonitorApp"));
                startActivity(viewIntent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        });
    }

    /**
     * Sets up the ds update interval, a whole number of seconds from 1 to 60 inclusive.
     */
    private void setupActiveProcessesDsPreferences() {
        EditTextPreference activeProcessesDsUpdateIntervalPref =
                (EditTextPreference) findPreference("key_active_processes_ds_update_interval");

        // The summary shows the parsed number with a unit: "3" gives "3 seconds" and "1" gives "1
        // second".
        String currentInterval = prefs.getString("key_active_processes_ds_update_interval", "3");
        int interval = NumberUtils.parseIntTrimmed(currentInterval);
        String unit = interval > 1 ? "seconds" : "second";
        activeProcessesDsUpdateIntervalPref.setSummary(interval + " " + unit);
        activeProcessesDsUpdateIntervalPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Text holding a newline is refused before parsing. Returning false from a change
            // listener leaves both the stored value and the summary unchanged.
            String val = ((String) newValue);
            if (val.contains("\n")) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
            try {
                // A NumberFormatException from parsing lands in the catch below and is reported as
                // an invalid value.
                int updateInterval = NumberUtils.parseIntTrimmed(val);
                if (updateInterval < 1) {
                    AndroidUtils.showToast(getActivity(), "Value cannot be less than 1");
                    return false;
                } else if (updateInterval > 60) {
                    AndroidUtils.showToast(getActivity(), "Value cannot be greater than 60");
                    return false;
                }
                // The summary is set here because the change listener runs before the new value is
                // written.
                preference.setSummary(String.valueOf(updateInterval) + (updateInterval > 1 ? " seconds" : " second"));
                return true;
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
        });
    }

    /**
     * Sets up the legacy active processes settings: an update interval of 1 to 60 seconds, an app
     * refresh interval of at least 5 seconds with no upper bound, and the root kill switch with
     * its two-step confirmation.
     */
    private void setupActiveProcessesPreferences() {
        final EditTextPreference activeProcessesUpdateIntervalPref =
                (EditTextPreference) findPreference("key_active_processes_update_interval");
        final EditTextPreference activeProcessesAppRefreshIntervalPref =
                (EditTextPreference) findPreference("key_active_processes_app_refresh_interval");
        final Preference useRootToKillPidPref = findPreference("key_use_root_to_kill_pid");

        final String currentInterval = prefs.getString(
                "key_active_processes_update_interval", "3");
        final int interval = NumberUtils.parseIntTrimmed(currentInterval);
        String unit = interval > 1 ? "seconds" : "second";
        activeProcessesUpdateIntervalPref.setSummary(interval + " " + unit);
        // Unlike the update interval, the refresh summary shows the stored string as it is,
        // followed by " seconds".
        activeProcessesAppRefreshIntervalPref.setSummary(prefs.getString("key_active_processes_app_refresh_interval",
                "60") + " seconds");

        activeProcessesAppRefreshIntervalPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String value = ((String) newValue);
            if (value.contains("\n")) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }

            try {
                int val = NumberUtils.parseIntTrimmed(value);
                // Only a lower bound applies. For example, 4 is refused and 3600 is accepted.
                if (val < 5) {
                    AndroidUtils.showToast(getActivity(), "Value cannot be less than 5");
                    return false;
                }
                String suffix = val > 1 ? " seconds" : " second";
                preference.setSummary(val + suffix);
                return true;
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
        });

        activeProcessesUpdateIntervalPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String val = ((String) newValue);
            if (val.contains("\n")) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }

            try {
                int updateInterval = NumberUtils.parseIntTrimmed(val);
                if (updateInterval < 1) {
                    AndroidUtils.showToast(getActivity(), "Value cannot be less than 1");
                    return false;
                } else if (updateInterval > 60) {
                    AndroidUtils.showToast(getActivity(), "Value cannot be greater than 60");
                    return false;
                }

                String suffix = updateInterval > 1 ? " seconds" : " second";
                preference.setSummary(updateInterval + suffix);
                return true;
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
        });

        // Handles the answer to the root request. A grant checks the switch and records the
        // confirmation. A denial unchecks it and clears the flag, so the next attempt to switch it
        // on shows the warning again.
        AskForRootDialogFragment.OnRootResultListener onRootResultListener = granted -> {
            if (!granted) {
                AndroidUtils.showToast(settingsActivity, "ROOT access denied.");
            }
            ((SwitchPreferenceCompat) useRootToKillPidPref).setChecked(granted);
            prefs.edit().putBoolean("key_use_root_to_kill_pid_confirmed", granted).apply();
        };
        // Dialogs restored by the fragment manager after recreation are found by tag and given
        // this fragment's new listener. Without it, their answer would reach no one.
        final AskForRootDialogFragment askDialog = (AskForRootDialogFragment) getParentFragmentManager().findFragmentByTag(AskForRootDialogFragment.TAG);
        if (askDialog != null) {
            askDialog.setListener(onRootResultListener);
        }

        // Accepting the warning opens the root request dialog. The full chain is: warning, then
        // request, then onRootResultListener.
        final RootWarningDialogFragment.OnRootAcceptListener onRootAcceptListener = () -> {
            final AskForRootDialogFragment dialog = AskForRootDialogFragment.newInstance(onRootResultListener);
            dialog.show(getParentFragmentManager(), AskForRootDialogFragment.TAG);
        };

        final RootWarningDialogFragment warningDialog = (RootWarningDialogFragment) getParentFragmentManager().findFragmentByTag(RootWarningDialogFragment.TAG);
        if (warningDialog != null) {
            warningDialog.setListener(onRootAcceptListener);
        }

        // The switch can only be changed on devices that AndroidUtils.isRooted() reports as
        // rooted.
        useRootToKillPidPref.setEnabled(AndroidUtils.isRooted());
        useRootToKillPidPref.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean useRoot = (boolean) newValue;
            // Switching on without a stored confirmation shows the warning and returns false, so
            // the switch stays off until onRootResultListener checks it. Switching off clears the
            // confirmation, so the next time the switch is turned on the warning is required
            // again.
            if (useRoot) {
                final boolean userHasAccepted = prefs.getBoolean("key_use_root_to_kill_pid_confirmed", false);
                if (!userHasAccepted) {
                    final RootWarningDialogFragment dialog = RootWarningDialogFragment.newInstance(onRootAcceptListener);
                    dialog.show(getParentFragmentManager(), RootWarningDialogFragment.TAG);
                    return false;
                }
            } else {
                prefs.edit().putBoolean("key_use_root_to_kill_pid_confirmed", false).apply();
            }
            return true;
        });
    }

    private void setupThemePreferences() {
        final Preference blackThemePref = findPreference("key_ssm_appearance_use_black_theme");
        final String theme = prefs.getString("key_ssm_appearance_theme", "0");
        // The black theme option only applies to the system-default ("0") and dark ("2") themes.
        switch (theme) {
            case "0":
            case "2":
                blackThemePref.setEnabled(true);
                break;
            default:
                blackThemePref.setEnabled(false);
                break;
        }

        // Theme values are string indices into theme_pref_entries. For example, "2" shows the
        // third entry as the summary.
        final ListPreference pref = (ListPreference) findPreference("key_ssm_appearance_theme");
        final String[] themeNames = getResources().getStringArray(R.array.theme_pref_entries);
        pref.setSummary(themeNames[NumberUtils.parseIntTrimmed(theme)]);
        pref.setOnPreferenceChangeListener((preference, newValue) -> {
            // The stored value is still the old theme here, because the change listener runs
            // before the new value is written.
            final String currentTheme = prefs.getString("key_ssm_appearance_theme", "0");
            final String newTheme = String.valueOf(newValue);
            final int index = NumberUtils.parseIntTrimmed(newTheme);
            preference.setSummary(themeNames[index]);
            switch (newTheme) {
                case "0":
                case "2":
                    blackThemePref.setEnabled(true);
                    break;
                default:
                    blackThemePref.setEnabled(false);
                    break;
            }
            // Restart only when the effective theme changes. For example, moving
            // from "0" to "2" at night resolves both to "2", so the screens are kept.
            if (!resolveTheme(currentTheme).equals(resolveTheme(newTheme))) {
                restartApp();
            }
            return true;
        });

        blackThemePref.setOnPreferenceChangeListener((preference, newValue) -> {
            final boolean isNight = ThemeHelper.isDarkThemeEnabled(settingsActivity);
            // A restart happens only while ThemeHelper reports the dark theme; otherwise the new value
            // is just stored.
            if (isNight) {
                restartApp();
            }
            return true;
        });
    }

    private void setupBufferPreferences() {
        // Buffer size must be a power of two and count must be above zero. Each listener checks
        // the product against 5,368,709,120 bytes, using the other setting's stored value.
        final EditTextPreference bufSizePref = (EditTextPreference) findPreference("key_drw_buffer_size");
        final EditTextPreference bufCountPref = (EditTextPreference) findPreference("key_drw_buffer_count");

        // With both defaults, 8192 * 51200 = 419,430,400 bytes, well under the limit.
        final String currentBufSize = prefs.getString("key_drw_buffer_size", "8192");
        final int size = NumberUtils.parseIntTrimmed(currentBufSize);
        final String sizeStr = size > 1 ? " bytes" : " byte";
        bufSizePref.setSummary(size + sizeStr);

        // The count summary is the stored string itself, with no unit.
        bufCountPref.setSummary(prefs.getString("key_drw_buffer_count", "51200"));

        bufSizePref.setOnPreferenceChangeListener((preference, newValue) -> {
            String val = ((String) newValue);
            if (val.contains("\n")) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
            try {
                final int newSize = NumberUtils.parseIntTrimmed(val);
                // Zero is rejected on its own before the power-of-two test.
                if (newSize == 0) {
                    AndroidUtils.showToast(getActivity(), "Value must be greater than 0");
                    return false;
                } else if (!NumberUtils.isPowerOfTwo(newSize)) {
                    AndroidUtils.showToast(getActivity(), "Value must be power of 2");
                    return false;
                }
                final String defaultCount = "51200";
                // Uses the stored count. With 51200, a size of 65536 gives 3,355,443,200 and
                // passes, while 131072 gives 6,710,886,400 and is refused.
                final int currentBufCount = NumberUtils.parseIntTrimmed(prefs.getString("key_drw_buffer_count", defaultCount));
                // Total buffer limit is 5 GiB; multiply as long to avoid int overflow.
                if ((long) newSize * currentBufCount > 5368709120L) {
                    AndroidUtils.showToastWithDuration(getActivity(), "Invalid value; (buffer size * count) too large!", Toast.LENGTH_SHORT);
                    return false;
                }

                // Because the size has passed both checks, the summary shows the accepted value.
                // For example, 16384 shows "16384 bytes".
                String suffix = newSize > 1 ? " bytes" : " byte";
                preference.setSummary(newSize + suffix);
                return true;
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
        });

        bufCountPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String val = ((String) newValue);
            if (val.contains("\n")) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
            try {
                final int newCount = NumberUtils.parseIntTrimmed(val);
                // A count below 1 is rejected; the product limit is then checked against the stored
                // size.
                if (newCount <= 0) {
                    AndroidUtils.showToast(getActivity(), "Value must be greater than 0");
                    return false;
                }

                // The size falls back to the same "8192" default used for its summary when none is
                // stored.
                final int storedBufSize = NumberUtils.parseIntTrimmed(prefs.getString("key_drw_buffer_size", "8192"));
                // With the default size 8192, the largest accepted count is 655,360, because 8192
                // * 655,360 equals the limit exactly and only larger products are refused.
                if ((long) storedBufSize * newCount > 5368709120L) {
                    AndroidUtils.showToastWithDuration(getActivity(), "Invalid value; (buffer size * count) too large!", Toast.LENGTH_SHORT);
                    return false;
                }

                // Concatenating with "" turns the int into the summary text without a unit,
                // matching the initial summary.
                preference.setSummary("" + newCount);
                return true;
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
        });
    }

    /**
     * Sets up the fm opacity (0.1 to 1.0), the fm graph line width (1.0 to 3.0 in half steps) and
     * the fm grid cell size, which is chosen through the shared dialog.
     */
    private void setupFmPreferences() {
        final EditTextPreference fmOpacityPref = (EditTextPreference) findPreference("key_fm_opacity");
        final EditTextPreference fmLineWidthPref = (EditTextPreference) findPreference("key_fm_graph_line_width");

        // The defaults carry an f suffix, and the summary is built from the parsed float rather
        // than from the raw string.
        fmOpacityPref.setSummary(Float.toString(NumberUtils.parseFloatTrimmed(prefs.getString("key_fm_opacity",
                "0.8f"))));

        fmGridPreference = findPreference("key_fm_grid_cell_size");

        fmLineWidthPref.setSummary("" + NumberUtils.parseFloatTrimmed(prefs.getString("key_fm_graph_line_width", "1.0f")));

        final int fmGridSize = prefs.getInt("key_fm_grid_cell_size", GraphViewOptions.GRAPH_VIEW_SIZE);
        // The stored value is an index into gapFactors and must be in range. The summary is 5
        // divided by the cell size at that index, truncated to int; for example, a cell size of
        // 0.25 gives 1 / 0.25 * 5 = 20.
        int div = (int) (1.0f / GraphSettings.gapFactors[fmGridSize] * 5.0f);
        fmGridPreference.setSummary(String.valueOf(div));

        fmGridPreference.setOnPreferenceClickListener(preference -> {
            // Marks the fm setting as the dialog's target before showing it, so onGridSizeChanged
            // writes key_fm_grid_cell_size.
            fmGridSelected = true;
            final int fmCurrentGridSize = prefs.getInt("key_fm_grid_cell_size", GraphViewOptions.GRAPH_VIEW_SIZE);
            final GridSizeDialogFragment dialog = GridSizeDialogFragment.newInstance(fmCurrentGridSize);
            // Setting the listener on the new dialog only covers this instance. A dialog restored
            // after recreation gets its listener in setupOverviewPreferences.
            dialog.setListener(this);
            dialog.show(getParentFragmentManager(), GridSizeDialogFragment.TAG);
            return true;
        });

        fmLineWidthPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String val = ((String) newValue);
            if (val.contains("\n")) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
            try {
                float lineWidth = NumberUtils.parseFloatTrimmed(val);
                if (lineWidth < 1.0f) {
                    AndroidUtils.showToast(settingsActivity, "Value cannot be less than 1.0");
                    return false;
                } else if (lineWidth > 3.0f) {
                    AndroidUtils.showToast(settingsActivity, "Value cannot be greater than 3.0");
                    return false;
                } else if (lineWidth % 0.5f != 0) {
                    AndroidUtils.showToast(settingsActivity, "Value must be a half or whole number");
                    return false;
                }
                preference.setSummary("" + lineWidth);
                return true;
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
        });

        fmOpacityPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String val = ((String) newValue);
            if (val.contains("\n")) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
            try {
                float opacity = NumberUtils.parseFloatTrimmed(val);
                // Both bounds are inclusive, so 0.1 and 1.0 are accepted and 0.05 or 1.2 are
                // refused.
                if (opacity < 0.1f) {
                    AndroidUtils.showToast(settingsActivity, "Value cannot be less than 0.1");
                    return false;
                } else if (opacity > 1.0f) {
                    AndroidUtils.showToast(settingsActivity, "Value cannot be greater than 1.0");
                    return false;
                }
                preference.setSummary("" + opacity);
                return true;
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
        });
    }

    /**
     * Sets up the running services update interval, 1 to 60 whole seconds. This runs only on
     * non-legacy devices below Android 8.0.
     */
    private void setupRunningServicesPreferences() {
        final EditTextPreference runningServicesUpdateIntervalPref =
                (EditTextPreference) findPreference("key_running_services_update_interval");

        final String sUpdateInterval = prefs.getString("key_running_services_update_interval",
                "3");
        final int updateInterval = NumberUtils.parseIntTrimmed(sUpdateInterval);
        String unit = updateInterval > 1 ? "seconds" : "second";
        runningServicesUpdateIntervalPref.setSummary(updateInterval + " " + unit);

        // Same checks and summary format as the active processes update interval.
        runningServicesUpdateIntervalPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String val = ((String) newValue);
            if (val.contains("\n")) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
            try {
                final int newUpdateInterval = NumberUtils.parseIntTrimmed(val);
                if (newUpdateInterval < 1) {
                    AndroidUtils.showToast(getActivity(), "Value cannot be less than 1");
                    return false;
                } else if (newUpdateInterval > 60) {
                    AndroidUtils.showToast(getActivity(), "Value cannot be greater than 60");
                    return false;
                }
                String suffix = newUpdateInterval > 1 ? " seconds" : " second";
                preference.setSummary(newUpdateInterval + suffix);
                return true;
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
        });
    }

    /**
     * Sets up the overview update interval in milliseconds, the monitor graph line width, the
     * overview grid cell size and the clear-history entry. It also reconnects any restored grid
     * dialog.
     */
    private void setupOverviewPreferences() {
        final EditTextPreference overviewUpdateIntervalPref =
                (EditTextPreference) findPreference("key_overview_update_interval");
        final EditTextPreference ssmMonitorGraphLineWidthPref =
                (EditTextPreference) findPreference("key_ssm_monitor_graph_line_width");
        overviewGridPreference = findPreference("key_overview_grid_cell_size");

        // A grid dialog restored after recreation gets this fragment as its listener again. The
        // restored fmGridSelected decides which setting its result updates.
        final GridSizeDialogFragment dialog = (GridSizeDialogFragment) getParentFragmentManager().findFragmentByTag(GridSizeDialogFragment.TAG);
        if (dialog != null) {
            dialog.setListener(this);
        }

        Preference clearGraphHistoryPref = findPreference("key_clear_graph_history");
        clearGraphHistoryPref.setOnPreferenceClickListener(preference -> {
            // Each click creates a new dialog and shows it under the same tag.
            final ClearHistoryDialogFragment clearDialog = new ClearHistoryDialogFragment();
            clearDialog.show(getParentFragmentManager(), ClearHistoryDialogFragment.TAG);
            return true;
        });

        // Uses the same index-to-summary conversion as the fm grid, with GraphViewSettings'
        // default instead of GraphViewOptions'.
        final int overviewGridSize = prefs.getInt("key_overview_grid_cell_size", GraphViewSettings.GRAPH_VIEW_SIZE);
        final int div = (int) (1.0f / GraphSettings.gapFactors[overviewGridSize] * 5.0f);
        overviewGridPreference.setSummary(String.valueOf(div));

        // This interval is in milliseconds, unlike the seconds used by the other monitors. The
        // summary shows the stored text as it is.
        overviewUpdateIntervalPref.setSummary(prefs.getString("key_overview_update_interval", "1000") + " milliseconds");
        ssmMonitorGraphLineWidthPref.setSummary("" + NumberUtils.parseFloatTrimmed(prefs.getString("key_ssm_monitor_graph_line_width", "2.0f")));

        overviewUpdateIntervalPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String val = ((String) newValue);
            if (val.contains("\n")) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
            try {
                int interval = NumberUtils.parseIntTrimmed(val);
                // The accepted range is 250 to 60000 inclusive, from a quarter second to one
                // minute.
                if (interval < 250) {
                    AndroidUtils.showToast(getActivity(), "Value cannot be less than 250");
                    return false;
                } else if (interval > 60000) {
                    AndroidUtils.showToast(getActivity(), "Value cannot be greater than 60000");
                    return false;
                }
                preference.setSummary(interval + " milliseconds");
                return true;
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
        });

        ssmMonitorGraphLineWidthPref.setOnPreferenceChangeListener((preference, newValue) -> {
            float lineWidth;
            String val = ((String) newValue);
            if (val.contains("\n")) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
            // Parsing and the lower bound are checked first. The catch returns, so lineWidth is
            // always assigned when the second block runs.
            try {
                lineWidth = NumberUtils.parseFloatTrimmed(val);
                if (lineWidth < 1.0f) {
                    AndroidUtils.showToast(settingsActivity, "Value cannot be less than 1.0");
                    return false;
                }
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
            try {
                if (lineWidth > 3.0f) {
                    AndroidUtils.showToast(settingsActivity, "Value cannot be greater than 3.0");
                    return false;
                } else if (lineWidth % 0.5 != 0.0) {
                    AndroidUtils.showToast(settingsActivity, "Value must be a half or whole number");
                    return false;
                }
                preference.setSummary("" + lineWidth);
                return true;
            } catch (NumberFormatException ex) {
                AndroidUtils.showToast(getActivity(), "Invalid value");
                return false;
            }
        });

        overviewGridPreference.setOnPreferenceClickListener(preference -> {
            // Marks the overview setting as the dialog's target, so onGridSizeChanged writes
            // key_overview_grid_cell_size.
            fmGridSelected = false;
            final int overviewCurrentGridSize = prefs.getInt("key_overview_grid_cell_size", GraphViewSettings.GRAPH_VIEW_SIZE);
            final GridSizeDialogFragment dialog1 = GridSizeDialogFragment.newInstance(overviewCurrentGridSize);
            dialog1.setListener(this);
            dialog1.show(getParentFragmentManager(), GridSizeDialogFragment.TAG);
            return true;
        });
    }

    private void setupCoffeeAndRatePreferences() {
        // Kept in a field because setupBillingClient and showThanksForCoffee change this entry
        // later.
        buyCoffeePreference = findPreference("key_buy_me_coffee");
        buyCoffeePreference.setOnPreferenceClickListener(preference -> {
            initiateCoffeePurchase();
            return true;
        });

        Preference rateTheAppPref = findPreference("key_rate_the_app");
        rateTheAppPref.setOnPreferenceClickListener(preference -> {
            openStoreListing();
            return true;
        });
    }

    /**
     * Turns the coffee entry into a thank-you message that can no longer be clicked, so no second
     * purchase can be started from it.
     */
    private void showThanksForCoffee() {
        buyCoffeePreference.setTitle(getString(R.string.thanks_for_the_coffee));
        buyCoffeePreference.setSummary(getString(R.string.thanks_for_the_coffee_summary));
        buyCoffeePreference.setSelectable(false);
    }

    /**
     * Queries details for the single in-app product and starts the purchase only when the query
     * succeeds and returns that product id. Any other outcome ends with no message.
     */
    private void initiateCoffeePurchase() {
        final List<String> productIdList = new ArrayList<>();
        productIdList.add("com.dp.sysmonitor.app.coffee");

        SkuDetailsParams.Builder queryBuilder = SkuDetailsParams.newBuilder();
        queryBuilder.setSkusList(productIdList);
        queryBuilder.setType("inapp");
        final SkuDetailsParams params = queryBuilder.build();
        billingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            final int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                for (SkuDetails skuDetails : list) {
                    if ("com.dp.sysmonitor.app.coffee".equals(skuDetails.getSku())) {
                        launchPurchaseFlow(skuDetails);
                        return;
                    }
                }
            }
        });
    }

    // "0" follows the clock (ThemeHelper's night hours) and resolves to dark ("2") or light ("1").
    private static String resolveTheme(String theme) {
        // Any value other than "0", such as "1" or "2", is already explicit and is returned
        // unchanged.
        switch (theme) {
            case "0": {
                if (ThemeHelper.isNightTime()) {
                    return "2";
                } else {
                    return "1";
                }
            }
            default:
                return theme;
        }
    }

    private void removeActiveProcessesDsCategory() {
        // Category keys come from string resources so they match the keys in the settings XML.
        final String key = getString(R.string.pref_category_active_processes_ds_monitor);
        removePreferenceCategory(key);
    }

    private void removeActiveProcessesCategory() {
        final String key = getString(R.string.pref_category_active_processes_monitor);
        removePreferenceCategory(key);
    }

    /**
     * Removes the first direct child whose key equals the given string; with no match, the
     * screen is left unchanged. The loop breaks right after removal, so the count taken beforehand
     * is never used against the smaller screen.
     */
    private void removePreferenceCategory(String categoryKey) {
        final PreferenceScreen mainScreen = (PreferenceScreen) findPreference(getString(R.string.pref_screen_main));
        final int count = mainScreen.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference pref = mainScreen.getPreference(i);
            String key = pref.getKey();
            if (key != null && key.equals(categoryKey)) {
                mainScreen.removePreference(pref);
                break;
            }
        }
    }

    private void removeRunningServicesCategory() {
        final String key = getString(R.string.pref_category_running_services_monitor);
        removePreferenceCategory(key);
    }

    private void setupBillingClient() {
        // The client is built with this fragment as the purchase listener and connects
        // asynchronously. If setup fails, the coffee entry is hidden, so
        // setupCoffeeAndRatePreferences must have found it before this runs.
        BillingClient.Builder builder = BillingClient.newBuilder(settingsActivity);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.debugTagged(SettingsFragment.class, "In-app billing setup was successful");
                } else {
                    buyCoffeePreference.setVisible(false);
                    Logger.errorTagged(SettingsFragment.class, "Failed to setup in-app billing: " + responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // nothing to do
            }
        });

        // Checked right away and independently of the connection result, so a past purchase shows
        // the thank-you state even when billing cannot connect.
        if (prefs.getBoolean(PREF_KEY_PURCHASED, false)) {
            showThanksForCoffee();
        }
    }

    @Override
    public void onDetach() {
        // Releases the activity reference when the fragment leaves it.
        settingsActivity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only after a grid dialog has been opened, because a null value cannot go into the
        // Bundle.
        if (fmGridSelected != null) {
            outState.putBoolean(STATE_FM_GRID_SELECTED, fmGridSelected);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);
        // prefs must be set before any setup method runs, because every one of them reads stored
        // values from it.
        prefs = getPreferenceManager().getSharedPreferences();

        // Bundle.getBoolean returns false for a missing key, so a restored state without the saved
        // flag yields false rather than null.
        if (savedInstanceState != null) {
            fmGridSelected = savedInstanceState.getBoolean(STATE_FM_GRID_SELECTED);
        } else {
            fmGridSelected = null;
        }

        // Order matters: the coffee entry is set up before setupBillingClient, whose failure
        // callback hides it. Each setup method runs only for categories that are still present.
        setupThemePreferences();
        setupOverviewPreferences();
        setupPlaceholderPreferences();
        setupBufferPreferences();

        // Legacy devices keep the active processes category and drop the ds and running services
        // ones. Other devices keep the ds category, and keep running services only below Android
        // 8.0 (O).
        if (ActiveProcessesMonitor.isLegacyDevice()) {
            setupActiveProcessesPreferences();
            removeActiveProcessesDsCategory();
            removeRunningServicesCategory();
        } else {
            setupActiveProcessesDsPreferences();
            removeActiveProcessesCategory();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                removeRunningServicesCategory();
            } else {
                setupRunningServicesPreferences();
            }
        }
        setupFmPreferences();

        setupCoffeeAndRatePreferences();
        setupAboutPreferences();

        setupBillingClient();
    }

    @Override
    public void onGridSizeChanged(int size, int label) {
        if (fmGridSelected != null) {
            if (fmGridSelected) {
                prefs.edit().putInt("key_fm_grid_cell_size", size).apply();
                fmGridPreference.setSummary(String.valueOf(label));
            } else {
                prefs.edit().putInt("key_overview_grid_cell_size", size).apply();
                overviewGridPreference.setSummary(String.valueOf(label));
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Only the first purchase holding the product id triggers completion.
                        // Purchases for other ids are ignored.
                        if (purchase.getSkus().contains("com.dp.sysmonitor.app.coffee")) {
                            onPurchaseCompleted();
                            break;
                        }
                    }
                }
            }
            break;
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // An owned product counts as bought, so a repeated purchase attempt restores the
                // thank-you state.
                onPurchaseCompleted();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Toast.makeText(getContext(), R.string.cancelled, Toast.LENGTH_SHORT).show();
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                Toast.makeText(getContext(), R.string.network_connection_is_down, Toast.LENGTH_SHORT).show();
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                Logger.errorTagged(SettingsFragment.class, "Billing response code: " + responseCode);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                Toast.makeText(getContext(), "Not supported", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SettingsActivity. Any other host makes this cast throw
        // ClassCastException.
        settingsActivity = (SettingsActivity) context;
    }

    @Override
    public void onDestroy() {
        // Closes the connection opened in setupBillingClient, which onCreatePreferences calls to
        // create billingClient.
        billingClient.endConnection();
        super.onDestroy();
    }
}
