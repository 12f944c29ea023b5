/*
 * Tests RemoteMainActivity, the screen a connection opens, with a Receiver started on loopback
 * with sn "0x80000000". open() connects through the search screen, builds the screen from the
 * intent the connection started, drains the activities it started during setup and clears the
 * receiver log. Every assertion therefore matches only requests caused by the test's own touches,
 * clicks and keys. Results are read back as request lines the receiver logs, as views and dialogs
 * on the screen, or as activities it started. tearDown stops the receiver, then destroys the
 * screen, the services and the search screen.
 */
package com.belnenex.businessclient.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Surface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.belnenex.businessclient.MainActivity;
import com.belnenex.businessclient.TestSupport;
import com.belnenex.confirm.CastConfirmManager;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.viewsonic.vcastsender.R;
import com.zalletia.emylive.EMyLiveActivity9;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import receiver.Receiver;

/**
 * The remote screen a connection opens, against the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteScreenTest {
	private Receiver receiver;
	private ActivityController<RemoteMainActivity> controller;
	private RemoteMainActivity screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUpPhone();
		receiver = TestSupport.startReceiver("0x80000000", null);
	}

	@After
	public void tearDown() {
		receiver.stop();
		TestSupport.destroy(controller);
		TestSupport.finish();
	}

	/**
	 * Unlike HubTest, the screen is built from the connection's own intent, so it gets whatever
	 * extras the search screen put there.
	 */
	private void open() throws Exception {
		controller = Robolectric.buildActivity(RemoteMainActivity.class, TestSupport.connect()).setup();
		screen = controller.get();
		while (shadowOf(screen).getNextStartedActivity() != null) {
			// the overlay permission screen it asks for
		}
		// Drops what the connection and screen setup sent, leaving only the test's requests.
		receiver.log.clear();
	}

	/**
	 * Down and event time are both now. The event goes through dispatchTouchEvent so the view's
	 * listeners handle it as a real touch; x and y are in view coordinates.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private String await(String prefix) throws InterruptedException {
		return TestSupport.await(receiver, prefix);
	}

	@Test
	public void showsTheReceiversScreen() throws Exception {
		open();
		ImageView image = screen.findViewById(R.id.full_touchPad_mouse);

		// The first frame from the receiver must be decoded into a BitmapDrawable within 10 s. Its
		// size equals the receiver's screen size, so the bitmap is not scaled before it is set.
		assertTrue(TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 10000));
		BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
		assertEquals(Receiver.SCREEN_WIDTH, shown.getBitmap().getWidth());
		assertEquals(Receiver.SCREEN_HEIGHT, shown.getBitmap().getHeight());
	}

	private static float y(String touch) {
		// Takes the text between the first comma and the first closing brace. For
		// "MIRRORTOUCHEVENT | 0 | [={640.0,360.0}]" that gives 360.0.
		return Float.parseFloat(touch.substring(touch.indexOf(',') + 1, touch.indexOf('}')));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void touchAndDragSendTouchesInTheReceiversSpace() throws Exception {
		open();
		ImageView image = screen.findViewById(R.id.full_touchPad_mouse);
		assertTrue(TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 10000));
		// Sizes are read after the first frame is shown, when the view has been laid out.
		int width = image.getWidth(), height = image.getHeight();
		// The 16:9 picture is drawn fitCenter: as wide as the view, centred in its height.
		float pictureBottom = (height + width * 9f / 16) / 2;

		touch(image, MotionEvent.ACTION_DOWN, width / 2f, height / 2f);
		Thread.sleep(50);
		touch(image, MotionEvent.ACTION_MOVE, width * 3 / 4f, height / 2f);
		touch(image, MotionEvent.ACTION_UP, width, pictureBottom - 1);

		// Actions 0, 2 and 1 are MotionEvent's down, move and up. The centre maps to x 640 and y
		// about 360, three quarters across maps to 960, and the right edge maps to 1280. One view
		// pixel above the picture's bottom must land within 2 of 718.
		String down = await("MIRRORTOUCHEVENT | 0");
		assertTrue(down, down.startsWith("MIRRORTOUCHEVENT | 0 | [={640.0,"));
		assertEquals(down, 360, y(down), 1);
		assertTrue(await("MIRRORTOUCHEVENT | 2").startsWith("MIRRORTOUCHEVENT | 2 | [={960.0,"));
		String up = await("MIRRORTOUCHEVENT | 1");
		assertTrue(up, up.startsWith("MIRRORTOUCHEVENT | 1 | [={1280.0,"));
		assertEquals(up, 718, y(up), 2);
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void everyToolbarButtonFitsALandscapePhone() throws Exception {
		open();
		// Walks the right-hand panel: at least ten shown buttons, each with a height and lying
		// inside the 720 px screen.
		TestSupport.assertToolbarFits(screen);
	}

	@Test
	public void keysGoOutAsKeyEvents() throws Exception {
		open();
		screen.findViewById(R.id.ib_main_home).performClick();
		screen.findViewById(R.id.ib_main_back).performClick();
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		screen.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));

		// The codes are KeyEvent's home 3, back 4, volume up 24, volume down 25, enter 66 and
		// delete 67.
		for (int code : new int[] {3, 4, 24, 25, 66, 67}) {
			assertNotNull("KEYEVENT " + code, await("KEYEVENT | " + code));
		}
		// Enter was dispatched as both a down and an up, yet exactly one KEYEVENT 66 may go out.
		assertEquals(1, receiver.log.stream().filter(line -> line.equals("KEYEVENT | 66")).count());
	}

	@Test
	public void paintModeDrawsLocallyAndOnTheReceiver() throws Exception {
		open();
		View paint = screen.findViewById(R.id.ib_main_paint);
		// The first click turns paint mode on: the receiver is told DRAW 1, the paint layer shows
		// and the button is selected.
		paint.performClick();
		assertNotNull(await("DRAW | 1"));
		assertEquals(View.VISIBLE, screen.paintView.getVisibility());
		assertTrue(paint.isSelected());

		// One stroke from down to up sends a PAINT_MSG of type 0 and then one of type 1.
		touch(screen.paintView, MotionEvent.ACTION_DOWN, 10, 10);
		touch(screen.paintView, MotionEvent.ACTION_UP, 60, 40);
		assertNotNull(await("PAINT_MSG | 0 "));
		assertNotNull(await("PAINT_MSG | 1 "));

		// Clicking again while already in paint mode opens the pen dialog, with colour 07
		// preselected.
		paint.performClick();
		Dialog pens = ShadowDialog.getLatestDialog();
		assertTrue(pens.isShowing());
		assertTrue(pens.findViewById(R.id.bcb_back_color_07).isSelected());
		pens.findViewById(R.id.bcb_back_color_01).performClick();
		// 0xFFF44336 is a negative int, so the expected text carries its signed decimal form.
		// Choosing a colour also closes the dialog.
		assertNotNull(await("PEN_STYLE | 0 | " + 0xFFF44336));
		assertFalse(pens.isShowing());
		paint.performClick();
		// Reopening shows colour 01 still selected, so the choice is kept across dialogs.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.bcb_back_color_01).isSelected());
		ShadowDialog.getLatestDialog().findViewById(R.id.bsb_back_size_03).performClick();
		assertNotNull(await("PEN_STYLE | 1 | 16"));

		screen.findViewById(R.id.ib_main_empty).performClick();
		assertNotNull(await("CLEAR | true"));
		screen.findViewById(R.id.ib_main_touch).performClick();
		assertNotNull(await("DRAW | 0"));
		// The touch button leaves paint mode, telling the receiver DRAW 0 and hiding the paint
		// layer.
		assertEquals(View.GONE, screen.paintView.getVisibility());
	}

	@Test
	public void receiversKeyboardPacketShowsAndHidesTheKeyboard() throws Exception {
		open();
		InputMethodManager keyboard = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Runs the shared soft-keyboard check first; the packets below then show and hide the
		// keyboard again on the same screen.
		TestSupport.assertSoftEnterTypesOnTheReceiver(receiver, controller);

		receiver.sendKeyboard(1536);
		assertTrue(TestSupport.waitFor(() -> shadowOf(keyboard).isSoftInputVisible(), 5000));
		receiver.sendKeyboard(0);
		assertTrue(TestSupport.waitFor(() -> !shadowOf(keyboard).isSoftInputVisible(), 5000));
	}

	@Test
	public void hiddenToolbarComesBackWithTheFloatingButton() throws Exception {
		open();
		View home = screen.findViewById(R.id.ib_main_home);
		// Hiding the toolbar adds a floating button as a separate window view. The test finds it
		// through the window manager, not the activity layout.
		screen.findViewById(R.id.ib_main_hide).performClick();
		assertEquals(View.GONE, home.getVisibility());
		View floating = floatingButton();
		assertEquals(View.VISIBLE, floating.getVisibility());

		touch(floating, MotionEvent.ACTION_DOWN, 5, 5);
		touch(floating, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(View.VISIBLE, home.getVisibility());
		assertEquals(View.GONE, floating.getVisibility());
	}

	private View floatingButton() {
		// The first ImageView among the window manager's views is taken as the floating button.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
			if (view instanceof ImageView) {
				return view;
			}
		}
		throw new AssertionError("no floating button");
	}

	@Test
	public void castConfirmAsksTheReceiverFirst() throws Exception {
		open();
		// The flag turns on cast confirmation in static CastConfirmManager state, so the test sets
		// it back to "sn=0x0" at the end.
		CastConfirmManager.parseOpenCastFlag("sn=0x400");

		screen.findViewById(R.id.ib_main_camera).performClick();
		// With the receiver's default answer, the camera click first sends a confirm request and
		// only then starts EMyLiveActivity9.
		assertNotNull(await("confirm Connected"));
		Intent[] started = new Intent[1];
		assertTrue(TestSupport.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null, 5000));
		assertEquals(EMyLiveActivity9.class.getName(), started[0].getComponent().getClassName());

		// The receiver now answers with this text. The screen must show the deny message in an
		// alert and start nothing.
		receiver.confirmAnswer = "Denyed";
		screen.findViewById(R.id.ib_main_camera).performClick();
		String error = RuntimeEnvironment.getApplication().getString(R.string.confirm_error_message_deny);
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& error.equals(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage()), 5000));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		receiver.confirmAnswer = null;
		receiver.log.clear();
		screen.findViewById(R.id.ib_main_camera).performClick();
		assertNotNull(await("confirm Connected"));
		android.app.AlertDialog loading = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// While the request waits, the negative button of the latest alert dialog cancels it, and
		// the phone tells the receiver confirm disConnected.
		loading.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNotNull(await("confirm disConnected"));

		// A receiver that closes the request without an answer ends the wait with an error.
		receiver.log.clear();
		screen.findViewById(R.id.ib_main_camera).performClick();
		assertNotNull(await("confirm Connected"));
		// Dropping every connection closes the pending request without an answer.
		receiver.dropConnections();
		String failed = RuntimeEnvironment.getApplication().getString(R.string.confirm_error_message_error);
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& failed.equals(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage()), 5000));
		CastConfirmManager.parseOpenCastFlag("sn=0x0");
	}

	/** Plays the device: draws a picture on the surface the service captures the screen from. */
	private static void showOnPhoneScreen(AndroidMirrorScreenCaptureService service, int color) throws Exception {
		// The capture service's ImageReader is private, so reflection reaches its Surface. Drawing
		// a colour there plays the part of a change on the phone's screen.
		java.lang.reflect.Field field = AndroidMirrorScreenCaptureService.class.getDeclaredField("imageReader");
		field.setAccessible(true);
		Surface surface = ((ImageReader) field.get(service)).getSurface();
		Canvas canvas = surface.lockCanvas(null);
		canvas.drawColor(color);
		surface.unlockCanvasAndPost(canvas);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void castsThePhoneScreenAfterConsent() throws Exception {
		open();
		screen.findViewById(R.id.ib_main_cast).performClick();
		ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(100, ask.requestCode);
		// An OK result with the MediaProjection binder from screenCaptureConsent starts the
		// capture service; runStartedServices then creates it.
		shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, TestSupport.screenCaptureConsent());
		TestSupport.runStartedServices();
		AndroidMirrorScreenCaptureService service = (AndroidMirrorScreenCaptureService) TestSupport.runningService(
				AndroidMirrorScreenCaptureService.class);
		assertTrue(AndroidMirrorScreenCaptureService.isRunning);

		showOnPhoneScreen(service, Color.RED);
		assertNotNull(receiver.await(line -> line.startsWith("frame ") && line.contains(" from 127.0.0.1"), 5000));

		screen.sendBroadcast(new Intent("com.belnenex.mirror.stopmirror"));
		// A condition that never holds makes waitFor run the main looper for 200 ms, so the
		// broadcast receivers run.
		TestSupport.waitFor(() -> false, 200);
		// Cleared between stop and start, so the blue frame checked below must be sent after the
		// restart.
		receiver.log.clear();
		screen.sendBroadcast(new Intent("com.belnenex.mirror.startmirror"));
		TestSupport.waitFor(() -> false, 200);
		showOnPhoneScreen(service, Color.BLUE);
		assertNotNull(receiver.await(line -> line.startsWith("frame "), 5000));
	}

	@Test
	public void leavingSaysByeAndEndsTheApp() throws Exception {
		open();
		// Leaving must tell the receiver goodbye, turn its mouse off, send the exit message and
		// finish the screen.
		screen.findViewById(R.id.btn_remote_main_finish).performClick();

		assertNotNull(await("sayByebye"));
		assertNotNull(await("MOUSEENABLEEVENT | 0"));
		assertNotNull(await("APPLICATION_EXIT | 1"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void filesAndCameraOpenAfterThePermissionAsks() throws Exception {
		// With these permissions denied after setUp, the file and camera buttons must ask before
		// opening anything.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
				android.Manifest.permission.RECORD_AUDIO);
		open();

		screen.findViewById(R.id.ib_main_file).performClick();
		assertEquals(1002, shadowOf(screen).getLastRequestedPermission().requestCode);
		// Both results are 0, PermissionManager's PERMISSION_GRANTED, so answering request 1002
		// opens the file browser.
		screen.onRequestPermissionsResult(1002, new String[0], new int[] {0, 0});
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		screen.findViewById(R.id.ib_main_camera).performClick();
		assertEquals(1001, shadowOf(screen).getLastRequestedPermission().requestCode);
		// The same for request 1001, after which the camera screen opens.
		screen.onRequestPermissionsResult(1001, new String[0], new int[] {0, 0});
		assertEquals(EMyLiveActivity9.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
