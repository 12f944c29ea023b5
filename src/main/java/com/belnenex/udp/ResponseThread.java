/*
 * Receives UDP packets on its own thread and passes each one to a listener. startResponseThread
 * names the thread after tag and the socket's local address. run loops only while the thread field
 * still points to the running thread, and it stops when receivePacket returns null. The listener
 * is read into a local on each pass, so it can be replaced between packets.
 */
package com.belnenex.udp;

import android.util.Log;

import java.net.DatagramSocket;

/**
 * UDP接收线程
 */
public class ResponseThread extends UdpSocketBase implements Runnable {

	public interface PacketListener {
		public void onPacket(final UdpPacket pkt);
	}

	private Thread thread = null;
	private PacketListener listener;
	private String tag;

	public ResponseThread(int udpPort, String tag) {
		super(udpPort);
		this.tag = tag;
	}

	public void startResponseThread() {
		
		Log.d(tag, "responseThread start");

		StringBuffer sb = new StringBuffer(tag);
		sb.append("/");
		DatagramSocket sk = getSocket();
		if (sk.getLocalAddress() != null) {
			sb.append(sk.getLocalAddress());
			sb.append(':');
			sb.append(sk.getLocalPort());
		}

		Log.d(tag, "thread name:" + sb.toString());
		thread = new Thread(this, sb.toString());
		thread.start();
	}

	public void setListener(PacketListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		
		android.os.Process.setThreadPriority(-4);
		
		Thread thisThread = Thread.currentThread();
		while (thread == thisThread) {
			Thread.yield();
			UdpPacket response = receivePacket();
			if (response == null) {
				break;
			}

			PacketListener listener = this.listener;
			if (listener != null) {
				listener.onPacket(response);
			}
		}
	}

}
