package com.belnenex.util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.belnenex.businessclient.WebServer;

/**
 * Starts and binds the phone's HTTP file server (WebServer) for a screen, and unbinds it again.
 */
public final class WebServerController {
	private WebServerController() {
	}

	public static void startWebServer(Context context, ServiceConnection connection) {
		Intent intent = new Intent(context, WebServer.class);
		context.startService(intent);
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds the screen's connection; with stopServer the server itself stops too.
	 */
	public static void stopWebServer(boolean stopServer, Context context, ServiceConnection connection) {
		try {
			context.unbindService(connection);
		} catch (IllegalArgumentException e) {
			// this connection was not bound
		}
		if (stopServer) {
			context.stopService(new Intent(context, WebServer.class));
		}
	}
}
