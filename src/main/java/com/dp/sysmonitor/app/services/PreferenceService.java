/*
 * Base for services that need the app theme and the default shared preferences. onCreate applies
 * the theme before the superclass call, then registers the service for preference changes, which
 * onDestroy undoes. The change callback is empty, so subclasses override it to react; preferences
 * is null before onCreate.
 */
package com.dp.sysmonitor.app.services;

import android.app.Service;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.util.service.ThemeHelper;

public abstract class PreferenceService extends Service
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected SharedPreferences preferences;

	@Override
	public void onCreate() {
		ThemeHelper.applyTheme(this);

		super.onCreate();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}
}
