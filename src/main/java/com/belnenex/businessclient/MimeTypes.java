/*
 * Maps a file name's extension to a MIME type from a fixed table that the static block builds
 * once. The HTTP server uses the result as the Content-Type of a served file, and CacheService
 * keeps only names whose type starts with "image/".
 */
package com.belnenex.businessclient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME type of a file by its extension; "*&#47;*" when the extension is unknown.
 */
public final class MimeTypes {
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		// The list is read in pairs: each even index holds an extension and the next index holds
		// its type.
		String[] pairs = {
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp",
				"mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "aac", "audio/aac",
				"m4a", "audio/mp4", "flac", "audio/flac", "wma", "audio/x-ms-wma",
				"mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska", "avi", "video/x-msvideo",
				"mov", "video/quicktime", "wmv", "video/x-ms-wmv", "flv", "video/x-flv", "ts", "video/mp2t",
				"txt", "text/plain", "htm", "text/html", "html", "text/html", "pdf", "application/pdf",
				"doc", "application/msword", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"apk", "application/vnd.android.package-archive", "zip", "application/zip", "rar", "application/x-rar-compressed"
		};
		for (int i = 0; i < pairs.length; i += 2) {
			TYPES.put(pairs[i], pairs[i + 1]);
		}
	}

	private MimeTypes() {
	}

	public static String getMimeType(String path) {
		int dot = path.lastIndexOf('.');
		String type = dot < 0 ? null : TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
		return type != null ? type : "*/*";
	}
}
