/*
 * Drives the search screen against a Receiver started per test, with the app's WebServer service
 * running from setUp. Tests launch FindDeviceActivity, then pick a listed receiver, enter a PIN,
 * or hand in a shared file or link. Each then checks what the receiver logged through await, and
 * what the app saved or started. Helpers poll with TestSupport.waitFor because discovery and
 * connection finish on other threads. tearDown stops the receiver before finishing the activity.
 */
package com.belnenex.businessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.belnenex.businessclient.tvremote.RemoteMainActivity;
import com.viewsonic.vcastsender.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import receiver.Receiver;

/**
 * Connecting to a receiver from the search screen, against the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	/**
	 * Set by launch; tearDown finishes it.
	 */
	private FindDeviceActivity activity;
	/**
	 * Stays null until startReceiver runs, which is why tearDown checks it.
	 */
	private Receiver receiver;
	private WebServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUpPhone();
		// The auth lines asserted below end with app().getPort(), which the tests expect to be
		// positive once this service runs.
		server = TestSupport.runService(WebServer.class, new Intent());
	}

	@After
	public void tearDown() {
		if (receiver != null) receiver.stop();
		TestSupport.finish(activity);
	}

	private ContextApp app() {
		return (ContextApp) RuntimeEnvironment.getApplication();
	}

	private void launch(Intent intent) {
		activity = Robolectric.buildActivity(FindDeviceActivity.class, intent).setup().get();
	}

	private void startReceiver(String password) throws Exception {
		// The first argument comes back as the server info: after connecting, getServerInfo reads
		// "sn=0x400".
		receiver = TestSupport.startReceiver("0x400", password);
	}

	/** Launches the search screen and taps the receiver's row once it shows. */
	private void connectFromList() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		ListView list = activity.getListView();
		// Exactly one receiver runs, so a single row means discovery has found it; discovery gets
		// up to 10 s.
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10000));
		shadowOf(list).performItemClick(0);
	}

	private Intent awaitStartedActivity() throws InterruptedException {
		// A one-element array lets the lambda hand back what it found, since lambdas may only
		// capture effectively final locals. The method returns null if nothing starts within 10 s.
		Intent[] started = new Intent[1];
		TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
		return started[0];
	}

	/** The password dialog, when it shows. */
	private static android.app.Dialog passwordDialog() {
		// The shown-dialogs list can hold dismissed dialogs too, so a match must also be showing.
		// The PIN field identifies the password dialog.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.et_pincode_enter) != null) {
				return dialog;
			}
		}
		return null;
	}

	private void enterPassword(String password) throws InterruptedException {
		assertTrue(TestSupport.waitFor(() -> passwordDialog() != null, 10000));
		// Looked up again because waitFor only reports that the dialog exists.
		android.app.Dialog dialog = passwordDialog();
		((EditText) dialog.findViewById(R.id.et_pincode_enter)).setText(password);
		dialog.findViewById(R.id.tv_pincode_ok).performClick();
	}

	@Test
	public void connectsWithoutPasswordAndOpensTheRemoteScreen() throws Exception {
		startReceiver(null);
		connectFromList();

		Intent started = awaitStartedActivity();
		assertNotNull(started);
		assertEquals(RemoteMainActivity.class.getName(), started.getComponent().getClassName());
		// With no password the app first asks GETPASSWORDCONFIG, then sends auth ending in "
		// <port> onelong". Compare the reconnect at the heartbeat test, whose auth ends in
		// "Onelong".
		assertNotNull(receiver.await("GETPASSWORDCONFIG", 1000));
		String auth = receiver.await("auth", 1000);
		assertTrue(auth, auth.endsWith(" " + app().getPort() + " onelong"));
		assertTrue(app().getPort() > 0);
		assertNotNull(receiver.await("sayHello", 2000));
		assertEquals("127.0.0.2", app().getServerIp());

		SharedPreferences saved = activity.getSharedPreferences("sp_config", Context.MODE_PRIVATE);
		assertTrue(saved.getBoolean("device_config", false));
		assertEquals("127.0.0.2", saved.getString("device_ip", ""));
		assertEquals(2012, saved.getInt("device_port", 0));
	}

	@Test
	public void passwordDialogRetriesUntilTheRightPasswordThenBeatsAndFetchesFeatures() throws Exception {
		startReceiver("1234");
		connectFromList();

		enterPassword("9999");
		// A wrong password reaches the receiver as "CHECKPASSWORD | 9999". The failure toast
		// appears and the dialog stays open for another try.
		assertNotNull(receiver.await("CHECKPASSWORD | 9999", 5000));
		assertTrue(TestSupport.waitFor(() -> activity.getString(R.string.str_password_failed)
				.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertNotNull(passwordDialog());

		enterPassword("1234");
		Intent started = awaitStartedActivity();
		assertEquals(RemoteMainActivity.class.getName(), started.getComponent().getClassName());
		// Runs the services the remote screen started, which then ask the receiver for
		// getFeatures.
		TestSupport.runStartedServices();
		assertNotNull(receiver.await("getFeatures", 5000));
		assertTrue(TestSupport.waitFor(() -> "sn=0x400".equals(app().getServerInfo()), 5000));
		// Advances 3000 ms of scheduler time so a heartbeat is due.
		TestSupport.idleFor(3000);
		assertNotNull(receiver.await("HeartBeat | live", 3000));
	}

	@Test
	public void connectsByPinOnPort8121() throws Exception {
		startReceiver(null);
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		activity.findViewById(R.id.tv_pincode_devicelist).performClick();
		EditText pin = activity.findViewById(R.id.et_pincode_enter);

		// Five characters are rejected as invalid input, and six letters as unsupported. Both
		// checks happen at once, before any connection.
		pin.setText("12345");
		activity.findViewById(R.id.tv_pincode_ok).performClick();
		assertEquals(activity.getString(R.string.pin_connect_input_invalid), ShadowToast.getTextOfLatestToast());
		pin.setText("ZZZZZZ");
		activity.findViewById(R.id.tv_pincode_ok).performClick();
		assertEquals(activity.getString(R.string.pin_connect_input_unsupport), ShadowToast.getTextOfLatestToast());

		// The lowercase PIN is accepted, and CHECKPASSWORD carries it in Receiver.pin's own case,
		// so the app normalises case before sending.
		pin.setText(Receiver.pin("127.0.0.2").toLowerCase());
		activity.findViewById(R.id.tv_pincode_ok).performClick();
		Intent started = awaitStartedActivity();
		assertEquals(RemoteMainActivity.class.getName(), started.getComponent().getClassName());
		assertNotNull(receiver.await("CHECKPASSWORD | " + Receiver.pin("127.0.0.2"), 1000));
		// A PIN connection uses port 8121 instead of the listed receiver's 2012.
		assertEquals(8121, app().getServerPort());
	}

	@Test
	public void heartbeatReconnectsAndReturnsToSearchAfterThreeFailures() throws Exception {
		startReceiver("1234");
		connectFromList();
		enterPassword("1234");
		assertNotNull(awaitStartedActivity());
		TestSupport.runStartedServices();
		assertNotNull(receiver.await("getFeatures", 5000));

		// Clearing the log after the drop lets await see only the reconnect. The loop idles up to
		// four times 3 s of scheduler time until auth shows up.
		receiver.dropConnections();
		receiver.log.clear();
		for (int i = 0; i < 4 && receiver.await("auth", 500) == null; i++) {
			TestSupport.idleFor(3000);
		}
		String auth = receiver.await("auth", 3000);
		assertNotNull("auth again after the drop", auth);
		assertTrue(auth, auth.endsWith(app().getPort() + " Onelong"));

		// With the receiver gone, each reconnect fails. The loop idles up to ten times 3 s. The
		// search screen is then started from the application context, not from the activity, so it
		// is read from the application's shadow.
		receiver.stop();
		Intent[] search = new Intent[1];
		for (int i = 0; i < 10 && search[0] == null; i++) {
			TestSupport.idleFor(3000);
			TestSupport.waitFor(() -> (search[0] = shadowOf(RuntimeEnvironment.getApplication())
					.getNextStartedActivity()) != null, 1000);
		}
		assertNotNull(search[0]);
		assertEquals(FindDeviceActivity.class.getName(), search[0].getComponent().getClassName());
	}

	private void saveDevice() {
		RuntimeEnvironment.getApplication().getSharedPreferences("sp_config", Context.MODE_PRIVATE).edit()
				.putBoolean("device_config", true).putString("device_ip", "127.0.0.2")
				.putString("device_name", "Lounge").putInt("device_port", 2012)
				.putInt("device_speaker_port", 25123).commit();
	}

	@Test
	public void sharedFileOpensOnTheSavedReceiverWhichFetchesIt() throws Exception {
		startReceiver(null);
		saveDevice();
		// The name has spaces so the encoded path in Openfile differs from the raw one. The 12345
		// zero bytes let the fetch line prove the receiver got the whole file.
		File file = new File(android.os.Environment.getExternalStorageDirectory(), "notes and plans.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[12345]);
		}
		// With a device saved, a VIEW intent sends the file straight to that receiver with no list
		// or tap.
		launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain"));
		TestSupport.idleFor(300);

		String open = receiver.await("Openfile", 10000);
		assertNotNull(open);
		assertTrue(open, open.contains(FilePathEncoder.encode(file.getAbsolutePath()) + " text/plain"));
		assertNotNull(receiver.await("fetched " + file.getAbsolutePath() + " 12345 bytes", 10000));

		// The phone's server answers only inside its storage folders.
		File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.txt");
		own.createNewFile();
		// The URL path is the file's absolute path appended to the phone server's address on
		// 127.0.0.1.
		java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
				+ ((ContextApp) RuntimeEnvironment.getApplication()).getPort() + own.getAbsolutePath()).openConnection();
		assertEquals(404, get.getResponseCode());
	}

	@Test
	public void sharedLinkOpensOnTheSavedReceiver() throws Exception {
		startReceiver(null);
		saveDevice();
		// The link is picked out of surrounding text ("see ..."). isValidUrl rejects the mailto
		// form.
		launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "see https://example.org/page"));
		TestSupport.idleFor(300);

		assertNotNull(receiver.await("OpenLink | https://example.org/page", 10000));
		assertFalse(FindDeviceActivity.isValidUrl("mailto:someone@example.org"));
	}
}
