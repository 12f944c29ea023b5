package com.belnenex.mirror;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service that reverse control needs; the user enables it in the system's
 * accessibility settings, and getInstance tells whether it runs.
 */
public class MirrorAccessibilityService extends AccessibilityService {
	private static MirrorAccessibilityService instance;

	public static MirrorAccessibilityService getInstance() {
		return instance;
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		instance = this;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		instance = null;
		return super.onUnbind(intent);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}

	@Override
	public void onInterrupt() {
	}
}
