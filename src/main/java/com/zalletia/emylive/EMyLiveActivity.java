/*
 * Streams a device camera to a server while showing its preview full screen. The preview callback
 * keeps the latest NV21 frame in lastFrame. StreamThread wakes on each queued frame request, or
 * after 100 ms, encodes that frame as JPEG (or the standby image when there is none) and hands it
 * to FrameSender, whose listener sends each packet over UDP to serverAddress. onResume opens a
 * camera and calls startStreaming, which creates the socket and thread; surfaceChanged sizes the
 * preview; finish stops the thread and sends repeated finish messages. The camera, socket, stream
 * thread, audio sender and ScreenCapClient are static, so they outlive any one activity instance,
 * and volatile flags carry requests from the UI thread to the stream thread.
 */
package com.zalletia.emylive;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalletia.escreen.client.ScreenCapClient;
import com.zalletia.escreen.common.CaptureControl;
import com.zalletia.escreen.common.CommandListener;
import com.zalletia.escreen.common.FrameSender;
import com.zalletia.escreen.common.WifiStateReceiver;
import com.belnenex.businessclient.ContextApp;
import com.viewsonic.vcastsender.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the CaptureControl and CommandListener passed to ScreenCapClient and
 * WifiStateReceiver; requestFrame and exit are the calls those components use to drive the stream.
 */
