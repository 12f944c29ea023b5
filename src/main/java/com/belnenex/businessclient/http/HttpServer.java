/*
 * Serves files over HTTP from a NanoHTTPD instance that start creates on a free port. Each request
 * path is resolved under the document root and checked against the shared folders after
 * canonicalisation, then answered as a file, a folder listing or an error. start, stop, isRunning
 * and getPort all lock the same object, and a failed start leaves no server, so getPort then
 * returns 0.
 */
package com.belnenex.businessclient.http;

import android.content.Context;

import com.belnenex.businessclient.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * The phone's HTTP file server: GET /&lt;path&gt; answers the file at that path under the document
 * root, or a list of links for a folder, when it lies inside one of the shared folders. The receiver
 * fetches the files it is told to open from it.
 */
public class HttpServer {
	private NanoHTTPD server;

	public HttpServer(Context context) {
	}

	public synchronized boolean isRunning() {
		return server != null && server.isAlive();
	}

	public synchronized void start(final File docroot, final File... shared) {
		server = new NanoHTTPD(0) {
			@Override
			public Response serve(IHTTPSession session) {
				// The URI is appended to the root even when it begins with "/", and ".." segments
				// are resolved only by the canonical check below.
				File file = new File(docroot, session.getUri());
				try {
					if (!isInside(file, shared)) {
						return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
					}
					if (file.isFile()) {
						return newFixedLengthResponse(Response.Status.OK, MimeTypes.getMimeType(file.getName()),
								new FileInputStream(file), file.length());
					}
				} catch (IOException e) {
					return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
				}
				File[] children = file.listFiles();
				if (children == null) {
					return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
				}
				StringBuilder html = new StringBuilder("<html><body>");
				for (File child : children) {
					// Links are made relative to the root: with root "/", the child
					// "/sdcard/a.jpg" loses one character and becomes "sdcard/a.jpg", so the
					// leading slash is put back.
					String path = child.getAbsolutePath().substring(docroot.getAbsolutePath().length());
					html.append("<a href=\"").append(path.startsWith("/") ? path : "/" + path).append("\">")
							.append(child.getName()).append("</a><br>");
				}
				return newFixedLengthResponse(Response.Status.OK, MIME_HTML, html.append("</body></html>").toString());
			}
		};
		try {
			// The second argument, false, runs the server's threads as non-daemon threads.
			server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		} catch (IOException e) {
			server = null;
		}
	}

	private static boolean isInside(File file, File[] folders) throws IOException {
		// A separator is added to both sides so a folder matches itself and its contents but not a
		// sibling with a longer name: "/sdcard/Pictures2/" does not start with
		// "/sdcard/Pictures/".
		String path = file.getCanonicalPath() + File.separator;
		for (File folder : folders) {
			if (path.startsWith(folder.getCanonicalPath() + File.separator)) {
				return true;
			}
		}
		return false;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public synchronized int getPort() {
		return server == null ? 0 : server.getListeningPort();
	}
}
