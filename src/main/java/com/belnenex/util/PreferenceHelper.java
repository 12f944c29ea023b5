/*
 * Each call opens the "<package name>_preferences" file, the same file that PreferenceManager's
 * default preferences use. Writes go through apply, which updates the values in memory at once and
 * saves them to disk in the background, so a get right after a put sees the new value.
 */
package com.belnenex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in the default shared preferences.
 */
public final class PreferenceHelper {
	private PreferenceHelper() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	public static void putString(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return preferences(context).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		preferences(context).edit().putBoolean(key, value).apply();
	}
}
