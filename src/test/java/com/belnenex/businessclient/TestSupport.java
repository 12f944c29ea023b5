package com.belnenex.businessclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the phone on a loopback "Wi-Fi", and waiting while the main looper runs.
 */
public final class TestSupport {
	/** The address the phone's Wi-Fi has in the tests. */
	public static final String PHONE_IP = "127.0.0.1";

	static {
		// The app ends the process when the search screen closes, and its crash handler does
		// too; in the tests that must not end the test run.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
					if (frame.getClassName().startsWith("org.apache.maven.surefire")) {
						return;
					}
				}
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
	}

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	private TestSupport() {
	}

	/**
	 * Plays Android's part for services, which Robolectric only records: creates each service the
	 * app asked to start (once) and runs its start command; a bound service gets its binder.
	 */
	public static <T extends Service> T runService(Class<T> type, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		@SuppressWarnings("unchecked")
		ServiceController<T> controller = (ServiceController<T>) services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type, intent).create();
			services.put(type.getName(), controller);
			// The web server is the service the screens bind.
			IBinder binder = type == WebServer.class ? controller.get().onBind(intent) : null;
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
			}
		}
		controller.withIntent(intent).startCommand(0, 1);
		return controller.get();
	}

	public static Service runningService(Class<? extends Service> type) {
		return services.get(type.getName()).get();
	}

	/** Runs the services the app has asked to start since the last call. */
	public static void runStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null) {
				runService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
			}
		}
	}

	/** Ends the services and closes the activity, whose process end the SecurityManager stops. */
	public static void finish(Activity... activities) {
		java.util.List<Activity> all = new java.util.ArrayList<>(java.util.Arrays.asList(activities));
		all.addAll(opened);
		opened.clear();
		for (Activity activity : all) {
			if (activity == null) {
				continue;
			}
			try {
				activity.finish();
			} catch (SecurityException e) {
				// the search screen ends the process
			}
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}

	/**
	 * Connects to the receiver as a user does (search screen, tap its row) and returns the remote
	 * screen's intent that the connection starts; the search screen is closed by finish().
	 */
	public static Intent connect() throws Exception {
		runService(WebServer.class, new Intent());
		FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		opened.add(finder);
		android.widget.ListView list = finder.getListView();
		if (!waitFor(() -> list.getAdapter().getCount() > 0, 10000)) {
			throw new AssertionError("receiver not listed");
		}
		shadowOf(list).performItemClick(0);
		Intent[] started = new Intent[1];
		if (!waitFor(() -> (started[0] = shadowOf(finder).getNextStartedActivity()) != null, 10000)) {
			throw new AssertionError("no screen started");
		}
		return started[0];
	}

	private static final java.util.List<Activity> opened = new java.util.ArrayList<>();

	/** Starts the receiver stand-in "Lounge" at 127.0.0.2 (control port 2012, speaker 25123). */
	public static receiver.Receiver startReceiver(String sn, String password) throws IOException {
		receiver.Receiver receiver = new receiver.Receiver("Lounge", "127.0.0.2", 2012, 25123, sn, password);
		receiver.start();
		return receiver;
	}

	/** Waits, running the main looper, for a line the receiver logged; null after 5 s. */
	public static String await(receiver.Receiver receiver, String prefix) throws InterruptedException {
		String[] line = new String[1];
		waitFor(() -> (line[0] = receiver.log.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null)) != null,
				5000);
		return line[0];
	}

	/** Writes a real JPEG picture of the given size. */
	public static void writeJpeg(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		image.setRGB(width / 2, height / 2, 0xFF0000);
		javax.imageio.ImageIO.write(image, "jpg", file);
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The screen-capture consent: the device's MediaProjection, which the host lacks. */
	public static Intent screenCaptureConsent() {
		android.os.Binder binder = new android.os.Binder();
		android.media.projection.IMediaProjection projection = new android.media.projection.IMediaProjection.Default() {
			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public int applyVirtualDisplayFlags(int flags) {
				return flags;
			}

			@Override
			public boolean isValid() {
				return true;
			}
		};
		binder.attachInterface(projection, "android.media.projection.android.media.projection.IMediaProjection");
		android.os.Bundle extras = new android.os.Bundle();
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
		return new Intent().putExtras(extras);
	}

	/** Closes a screen the test built, unless it has closed already. */
	public static void destroy(org.robolectric.android.controller.ActivityController<? extends Activity> controller) {
		if (controller == null) {
			return;
		}
		try {
			controller.pause().stop().destroy();
		} catch (RuntimeException e) {
			// finished already
		}
	}

	/** Every button a remote screen's toolbar shows has a height and lies within the screen's height. */
	public static void assertToolbarFits(Activity screen) {
		java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(
				screen.findViewById(com.viewsonic.vcastsender.R.id.ll_right_panel)));
		int screenHeight = screen.getResources().getDisplayMetrics().heightPixels;
		int buttons = 0;
		while (!views.isEmpty()) {
			View view = views.pop();
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					views.push(((ViewGroup) view).getChildAt(i));
				}
			} else if (view.isShown()) {
				int[] at = new int[2];
				view.getLocationOnScreen(at);
				String name = screen.getResources().getResourceEntryName(view.getId());
				if (view.getHeight() <= 0 || at[1] < 0 || at[1] + view.getHeight() > screenHeight) {
					throw new AssertionError(name + " at " + at[1] + ", height " + view.getHeight() + " of " + screenHeight);
				}
				buttons++;
			}
		}
		if (buttons < 10) {
			throw new AssertionError(buttons + " buttons shown");
		}
	}

	/** Two fingers the given distance apart around (200, 200). */
	public static android.view.MotionEvent pinch(long time, int action, float distance) {
		android.view.MotionEvent.PointerProperties[] pointers = {new android.view.MotionEvent.PointerProperties(),
				new android.view.MotionEvent.PointerProperties()};
		pointers[1].id = 1;
		android.view.MotionEvent.PointerCoords[] coords = {new android.view.MotionEvent.PointerCoords(),
				new android.view.MotionEvent.PointerCoords()};
		coords[0].x = 200 - distance / 2;
		coords[0].y = 200;
		coords[1].x = 200 + distance / 2;
		coords[1].y = 200;
		return android.view.MotionEvent.obtain(time, time, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * On a focused remote screen the receiver asks for the keyboard, "ab" is typed and the soft
	 * keyboard's Enter pressed (the editor action the field names, through its input connection):
	 * one KEYEVENT 66, the keyboard hidden, the screen still open.
	 */
	public static void assertSoftEnterTypesOnTheReceiver(receiver.Receiver receiver,
			org.robolectric.android.controller.ActivityController<? extends Activity> controller) throws Exception {
		Activity screen = controller.get();
		android.widget.TextView field = screen.findViewById(com.viewsonic.vcastsender.R.id.pesudo_edittest);
		android.view.inputmethod.InputMethodManager keyboard = (android.view.inputmethod.InputMethodManager)
				screen.getSystemService(Context.INPUT_METHOD_SERVICE);
		controller.windowFocusChanged(true);
		receiver.sendKeyboard(1536);
		org.junit.Assert.assertTrue(waitFor(() -> shadowOf(keyboard).isSoftInputVisible() && field.hasFocus(), 5000));
		field.setText("ab");
		org.junit.Assert.assertNotNull(await(receiver, "CONTENT | 0 | 0 ab"));
		android.view.inputmethod.EditorInfo info = new android.view.inputmethod.EditorInfo();
		field.onCreateInputConnection(info).performEditorAction(info.imeOptions & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
		// Back goes out after the Enter press on the same connection, so its arrival shows all of it.
		screen.findViewById(com.viewsonic.vcastsender.R.id.ib_main_back).performClick();
		org.junit.Assert.assertNotNull(await(receiver, "KEYEVENT | 4"));
		org.junit.Assert.assertEquals(1, receiver.log.stream().filter(line -> line.equals("KEYEVENT | 66")).count());
		org.junit.Assert.assertFalse(shadowOf(keyboard).isSoftInputVisible());
		org.junit.Assert.assertFalse(screen.isFinishing());
	}

	/** Lets the main looper's clock run on, as the time passes. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The phone with its permissions granted, on a loopback Wi-Fi. */
	public static void setUpPhone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
				android.Manifest.permission.RECORD_AUDIO);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
		shadowOf(info).setSSID("\"LoopbackNet\"");
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		shadowOf(connectivity).setActiveNetworkInfo(network);
	}

	/** Runs the main looper, its clock keeping up with the time, until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
