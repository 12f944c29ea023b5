/*
 * Exercises the camera screens (the live cast, the photo screen, its confirm screen and the older
 * live screen) under Robolectric's shadow camera, and checks receiver log lines, saved files and
 * started activities. setUp registers a back camera as id 0 and a front camera as id 1. The shadow
 * camera makes no frames or focus of its own, so the tests drive it: surfaceReady fires
 * surfaceChanged at 640x480 on every holder callback, previewFrame feeds one zero-filled NV21
 * buffer, and focus completes any pending autofocus. cameraOf reads the screen's static camera
 * field by reflection. tearDown finishes the activity before destroying it and clears the camera
 * infos, so each test starts with only its own two cameras.
 */
package com.zalletia.emylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.businessclient.ContextApp;
import com.belnenex.businessclient.FilePathEncoder;
import com.belnenex.businessclient.TestSupport;
import com.viewsonic.vcastsender.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import receiver.Receiver;

/**
 * The camera screens under Robolectric's camera, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	private Receiver receiver;
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUpPhone();
		receiver = TestSupport.startReceiver("0x0", null);
		// Any media source reports a 100 ms duration and no preparation delay, so players the
		// screens create can prepare at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		TestSupport.connect();
		receiver.log.clear();
	}

	@After
	public void tearDown() {
		receiver.stop();
		// Finishing first lets the screen run its finishing path before the controller destroys
		// it. This is skipped when no screen was built.
		if (controller != null) {
			controller.get().finish();
		}
		TestSupport.destroy(controller);
		ShadowCamera.clearCameraInfo();
		TestSupport.finish();
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	private String await(String prefix) throws InterruptedException {
		return TestSupport.await(receiver, prefix);
	}

	/**
	 * Builds the newer live screen and brings up its preview surface, which it needs before it
	 * opens the camera.
	 */
	private EMyLiveActivity9 live() {
		controller = Robolectric.buildActivity(EMyLiveActivity9.class).setup();
		surfaceReady(R.id.cameraview);
		return (EMyLiveActivity9) controller.get();
	}

	/** The preview surface comes up, as the window system does on a device. */
	private void surfaceReady(int viewId) {
		android.view.SurfaceView view = controller.get().findViewById(viewId);
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, 0, 640, 480);
		}
	}

	/** The camera the screen holds (a static field of each camera screen). */
	private static Camera cameraOf(Class<?> screen) throws Exception {
		// EMyLiveActivity9 keeps its camera in "mCamera" and the other screens in "camera". Both
		// fields are static, so get takes null.
		java.lang.reflect.Field field = screen.getDeclaredField(screen == EMyLiveActivity9.class ? "mCamera" : "camera");
		field.setAccessible(true);
		return (Camera) field.get(null);
	}

	/** The camera hardware: a preview frame (NV21 of the preview size), then focus when asked. */
	private static void previewFrame(Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame is width × height × 3/2 bytes; for a 640x480 preview that is 640 × 480 × 3
		// / 2 = 460800.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
	}

	private static void focus(Camera camera) {
		// The callback is only invoked when the screen actually asked for autofocus, so tests that
		// never take a picture are unaffected.
		if (shadowOf(camera).hasRequestedAutoFocus()) {
			shadowOf(camera).invokeAutoFocusCallback(true, camera);
		}
	}

	@Test
	public void liveCastSendsFramesBetweenScreenCapStartAndFinish() throws Exception {
		EMyLiveActivity9 screen = live();

		assertNotNull(await("ScreenCap | start"));
		// No preview frame yet: the standby picture goes out, and the receiver decodes it.
		assertNotNull(receiver.await(line -> line.startsWith("frame 320x240 from"), 5000));
		screen.finish();
		assertNotNull(await("ScreenCap | finish"));
	}

	@Test
	public void microphoneSendsAudioWhileOn() throws Exception {
		EMyLiveActivity9 screen = live();
		View voice = screen.findViewById(R.id.iv_camera_voice);

		voice.performClick();
		assertTrue(voice.isSelected());
		// More than ten audio packets show a running stream, not a single burst.
		assertTrue(TestSupport.waitFor(() -> receiver.audioPackets > 10, 5000));
		voice.performClick();
		assertFalse(voice.isSelected());
		// The first sleep lets packets already in flight arrive. The count must then stay the same
		// for another 500 ms after the microphone is off.
		Thread.sleep(300);
		int stopped = receiver.audioPackets;
		Thread.sleep(500);
		assertEquals(stopped, receiver.audioPackets);
	}

	@Test
	public void flashSwitchAndPinchChangeTheCamera() throws Exception {
		EMyLiveActivity9 screen = live();
		View flash = screen.findViewById(R.id.iv_camera_flash);
		flash.performClick();
		assertTrue(flash.isSelected());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraOf(EMyLiveActivity9.class).getParameters().getFlashMode());

		// The front camera can zoom up to 10.
		Camera front = Camera.open(1);
		Camera.Parameters zoomable = front.getParameters();
		zoomable.set("zoom-supported", "true");
		zoomable.set("max-zoom", "10");
		front.setParameters(zoomable);
		front.release();
		screen.findViewById(R.id.iv_camera_switch).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Switching cameras turns the flash off.
		assertFalse(flash.isSelected());

		View preview = screen.findViewById(R.id.cameraview);
		long now = SystemClock.uptimeMillis();
		// Pinch moves at distances 100, 100 and 300 must end at zoom 3, and the label must show it
		// as "× 3".
		for (float distance : new float[] {100, 100, 300}) {
			preview.dispatchTouchEvent(TestSupport.pinch(now, MotionEvent.ACTION_MOVE, distance));
		}
		assertEquals(3, cameraOf(EMyLiveActivity9.class).getParameters().getZoom());
		assertEquals("× 3", ((android.widget.TextView) screen.findViewById(R.id.tv_camera_zoom)).getText().toString());

		// Back from a pause the screen holds the back camera again, whose flash works.
		controller.pause().resume();
		flash.performClick();
		assertTrue(flash.isSelected());

	}

	@Test
	public void captureSavesThePictureAndShowsItOnTheReceiver() throws Exception {
		EMyLiveActivity9 screen = live();
		Camera camera = cameraOf(EMyLiveActivity9.class);
		// A frame must exist before capture, and the capture only completes once focus is
		// reported.
		previewFrame(camera);
		screen.findViewById(R.id.iv_camera_capture).performClick();
		focus(camera);

		String images = await("images in");
		assertNotNull(images);
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/belnenex_image";
		assertTrue(images, images.startsWith("images in " + dir + " from 0: [mylive-"));
		// Takes the name between '[' and the closing last character, e.g. "images in /d from 0:
		// [mylive-5.jpg]" gives "mylive-5.jpg".
		String name = images.substring(images.indexOf('[') + 1, images.length() - 1);
		assertTrue(new File(dir, name).exists());
		// The auth line must end with the application's port followed by "onelong".
		assertTrue(await("auth").endsWith(" " + ((ContextApp) screen.getApplication()).getPort() + " onelong"));
		assertTrue(TestSupport.waitFor(screen::isFinishing, 3000));
	}

	@Test
	public void photoScreenSavesAndOpensTheConfirmScreen() throws Exception {
		controller = Robolectric.buildActivity(ECameraActivity.class).setup();
		surfaceReady(R.id.ecameraview);
		ECameraActivity camera = (ECameraActivity) controller.get();
		previewFrame(cameraOf(ECameraActivity.class));
		camera.findViewById(R.id.eimage_save).performClick();
		focus(cameraOf(ECameraActivity.class));

		// A one-slot array lets the polling lambda store the intent it found, because saving may
		// finish only after the click returns.
		Intent[] confirm = new Intent[1];
		assertTrue(TestSupport.waitFor(() -> (confirm[0] = shadowOf(camera).getNextStartedActivity()) != null, 5000));
		assertEquals(PictureAcitvity.class.getName(), confirm[0].getComponent().getClassName());
		assertTrue(new File(confirm[0].getStringExtra("name")).exists());
		assertTrue(camera.isFinishing());
	}

	/**
	 * Writes a 64x48 JPEG at the path the confirm screen would get from the photo screen.
	 */
	private File photo() throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "belnenex_image/mylive-1.jpg");
		TestSupport.writeJpeg(photo, 64, 48);
		return photo;
	}

	@Test
	public void confirmYesShowsThePhotoOnTheReceiver() throws Exception {
		File photo = photo();
		controller = Robolectric.buildActivity(PictureAcitvity.class,
				new Intent().putExtra("name", photo.getPath()).putExtra("orientation", 0)).setup();
		controller.get().findViewById(R.id.btn_yes).performClick();

		assertNotNull(await("auth"));
		// Yes must send auth and then list exactly this one file in the photo's folder.
		assertEquals("images in " + photo.getParent() + " from 0: [mylive-1.jpg]", await("images in"));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void confirmNoDeletesThePhotoAndReturnsToTheCamera() throws Exception {
		File photo = photo();
		controller = Robolectric.buildActivity(PictureAcitvity.class,
				new Intent().putExtra("name", photo.getPath()).putExtra("orientation", 0)).setup();
		controller.get().findViewById(R.id.btn_no).performClick();

		// No must delete the photo, go back to the photo screen, and send no image list within 500
		// ms.
		assertFalse(photo.exists());
		assertEquals(ECameraActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(receiver.await("images in", 500));
	}

	@Test
	public void olderLiveScreenStreamsAndSaves() throws Exception {
		controller = Robolectric.buildActivity(EMyLiveActivity.class).setup();
		surfaceReady(R.id.cameraview);
		EMyLiveActivity screen = (EMyLiveActivity) controller.get();
		// The older screen also announces ScreenCap start and sends the 320x240 standby picture
		// before any preview frame.
		assertNotNull(await("ScreenCap | start"));
		assertNotNull(receiver.await(line -> line.startsWith("frame 320x240 from"), 5000));

		previewFrame(cameraOf(EMyLiveActivity.class));
		screen.findViewById(R.id.iv_camera_capture).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "belnenex_image");
		// After a capture, the toast text is the saved file's path, under belnenex_image and
		// starting with mylive-.
		assertTrue(TestSupport.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
				&& org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith(saved.getPath() + "/mylive-"), 5000));
		assertTrue(new File(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).exists());
	}
}
