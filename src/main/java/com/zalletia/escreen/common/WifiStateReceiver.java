/*
 * Watches two Wi-Fi broadcasts and calls exit on the capture it was given; other actions are
 * ignored. Each matching broadcast calls exit again, so exit may run more than once for a single
 * loss of Wi-Fi.
 */
package com.zalletia.escreen.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Ends the capture when Wi-Fi is switched off or its connection drops.
 */
public class WifiStateReceiver extends BroadcastReceiver {
	private final CaptureControl control;

	public WifiStateReceiver(CaptureControl control) {
		this.control = control;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// Only the final disabled state counts. WIFI_STATE_DISABLING, and a missing extra read
			// as UNKNOWN, leave the capture running.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if (state == WifiManager.WIFI_STATE_DISABLED) {
				control.exit();
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info != null && info.getState() == NetworkInfo.State.DISCONNECTED) {
				control.exit();
			}
		}
	}
}
