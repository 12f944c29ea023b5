/*
 * Reads big-endian numbers from byte arrays: a float from the first four bytes, or an int from an
 * inclusive range.
 */
package com.belnenex.udp;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class ByteUtil {
	public static float readFloat(byte[] b){
		FloatBuffer buf=ByteBuffer.wrap(b).asFloatBuffer();  
		return buf.get();
	}

	public static int readInt(byte[] b, int start, int end) {
		int value = 0;
		for (int i = start; i <= end; i++) {
			value = value << 8 | b[i] & 255;
		}
		return value;
	}
}
