/*
 * Wraps the caller's buffer in a DatagramPacket for receiving. getBytes copies only the received
 * length once and caches it, so later calls return that same array. toString decodes those bytes
 * with the default charset.
 */
package com.belnenex.udp;

import java.net.DatagramPacket;

public class UdpPacket {

	private DatagramPacket packet = null;
	private String label = "";
	private byte[] data = null;
	private long timestamp;
	protected UdpPacket() {

	}

	public UdpPacket(byte[] data, int length) {
		packet = new DatagramPacket(data, length);
	}

	public DatagramPacket getPacket() {
		return packet;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public byte[] getBytes() {
		if (data != null) {
			return data;
		}
		DatagramPacket packet = getPacket();
		int len = packet.getLength();
		data = new byte[len];
		System.arraycopy(packet.getData(), 0, data, 0, len);
		return data;
	}

	@Override
	public String toString() {
		return new String(getBytes());
	}

}
