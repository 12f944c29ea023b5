package com.zalletia.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.belnenex.businessclient.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The crash log and the bug report upload.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashAndReportTest {
	@Test
	public void uncaughtExceptionIsAppendedToTheLogFile() throws Exception {
		TestSupport.setUpPhone();
		// The exception goes to the default uncaught-exception handler, which runs on the dying
		// thread, so join returns only after the handler has finished writing.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crash for the log");
		});
		thread.start();
		thread.join();

		StringBuilder log = new StringBuilder();
		// The log's file name is not fixed, so every file in the Log directory is read and joined.
		// If the directory is missing, listFiles returns null and the test fails.
		for (File file : new File(CrashHandler.appDirectory, "Log").listFiles()) {
			log.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		assertTrue(log.toString(), log.toString().contains("IllegalStateException: crash for the log"));
	}

	/** The bug report server, on loopback under the name the uploader uses (see the hosts file). */
	private static HttpServer server(int status, Map<String, String> form) throws Exception {
		// A backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8001), 0);
		server.createContext("/app/bugreport/interface.php", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Splitting each pair on the first '=' only keeps any '=' inside a value. UTF-8
			// decoding turns "%C3%A9" and "%0A" back into é and a newline, as the assertions
			// expect.
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void bugReportPostsItsFormAndSucceedsOnlyOn200() throws Exception {
		Map<String, String> form = new HashMap<>();
		HttpServer ok = server(200, form);
		try {
			// The é and the newline check that the uploader encodes non-ASCII characters and line
			// breaks so they survive decoding.
			assertTrue(BugReportUploader.submitBugReport("app.apk", "7", "com.example", "model é", "trace\nline"));
		} finally {
			ok.stop(0);
		}
		assertEquals("app.apk", form.get("apk_name"));
		assertEquals("7", form.get("version_code"));
		assertEquals("model é", form.get("device_msg"));
		assertEquals("trace\nline", form.get("stack_trace"));

		// A 500 reply must make submitBugReport return false. That form is not checked, so a
		// throwaway map is passed.
		HttpServer failing = server(500, new HashMap<>());
		try {
			assertFalse(BugReportUploader.submitBugReport("app.apk", "7", "com.example", "m", "t"));
		} finally {
			failing.stop(0);
		}
	}
}
