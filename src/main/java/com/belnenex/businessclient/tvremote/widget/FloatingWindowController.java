/*
 * Keeps at most one button window, as a process-wide singleton: attach creates it hidden in an
 * activity's window, show and hide toggle it, and detach removes it. The layout parameters and the
 * touch listener outlive each attach, so the button's position and behaviour carry over to the
 * next activity.
 */
package com.belnenex.businessclient.tvremote.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.viewsonic.vcastsender.R;

/**
 * The floating button that brings back the hidden toolbar. It floats in the remote screen's
 * window at the bottom right; its y is measured up from the bottom edge.
 */
public final class FloatingWindowController {
	private static final FloatingWindowController instance = new FloatingWindowController();
	private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	private Activity activity;
	private ImageView button;
	private View.OnTouchListener touchListener;

	private FloatingWindowController() {
		// An application window sits on the activity's window, which is why attach adds it through
		// that activity's window manager.
		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		// Not focusable, so keys and the keyboard stay with the activity; not touch modal, so
		// touches outside the button reach the activity below.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// With bottom-right gravity, x and y are offsets from the right and bottom edges.
		layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	public static FloatingWindowController getInstance() {
		return instance;
	}

	/**
	 * Creates the button for this activity, hidden until showFloatingButton.
	 */
	public void attach(Activity activity) {
		// Removing the previous button first keeps a single button even when a new activity
		// attaches without detaching the old one.
		detach();
		this.activity = activity;
		button = new ImageView(activity);
		button.setImageResource(R.drawable.floating_button);
		button.setVisibility(View.GONE);
		button.setOnTouchListener(touchListener);
		activity.getWindowManager().addView(button, layoutParams);
	}

	public void detach() {
		if (button != null) {
			activity.getWindowManager().removeView(button);
			button = null;
			activity = null;
		}
	}

	/**
	 * Returns the live parameters: changing x or y moves the button only once they are applied
	 * again with the window manager's updateViewLayout.
	 */
	public WindowManager.LayoutParams getLayoutParams() {
		return layoutParams;
	}

	public void setOnTouchListener(View.OnTouchListener listener) {
		touchListener = listener;
		if (button != null) {
			button.setOnTouchListener(listener);
		}
	}

	public int getPositionX() {
		return layoutParams.x;
	}

	public int getPositionY() {
		return layoutParams.y;
	}

	public void showFloatingButton() {
		if (button != null) {
			button.setVisibility(View.VISIBLE);
		}
	}

	public void hideFloatingButton() {
		if (button != null) {
			button.setVisibility(View.GONE);
		}
	}
}
