package com.belnenex.businessclient.tvremote;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The receiver's app list, the reply to GETAPPINFOSEVNET. All integers are big-endian:
 * <pre>
 * int total length of the reply (header included), int item count,
 * then per item: int length + event bytes, int length + label bytes (UTF-8), int length + icon bytes
 * </pre>
 * The last good reply and the host it came from are saved, so the next screen can show the list
 * without asking again.
 */
public class TvRemoteSession {
	public static class ToolItem {
		public String event;
		public String label;
		public byte[] iconData;
	}

	private final File cacheDir = new File(Environment.getExternalStorageDirectory(), ".esharecache");
	private final File savedPacket = new File(cacheDir, "AppsInfoData");
	private final File savedHost = new File(cacheDir, "AppsInfoIp");

	public final ArrayList<ToolItem> toolItems = new ArrayList<ToolItem>();

	/**
	 * The reply length its header announces; more than any count while the header is incomplete.
	 */
	public static int expectedLength(byte[] data, int offset) {
		if (data.length < offset + 4) {
			return Integer.MAX_VALUE;
		}
		return readInt(data, offset);
	}

	/**
	 * True when the reply is as long as its header says and its items fit in it.
	 */
	public boolean isValidPacket(byte[] data) {
		if (data == null || data.length < 8 || readInt(data, 0) != data.length) {
			return false;
		}
		int pos = 8;
		for (int i = readInt(data, 4); i > 0; i--) {
			for (int field = 0; field < 3; field++) {
				if (pos + 4 > data.length) {
					return false;
				}
				int length = readInt(data, pos);
				if (length < 0 || pos + 4 + length > data.length) {
					return false;
				}
				pos += 4 + length;
			}
		}
		return true;
	}

	/**
	 * Reads the items of a valid reply into toolItems.
	 */
	public void parseHeader(byte[] data) {
		toolItems.clear();
		int pos = 8;
		for (int i = readInt(data, 4); i > 0; i--) {
			ToolItem item = new ToolItem();
			byte[][] fields = new byte[3][];
			for (int field = 0; field < 3; field++) {
				int length = readInt(data, pos);
				fields[field] = new byte[length];
				System.arraycopy(data, pos + 4, fields[field], 0, length);
				pos += 4 + length;
			}
			item.event = new String(fields[0]);
			item.label = new String(fields[1], java.nio.charset.StandardCharsets.UTF_8);
			item.iconData = fields[2];
			toolItems.add(item);
		}
	}

	/**
	 * Saves the reply whose items were read, for getSavedPacket.
	 */
	public void parseBody(byte[] data) {
		write(savedPacket, data);
	}

	public void setHost(byte[] host) {
		write(savedHost, host);
	}

	public byte[] getSavedHost() {
		return read(savedHost);
	}

	public byte[] getSavedPacket() {
		return read(savedPacket);
	}

	private static int readInt(byte[] data, int pos) {
		return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8)
				| (data[pos + 3] & 0xFF);
	}

	private static void write(File file, byte[] data) {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] read(File file) {
		if (!file.isFile()) {
			return null;
		}
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
			return data;
		} catch (IOException e) {
			return null;
		}
	}
}
