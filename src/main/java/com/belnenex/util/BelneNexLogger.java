/*
 * Formats log lines for every level under the single tag BelneNex. Each parameter is added with
 * StringBuilder.append, so a null prints as "null", and neighbours are separated by one space.
 */
package com.belnenex.util;

import android.util.Log;

/**
 * The app's one logger: each call joins its parameters with spaces into one logcat line.
 */
public final class BelneNexLogger {
	private static final String TAG = "BelneNex";

	private BelneNexLogger() {
	}

	public static void verbose(Object... params) {
		Log.v(TAG, join(params));
	}

	public static void debug(Object... params) {
		Log.d(TAG, join(params));
	}

	public static void info(Object... params) {
		Log.i(TAG, join(params));
	}

	public static void error(Object... params) {
		Log.e(TAG, join(params));
	}

	/**
	 * trace writes at the verbose level, the same level as verbose.
	 */
	public static void trace(Object... params) {
		Log.v(TAG, join(params));
	}

	/**
	 * For ("sent", 3, null) the line is "sent 3 null"; with no parameters it is empty.
	 */
	private static String join(Object... params) {
		StringBuilder sb = new StringBuilder();
		for (Object param : params) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(param);
		}
		return sb.toString();
	}
}
