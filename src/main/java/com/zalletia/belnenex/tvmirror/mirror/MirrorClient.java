package com.zalletia.belnenex.tvmirror.mirror;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnenex.businessclient.ContextApp;
import com.belnenex.businessclient.tvremote.FrameReassembler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Streams the receiver's screen as the first remote screen does: asks for it with 50-byte
 * getScreenCap datagrams to the receiver's UDP 48689 every 100 ms, puts the answered frames
 * together (FrameReassembler) and hands each picture to the MirrorDecoder. The listener hears
 * when the first picture arrives, and when the stream stops (no picture for STREAM_TIMEOUT_MS).
 */
public class MirrorClient {
	public interface Listener {
		void onMirrorStarted();

		void onMirrorStopped();

		void onMirrorError();
	}

	private static final int SCREEN_PORT = 48689;
	private static final long REQUEST_INTERVAL_MS = 100;
	private static final long STREAM_TIMEOUT_MS = 3000;

	private final Context context;
	private final Listener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile DatagramSocket socket;

	public MirrorClient(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** Starts streaming; does nothing while it already streams. */
	public synchronized void start() {
		if (socket != null) {
			return;
		}
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout((int) REQUEST_INTERVAL_MS);
		} catch (IOException e) {
			mainHandler.post(listener::onMirrorError);
			return;
		}
		final DatagramSocket stream = socket;
		new Thread(() -> run(stream), "mirror-client").start();
	}

	public synchronized void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	private void run(DatagramSocket stream) {
		final boolean[] started = {false};
		final long[] lastPicture = {System.currentTimeMillis()};
		FrameReassembler frames = new FrameReassembler();
		frames.setListener(new FrameReassembler.FrameListener() {
			@Override
			public void onFrame(int sequence, ByteArrayOutputStream data, boolean complete, String ip) {
				if (!complete) {
					return;
				}
				MirrorDecoder.getInstance().decode(data.toByteArray());
				lastPicture[0] = System.currentTimeMillis();
				if (!started[0]) {
					started[0] = true;
					mainHandler.post(listener::onMirrorStarted);
				}
			}
		});
		byte[] request = new byte[50];
		byte[] command = "getScreenCap".getBytes();
		request[3] = 26;
		request[15] = (byte) command.length;
		System.arraycopy(command, 0, request, 20, command.length);
		byte[] buffer = new byte[1450];
		long lastRequest = 0;
		try {
			InetAddress receiver = InetAddress.getByName(((ContextApp) context.getApplicationContext()).getServerIp());
			while (!stream.isClosed()) {
				long now = System.currentTimeMillis();
				if (now - lastRequest >= REQUEST_INTERVAL_MS) {
					stream.send(new DatagramPacket(request, request.length, receiver, SCREEN_PORT));
					lastRequest = now;
				}
				if (now - lastPicture[0] > STREAM_TIMEOUT_MS) {
					stream.close();
					mainHandler.post(listener::onMirrorError);
					return;
				}
				try {
					stream.receive(new DatagramPacket(buffer, buffer.length));
					frames.processPacket(null, buffer);
				} catch (SocketTimeoutException e) {
					// time to ask again
				}
			}
		} catch (IOException e) {
			// stopped
		}
	}
}
