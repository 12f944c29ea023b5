package com.belnenex.util;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window settings shared by the screens.
 */
public final class WindowHelper {
	private WindowHelper() {
	}

	/** Hides the status bar and keeps the screen on. */
	public static void setFullscreen(Window window) {
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
