/*
 * Wraps one multi-process SharedPreferences file and reuses a single editor for every write. Each
 * putString commits synchronously before it returns.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonPreferences {
	public SharedPreferences preferences;
	public SharedPreferences.Editor editor;

	public CommonPreferences(Context context) {
		preferences = context.getSharedPreferences(
				"MX_SHARE_PREFERENCE_COMMON", Context.MODE_MULTI_PROCESS);
		editor = preferences.edit();
	}

	public void putString(String key, String value) {
		editor.putString(key, value).commit();
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}
	
	  public String getString(String key) {
	    // Returns the literal text NO_UNIQUE_IDENTIFIER when the key is absent, so callers test
	    // for that text, not for null.
	    return preferences.getString(key, "NO_UNIQUE_IDENTIFIER");
	  }
}
