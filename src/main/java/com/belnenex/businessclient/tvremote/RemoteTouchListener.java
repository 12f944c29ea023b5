/*
 * Forwards touches from a sensor view to TvRemoteClient, after first passing every event to the
 * optional motion listener.
 */
package com.belnenex.businessclient.tvremote;

import android.view.MotionEvent;
import android.view.View;

public final class RemoteTouchListener implements View.OnTouchListener {
	interface PressListener {
		void onPress();
		void onRelease();
	}
	public interface MotionListener {
		void onMotion(MotionEvent e);
	}
	private MotionListener motionListener;
	/**
	 * Registers itself as the view's touch listener; with a null view nothing is registered.
	 */
	public RemoteTouchListener(View sensorView, TvRemoteClient client) {
		this.client = client;
		if (sensorView != null) {
			sensorView.setOnTouchListener(this);
		}
	}
	public void setMotionListener(MotionListener l) {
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
		// Events reach the client only when the remote screen is not in paint mode. Every event
		// is consumed either way.
		RemoteMainActivity screen = RemoteMainActivity.getInstance();
		// RemoteMainActivity's touch mode decides when that screen exists; otherwise
		// RemoteMainActivityV2's paint mode does, and with neither screen present events are sent.
		boolean touchMode = screen != null ? screen.isTouchMode()
				: RemoteMainActivityV2.getInstance() != null && RemoteMainActivityV2.getInstance().isPaintMode();
		if (!touchMode) {
			// Coordinates are scaled from the view's size to the remote size inside
			// sendTouchEvent.
			client.sendTouchEvent(e, v.getWidth(), v.getHeight());
		}
		return true;
	}

	
}
