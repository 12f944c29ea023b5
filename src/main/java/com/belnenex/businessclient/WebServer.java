/*
 * Runs an HttpServer as an Android service. onCreate starts the server on several storage roots if
 * it is not already running and records its port in ContextApp, and onDestroy stops it. Bound
 * clients control the server through an HttpServerInterface stub.
 */
package com.belnenex.businessclient;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.belnenex.businessclient.http.HttpServer;

import java.io.File;

public class WebServer extends Service
{
	
	private final HttpServer server = new HttpServer(this);
	private ContextApp app;
	
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return binder;
	}

	@Override
	public void onCreate() 
	{		
		super.onCreate();

        app = (ContextApp) getApplication();

		if (!server.isRunning())
		{
			server.start(new File("/"), Environment.getExternalStorageDirectory(), new File("/storage"), new File("/mnt"));
		}
        app.setPort(server.getPort());
	}
	
	@Override
	public void onDestroy() {
		if (server.isRunning())
		{
			server.stop();
		}
		
		super.onDestroy();
	}

	/**
	 * The same stub object is returned to every client from onBind.
	 */
	private HttpServerInterface.Stub binder = new HttpServerInterface.Stub()
	{
		@Override
		public void stop() 
		{
			if (server.isRunning())
			{
				server.stop();
			}		
		}
		
		@Override
		public void start(String root) 
		{
			// A start while running is ignored, so the docroot changes only after a stop.
			if (server.isRunning())
			{
				return;
			}
			File docroot = new File(root);
			server.start(docroot);
		}
		
		@Override
		public boolean isRunning() 
		{			
			return server.isRunning();
		}
		
		@Override
		public int getPort() 
		{
			if (server.isRunning())
			{
				return server.getPort();
			}
			// 0 tells the client that no server is running.
			return 0;
		}
	};
}
