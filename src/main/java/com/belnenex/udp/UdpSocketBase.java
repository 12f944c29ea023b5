package com.belnenex.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * A UDP socket bound to a local port, read one datagram at a time.
 */
public class UdpSocketBase {
	private static final int MAX_PACKET = 1500;
	private DatagramSocket socket;

	public UdpSocketBase(int udpPort) {
		try {
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(udpPort));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	/**
	 * Blocks for the next datagram; null once the socket is closed or fails.
	 */
	public UdpPacket receivePacket() {
		UdpPacket packet = new UdpPacket(new byte[MAX_PACKET], MAX_PACKET);
		try {
			socket.receive(packet.getPacket());
		} catch (IOException e) {
			return null;
		}
		return packet;
	}

	public void close() {
		socket.close();
	}
}