public class EMyLiveActivity extends Activity implements SensorEventListener,
		View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
		CaptureControl, CommandListener {

	private static final String TAG = "EMyLiveActivity";

	/**
	 * Passed to compressToJpeg for every streamed and saved frame.
	 */
	private int jpegQuality = 75;
	/**
	 * Defaults until configurePreview stores the size the camera actually uses; the same values
	 * size both the YuvImage and its crop rect, so they must match the camera's preview size.
	 */
	private int previewWidth = 320;
	private int previewHeight = 240;

	private boolean usingFrontCamera;
	private boolean multiCameraSupported;
	private boolean flashOn;
	private boolean voiceEnabled;
	private boolean sensorInitialized;
	/**
	 * Set by the capture button on the UI thread and cleared by the stream thread once it has
	 * saved one frame.
	 */
	private volatile boolean captureRequested;
	private boolean focusAllowed = true;
	private boolean firstTouch = true;

	private FrameSender frameSender = new FrameSender();
	/**
	 * Static and shared across instances; every path that replaces it first stops the preview,
	 * clears the preview callback and releases it.
	 */
	private static Camera camera;
	/**
	 * Reused for every frame; only the stream thread passes it to sendFrame.
	 */
	private byte[] packetBuffer = new byte[FrameSender.PACKET_SIZE];
	/**
	 * Null until the first preview callback and again after the surface is destroyed; while null
	 * the stream thread sends the standby image.
	 */
	private YuvImage lastFrame;

	/**
	 * Starts true; startStreaming builds the socket and thread only while it is true, and the
	 * stream thread sets it back to true on exit.
	 */
	private volatile boolean stopped = true;
	private WifiStateReceiver wifiReceiver;
	private WifiManager.WifiLock wifiLock;

	private InetAddress serverAddress;
	private static DatagramSocket udpSocket;
	/**
	 * Held at 0, 90, 180 or 270 by computeRotation.
	 */
	private int orientation = 0;
	private OrientationListener orientationListener;
	private volatile int cameraId = 0;
	private ContextApp app;

	/**
	 * Number of frames dropped right after a camera switch.
	 */
	private final int initialSkipFrames = 3;
	private volatile int framesToSkip = 0;

	/**
	 * Created with no looper, so it is bound to the looper of the thread that constructs the
	 * activity; the stream thread posts the saved file path here with what set to
	 * Toast.LENGTH_SHORT, and the toast is shown from that thread.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == Toast.LENGTH_SHORT) {
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Null whenever audio is off; each place that stops it also clears it, so the next enable
	 * creates a fresh sender.
	 */
	private static AudioSender liveStreamer;
	private final String pathSD = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	private SensorManager sensorManager;
	private Sensor accelerometer;

	private ImageView voiceButton;
	private ImageView flashButton;
	private ImageView switchButton;
	private ImageView captureButton;
	private SurfaceView surfaceView;
	private View rootView;
	private View bottomBar;
	private SurfaceHolder surfaceHolder;

	private static ScreenCapClient screenCapClient;

	/**
	 * Wake-up signal for the stream thread; the command values are never read, only their arrival.
	 */
	private BlockingQueue<Integer> frameQueue;

	private class OrientationListener extends OrientationEventListener {

		public OrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int angle) {
			// -1 is OrientationEventListener's unknown value, reported for example when the device
			// lies flat, and leaves the rotation unchanged.
			if (angle != -1) {
				orientation = computeRotation(angle, orientation);
			}
		}
	}

	/**
	 * Snaps an angle to the nearest multiple of 90 with hysteresis: the rotation changes only when
	 * the angle is at least 50 degrees from it around the circle. With current 0, angle 40 keeps
	 * 0, angle 60 gives (105/90)*90 = 90, and angle 300 gives (345/90)*90 = 270; with current 90,
	 * angle 330 gives 360 % 360 = 0. A current rotation of -1 always snaps.
	 */
	public static int computeRotation(int angle, int currentRotation) {
		boolean reorient = true;
		if (currentRotation != -1) {
			int diff = Math.abs(angle - currentRotation);
			// Circular distance, so 350 against 0 counts as 10, not 350.
			diff = Math.min(diff, 360 - diff);
			reorient = !(diff < 50);
		}

		if (reorient)
			return ((((angle + 45) / 90) * 90) % 360);
		else
			return currentRotation;
	}

	/**
	 * Among sizes whose width/height ratio is within 0.05 of w/h, picks the one whose height is
	 * nearest h; if none qualifies, it picks the nearest height at any ratio. For a 800x450 target
	 * (ratio about 1.778), 1280x720 is 270 away and 640x360 is 90 away, so 640x360 wins. Ties keep
	 * the earlier size because the comparison is strict; a null or empty list gives null.
	 */
	private Camera.Size chooseOptimalPreviewSize(
			List<Camera.Size> mSupportedPreviewSizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) w / h;
		if (mSupportedPreviewSizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (Camera.Size size : mSupportedPreviewSizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : mSupportedPreviewSizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Creates and starts one AudioSender toward the app's server IP and audio port when enabled,
	 * and stops and drops it when disabled; a second enable while a sender exists does nothing.
	 */
	private void setVoiceEnabled(boolean voiceEnabled) {
		this.voiceEnabled = voiceEnabled;

		if (voiceEnabled) {
			if (liveStreamer == null) {
				liveStreamer = new AudioSender(app.getServerIp(), app.getAudioPort());
				liveStreamer.start();
			}
		} else {
			if (liveStreamer != null) {
				liveStreamer.stopStreaming();
				liveStreamer = null;
			}
		}

	}

	/**
	 * Sizes the buffer from available() and fills it with one read call, then closes the stream;
	 * returns null if an IOException is raised.
	 */
	private byte[] readAll(InputStream input) {
		byte[] bytes = null;
		try {
			byte[] buffer = new byte[input.available()];
			input.read(buffer);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(buffer);
			bytes = os.toByteArray();
			os.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Encodes the whole latest preview frame to JPEG; returns null when there is no frame yet or
	 * when compression throws before the bytes are taken.
	 */
	public byte[] getJpegFrame() {
		byte[] bytes = null;
		if (lastFrame == null) {
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Rect rect = new Rect(0, 0, previewWidth, previewHeight);
		try {
			lastFrame.compressToJpeg(rect, jpegQuality, out);
			bytes = out.toByteArray();

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bytes;
	}

	/**
	 * Reads the raw standby resource again on every call.
	 */
	public byte[] getStandbyImage() {
		return readAll(getResources().openRawResource(R.raw.emylive_standby));
	}

	/**
	 * Pinch zoom accumulates here as a double and is rounded only when it is sent to the camera.
	 */
	private double zoomLevel = 1.0;
	private final int zoomStep = 1;
	/**
	 * Overwritten by getMaxZoom whenever a camera opens, which gives -1 on cameras without zoom.
	 */
	private int maxZoomLevel = 40; // for guessing
	private double pinchRatio = 1.0;
	private double lastPinchDistance;

	/**
	 * Straight-line distance between pointers 0 and 1; callers only use it when exactly two
	 * pointers are down.
	 */
	private double getPinchDistance(MotionEvent event) {
		float dx = Math.abs(event.getX(0) - event.getX(1));
		float dy = Math.abs(event.getY(0) - event.getY(1));

		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Does nothing on cameras without zoom and throws for a level outside 0..getMaxZoom(); onTouch
	 * clamps its value to maxZoomLevel before calling.
	 */
	private void setZoom(int level) {
		Camera.Parameters p = camera.getParameters();
		if (!p.isZoomSupported())
			return;

		if (level > p.getMaxZoom() || level < 0) {
			throw new IllegalArgumentException();
		}

		p.setZoom(level);
		camera.setParameters(p);
	}

	/**
	 * Re-arms motion-triggered focus: onSensorChanged clears focusAllowed before it starts
	 * autofocus, so only one such focus runs at a time.
	 */
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera focusedCamera) {
			focusAllowed = true;
		}
	};

	/**
	 * Camera setup waits for surfaceChanged, when a surface with a size exists; teardown releases
	 * the camera and clears lastFrame so the stream falls back to the standby image.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			configurePreview(width, height);
			restartPreview();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}

			lastFrame = null;
		}
	};

	/**
	 * Works only when both a camera and a surface exist. The preview size is chosen against a
	 * fixed 16:9 target of 800x450, and the torch setting follows flashOn, so a camera reopened
	 * after a switch or resume gets the current flash state back.
	 */
	private void configurePreview(int width, int height) {

		if (camera != null && surfaceHolder.getSurface() != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (Throwable t) {
				Log.e(TAG, "Exception in setPreviewDisplay()", t);
			}

			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			Camera.Size optimalSize = chooseOptimalPreviewSize(sizes, 800, 450);

			// Stored before the preview restarts, so later callbacks wrap frames with the new
			// dimensions.
			previewHeight = optimalSize.height;
			previewWidth = optimalSize.width;

			parameters.setPreviewSize(previewWidth, previewHeight);
			parameters.setExposureCompensation(0);

			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			parameters
					.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH
							: Camera.Parameters.FLASH_MODE_OFF);
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
				// A camera that rejects the focus or torch mode still takes the preview size.
				Camera.Parameters sizeOnly = camera.getParameters();
				sizeOnly.setPreviewSize(previewWidth, previewHeight);
				camera.setParameters(sizeOnly);
			}

			// Resizes the view to the new preview aspect ratio.
			updateSurfaceLayout();
		}
	}

	private void initViews() {
		surfaceView = (SurfaceView) findViewById(R.id.cameraview);
		rootView = findViewById(R.id.root_view);
		surfaceView.setOnClickListener(this);
		surfaceView.setOnTouchListener(this);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		voiceButton = (ImageView) findViewById(R.id.iv_camera_voice);
		flashButton = (ImageView) findViewById(R.id.iv_camera_flash);
		switchButton = (ImageView) findViewById(R.id.iv_camera_switch);
		captureButton = (ImageView) findViewById(R.id.iv_camera_capture);
		bottomBar = findViewById(R.id.bottom_bar);

		voiceButton.setOnClickListener(this);
		flashButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		captureButton.setOnClickListener(this);

		// The capture button is shown only while external storage is mounted; this creates the
		// folder the stream thread saves captures into.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File filefile = new File(pathSD + "/belnenex_image");
			if (!filefile.exists()) {
				filefile.mkdirs();
			}
		} else {
			captureButton.setVisibility(View.GONE);
		}

		// Camera.getNumberOfCameras needs Gingerbread, and the short-circuit below skips it on
		// older releases; the switch button stays only when at least two cameras exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			multiCameraSupported = true;

		if (!multiCameraSupported || Camera.getNumberOfCameras() < 2) {
			switchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Order matters: requestFrame wakes the stream thread, and the UDP socket and server address are
	 * set before the thread starts, because onPacket sends through them.
	 */
	private synchronized void startStreaming() {
		// Watches network and Wi-Fi state; onPause and finish unregister it, each inside a try
		// because it may already be unregistered.
		IntentFilter netFilter = new IntentFilter();
		netFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		netFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, netFilter);

		requestFrame(0);

		// The client is static, so one left by an earlier start is closed before a new one sends
		// the start message.
		if (screenCapClient != null) {
			screenCapClient.close();
		}
		screenCapClient = new ScreenCapClient(this, app);

		screenCapClient.send("ScreenCap\r\nstart\r\n\r\n".getBytes());

		if (voiceEnabled) {
			if (liveStreamer == null) {
				liveStreamer = new AudioSender(app.getServerIp(), app.getAudioPort());
				liveStreamer.start();
			}
		}

		// A stream already running keeps its socket and thread; only a stopped stream rebuilds
		// them.
		if (stopped) {
			if (udpSocket != null) {
				udpSocket.disconnect();
				udpSocket.close();
			}
			try {
				// Bound to any free local port; packets are addressed one by one in onPacket.
				udpSocket = new DatagramSocket();
			} catch (SocketException e) {
				// ignored
			}

			try {
				serverAddress = InetAddress.getByName(app.getServerIp());
			} catch (UnknownHostException e) {
				// ignored
			}
			stopped = false;
			streamThread = new StreamThread();
			streamThread.start();
		}
	}

	/**
	 * flashOn changes even when setParameters fails, so the torch is asked for again on the next
	 * configurePreview.
	 */
	private void enableFlash() {
		flashOn = true;

		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				camera.setParameters(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void disableFlash() {
		flashOn = false;

		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
				camera.setParameters(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the first front-facing camera that succeeds, releasing the current camera before each
	 * attempt and moving to the next front camera if opening throws. If every attempt fails,
	 * camera is left null and usingFrontCamera keeps its old value.
	 */
	private void openFrontCamera() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int nbCameras = Camera.getNumberOfCameras();
		for (int cameraId = 0; cameraId < nbCameras; cameraId++) {
			Camera.getCameraInfo(cameraId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
				try {
					camera = Camera.open(cameraId);
					if (camera != null) {
						maxZoomLevel = getMaxZoom();
					}
					this.cameraId = cameraId;
					configurePreview(previewWidth, previewHeight);
					restartPreview();
					usingFrontCamera = true;
					break;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Opens the first camera facing front or back that succeeds, skipping any that throw; it
	 * neither configures nor starts the preview.
	 */
	private void openAnyCamera() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int nbCameras = Camera.getNumberOfCameras();

		for (int i = 0; i < nbCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					|| cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				try {
					camera = Camera.open(i);
					if (camera != null) {
						maxZoomLevel = getMaxZoom();
					}
					this.cameraId = i;
					break;
				} catch (RuntimeException e) {
					continue;
				}
			}
		}
	}

	private void sendScreenCapFinish() {
		if (screenCapClient != null) {
			screenCapClient.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
		}
	}

	/**
	 * Fits the preview inside the root view at its own aspect ratio by comparing cross-products
	 * instead of dividing. Root 2000x1000 with preview 640x360: 640*1000 = 640000 < 2000*360 =
	 * 720000, so height fills at 1000 and width is 1000/360*640, about 1777. Root 1920x1080 gives
	 * equal products, so width fills at 1920 and height is 1080.
	 */
	private void updateSurfaceLayout() {
		float newWidth = 0;
		float newHeight = 0;

		if (previewWidth * rootView.getHeight() < rootView.getWidth()
				* previewHeight) {
			newWidth = ((float) rootView.getHeight() / previewHeight)
					* previewWidth;
			newHeight = rootView.getHeight();
		} else {
			newWidth = rootView.getWidth();
			newHeight = ((float) rootView.getWidth() / previewWidth)
					* previewHeight;
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int) newWidth, (int) newHeight);

		surfaceView.setLayoutParams(lp);
	}

	/**
	 * Stopping first lets the callback be re-attached, since release paths clear it.
	 * configurePreview asks for continuous-video focus, so the autofocus call here only fires when
	 * the camera kept an auto or macro mode.
	 */
	private void restartPreview() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(previewCallback);
			try {
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		autoFocusIfNeeded();
	}

	/**
	 * -1 means the camera has no zoom.
	 */
	private int getMaxZoom() {
		Camera.Parameters p = camera.getParameters();
		if (!p.isZoomSupported())
			return -1;
		return p.getMaxZoom();
	}

	private void autoFocusIfNeeded() {
		if (camera == null)
			return;

		Camera.Parameters p = camera.getParameters();
		String focusMode = p.getFocusMode();
		if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
				|| focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
			camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * Each frame replaces lastFrame, wrapped with the preview size in force when it arrives.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			EMyLiveActivity.this.lastFrame = new YuvImage(data,
					ImageFormat.NV21, previewWidth, previewHeight, null);
		}
	};

	/**
	 * The Wi-Fi lock is taken once here and released in finish. The frame listener sends every
	 * packet as exactly FrameSender.PACKET_SIZE bytes to serverAddress on port 48689 through
	 * udpSocket, both of which startStreaming sets before the stream thread starts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_camera);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		app = (ContextApp) EMyLiveActivity.this.getApplication();
		WifiManager manager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = manager.createWifiLock("wifi mylive");
		if (!wifiLock.isHeld())
			wifiLock.acquire();
		// Holds at most 10 pending requests; requestFrame drops any beyond that.
		frameQueue = new ArrayBlockingQueue<Integer>(10);

		wifiReceiver = new WifiStateReceiver(this);
		this.frameSender.setFrameListener(new FrameSender.FrameListener() {
			@Override
			public void onPacket(byte[] data) {
				DatagramPacket packet = new DatagramPacket(
						data, FrameSender.PACKET_SIZE, serverAddress, 48689);
				try {
					udpSocket.send(packet);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		initViews();
		// Enabled in onResume and disabled in onPause.
		orientationListener = new OrientationListener(this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any visibility other than INVISIBLE, GONE included, becomes INVISIBLE.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			bottomBar
					.setVisibility(bottomBar.getVisibility() == View.INVISIBLE ? View.VISIBLE
							: View.INVISIBLE);
		}
		return super.onKeyUp(keyCode, event);
	};

	@Override
	public void requestFrame(int command) {
		// offer never blocks the caller; a request arriving while 10 are pending is dropped and
		// its result ignored.
		frameQueue.offer(command);
	}

	@Override
	public void exit() {
		finish();
	}

	/**
	 * Marks the stream stopped and asks the thread to end, which it does within one 100 ms poll.
	 * The unregister and lock release sit in try blocks because either may already be done or not
	 * held. The finish message goes out four times 300 ms apart, blocking the calling thread for
	 * about 900 ms before the client closes.
	 */
	@Override
	public void finish() {
		stopped = true;
		if (streamThread != null) {
			streamThread.requestStop();
		}
		if (liveStreamer != null) {
			liveStreamer.stopStreaming();
			liveStreamer = null;
		}
		try {
			unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
		}
		try {
			wifiLock.release();
		} catch (Exception e) {
		}
		sendScreenCapFinish();
		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
		}
		sendScreenCapFinish();
		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
		}
		sendScreenCapFinish();
		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
		}
		sendScreenCapFinish();
		if (screenCapClient != null) {
			screenCapClient.close();
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_camera_capture:
			// Picked up by the stream thread on its next live frame, which is saved as a file.
			captureRequested = true;

			break;
		case R.id.cameraview:
			if (camera != null) {
				camera.autoFocus(autoFocusCallback);
			}
			break;
		case R.id.iv_camera_voice:
			if (voiceEnabled) {
				setVoiceEnabled(false);
				voiceButton.setSelected(false);
			} else {
				setVoiceEnabled(true);
				voiceButton.setSelected(true);
			}

			break;
		case R.id.iv_camera_flash:
			if (flashOn) {
				disableFlash();
				flashButton.setSelected(false);
			} else {
				enableFlash();
				flashButton.setSelected(true);
			}

			break;
		case R.id.iv_camera_switch:
			// Drops the first three frames from the new camera.
			framesToSkip = initialSkipFrames;
			if (usingFrontCamera) {
				usingFrontCamera = false;
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;

				}
				try {
					// The torch is turned off on every switch, and flashOn is cleared so
					// configurePreview turns it off on the new camera.
					flashOn = false;
					flashButton.setImageResource(R.drawable.ic_vshare_flash_open_pressed);
					// Camera.open() with no id opens the first back-facing camera, so cameraId is
					// set to 0 to match.
					camera = Camera.open();
					if (camera != null) {
						maxZoomLevel = getMaxZoom();
					}
					cameraId = 0;
					configurePreview(previewWidth, previewHeight);
					restartPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				flashOn = false;
				flashButton.setImageResource(R.drawable.ic_vshare_flash_open_pressed);

				openFrontCamera();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		// Sensor, network receiver and orientation listener stop here; onResume registers the
		// sensor and listener again, and a new startStreaming registers the receiver again.
		sensorManager.unregisterListener(this);
		try {
			unregisterReceiver(wifiReceiver);

			if (orientationListener != null) {
				orientationListener.disable();
			}

		} catch (Exception e) {
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_UI);
		Toast.makeText(this, getString(R.string.touch_to_focus),
				Toast.LENGTH_LONG).show();

		if (orientationListener != null) {
			orientationListener.enable();
		}

		// Any camera still held is released so it can be opened afresh; the back camera comes
		// first, with openAnyCamera as the fallback.
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}

		try {
			if (camera == null) {
				camera = Camera.open();
				if (camera != null) {
					maxZoomLevel = getMaxZoom();
				}
			}
		} catch (Exception e1) {
		}

		try {
			if (camera == null) {
				openAnyCamera();
			}
		} catch (Exception e) {
		}

		// With no camera at all the activity closes instead of streaming.
		if (camera == null) {
			stopped = false;
			finish();
			return;
		}

		// Streaming starts only when stopped and a server IP is known; an older thread is told to
		// stop before the new one is created.
		if (stopped) {
			if (app.getServerIp() != null) {
				if (streamThread != null)
					streamThread.requestStop();

				startStreaming();
			}
		}

	}

	/**
	 * Static, so a new instance can stop the thread an earlier instance started.
	 */
	private static StreamThread streamThread;

	/**
	 * Runs until requestStop or an interrupt, then marks the stream stopped and ends any audio.
	 * frameIndex counts every frame sent or skipped.
	 */
	class StreamThread extends Thread {
		volatile boolean stopRequested;

		StreamThread() {
		}

		void requestStop() {
			stopRequested = true;
		}

		@Override
		public void run() {
			long frameIndex = 0;
			while (true) {
				if (stopRequested) {
					break;
				}

				try {
					// Returns on a queued request or after 100 ms, whichever comes first, so a
					// frame goes out at least every 100 ms or so while one is available.
					frameQueue.poll(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e1) {
					break;
				}

				byte[] jpegFrame = getJpegFrame();
				// Without a live frame the standby image is sent with the next index, and neither
				// skipping nor capture applies.
				if (jpegFrame == null) {
					jpegFrame = getStandbyImage();
					if (jpegFrame == null) {
						continue;
					} else {
						frameSender.sendFrame(0,
								System.currentTimeMillis(), frameIndex++,
								0, packetBuffer,
								jpegFrame);
						continue;
					}
				}

				// Post-decrement: with framesToSkip at 3, frames are dropped while it reads 3, 2
				// and 1, and the fourth is sent. Skipped frames still take an index, so the
				// receiver sees a gap of three.
				if (framesToSkip-- > 0) {
					frameIndex++;
					continue;
				}

				// Saves the same JPEG bytes that are about to be streamed, named by the local time
				// to the second, then posts the path for a toast.
				if (captureRequested) {
					captureRequested = false;
					try {
						String mCurrentTime = new SimpleDateFormat(
								"yyyyMMdd_HHmmss").format(new java.util.Date(
								System.currentTimeMillis()));

						String fileName = pathSD + "/belnenex_image/mylive-"
								+ mCurrentTime + ".jpg";
						FileOutputStream fout = new FileOutputStream(fileName);
						try {
							fout.write(jpegFrame);
						} finally {
							fout.close();
						}
						Message rMsg = messageHandler.obtainMessage(
								Toast.LENGTH_SHORT, fileName);
						messageHandler.sendMessage(rMsg);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				long currentTimeMillis = System.currentTimeMillis();
				if (jpegFrame != null) {
					frameSender.sendFrame(0,
							currentTimeMillis, frameIndex++,
							0, packetBuffer, jpegFrame);
				}
			}
			stopped = true;

			if (liveStreamer != null) {
				liveStreamer.stopStreaming();
				liveStreamer = null;
			}
		}
	}

	/**
	 * Processes at most one accelerometer reading every 3 s and starts autofocus when any axis has
	 * changed by more than 0.5 since the last processed reading; for example x going from 0.1 to
	 * 0.8 is a change of 0.7.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		// only check for motion every 3 seconds
		if ((now - recycleMeasureTask) < 3 * 1000
				|| recycleMeasureTask == 0){
			// The first reading starts the clock.
			if (recycleMeasureTask == 0)
				recycleMeasureTask = now;
			return;
		}
		recycleMeasureTask = now;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// The first processed reading becomes the baseline, so its deltas are all 0.
		if (!sensorInitialized) {

			lastSensorX = x;
			lastSensorY = y;
			lastSensorZ = z;
			sensorInitialized = true;
		}

		float deltaX = Math.abs(lastSensorX - x);
		float deltaY = Math.abs(lastSensorY - y);
		float deltaZ = Math.abs(lastSensorZ - z);

		// 0.5 is the sensitivity of motion detection
		if (deltaX > 0.5 && focusAllowed) {
			focusAllowed = false;
			autoFocusIfNeeded();
		}
		if (deltaY > 0.5 && focusAllowed) {
			focusAllowed = false;
			autoFocusIfNeeded();
		}
		if (deltaZ > 0.5 && focusAllowed) {
			focusAllowed = false;
			autoFocusIfNeeded();
		}

		lastSensorX = x;
		lastSensorY = y;
		lastSensorZ = z;
	}

	private float lastSensorX = 0;
	private float lastSensorY = 0;
	private float lastSensorZ = 0;
	/**
	 * Time of the last processed reading; 0 means none yet.
	 */
	private long recycleMeasureTask = 0;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Two-finger pinch scales zoomLevel by the ratio of the new finger distance to the previous
	 * one, clamped to 1..maxZoomLevel. With zoomLevel 2 and the distance going from 200 to 300,
	 * the ratio 1.5 gives 3. A move arriving while firstTouch is still set uses ratio 1, so it
	 * only records the distance. Returning false lets click handling still see the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			firstTouch = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				lastPinchDistance = getPinchDistance(event);
				firstTouch = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {
				double currentDistance = getPinchDistance(event);
				pinchRatio = currentDistance / lastPinchDistance;
				if (firstTouch) {
					pinchRatio = 1.0;
					firstTouch = false;
				}
				lastPinchDistance = currentDistance;
				zoomLevel *= pinchRatio;

				if (zoomLevel > maxZoomLevel) {
					zoomLevel = maxZoomLevel;
				} else if (zoomLevel < 1.0) {
					zoomLevel = 1;
				}

				if (camera != null)
					setZoom((int) Math.round(zoomLevel));
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		// Toggles the bottom bar between visible and invisible; returning false leaves the long
		// press unconsumed.
		if (bottomBar.getVisibility() == View.INVISIBLE) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.INVISIBLE);
		}
		return false;
	}
}
