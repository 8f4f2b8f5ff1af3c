/*
 * Reads the appearance preferences to pick the activity theme. Value 0 follows the clock, 1 is
 * light and 2 is dark, and a separate flag swaps dark for black. applyTheme first rewrites an
 * unknown stored value to 0, so its switch always matches one case.
 */
package com.dp.sysmonitor.app.util.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.R;

import lib.common.helper.HelperBase;

import java.util.Calendar;

public class ThemeHelper extends HelperBase {
    private static void resetInvalidTheme(SharedPreferences preferences) {
        String value = preferences.getString("key_ssm_appearance_theme", "0");
        switch(value) {
            case "0":
            case "1":
            case "2":
                break;
            default:
                preferences.edit().putString("key_ssm_appearance_theme", "0").apply();
        }

    }

    public static boolean isDarkThemeEnabled(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("key_ssm_appearance_theme", "0");
        // Does not reset invalid values; any stored value other than 0 or 2 reads as not dark.
        return value.equals("2") || (value.equals("0") && isNightTime());
    }

    public static boolean isNightTime() {
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Night runs from 18:00 to 6:59. Hours 18 and 6 count as night, while hours 7 and 17 count
        // as day.
        return currentHour < 7 || currentHour >= 18;
    }

    public static void applyTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        resetInvalidTheme(prefs);
        String theme = prefs.getString("key_ssm_appearance_theme", "0");
        // The black flag matters only where a dark theme would be chosen.
        boolean useBlackTheme = prefs.getBoolean("key_ssm_appearance_use_black_theme", false);
        switch(theme) {
            case "0":
                if (isNightTime()) {
                    if (useBlackTheme) {
                        context.setTheme(R.style.BlackTheme);
                    } else {
                        context.setTheme(R.style.DarkTheme);
                    }
                } else {
                    context.setTheme(R.style.LightTheme);
                }
                break;
            case "1":
                context.setTheme(R.style.LightTheme);
                break;
            case "2":
                if (useBlackTheme) {
                    context.setTheme(R.style.BlackTheme);
                } else {
                    context.setTheme(R.style.DarkTheme);
                }
        }

    }

    /**
     * From API 26 on, the CPU usage can be read only on rooted devices.
     */
    public static boolean isCpuUsageUnreadable() {
        return (Build.VERSION.SDK_INT >= 26) && !AndroidUtils.isRooted();
    }
}
