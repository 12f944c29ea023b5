package com.belnenex.businessclient;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a file path for the receiver's text messages: URL-safe Base64 of its UTF-8 bytes, with
 * no padding or line breaks, so a path with spaces or line breaks stays one field.
 */
public final class FilePathEncoder {
	private FilePathEncoder() {
	}

	public static String encode(String path) {
		return Base64.encodeToString(path.getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
