package com.zalletia.escreen.common;

/**
 * Splits one JPEG frame into 1450-byte datagrams, each a 44-byte big-endian header and a slice of
 * the frame: version 1 at 0, type at 4, timestamp at 8, frame length at 16, chunk index at 20,
 * last chunk index at 24, rotation at 28, slice length at 36, sequence at 40 (the header that
 * FrameReassembler reads). The listener sends each datagram.
 */
public class FrameSender {
	public static final int PACKET_SIZE = 1450;
	public static final int HEADER_SIZE = 44;

	public interface FrameListener {
		void onPacket(byte[] buf);
	}

	private FrameListener listener;

	public void setFrameListener(FrameListener listener) {
		this.listener = listener;
	}

	/**
	 * buffer must hold at least PACKET_SIZE bytes; it is reused for every datagram.
	 */
	public void sendFrame(int type, long timestamp, long sequence, int rotation, byte[] buffer, byte[] frame) {
		int sliceSize = PACKET_SIZE - HEADER_SIZE;
		int lastIndex = (frame.length - 1) / sliceSize;
		for (int index = 0; index <= lastIndex; index++) {
			int offset = index * sliceSize;
			int length = Math.min(sliceSize, frame.length - offset);
			writeInt(buffer, 0, 1);
			writeInt(buffer, 4, type);
			writeLong(buffer, 8, timestamp);
			writeInt(buffer, 16, frame.length);
			writeInt(buffer, 20, index);
			writeInt(buffer, 24, lastIndex);
			writeLong(buffer, 28, rotation);
			writeInt(buffer, 36, length);
			writeInt(buffer, 40, (int) sequence);
			System.arraycopy(frame, offset, buffer, HEADER_SIZE, length);
			if (listener != null) {
				listener.onPacket(buffer);
			}
		}
	}

	private static void writeInt(byte[] buf, int pos, int value) {
		buf[pos] = (byte) (value >> 24);
		buf[pos + 1] = (byte) (value >> 16);
		buf[pos + 2] = (byte) (value >> 8);
		buf[pos + 3] = (byte) value;
	}

	private static void writeLong(byte[] buf, int pos, long value) {
		writeInt(buf, pos, (int) (value >> 32));
		writeInt(buf, pos + 4, (int) value);
	}
}
