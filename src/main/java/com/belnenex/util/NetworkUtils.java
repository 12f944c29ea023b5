/*
 * Reads connectivity and Wi-Fi state from the system services on each call, with nothing cached.
 * The hotspot state and the hotspot name come from hidden WifiManager methods looked up by
 * reflection.
 */
package com.belnenex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's network state as the device search screen shows it.
 */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = connectivity(context).getActiveNetworkInfo();
		// A running hotspot counts as connected even when no active network is reported.
		return (info != null && info.isConnected()) || isApEnabled(context);
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = connectivity(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * Whether this phone runs a Wi-Fi hotspot; the call is hidden, so it goes through reflection.
	 */
	public static boolean isApEnabled(Context context) {
		try {
			// Any exception from the lookup, the call or the cast gives false.
			return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifi(context));
		} catch (Exception e) {
			return false;
		}
	}

	public static String getWifiIp(Context context) {
		int ip = wifi(context).getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public static String getWifiSsid(Context context) {
		WifiInfo info = wifi(context).getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		// The system wraps a readable SSID in double quotes, and these are removed. No connection
		// info or no SSID gives "".
		return ssid == null ? "" : ssid.replace("\"", "");
	}

	public static String getApSsid(Context context) {
		try {
			WifiConfiguration config = (WifiConfiguration) WifiManager.class
					.getMethod("getWifiApConfiguration").invoke(wifi(context));
			return config == null || config.SSID == null ? "" : config.SSID;
		} catch (Exception e) {
			return "";
		}
	}

	private static ConnectivityManager connectivity(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static WifiManager wifi(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
