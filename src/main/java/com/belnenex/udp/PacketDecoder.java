package com.belnenex.udp;

/**
 * Base of the decoded UDP packets: decode gets the datagram's bytes once, at construction.
 */
public abstract class PacketDecoder {
	protected PacketDecoder(UdpPacket packet) {
		decode(packet.getBytes());
	}

	protected abstract void decode(byte[] data);

	/**
	 * The bytes from start to end, both included.
	 */
	protected static byte[] subBytes(byte[] data, int start, int end) {
		byte[] part = new byte[end - start + 1];
		System.arraycopy(data, start, part, 0, part.length);
		return part;
	}
}
