package com.belnenex.util;

import android.content.Context;

/**
 * Turns a receiver's 6-character PIN into its IPv4 address. The PIN is the base-36 number
 * (digits, then A-Z) of the address's last three bytes; the first byte is this phone's own, as
 * both ends share the local network. A receiver prints the PIN of its own address the same way.
 */
public final class IpAddressDecoder {
	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private IpAddressDecoder() {
	}

	/**
	 * Returns the address, or null when the code holds another character, names no address, or
	 * this phone has no Wi-Fi address.
	 */
	public static String decodeIp(Context context, String code) {
		long value = 0;
		for (char c : code.toCharArray()) {
			int digit = DIGITS.indexOf(c);
			if (digit < 0) {
				return null;
			}
			value = value * 36 + digit;
		}
		String ownIp = NetworkUtils.getWifiIp(context);
		if (value > 0xFFFFFF || ownIp.startsWith("0.")) {
			return null;
		}
		return ownIp.substring(0, ownIp.indexOf('.')) + "." + (value >> 16) + "." + ((value >> 8) & 0xFF)
				+ "." + (value & 0xFF);
	}
}
