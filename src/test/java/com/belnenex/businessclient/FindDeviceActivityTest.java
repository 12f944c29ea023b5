/*
 * Tests the search screen without connecting. It checks the header showing the phone itself, and
 * that rows appear for answering receivers and go away when one stops answering. It also checks
 * that access-point rows stay next to receiver rows, that Back closes only the search, and that
 * the upload menu shows the phone server's address. Receivers are created per test and stopped in
 * tearDown. rows renders each adapter row to "name@ip;" so lists compare as one string.
 */
package com.belnenex.businessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.viewsonic.vcastsender.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
	private FindDeviceActivity activity;
	private Receiver first, second;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUpPhone();
	}

	@After
	public void tearDown() {
		if (first != null) first.stop();
		if (second != null) second.stop();
		TestSupport.finish(activity);
	}

	private void launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		activity = Robolectric.buildActivity(FindDeviceActivity.class, launch).setup().get();
	}

	private String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			text.append(((TextView) row.findViewById(R.id.tv_devicelist_name)).getText()).append('@')
					.append(((TextView) row.findViewById(R.id.tv_devicelist_ip_address)).getText()).append(';');
		}
		return text.toString();
	}

	@Test
	public void launcherShowsModelAndWifiAddress() {
		launch();

		// The header shows the phone, not a receiver: its model, its Wi-Fi address and its network
		// name.
		assertEquals(Build.MODEL, ((TextView) activity.findViewById(R.id.tv_devicelist_name)).getText().toString());
		assertEquals(TestSupport.PHONE_IP,
				((TextView) activity.findViewById(R.id.tv_devicelist_ip_address)).getText().toString());
		assertEquals("LoopbackNet", ((TextView) activity.findViewById(R.id.tv_devicelist_ssid)).getText().toString());
	}

	@Test
	public void listsEachAnsweringReceiverAndDropsSilentOnes() throws Exception {
		first = new Receiver("Lounge", "127.0.0.2", 2012, 25123, "0x0", null);
		second = new Receiver("Office", "127.0.0.3", 2012, 25123, "0x0", null);
		first.start();
		second.start();
		launch();
		ListView list = activity.getListView();

		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
		String shown = rows(list);
		assertTrue(shown, shown.contains("Lounge@127.0.0.2;") && shown.contains("Office@127.0.0.3;"));

		// Once Office goes silent its row must disappear. The wait is 15 s, longer than the 10 s
		// given for it to appear.
		second.stopAnswering();
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 15000));
		assertEquals("Lounge@127.0.0.2;", rows(list));
	}

	@Test
	public void receiversAnsweringAfterAnAccessPointWasListedStayListed() throws Exception {
		// An open access point in the scan shows as a row of its own before any receiver answers.
		android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
		ap.SSID = "BelneNex-Hall";
		ap.BSSID = "02:00:00:00:00:33";
		ap.capabilities = "[ESS]";
		shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.WIFI_SERVICE)).setScanResults(java.util.List.of(ap));
		launch();
		ListView list = activity.getListView();
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10000));

		first = new Receiver("Lounge", "127.0.0.2", 2012, 25123, "0x0", null);
		second = new Receiver("Office", "127.0.0.3", 2012, 25123, "0x0", null);
		first.start();
		second.start();
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 10000));
		// The waitFor must time out: over 8 s the list never drops below the access point plus
		// both receivers.
		assertFalse(TestSupport.waitFor(() -> list.getAdapter().getCount() < 3, 8000));
	}

	@Test
	public void backAboveOtherScreensClosesOnlyTheSearch() {
		launch();
		// Not being the task root means other screens lie underneath, so Back just finishes this
		// one.
		shadowOf(activity).setIsTaskRoot(false);

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uploadMenuShowsThePhonesServerAddress() throws Exception {
		// The server must run first so getPort is positive.
		WebServer server = TestSupport.runService(WebServer.class, new Intent());
		launch();

		shadowOf(activity).clickMenuItem(R.id.upload);
		Intent started = shadowOf(activity).getNextStartedActivity();
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, started).setup().get();

		int port = ((ContextApp) activity.getApplication()).getPort();
		assertTrue(port > 0);
		String text = ((TextView) upload.findViewById(R.id.textip)).getText().toString();
		assertTrue(text, text.endsWith("http://" + TestSupport.PHONE_IP + ":" + port));
	}
}
