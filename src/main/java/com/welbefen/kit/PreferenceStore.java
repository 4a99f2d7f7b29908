package com.welbefen.kit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The health preference file (HealthPrefKeys.spName). It is opened with MODE_MULTI_PROCESS,
 * because the step service runs in its own process: a store made in one process reads what the
 * other one has written.
 */
public class PreferenceStore {
	private SharedPreferences preferences;

	public PreferenceStore(Context context) {
		preferences = context.getSharedPreferences(HealthPrefKeys.spName,
				Context.MODE_MULTI_PROCESS);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
