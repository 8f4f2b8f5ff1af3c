/*
 * Tests the settings screen: how it opens, the checks on typed intervals and buffer sizes, the
 * theme restart, the root kill switch flow, clearing monitor history, the billing preference and
 * the outside links. Preference dialogs are driven through their fragments. enter opens a
 * preference's own dialog under the androidx tag, types into android.R.id.edit and presses OK, and
 * button idles afterwards so that toasts and preference writes are done before the asserts.
 * Refusals are read back from the app's own toast layout. tearDown stops the service so monitor
 * jobs do not run into the next test.
 */
package com.dp.sysmonitor.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.activities.SettingsActivity;
import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.group.MonitorJob;
import com.dp.sysmonitor.app.monitors.active_processes.ActiveProcessesMonitor;
import com.dp.sysmonitor.app.settings.root.AskForRootDialogFragment;
import com.dp.sysmonitor.app.settings.root.ClearHistoryDialogFragment;
import com.dp.sysmonitor.app.settings.root.RootWarningDialogFragment;
import com.dp.sysmonitor.app.util.service.AndroidUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The tag under which the androidx preference fragment shows its preference dialogs.
     */
    private static final String DIALOG_TAG = "androidx.preference.PreferenceFragment.DIALOG";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        Screens.stopService();
    }

    @Test
    public void drawerOpensTheSettingsScreen() {
        SettingsActivity activity = Screens.openFromDrawer(Screens.startMain().get(), R.id.settings,
                SettingsActivity.class).get();
        SettingsFragment f = fragment(activity);
        assertEquals(app.getString(R.string.settings), activity.getToolbar().getTitle());
        assertTrue(f.getListView().getChildCount() > 0);
        // The default interval of 1000 shows with its unit.
        assertEquals("1000 milliseconds",
                f.findPreference("key_overview_update_interval").getSummary().toString());
        // Only the process category this device uses stays; running services only before O.
        boolean legacy = ActiveProcessesMonitor.isLegacyDevice();
        assertEquals(legacy, f.findPreference(app.getString(R.string.pref_category_active_processes_monitor)) != null);
        assertEquals(!legacy, f.findPreference(app.getString(R.string.pref_category_active_processes_ds_monitor)) != null);
        assertNull(f.findPreference(app.getString(R.string.pref_category_running_services_monitor)));
    }

    @Test
    public void intervalOutOfRangeIsRefusedAndAGoodOneReachesTheServiceJob() throws Exception {
        MainActivity main = Screens.startMain().get();
        // The main screen starts the service, and the new interval must reach that service's job.
        SettingsFragment f = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        EditTextPreference pref = f.findPreference("key_overview_update_interval");

        // Accepted values run from 250 to 60000, as the two refusal messages give.
        enter(f, pref, "100");
        assertEquals("Value cannot be less than 250", lastToast());
        enter(f, pref, "60001");
        assertEquals("Value cannot be greater than 60000", lastToast());
        enter(f, pref, "12x");
        assertEquals("Invalid value", lastToast());
        // None of the three refusals changed the stored default.
        assertEquals("1000", prefs.getString("key_overview_update_interval", null));

        // Surrounding spaces are trimmed, so this is accepted as 2000.
        enter(f, pref, " 2000 ");
        assertEquals("2000 milliseconds", pref.getSummary().toString());
        // Reads the private intervalMs of job 1 by reflection, proving the running job took the
        // new value and not just the stored preference.
        Field interval = MonitorJob.class.getDeclaredField("intervalMs");
        interval.setAccessible(true);
        assertEquals(2000, interval.getInt(Screens.service.get().getMonitorManager().getJob(1)));
        // Changing the interval does not finish the main screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void bufferSizeIsAPowerOfTwoWithinTheTotalLimit() {
        SettingsFragment f = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        EditTextPreference size = f.findPreference("key_drw_buffer_size");
        // 3000 is not a power of two.
        enter(f, size, "3000");
        assertEquals("Value must be power of 2", lastToast());
        // 131072 bytes * 51200 buffers is above 5 GiB.
        enter(f, size, "131072");
        assertEquals("Invalid value; (buffer size * count) too large!", lastToast());
        // Both refusals leave the stored size at its default of 8192.
        assertEquals("8192", prefs.getString("key_drw_buffer_size", null));
        enter(f, size, "65536");
        // At the same count, 65536 * 51200 is 3,355,443,200 bytes, under 5 GiB, so it is stored.
        assertEquals("65536", prefs.getString("key_drw_buffer_size", null));
        assertEquals("65536 bytes", size.getSummary().toString());
    }

    @Test
    public void themeChangeRestartsWithTheNewTheme() {
        // Theme 1 is light, and with it the black-theme switch is disabled.
        prefs.edit().putString("key_ssm_appearance_theme", "1").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(isLightTheme(activity));
        SettingsFragment f = fragment(activity);
        assertFalse(f.findPreference("key_ssm_appearance_use_black_theme").isEnabled());

        ListPreference theme = f.findPreference("key_ssm_appearance_theme");
        // What the list dialog does with the chosen entry.
        assertTrue(theme.callChangeListener("2"));
        // callChangeListener returned true, so the change is accepted, and setValue stores it.
        theme.setValue("2");

        // The change finishes this screen and starts Main and Settings again, so the new theme
        // applies from scratch.
        assertTrue(activity.isFinishing());
        // The recorded starts come back newest first: Settings on top of Main.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Building from the recorded intent recreates the screen as the restart would.
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertFalse(isLightTheme(restarted));
        // The summary shows the chosen entry, index 2 of the theme entries.
        assertEquals(app.getResources().getStringArray(R.array.theme_pref_entries)[2],
                fragment(restarted).findPreference("key_ssm_appearance_theme").getSummary().toString());
        // With theme 2 the black-theme switch is enabled.
        assertTrue(fragment(restarted).findPreference("key_ssm_appearance_use_black_theme").isEnabled());
    }

    @Test
    public void rootKillSwitchIsSetOnlyWhenSuAnswers() {
        // The outcome depends on whether su answers on the machine running the test, so every
        // check below compares against su.
        boolean su = AndroidUtils.isRooted();
        int sdk = Build.VERSION.SDK_INT;
        // The active processes category needs a legacy device: without root, one before N.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", su ? sdk : 23);
        SettingsFragment f;
        try {
            f = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        } finally {
            // The finally block restores SDK_INT even if building fails, so later tests see the
            // real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        SwitchPreferenceCompat sw = f.findPreference("key_use_root_to_kill_pid");
        assertEquals(su, sw.isEnabled());
        if (su) {
            sw.performClick();
        } else {
            // A disabled switch takes no tap; its listener starts the same flow.
            sw.getOnPreferenceChangeListener().onPreferenceChange(sw, true);
        }
        Screens.idle(100);
        // The switch stays off until the warning is accepted and root is confirmed.
        assertFalse(sw.isChecked());

        RootWarningDialogFragment warning = (RootWarningDialogFragment)
                f.getParentFragmentManager().findFragmentByTag(RootWarningDialogFragment.TAG);
        // Accepting the warning asks for root; the wait ends once that dialog is gone.
        button(warning, DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() ->
                f.getParentFragmentManager().findFragmentByTag(AskForRootDialogFragment.TAG) == null);

        // Only a granted su turns on both the switch and its confirmation flag.
        assertEquals(su, sw.isChecked());
        assertEquals(su, prefs.getBoolean("key_use_root_to_kill_pid", false));
        assertEquals(su, prefs.getBoolean("key_use_root_to_kill_pid_confirmed", false));
        if (!su) {
            assertEquals("ROOT access denied.", lastToast());
            return;
        }
        // Off clears the confirmation, so the next enable warns again.
        sw.performClick();
        // Reading with a default of true proves the key was written false or removed.
        assertFalse(prefs.getBoolean("key_use_root_to_kill_pid_confirmed", true));
        sw.performClick();
        Screens.idle(100);
        // Turned on again, the switch stays off and the warning shows once more.
        assertFalse(sw.isChecked());
        assertNotNull(f.getParentFragmentManager().findFragmentByTag(RootWarningDialogFragment.TAG));
    }

    @Test
    public void clearHistoryEmptiesTheMonitorsHistory() {
        Screens.startMain();
        MonitorJob job = Screens.service.get().getMonitorManager().getJob(1);
        // Waits until job 1's monitors have recorded something, so that clearing has a visible
        // effect.
        Screens.waitFor(() -> historySize(job) > 0);
        // A long interval keeps the job from recording again before the check.
        prefs.edit().putString("key_overview_update_interval", "60000").commit();
        // Idling lets the new interval reach the job before the checks.
        Screens.idle(500);

        SettingsFragment f = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        f.findPreference("key_clear_graph_history").performClick();
        Screens.idle(200);
        ClearHistoryDialogFragment dialog = (ClearHistoryDialogFragment)
                f.getParentFragmentManager().findFragmentByTag(ClearHistoryDialogFragment.TAG);
        // Opening the dialog alone clears nothing.
        assertTrue(historySize(job) > 0);
        button(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button empties the history of every monitor in the job.
        assertEquals(0, historySize(job));
    }

    @Test
    public void coffeePreferenceReactsToUnavailableBilling() {
        SettingsFragment f = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // No Play Store: setup answers BILLING_UNAVAILABLE and the preference is hidden.
        assertFalse(f.findPreference("key_buy_me_coffee").isVisible());

        // A purchase update with BILLING_UNAVAILABLE shows the network-down toast and leaves the
        // title and the purchased flag as they were.
        f.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build(), null);
        assertEquals(app.getString(R.string.network_connection_is_down), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.pref_buy_me_coffee),
                f.findPreference("key_buy_me_coffee").getTitle().toString());
        // The purchased flag lives under the fragment's TAG with a suffix.
        assertFalse(prefs.getBoolean(SettingsFragment.TAG + "_key_purchased", false));
    }

    @Test
    public void rateAndReportBugsRowsOpenTheirPages() {
        SettingsFragment f = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // Without a store app the listing opens on the web.
        f.findPreference("key_rate_the_app").performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The web listing carries the app's package name as its id.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), rate.getDataString());
        f.findPreference("pref_key_about_report_bugs").performClick();
        Intent bugs = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bugs.getAction());
        assertEquals("https://git.example/sysmonitor/SimpleSystemMonitorApp", bugs.getDataString());
    }

    /**
     * The settings fragment is found by its TAG in the activity's fragment manager.
     */
    private static SettingsFragment fragment(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.TAG);
    }

    /** Types the value into the preference's own dialog and presses OK. */
    private static void enter(SettingsFragment f, EditTextPreference pref, String value) {
        pref.performClick();
        // Idling lets the dialog fragment be added before it is looked up by tag.
        Screens.idle(100);
        DialogFragment dialog = (DialogFragment) f.getParentFragmentManager().findFragmentByTag(DIALOG_TAG);
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText(value);
        button(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void button(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        Screens.idle(100);
    }

    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView))
                .getText().toString();
    }

    private static boolean isLightTheme(SettingsActivity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // The resolved data is nonzero only when the theme marks itself light.
        return value.data != 0;
    }

    private static int historySize(MonitorJob job) {
        int size = 0;
        // Sums the latest values of monitor ids 0 to 11; ids without a monitor in this job add
        // nothing.
        for (int id = 0; id < 12; id++) {
            AbstractMonitor monitor = job.getMonitor(id);
            if (monitor != null) {
                size += monitor.getLatestAsList().size();
            }
        }
        return size;
    }
}
