package com.belnenex.businessclient.tvremote;

import android.view.MotionEvent;
import android.view.View;

public final class RemoteTouchListener implements View.OnTouchListener {
	interface PressListener {
		void onPress();
		void onRelease();
	}
	interface MotionListener {
		void onMotion(MotionEvent e);
	}
	private MotionListener motionListener;
	/**
	 * Registers itself as the touch listener of sensorView when that view is non-null.
	 */
	RemoteTouchListener(View sensorView, TvRemoteClient client) {
		this.client = client;
		if (sensorView != null) {
			sensorView.setOnTouchListener(this);
		}
	}
	void setMotionListener(MotionListener l) {
		motionListener = l;
	}
	private PressListener pressListener;
	private TvRemoteClient client;
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if (pressListener != null) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressListener.onPress();
				break;
			case MotionEvent.ACTION_UP:
				pressListener.onRelease();
				break;
			}
		}
		if (motionListener != null) {
			motionListener.onMotion(e);
		}
		// Events reach the client only when the activity is not in touch mode. Every event is
		// consumed either way.
		boolean touchMode = RemoteMainActivity.getInstance().isTouchMode();
		if (!touchMode) {
			client.sendTouchEvent(e, v.getWidth(), v.getHeight());
		}
		return true;
	}

	
}
