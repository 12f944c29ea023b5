/*
 * Joins a Wi-Fi network described by a list of BSSID, password and SSID, then waits for the
 * outcome through broadcasts. connect builds a WifiConfiguration for an open, WEP or passphrase
 * network, adds and enables it, registers receiver and sets connecting. Once Wi-Fi is connected to
 * the requested BSSID, receiver shows a toast, unregisters itself and calls ConnectCallback. On a
 * supplicant error it shows a toast, removes the network and unregisters. The progress dialog is
 * shown during the attempt and hidden when either outcome is handled.
 */
package com.belnenex.businessclient;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.viewsonic.vcastsender.R;

import java.util.ArrayList;

public class WifiConnector {
	private String password = "";
	WifiConfiguration config;
	private String failedMessage;
	private String connectedMessage;
	private WifiManager wifiManager;
	private Context context;
	private IntentFilter filter;
	private ProgressDialog progressDialog;
	/**
	 * True from registering the receiver until a success or error is handled; broadcasts outside
	 * that window are ignored.
	 */
	private boolean connecting;
	private int networkId;
	private ConnectCallback callback;
	
	public WifiConnector(Context context, ProgressDialog progressDialog)
	{
		this.context = context;
		this.progressDialog = progressDialog;
		this.connectedMessage = this.context.getResources().getString(R.string.wificonnected);
		this.failedMessage = this.context.getResources().getString(R.string.wifidisconnected3);
		connecting = false;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}
	
	private static boolean isHexKey(String key)
	{
		int len = key.length();
		// 10, 26 or 58 hex digits encode WEP keys of 40, 104 or 232 bits, which are stored
		// unquoted.
		return (((len == 10) || (len == 26) || (len == 58)) && (isHexString(key)));
	}
	
	private static boolean isHexString(String str)
	{
		// Scans from the last character down. An empty string returns true, but isHexKey never
		// passes one because of its length test.
		int i = str.length() - 1;
		do
		{
			if (i < 0)
				return true;
			char c = str.charAt(i--);
			if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F')) || ((c >= 'a') && (c <= 'f')))
				continue;
			return false;
		}while (true);
	}
	
	void showProgress()
	{
		if ((this.progressDialog == null) || (this.progressDialog.isShowing()))
			return;
		try
		{
			this.progressDialog.show();
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void addAndEnable(WifiConfiguration config)
	{
		if (config != null)
		{
			// networkId -1 means WifiManager does not know the configuration yet; addNetwork then
			// assigns an id.
			if (config.networkId == -1)
				config.networkId = this.wifiManager.addNetwork(config);
			networkId = config.networkId;
			// Passing true disables other networks, so the device tries only this one.
			this.wifiManager.enableNetwork(config.networkId, true);
		}
	}
	
	public void setCallback(ConnectCallback callback)
	{
		this.callback = callback;
	}
	
	public void connect(ArrayList<String> wifiinfo, boolean isMiracastAvailable, boolean isWPA)
	{
		// wifiinfo must hold at least three entries, in this order: BSSID, password, SSID.
		String bssid = wifiinfo.get(0);
		password = wifiinfo.get(1);
		String ssid = wifiinfo.get(2);		
		if (isMiracastAvailable)
		{
			config = new WifiConfiguration();
			// The SSID is wrapped in double quotes, the form WifiConfiguration takes for a
			// plain-text name.
			config.SSID = ("\"" + ssid + "\"");
			config.BSSID = bssid;
			config.status = WifiConfiguration.Status.ENABLED;
			config.priority = 1;
			
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			showProgress();
			
			networkId = config.networkId = this.wifiManager.addNetwork(config);
			this.wifiManager.enableNetwork(networkId, true);
			context.registerReceiver(receiver, filter);
			connecting = true;
		}
		else
		{						
			config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			config.BSSID = bssid;
			// With isWPA set, the password becomes WEP key 0 with open or shared authentication. A
			// hex key is stored bare, and any other text is stored in quotes as an ASCII key.
			if (isWPA)
			{
				if (isHexKey(password))
				{
					Log.d("xxx", "HEX = True!");
					config.wepKeys[0] = password;
				}
				else
				{
					Log.d("xxx", "HEX = False!");
					config.wepKeys[0] = ("\"" + password + "\"");
				}
				config.wepTxKeyIndex = 0;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				config.priority = 1;
			}
			else if ((password != null) && (password.length() >= 8))
			{
				config.preSharedKey = ("\"" + password + "\"");
			}
			else
			{
				Toast.makeText(this.context, this.context.getResources().getString(R.string.wifidisconnected3), Toast.LENGTH_SHORT).show();
				return;
			}
			
			addAndEnable(config);
			context.registerReceiver(receiver, filter);
			connecting = true;
			showProgress();
		}
	}
	
	
	void hideProgress()
	{
		if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
			this.progressDialog.dismiss();
		// The reference is dropped, so later showProgress calls on this instance do nothing.
		this.progressDialog = null;
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
			{
				intent.getStringExtra("reason");
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Network type 1 is ConnectivityManager.TYPE_WIFI, so this is the Wi-Fi network
				// state.
				NetworkInfo.State nwState = connMgr.getNetworkInfo(1).getState();
				WifiInfo info = WifiConnector.this.wifiManager.getConnectionInfo();
				if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
				{
					// When the supplicant connection changes while Wi-Fi is not connected, the
					// same configuration is enabled again.
					if (NetworkInfo.State.CONNECTED != nwState)
					{
						WifiConnector.this.addAndEnable(WifiConnector.this.config);
					}
				}
				if ((NetworkInfo.State.CONNECTED != nwState) || (!connecting))
					return;
				// The BSSID match ties success to the requested access point rather than any
				// network the device joins.
				if ((info.getBSSID() == null) || (!info.getBSSID().equals(WifiConnector.this.config.BSSID)))
					return;
				if (info.getSSID() != null)
				{
					Toast.makeText(WifiConnector.this.context, WifiConnector.this.connectedMessage + info.getSSID(), Toast.LENGTH_SHORT).show();
				}
				WifiConnector.this.context.unregisterReceiver(WifiConnector.this.receiver);
				connecting = false;
				if(callback != null) {
					callback.onConnected();
				}
			}
			else
			{
				// Only state changes that carry the supplicant error extra during an attempt count
				// as a failure.
				if (!intent.hasExtra("supplicantError") || !WifiConnector.this.connecting)
					return;
				Toast.makeText(WifiConnector.this.context, WifiConnector.this.failedMessage, Toast.LENGTH_SHORT).show();
				WifiConnector.this.wifiManager.removeNetwork(WifiConnector.this.networkId);
				WifiConnector.this.context.unregisterReceiver(WifiConnector.this.receiver);
				WifiConnector.this.connecting = false;
			}
			// Reached only after a success or an error was handled; every other path returns
			// above.
			hideProgress();		
		}
	};
	
	public interface ConnectCallback
	{
		public boolean onConnected();
	}
}
