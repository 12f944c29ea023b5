/*
 * Drives the V2 remote screen, the remote pad and the keyboard screen under Robolectric and checks
 * what each one sends to a receiver started in setUp, by waiting for matching lines in the
 * receiver's log. Each test opens its screen through an ActivityController kept in a field so that
 * tearDown can destroy it after stopping the receiver. setUp clears the log after connecting, so
 * the waits only see lines the test itself caused. Helpers open the V2 screen with a "serverInfo"
 * extra and send single-pointer touches, either through a view's dispatch path or straight into
 * the key pad's onTouchEvent.
 */
package com.belnenex.businessclient.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.belnenex.businessclient.MainActivity;
import com.belnenex.businessclient.RemoteControlActivity;
import com.belnenex.businessclient.TestSupport;
import com.belnenex.view.KeysButton;
import com.viewsonic.vcastsender.R;
import com.zalletia.belnenex.tvmirror.mirror.MirrorDecoder;
import com.zalletia.emylive.EMyLiveActivity9;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import receiver.Receiver;

/**
 * Remote screen V2, the remote pad and the keyboard screen, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteV2Test {
	private Receiver receiver;
	/**
	 * Holds whichever screen the test built, so tearDown can destroy it whatever its type.
	 */
	private ActivityController<? extends android.app.Activity> controller;

	/**
	 * The order matters: the phone is set up, then the receiver is started, then the connection is
	 * made, and only then is the log emptied so the handshake lines cannot satisfy a later wait.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.setUpPhone();
		receiver = TestSupport.startReceiver("0x200000", null);
		TestSupport.connect();
		receiver.log.clear();
	}

	@After
	public void tearDown() {
		receiver.stop();
		TestSupport.destroy(controller);
		TestSupport.finish();
	}

	/**
	 * Binds the test's receiver so each check only names the line prefix it expects.
	 */
	private String await(String prefix) throws InterruptedException {
		return TestSupport.await(receiver, prefix);
	}

	/**
	 * setup() runs the screen through create, start and resume. The loop then pops every intent
	 * started meanwhile, so later getNextStartedActivity calls only see intents caused by the
	 * test's clicks.
	 */
	private RemoteMainActivityV2 openV2() {
		controller = Robolectric.buildActivity(RemoteMainActivityV2.class,
				new Intent().putExtra("serverInfo", "product projection")).setup();
		RemoteMainActivityV2 screen = (RemoteMainActivityV2) controller.get();
		while (shadowOf(screen).getNextStartedActivity() != null) {
			// the overlay permission screen
		}
		return screen;
	}

	/**
	 * Down time and event time are both now and the meta state is 0. Going through
	 * dispatchTouchEvent lets touch listeners as well as onTouchEvent see the event.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Native graphics mode is needed so the ImageReader below produces real images for the
	 * decoder's output.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsTheReceiversScreenOnItsSurfaceUntilTheStreamStops() throws Exception {
		RemoteMainActivityV2 screen = openV2();
		SurfaceView preview = screen.findViewById(R.id.belnenex_sv_preview);
		// The test calls surfaceCreated itself, in place of the window system, so the screen
		// starts drawing the stream.
		screen.surfaceCreated(preview.getHolder());
		// The window system's surface for the picture.
		ImageReader display = ImageReader.newInstance(640, 360, PixelFormat.RGBA_8888, 2);
		MirrorDecoder.getInstance().setSurface(display.getSurface());
		int[] drawn = {0};
		display.setOnImageAvailableListener(reader -> {
			// The reader holds at most two images. Closing each one frees its buffer; without
			// this, new frames could not be queued after the first two.
			reader.acquireNextImage().close();
			drawn[0]++;
		}, new android.os.Handler(android.os.Looper.getMainLooper()));

		// Two or more frames show that drawing goes on, not just a single picture.
		assertTrue(TestSupport.waitFor(() -> drawn[0] >= 2, 10000));
		assertNotNull(receiver.await("getScreenCap from", 1000));

		// Once the receiver stops streaming, the screen must show the exception title as a toast
		// and finish.
		receiver.streaming = false;
		String stopped = screen.getString(R.string.belnenex_exception_title);
		assertTrue(TestSupport.waitFor(() -> stopped.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(screen.isFinishing());
	}

	/**
	 * The landscape 640x360 dp qualifiers give the toolbar a fixed width for the fit check.
	 */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void keysPaintKeyboardAndToolbarWorkAsOnTheFirstScreen() throws Exception {
		RemoteMainActivityV2 screen = openV2();
		TestSupport.assertToolbarFits(screen);
		screen.findViewById(R.id.ib_main_home).performClick();
		// KEYEVENT 3 is Android's KEYCODE_HOME.
		assertNotNull(await("KEYEVENT | 3"));
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNotNull(await("KEYEVENT | 24"));

		View paint = screen.findViewById(R.id.ib_main_paint);
		// Paint mode sends DRAW 1 and shows the paint layer. A down touch on that layer is then
		// sent as a mirror touch with action 0, which is ACTION_DOWN.
		paint.performClick();
		assertNotNull(await("DRAW | 1"));
		assertEquals(View.VISIBLE, screen.paintView.getVisibility());
		touch(screen.paintView, MotionEvent.ACTION_DOWN, 10, 10);
		assertNotNull(await("MIRRORTOUCHEVENT | 0"));
		screen.findViewById(R.id.ib_main_empty).performClick();
		assertNotNull(await("CLEAR | true"));
		screen.findViewById(R.id.ib_main_touch).performClick();
		assertNotNull(await("DRAW | 0"));

		TestSupport.assertSoftEnterTypesOnTheReceiver(receiver, controller);

		// Hiding collapses the toolbar to the iv_min handle, and a down then up touch on the
		// handle brings it back.
		screen.findViewById(R.id.ib_main_hide).performClick();
		View restore = screen.findViewById(R.id.iv_min);
		assertEquals(View.VISIBLE, restore.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.ib_main_home).getVisibility());
		touch(restore, MotionEvent.ACTION_DOWN, 5, 5);
		touch(restore, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(View.GONE, restore.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ib_main_home).getVisibility());

		// getNextStartedActivity pops intents in order, so each click is checked against the one
		// intent it started.
		screen.findViewById(R.id.ib_main_camera).performClick();
		assertEquals(EMyLiveActivity9.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.ib_main_file).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.ib_main_remote).performClick();
		assertEquals(RemoteControlActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void castButtonAsksConsentAndStartsTheCapture() throws Exception {
		RemoteMainActivityV2 screen = openV2();
		screen.findViewById(R.id.ib_main_cast).performClick();
		// The cast button must ask for screen capture consent with request code 100. Feeding back
		// an OK result with a consent intent lets the capture service start.
		org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(100, ask.requestCode);
		shadowOf(screen).receiveResult(ask.intent, android.app.Activity.RESULT_OK, TestSupport.screenCaptureConsent());
		// Robolectric queues started services; running them is what sets the service's static
		// isRunning flag.
		TestSupport.runStartedServices();
		assertTrue(com.belnenex.mirror.AndroidMirrorScreenCaptureService.isRunning);
		TestSupport.finish();
	}

	/**
	 * Unlike touch, this calls onTouchEvent directly and skips the dispatch path.
	 */
	private static void press(KeysButton pad, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		pad.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void remotePadSendsKeysVolumeAndTouches() throws Exception {
		controller = Robolectric.buildActivity(RemoteControlActivity.class).setup();
		RemoteControlActivity pad = (RemoteControlActivity) controller.get();
		// Opening the pad sends setVolume 15 on its own, before any input.
		assertNotNull(await("MediaControl | setVolume 15"));
		pad.findViewById(R.id.iv_remote).performClick();
		assertEquals(View.VISIBLE, pad.findViewById(R.id.keys_id).getVisibility());
		assertEquals(pad.getString(R.string.tv_remote_control), ((android.widget.TextView) pad.findViewById(R.id.tv_control_title)).getText());

		KeysButton keys = pad.findViewById(R.id.kb_control_keys);
		// Idling lets layout run, so the pad has a width to aim presses at.
		TestSupport.idleFor(100);
		int size = keys.getWidth();
		assertTrue(size > 0);
		// A press at the top centre (x = width/2, y = 5) is the up arrow, KEYCODE_DPAD_UP (19).
		// Held for 700 ms, it must produce exactly three KEYEVENT 19 lines, so the count depends
		// on the pad's repeat timing and these idles. The final sleep lets late events reach the
		// log before counting.
		press(keys, MotionEvent.ACTION_DOWN, size / 2f, 5);
		TestSupport.idleFor(700);
		press(keys, MotionEvent.ACTION_UP, size / 2f, 5);
		TestSupport.idleFor(700);
		Thread.sleep(300);
		assertEquals(3, receiver.log.stream().filter(line -> line.equals("KEYEVENT | 19")).count());
		// A tap at the centre sends KEYCODE_ENTER (66).
		press(keys, MotionEvent.ACTION_DOWN, size / 2f, size / 2f);
		press(keys, MotionEvent.ACTION_UP, size / 2f, size / 2f);
		assertNotNull(await("KEYEVENT | 66"));

		// Pairs of view id and expected key code. 3, 4 and 26 are Android's HOME, BACK and POWER.
		int[][] buttons = {{R.id.iv_remote_home, 3}, {R.id.iv_remote_back, 4}, {R.id.iv_remote_power, 26},
				{R.id.iv_setting, 2337}, {R.id.iv_source, 2336}};
		for (int[] button : buttons) {
			pad.findViewById(button[0]).performClick();
			assertNotNull("key " + button[1], await("KEYEVENT | " + button[1]));
		}

		SeekBar volume = pad.findViewById(R.id.vol_progresss);
		// The new value is only expected to be sent after the listener's onStopTrackingTouch runs,
		// so the test calls it itself.
		volume.setProgress(20);
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		assertNotNull(await("MediaControl | setVolume 20"));
		// Twelve volume-up presses starting from 20 must leave the bar at exactly 30, and 30 must
		// be the value sent.
		for (int i = 0; i < 12; i++) {
			pad.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		}
		assertEquals(30, volume.getProgress());
		assertNotNull(await("MediaControl | setVolume 30"));

		pad.findViewById(R.id.iv_touch).performClick();
		assertEquals(View.VISIBLE, pad.findViewById(R.id.mouse_id).getVisibility());
		assertEquals(pad.getString(R.string.tv_touch_control), ((android.widget.TextView) pad.findViewById(R.id.tv_control_title)).getText());
		// In touch mode, a down touch on the mouse pad is sent as a mirror touch with action 0.
		touch(pad.findViewById(R.id.iv_mouse_pad), MotionEvent.ACTION_DOWN, 10, 10);
		assertNotNull(await("MIRRORTOUCHEVENT | 0"));
	}

	@Test
	public void keyboardScreenTypesOnTheReceiver() throws Exception {
		controller = Robolectric.buildActivity(KeyboardActivity.class).setup();
		// The keyboard screen's first content child is its text field.
		EditText input = (EditText) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		input.setText("hello");
		// Setting the text sends a CONTENT line carrying it, and the Done action then sends ENTER
		// (66).
		assertNotNull(await("CONTENT | 0 | 0 hello"));
		input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		assertNotNull(await("KEYEVENT | 66"));
	}
}
