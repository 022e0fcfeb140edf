package com.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the preferences that the subclass names.
 */
public abstract class BaseConfiguration {
	private SharedPreferences preferences;

	public BaseConfiguration(Context context) {
		// This calls the subclass method from the base constructor, before the subclass's own
		// fields are set, so it must not rely on them.
		preferences = getSharedPreferences(context);
	}

	protected abstract SharedPreferences getSharedPreferences(Context context);

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	/** commit true writes at once; false writes in the background. */
	public void putString(String key, String value, boolean commit) {
		SharedPreferences.Editor editor = preferences.edit().putString(key, value);
		if (commit) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
