/*
 * Keeps the app's server connection alive while the service runs. onStart stores the application,
 * starts a thread that fetches server features over the shared socket, and schedules beatHandler.
 * Every 3 seconds the handler writes a HeartBeat message on that socket and reschedules itself
 * until stopped is set. When a write fails with a SocketException, it closes the socket and tries
 * to reconnect and re-authenticate on a new thread. Repeated failures open FindDeviceActivity and
 * stop the service.
 */
package com.belnenex.businessclient;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class HeartBeatServer extends Service {

	private ContextApp app;
	private boolean stopped = true;
	/**
	 * Counts failed reconnects; it is reset by any successful heartbeat or reconnect.
	 */
	private int missedBeats = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A beat already queued still runs once, but because stopped is set it schedules no
		// further beat.
		this.stopped = true;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		app = (ContextApp) getApplication();
		stopped = false;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ServerHandshake.fetchFeatures(app, app.getSocket());				
			}
		}).start();
		
		beatHandler.sendEmptyMessageDelayed(0, 3000);
	}

	private void sendAuth(int port, String authID) {
		Socket s = app.getSocket();
		if (s != null) {
			try {
				// The auth message carries the external storage root, the port and the auth ID on
				// one line, ended by a blank line.
				String outString = 
						"auth\r\n" + 
						Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port + " " + authID + 
						"\r\n\r\n";
				
				s.getOutputStream().write(outString.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendHeartBeat(Socket s) throws IOException {
		s.getOutputStream().write(("HeartBeat\r\n" + "live\r\n\r\n").getBytes());
		s.getOutputStream().flush();
		
		missedBeats = 0;
	}

	private Handler beatHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (app!=null) {
				
				Socket s = app.getSocket();
				if (s!=null) {
					try {
						sendHeartBeat(s);
					} catch (Exception e) {
						e.printStackTrace();
						
						//Socket异常时关闭连接并尝试重连,多次失败后转入设备查找界面
						if (e instanceof SocketException && !stopped) {
							// The closed socket stays stored in the app, so while reconnects fail
							// each later beat fails too and starts another reconnect attempt 3
							// seconds apart.
							if ( app.getSocket() != null){
								try {
									app.getSocket().getInputStream().close();
									app.getSocket().getOutputStream().close();
									app.getSocket().close();

								} catch(Exception en){
									en.printStackTrace();
								}
							}
							
							new Thread(new Runnable(){

								@Override
								public void run() {
									Socket sock = new Socket();
									try {
										// Uses a 3 second connect timeout; after connecting, reads
										// on the new socket block for at most 2 seconds.
										sock.connect(new InetSocketAddress(InetAddress.getByName(app.getServerIp()), app.getServerPort()), 3000);
										sock.setSoTimeout(2000);
										app.setSocket(sock);
										sendAuth(app.getPort(), "Onelong");
										Log.i("com.belnenex.businessclient","reconnected");
										missedBeats = 0;
									} catch (Exception e) {
										e.printStackTrace();
										missedBeats++;
										// The third failed attempt without a success in between
										// leads to the device search screen. NEW_TASK is set
										// because the activity is started from a service.
										if (missedBeats > 2) {
											Intent i = new Intent(HeartBeatServer.this, FindDeviceActivity.class);
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											i.putExtra("isReconnect", false);
											startActivity(i);
											
											stopped = true;
											HeartBeatServer.this.stopSelf();
											beatHandler.removeMessages(0);
										}
									}									
								}
								
							}).start();
						}
					}
				} 
			}
			if (!stopped) {
				beatHandler.sendEmptyMessageDelayed(0, 3000);
			}
		};
	};
}
