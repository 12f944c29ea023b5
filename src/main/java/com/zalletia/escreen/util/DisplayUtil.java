package com.zalletia.escreen.util;

import android.content.Context;

/**
 * Converts a size in dp to pixels on this screen.
 */
public final class DisplayUtil {
	private DisplayUtil() {
	}

	public static int convertDimension(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
