/*
 * Robolectric tests of the air mouse screen. They drive it with shadow sensors and touches, then
 * check the text lines that a local receiver records in receiver.log, waiting for those lines with
 * timeouts. Each test starts from a fresh phone setup and receiver and ends by stopping them. The
 * tests cover gyroscope and accelerometer input, the pad and buttons, the sensitivity setting, the
 * launch through the device search, and GActivity.
 */
package com.belnenex.businessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.businessclient.tvremote.KeyboardActivity;
import com.viewsonic.vcastsender.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;
import java.util.stream.Collectors;

import receiver.Receiver;

/**
 * The air mouse with Robolectric's sensors, against the stand-in; and GActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AirMouseTest {
	private Receiver receiver;
	private ActivityController<AirMouseActivity> controller;
	private ActivityController<?> remote;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUpPhone();
		receiver = TestSupport.startReceiver("0x0", null);
	}

	@After
	public void tearDown() {
		receiver.stop();
		TestSupport.destroy(remote);
		TestSupport.finish();
	}

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	/**
	 * Builds a reading as if it came from a sensor of the given type; the values go into the event
	 * in the order given.
	 */
	private SensorEvent event(int type, float... values) {
		return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build();
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Each call is a separate one-event touch at (5, 5), dispatched straight to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
	}

	/** Connects, which opens the remote screen, then opens the air mouse. */
	private AirMouseActivity open() throws Exception {
		// The remote screen is built from the intent that TestSupport.connect() returns, and it is
		// kept in remote so tearDown can destroy it.
		remote = Robolectric.buildActivity(com.belnenex.businessclient.tvremote.RemoteMainActivity.class,
				TestSupport.connect()).setup();
		controller = Robolectric.buildActivity(AirMouseActivity.class).setup();
		return controller.get();
	}

	private List<float[]> gyroscopeEvents() {
		return receiver.log.stream().filter(line -> line.startsWith("GYROSCOPEEVENT")).map(line -> {
			// A line "GYROSCOPEEVENT | 960.0 | 540.0 | 0.0" gives {960, 540, 0}. The split pattern
			// is space, bar, space, with the bar escaped.
			String[] fields = line.split(" \\| ");
			return new float[] {Float.parseFloat(fields[1]), Float.parseFloat(fields[2]), Float.parseFloat(fields[3])};
		}).collect(Collectors.toList());
	}

	@Test
	public void gyroscopeMovesTheCursorInsideTheReceiversScreen() throws Exception {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		AirMouseActivity mouse = open();
		// Waits for the GETFBINFO line, then clears the log so that only later moves are counted.
		assertNotNull(TestSupport.await(receiver, "GETFBINFO"));
		receiver.log.clear();

		for (int i = 0; i < 40; i++) {
			// Forty readings 20 ms apart, with z going from -5 to -44. The x of the last reported
			// move must then be larger than that of the first.
			mouse.onSensorChanged(event(Sensor.TYPE_GYROSCOPE, -5, 0, -5 - i));
			Thread.sleep(20);
		}
		TestSupport.waitFor(() -> gyroscopeEvents().size() > 5, 5000);
		List<float[]> moves = gyroscopeEvents();
		float[] last = moves.get(moves.size() - 1);
		assertTrue(last[0] > moves.get(0)[0]);
		for (float[] move : moves) {
			// Every move must stay inside 0..1920 by 0..1080.
			assertTrue(move[0] >= 0 && move[0] <= 1920 && move[1] >= 0 && move[1] <= 1080);
		}

		View pad = mouse.findViewById(R.id.full_touchPad_mouse);
		touch(pad, MotionEvent.ACTION_DOWN);
		touch(pad, MotionEvent.ACTION_UP);
		// A down and then an up on the touch pad must show both 0 and 1 in the third field of some
		// move line.
		assertTrue(TestSupport.waitFor(() -> gyroscopeEvents().stream().anyMatch(m -> m[2] == 0)
				&& gyroscopeEvents().stream().anyMatch(m -> m[2] == 1), 5000));

		touch(mouse.findViewById(R.id.calibrate), MotionEvent.ACTION_UP);
		receiver.log.clear();
		// After calibrate, a zero reading must put the cursor at 960, 540, the middle of 1920 by
		// 1080.
		mouse.onSensorChanged(event(Sensor.TYPE_GYROSCOPE, 0, 0, 0));
		assertTrue(TestSupport.waitFor(() -> !gyroscopeEvents().isEmpty(), 5000));
		float[] centred = gyroscopeEvents().get(0);
		assertEquals(960, centred[0], 0);
		assertEquals(540, centred[1], 0);

		touch(mouse.findViewById(R.id.home), MotionEvent.ACTION_UP);
		// 3 and 4 are Android's KEYCODE_HOME and KEYCODE_BACK.
		assertNotNull(TestSupport.await(receiver, "KEYEVENT | 3"));
		touch(mouse.findViewById(R.id.back), MotionEvent.ACTION_UP);
		assertNotNull(TestSupport.await(receiver, "KEYEVENT | 4"));
		touch(mouse.findViewById(R.id.keyboard), MotionEvent.ACTION_UP);
		assertEquals(KeyboardActivity.class.getName(), shadowOf(mouse).getNextStartedActivity().getComponent().getClassName());

		controller.pause();
		assertNotNull(TestSupport.await(receiver, "MOUSEENABLEEVENT | 0"));
	}

	@Test
	public void withoutGyroscopeTheAccelerometerMovesTheCursor() throws Exception {
		// Only an accelerometer is registered. The screen must therefore send AIRMOUSEEVNET lines,
		// and no GYROSCOPEEVENT line may arrive within 300 ms.
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		AirMouseActivity mouse = open();
		for (int i = 0; i < 20; i++) {
			mouse.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, i, i, 9.8f));
			Thread.sleep(5);
		}
		assertNotNull(TestSupport.await(receiver, "AIRMOUSEEVNET"));
		assertNull(receiver.await("GYROSCOPEEVENT", 300));
	}

	@Test
	public void sensitivityBarChangesTheTipAndIsKept() throws Exception {
		AirMouseActivity mouse = open();
		SeekBar factor = mouse.findViewById(R.id.seekfactor);
		factor.setProgress(40);
		String tip = ((TextView) mouse.findViewById(R.id.tiptext)).getText().toString();
		// Progress 40 must show as the tip's prefix followed by 0.80, the value String.format
		// gives with two decimals.
		assertEquals(mouse.getString(R.string.tip_airmouse_factor_msg_fromat) + String.format("%.2f", 0.8f), tip);
		controller.pause().stop().destroy();

		// A new screen must show 40 again, so the value outlives the destroyed activity.
		controller = Robolectric.buildActivity(AirMouseActivity.class).setup();
		assertEquals(40, ((SeekBar) controller.get().findViewById(R.id.seekfactor)).getProgress());
	}

	@Test
	public void launchedAloneItPicksAReceiverThroughTheSearch() throws Exception {
		TestSupport.runService(WebServer.class, new Intent());
		controller = Robolectric.buildActivity(AirMouseActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AirMouseActivity mouse = controller.get();
		org.robolectric.shadows.ShadowActivity.IntentForResult search = shadowOf(mouse).getNextStartedActivityForResult();
		// When launched with ACTION_MAIN, the screen opens the device search for a result with
		// request code 20.
		assertEquals(20, search.requestCode);
		FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class, search.intent).setup().get();
		// Setting the calling activity lets the search screen see the air mouse as its caller, as
		// a real request for a result would.
		shadowOf(finder).setCallingActivity(mouse.getComponentName());
		assertTrue(TestSupport.waitFor(() -> finder.getListView().getAdapter().getCount() == 1, 10000));
		shadowOf(finder.getListView()).performItemClick(0);
		TestSupport.idleFor(0);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(finder).getResultCode());

		shadowOf(mouse).receiveResult(search.intent, android.app.Activity.RESULT_OK, shadowOf(finder).getResultIntent());
		assertEquals("127.0.0.2", ((ContextApp) mouse.getApplication()).getServerIp());
		assertNotNull(TestSupport.await(receiver, "SWICHEVENT | 0"));
		TestSupport.finish(finder);
	}

	@Test
	public void gActivityClosesAtOnce() {
		assertTrue(Robolectric.buildActivity(GActivity.class).setup().get().isFinishing());
	}
}
