/*
 * Keeps string settings in one private preferences file behind a single shared instance.
 */
package com.rk.turbobutton.utills;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class Preferences {
	private static Preferences instance;
	private SharedPreferences sharedPreferences;

	private Preferences(Context context) {
		sharedPreferences = context.getSharedPreferences("turbobutton",
				Context.MODE_PRIVATE);
	}

	public static synchronized Preferences getInstance(Context context) {
		if (null == instance) {
			// The application context lets the static instance live on without holding whichever
			// activity first asked for it.
			instance = new Preferences(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the saved value, or null when nothing is saved.
	 */
	public String getString(String key) {
		return sharedPreferences.getString(key, null);
	}

	public void setString(String key, String value) {
		// apply updates the in-memory values at once and writes to disk later, so a getString
		// right after this already sees the new value.
		sharedPreferences.edit().putString(key, value).apply();
	}

	public void clearAll() {
		sharedPreferences.edit().clear().apply();
	}
}
