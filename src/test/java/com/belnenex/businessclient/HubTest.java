/*
 * Drives the connected hub screen (VCastMainActivity), its settings screen and its about screen
 * under Robolectric, with a Receiver listening on loopback. Most tests call open(), which sets up
 * the phone, starts the receiver with the given sn flags, connects through the search screen and
 * then builds the hub. A test then either queues commands in receiver.commands or clicks hub
 * views. It checks the result by polling receiver.log for request lines or by reading the
 * activities the hub started. tearDown clears the static MessageService.running flag, stops the
 * receiver and finishes the hub and every service, so each test starts from the same static state.
 */
package com.belnenex.businessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.businessclient.tvremote.RemoteMainActivityV2;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorAccessibilityService;
import com.viewsonic.vcastsender.R;
import com.zalletia.escreen.MessageService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import receiver.Receiver;

/**
 * The other version's connected hub and its settings and about screens, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
	/**
	 * Set by open(), so they stay null in the about test, which never connects.
	 */
	private Receiver receiver;
	private ActivityController<VCastMainActivity> controller;
	private VCastMainActivity hub;

	@After
	public void tearDown() {
		// The flag is static and outlives this test instance; clearing it stops a later test from
		// starting with the message service marked as running.
		MessageService.running = false;
		// The about test never calls open(), so there may be no receiver to stop.
		if (receiver != null) {
			receiver.stop();
		}
		// Also destroys every service controller and the search screen that connect() opened; a
		// null hub is skipped.
		TestSupport.finish(hub);
	}

	/** Connects to a receiver with these sn flags and opens the hub on the connection. */
	private void open(String sn) throws Exception {
		TestSupport.setUpPhone();
		receiver = TestSupport.startReceiver(sn, null);
		TestSupport.connect();
		// setup() takes the hub through create, start and resume, so its connection work is
		// already queued when this returns.
		controller = Robolectric.buildActivity(VCastMainActivity.class).setup();
		hub = controller.get();
		// Draining every intent the hub started during setup means later getNextStartedActivity
		// calls return only screens that the test's own actions started.
		while (shadowOf(hub).getNextStartedActivity() != null) {
			// the overlay permission screen
		}
	}

	/**
	 * Robolectric only records service starts, so the services the hub asked for are created and
	 * started first. TestSupport.await then polls for up to 5 s and returns null on timeout, which
	 * assertNotNull turns into a failure.
	 */
	private String await(String prefix) throws Exception {
		TestSupport.runStartedServices();
		return TestSupport.await(receiver, prefix);
	}

	@Test
	public void hubOpensTheMessageChannelWhenTheReceiverHasIt() throws Exception {
		// The device name comes from startReceiver, which always names the receiver "Lounge".
		open("0x80000200");
		assertEquals("Connected to Lounge", ((TextView) hub.findViewById(R.id.tv_device_name)).getText().toString());

		// The services are run inside the condition because the message service may be asked to
		// start only after a later looper pass. Two heartbeats show that it keeps beating rather
		// than sending one. The checked exception is wrapped because a BooleanSupplier cannot
		// throw it.
		assertTrue(TestSupport.waitFor(() -> {
			try {
				TestSupport.runStartedServices();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			return receiver.log.stream().filter(line -> line.startsWith("/HeartBeat")).count() >= 2;
		}, 10000));
		assertNotNull(await("/Connected | robolectric | 2"));
		assertNotNull(await("/GetServerProperty | robolectric | 2"));

		// A stopped message service sends no more heartbeats.
		TestSupport.runningService(MessageService.class).onDestroy();
		// The first pause lets any beat already on its way be logged. The count must then stay the
		// same across the next 2.5 s.
		Thread.sleep(1500);
		long beats = receiver.log.stream().filter(line -> line.startsWith("/HeartBeat")).count();
		Thread.sleep(2500);
		assertEquals(beats, receiver.log.stream().filter(line -> line.startsWith("/HeartBeat")).count());
	}

	@Test
	public void receiversMessagesDriveTheCastAndTheRemoteScreen() throws Exception {
		open("0x200200");
		assertNotNull(await("/HeartBeat"));

		// The receiver sends each queued command to the phone; this one must make the hub start
		// RemoteMainActivityV2. The one-element array carries the intent out of the lambda.
		receiver.commands.add("server_broadcast=true");
		Intent[] remote = new Intent[1];
		assertTrue(TestSupport.waitFor(() -> (remote[0] = shadowOf(hub).getNextStartedActivity()) != null, 10000));
		assertEquals(RemoteMainActivityV2.class.getName(), remote[0].getComponent().getClassName());

		receiver.commands.add("startmirror");
		ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
		// Requests with other codes are consumed and skipped until one with request code 100
		// appears.
		assertTrue(TestSupport.waitFor(() -> (consent[0] = shadowOf(hub).getNextStartedActivityForResult()) != null
				&& consent[0].requestCode == 100, 10000));
		assertEquals(100, consent[0].requestCode);
		// An OK result carrying the MediaProjection binder from screenCaptureConsent lets the hub
		// start the capture service. runStartedServices then actually creates it.
		shadowOf(hub).receiveResult(consent[0].intent, Activity.RESULT_OK, TestSupport.screenCaptureConsent());
		TestSupport.runStartedServices();
		assertTrue(AndroidMirrorScreenCaptureService.isRunning);

		receiver.commands.add("stopmirror");
		assertNotNull(await("/StopMirror | robolectric"));
		// After the stop, the mirror status view must be usable again.
		assertTrue(hub.findViewById(R.id.tv_mirror_status).isEnabled());

		receiver.commands.add("disconnect");
		assertTrue(TestSupport.waitFor(hub::isFinishing, 10000));
	}

	@Test
	public void tenUnansweredHeartbeatsCloseTheHub() throws Exception {
		open("0x200");
		assertNotNull(await("/HeartBeat"));
		// From now on the receiver leaves heartbeats unanswered. The hub must give up and finish
		// within 45 s, after at least ten beats.
		receiver.answerHeartbeats = false;

		assertTrue(TestSupport.waitFor(hub::isFinishing, 45000));
		assertTrue(receiver.log.stream().filter(line -> line.startsWith("/HeartBeat")).count() >= 10);
	}

	@Test
	public void disconnectButtonSaysGoodbyeAndCloses() throws Exception {
		open("0x200");
		assertNotNull(await("/HeartBeat"));

		hub.findViewById(R.id.iv_device_disconnect).performClick();
		// The click must send both the disconnect and the goodbye, clear the static running flag
		// and finish the hub, all without the test touching the receiver.
		assertNotNull(await("/disConnected | robolectric | 2"));
		assertNotNull(await("sayByebye | robolectric"));
		assertFalse(MessageService.running);
		assertTrue(hub.isFinishing());
	}

	@Test
	public void settingsTurnOnReverseControlThroughTheAccessibilitySettings() throws Exception {
		open("0x0");
		hub.findViewById(R.id.iv_app_settings).performClick();
		// Robolectric does not launch started activities, so the settings screen is built from the
		// intent the hub started. Source 1 is what the hub puts in that intent.
		Intent open = shadowOf(hub).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("source", 0));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.vg_setting_control).getVisibility());

		settings.findViewById(R.id.iv_android_control).performClick();
		android.app.Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		// OK on the tips dialog must open the system accessibility settings for a result.
		tips.findViewById(R.id.tv_control_ok).performClick();
		ShadowActivity.IntentForResult accessibility = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.intent.getAction());

		// The user turns the service on in the system settings and comes back.
		Settings.Secure.putString(settings.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				new android.content.ComponentName(settings, MirrorAccessibilityService.class).flattenToString());
		// The result code is RESULT_CANCELED, as when the user presses back. The screen must
		// therefore decide from the secure setting, which now lists MirrorAccessibilityService,
		// and show the on drawable.
		shadowOf(settings).receiveResult(accessibility.intent, Activity.RESULT_CANCELED, null);
		ImageView control = settings.findViewById(R.id.iv_android_control);
		assertEquals(R.drawable.pen_share_on, shadowOf(control.getDrawable()).getCreatedFromResId());

		// Coming back without the service turns control off again.
		settings.findViewById(R.id.iv_android_control).performClick();
		settings.findViewById(R.id.iv_android_control).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_control_ok).performClick();
		// An empty list means no accessibility service is on, so the same return must switch the
		// drawable back to off.
		Settings.Secure.putString(settings.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertEquals(R.drawable.pen_share_off, shadowOf(control.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutShowsVersionModelAndThePrivacyAddress() throws Exception {
		TestSupport.setUpPhone();
		// The about screen needs only the phone setup; no receiver or connection is involved.
		AboutVCastActivity about = Robolectric.buildActivity(AboutVCastActivity.class).setup().get();

		assertEquals("1.0 " + android.os.Build.MODEL,
				((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		Spanned privacy = (Spanned) ((TextView) about.findViewById(R.id.tv_privacy_policy)).getText();
		URLSpan[] links = privacy.getSpans(0, privacy.length(), URLSpan.class);
		assertEquals("https://www.vendor.example/eula/app", links[0].getURL());
		// The visible text equals the plain string resource, so the link is attached as a URLSpan
		// over that text rather than shown as raw markup.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privacy_policy), privacy.toString());
	}
}
