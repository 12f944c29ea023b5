package com.zalletia.escreen.client;

import com.belnenex.businessclient.ContextApp;
import com.zalletia.escreen.common.CommandListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A capture session's own connection to the receiver's control port: carries "ScreenCap
 * start/finish", and every reply from the receiver asks the capture for a frame.
 */
public class ScreenCapClient {
	private final CommandListener listener;
	private final ContextApp app;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private Socket socket;

	public ScreenCapClient(CommandListener listener, ContextApp app) {
		this.listener = listener;
		this.app = app;
	}

	/**
	 * Sends off the calling thread, in order; connects on the first send. Nothing is sent once
	 * closed.
	 */
	public synchronized void send(final byte[] data) {
		if (sender.isShutdown()) {
			return;
		}
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (socket == null) {
						socket = new Socket(app.getServerIp(), app.getServerPort());
						startReading(socket);
					}
					socket.getOutputStream().write(data);
					socket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void startReading(final Socket socket) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[256];
				try {
					InputStream in = socket.getInputStream();
					while (in.read(buffer) > 0) {
						listener.requestFrame(1);
					}
				} catch (IOException e) {
					// closed
				}
			}
		}).start();
	}

	/**
	 * Closes the connection once the queued messages are sent; closing again does nothing.
	 */
	public synchronized void close() {
		if (sender.isShutdown()) {
			return;
		}
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		sender.shutdown();
	}
}
