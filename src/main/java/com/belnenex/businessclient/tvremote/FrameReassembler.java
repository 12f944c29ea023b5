/*
 * Rebuilds frames from chunked packets that carry a 44-byte big-endian header followed by payload.
 * processPacket appends payloads to one static stream, shared by every instance, and hands it to
 * the listener when a final chunk arrives or when the next frame's chunk 0 shows up. The listener
 * must use the bytes before returning, since the stream is reset right after.
 */
package com.belnenex.businessclient.tvremote;

import java.io.ByteArrayOutputStream;

public class FrameReassembler {
	/**
	 * Big-endian: bytes 00 00 01 2C give 300.
	 */
	public static  int readInt(byte[] buffer, int offset) {
		return (buffer[offset+3] & 0xff) |
				((buffer[offset+2] << 8) & 0xff00) |
				((buffer[offset+1] << 24) >>> 8) |
				(buffer[offset] << 24);
	}

	private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream(500 * 1024);
	private int sequence;
	private int totalLength;
	private int lastChunkIndex;
	private boolean frameReady = true;
	/**
	 * Big-endian; the shift clears the low byte first, so the XOR acts as an OR.
	 */
	public static long readLong(byte[] buffer, int offset) {
		long ans = 0;
		for (int i = offset; i < offset + 8; i++) {
			ans<<=8;
			long tmp = buffer[i] & 0xFF;
			ans = ans^tmp;
		}
		return ans;
	}
	private FrameListener listener;

	public void setListener(FrameListener listener) {
		this.listener = listener;
	}

	public void processPacket(String ip, byte[] packet) {
		if (packet == null || packet.length < 44) {
			return;
		}
		int version1 = readInt(packet, 0);
		readInt(packet, 4);
		readLong(packet, 8);
		int total = readInt(packet, 16);
		int index = readInt(packet, 20);
		int lastIndex = readInt(packet, 24);
		readLong(packet, 28);
		int datalen = readInt(packet, 36);
		int seqnum = readInt(packet, 40);
		if (version1 != 1) {
			return;
		}
		if (datalen < 0 || datalen > packet.length - 44) {
			return;
		}
		// Chunks 0, 1, 2 are delivered here on chunk 2; a frame of only chunks 0 and 1 never
		// matches, as lastChunkIndex is still 0 on chunk 1, so it waits for the next chunk 0.
		if (lastChunkIndex > 0 && lastChunkIndex < lastIndex && lastIndex == index) {
			// final chunk of the current frame
			lastChunkIndex = 0;
			buffer.write(packet, 44, datalen);
			boolean first = frameReady && total == buffer.size();
			if (listener != null) {
				listener.onFrame(this.sequence, buffer, first, ip);
			}
			frameReady = true;
			buffer.reset();
		} else if (index == 0 && lastChunkIndex == 0 && buffer.size() == 0) {
			buffer.write(packet, 44, datalen);
		} else if (index > 0 && index == lastChunkIndex + 1) {
			lastChunkIndex = index;
			buffer.write(packet, 44, datalen);
		} else if (index == 0) {
			// a new frame started: deliver what was collected of the previous one, which may have
			// been a single chunk
			lastChunkIndex = index;
			final int error = totalLength - buffer.size();
			// "first" here needs the collected bytes to equal the previous total.
			boolean first = frameReady && error == 0;
			if (listener != null) {
				listener.onFrame(this.sequence, buffer, first, ip);
			}
			frameReady = true;
			buffer.reset();
			buffer.write(packet, 44, datalen);
		} else {
			// An out-of-order chunk's payload is dropped and the frame flagged, so its later
			// delivery reports first as false.
			lastChunkIndex = index;
			frameReady = false;
		}
		// Saved after every valid packet, so the index 0 branch compares against the previous
		// packet's total.
		this.sequence = seqnum;
		this.totalLength = total;
	}

	public interface FrameListener {
		void onFrame(int sequence, ByteArrayOutputStream baos, boolean first, String ip);
	}
}
