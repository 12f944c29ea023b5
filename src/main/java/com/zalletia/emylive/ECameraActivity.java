/*
 * Runs a full-screen camera preview that streams to a server and can take one still picture, after
 * which it hands over to PictureAcitvity. onResume opens the camera, the surface callback sizes
 * and starts the preview, and, when needsStart is set and a server address is known,
 * startStreaming registers a Wi-Fi receiver, sends a start command through a ScreenCapClient,
 * opens a UDP socket and launches FrameCaptureThread. The preview callback keeps only the newest
 * NV21 frame in latestFrame, which captureJpegFrame compresses on demand. The save button sets
 * capturePending; the capture thread then waits for autofocus, writes a JPEG and posts its path to
 * messageHandler. The camera, client, socket, uploader and thread are static and shared by every
 * instance; finish() stops the thread and uploader, sends the finish command and closes the
 * client.
 */
package com.zalletia.emylive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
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
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ECameraActivity extends Activity implements
		View.OnClickListener, View.OnLongClickListener, CaptureControl,
		CommandListener, SensorEventListener {

	/**
	 * JPEG quality (0 to 100) passed to compressToJpeg when a still is taken.
	 */
	private int jpegQuality = 90;
	/**
	 * Default preview size, replaced by chooseBestPreviewSize; used both to describe each incoming
	 * frame and as the crop rectangle in captureJpegFrame.
	 */
	private int previewWidth = 320;
	private int previewHeight = 240;
	/**
	 * Newest preview frame, written on each preview callback and read by the capture thread;
	 * nulled when the surface is destroyed.
	 */
	private YuvImage latestFrame;
	private SurfaceHolder.Callback surfaceCallback;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	private ImageButton backButton;
	private ImageView flashButton;
	private ImageView switchButton;
	private ImageView saveButton;
	private SurfaceView previewView;
	private View bottomBar;
	private View rootView;

	/**
	 * Shared by every instance; each path that replaces it stops the preview, clears the callback,
	 * releases it and sets it to null first.
	 */
	private static Camera camera;
	private static ScreenCapClient screenCapClient;
	/**
	 * Created in onCreate with capacity 10; the capture thread polls it only as a timed wait and
	 * does not read the value.
	 */
	private BlockingQueue<Integer> commandQueue;

	/**
	 * Kept so applyPreviewParameters can reapply the flash mode after the camera is reopened.
	 */
	private boolean torchOn;
	private boolean switchSupported;
	private boolean frontCameraActive;
	private SurfaceHolder previewHolder;
	/**
	 * Cleared before an autofocus the code waits on (save, sensor movement) and set again by
	 * autoFocusCallback; starts true so nothing waits before the first request.
	 */
	private boolean autoFocusDone;

	private static DatagramSocket udpSocket;
	private FrameSender frameSender;
	private byte[] packetBuffer;
	private InetAddress serverAddress;

	/**
	 * True means streaming must be started on the next resume; cleared by startStreaming and set
	 * again by finish, by the save button and when the capture thread ends.
	 */
	private volatile boolean needsStart;
	private static FrameCaptureThread frameThread;
	private volatile boolean capturePending;
	/**
	 * Device rotation snapped to 0, 90, 180 or 270 by OrientationListener.
	 */
	private int deviceOrientation;
	private static AudioSender liveUploader;
	private volatile int cameraId;

	private final int retryLimit;
	/**
	 * Loops of the capture thread to skip after a camera switch; each loop decrements it, and
	 * values below zero are treated like zero.
	 */
	private volatile int skipFrames;

	private WifiManager.WifiLock wifiLock;
	private ProgressDialog progressDialog;

	/**
	 * The sensor fields hold the previous accelerometer reading so onSensorChanged can measure
	 * movement between events.
	 */
	private boolean sensorInitialized;
	private float lastSensorX;
	private float lastSensorY;
	private float lastSensorZ;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ContextApp appContext;
	private boolean enableLiveUpload;
	/**
	 * External storage root, read once at construction; the image subfolder is created under it in
	 * initViews.
	 */
	private final String storageDir;
	private Handler messageHandler;
	private WifiStateReceiver wifiStateReceiver;
	private OrientationListener orientationListener;

	/**
	 * Builds all callbacks and the handler at construction, so they exist before onCreate
	 * registers them. The no-argument Handler binds to the looper of the constructing thread,
	 * which is the main thread for an activity.
	 */
	public ECameraActivity() {
		this.frameSender = new FrameSender();
		this.packetBuffer = new byte[FrameSender.PACKET_SIZE];
		this.needsStart = true;
		this.deviceOrientation = 0;
		this.cameraId = 0;
		this.retryLimit = 3;
		this.skipFrames = 0;
		this.messageHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				// Message 0 is the only one sent, by the capture thread, with the saved file path
				// as obj; the picture screen gets that path, the camera id and a fixed orientation
				// of 270.
				if (msg.what == 0) {
					final Intent intent = new Intent();
					intent.setClass(ECameraActivity.this,
							PictureAcitvity.class);
					intent.putExtra("name", (String) msg.obj);
					intent.putExtra("id", ECameraActivity.this.cameraId);
					intent.putExtra("orientation", 270);
					ECameraActivity.this.startActivity(intent);
					ECameraActivity.this.overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
					ECameraActivity.this.progressDialog
							.dismiss();
					// Finishing runs the finish() override, which stops streaming and closes the
					// client.
					ECameraActivity.this.finish();
				}
			}
		};
		this.storageDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		this.surfaceCallback = new SurfaceHolder.Callback() {
			// Called on every surface size change, so the preview is resized and restarted each
			// time.
			public void surfaceChanged(final SurfaceHolder holder,
					final int format, final int width, final int height) {
				Log.d("EMyLiveActivity", "surfaceChanged");
				ECameraActivity.this.applyPreviewParameters(width,
						height);
				ECameraActivity.this.restartPreview();
			}

			public void surfaceCreated(final SurfaceHolder surfaceHolder) {
			}

			// The camera is released here; onResume opens it again.
			public void surfaceDestroyed(
					final SurfaceHolder surfaceHolder) {
				if (ECameraActivity.camera != null) {
					ECameraActivity.camera.stopPreview();
					ECameraActivity.camera.setPreviewCallback(null);
					ECameraActivity.camera.release();
					ECameraActivity.camera = null;
				}
				ECameraActivity.this.latestFrame = null;
			}
		};
		this.previewCallback = new Camera.PreviewCallback() {
			public void onPreviewFrame(final byte[] data,
					final Camera camera) {
				// The frame is read with the current preview size fields, so a frame arriving
				// before they are updated would be described with the old size.
				ECameraActivity.this.latestFrame = new YuvImage(
						data, ImageFormat.NV21,
						ECameraActivity.this.previewWidth,
						ECameraActivity.this.previewHeight,
						null);
			}
		};
		this.autoFocusCallback = new Camera.AutoFocusCallback() {
			public void onAutoFocus(final boolean success,
					final Camera camera) {
				// Set whether or not focusing succeeded, so a capture never waits on a failed
				// focus.
				ECameraActivity.this.autoFocusDone = true;
			}
		};
		this.autoFocusDone = true;
		this.sensorInitialized = false;
		this.lastSensorX = 0.0f;
		this.lastSensorY = 0.0f;
		this.lastSensorZ = 0.0f;
	}

	/**
	 * Rotation to pass to setDisplayOrientation for a screen rotation in degrees. Front cameras
	 * are mirrored: sensor 270 with rotation 0 gives (360 - 270) % 360 = 90. Back cameras
	 * subtract: sensor 90 with rotation 90 gives (90 - 90 + 360) % 360 = 0.
	 */
	public static int getCameraOrientation(final int orientation,
			final int cameraId) {
		final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (cameraInfo.orientation + orientation) % 360) % 360;
		}
		return (cameraInfo.orientation - orientation + 360) % 360;
	}

	/**
	 * Maps the Surface rotation constants to degrees; any other value counts as 0.
	 */
	public static int getScreenRotation(final Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay()
				.getRotation()) {
		default:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
	}

	/**
	 * Prefers the size within 0.05 of the target aspect ratio whose height is nearest the target;
	 * for 1280x720 (ratio 1.78), 1920x1080 and 1280x720 both qualify and 1280x720 wins with height
	 * difference 0, while 640x480 (1.33) is ignored. If no size matches the ratio, the nearest
	 * height of any ratio is taken. On ties the earlier size is kept because the comparison is
	 * strict; a null list gives null.
	 */
	private Camera.Size chooseBestPreviewSize(
			final List<Camera.Size> supportedSizes, final int targetWidth, final int targetHeight) {
		final double targetRatio = (double) targetWidth / targetHeight;
		if (supportedSizes == null) {
			return null;
		}
		Camera.Size size = null;
		double bestHeightDiff = Double.MAX_VALUE;
		for (final Camera.Size candidate : supportedSizes) {
			if (Math.abs((double) candidate.width / candidate.height - targetRatio) <= 0.05
					&& Math.abs(candidate.height - targetHeight) < bestHeightDiff) {
				bestHeightDiff = Math.abs(candidate.height - targetHeight);
				size = candidate;
			}
		}
		if (size == null) {
			double closestHeightDiff = Double.MAX_VALUE;
			for (final Camera.Size candidate : supportedSizes) {
				if (Math.abs(candidate.height - targetHeight) < closestHeightDiff) {
					closestHeightDiff = Math.abs(candidate.height - targetHeight);
					size = candidate;
				}
			}
		}
		return size;
	}

	/**
	 * Snaps to the nearest multiple of 90 only when the reading has moved at least 50 degrees from
	 * the last value, measured the short way round. With last 90, 120 keeps 90 (30 away) and 150
	 * snaps to (150 + 45) / 90 * 90 = 180. With last 0, 350 is 10 away and keeps 0.
	 */
	public static int snapOrientation(final int orientation, final int lastOrientation) {
		boolean snap = true;
		if (lastOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			final int diff = Math.abs(orientation - lastOrientation);
			if (Math.min(diff, 360 - diff) < 50) {
				snap = false;
			}
		}
		if (snap) {
			return (orientation + 45) / 90 * 90 % 360;
		}
		return lastOrientation;
	}

	/**
	 * Needs previewHolder from initViews and an open camera, otherwise it does nothing. It
	 * attaches the surface, picks the size nearest 1280x720, sets continuous-video focus and the
	 * flash mode from torchOn, then resizes the view to match.
	 */
	private void applyPreviewParameters(final int width, final int height) {
		if (ECameraActivity.camera != null && previewHolder.getSurface() != null) {
			try {
				ECameraActivity.camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				Log.e("EMyLiveActivity",
						"Exception in setPreviewDisplay()", t);
			}
			final Camera.Parameters parameters = ECameraActivity.camera
					.getParameters();
			final Camera.Size bestPreviewSize = this.chooseBestPreviewSize(
					parameters.getSupportedPreviewSizes(), 1280, 720);
			this.previewHeight = bestPreviewSize.height;
			this.previewWidth = bestPreviewSize.width;
			parameters.setPreviewSize(this.previewWidth,
					this.previewHeight);
			parameters.setExposureCompensation(0);
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			try {
				ECameraActivity.camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
				// A camera that rejects the focus or flash mode still takes the preview size.
				final Camera.Parameters sizeOnly = ECameraActivity.camera.getParameters();
				sizeOnly.setPreviewSize(this.previewWidth, this.previewHeight);
				ECameraActivity.camera.setParameters(sizeOnly);
			}
			this.updatePreviewSize();
		}
	}

	/**
	 * Looks up the views, registers the surface callback and click listeners, and hides the save
	 * and switch buttons when storage is not mounted or fewer than two cameras exist.
	 */
	private void initViews() {
		this.previewView = (SurfaceView) this
				.findViewById(R.id.ecameraview);
		this.rootView = this.findViewById(R.id.root_view);
		this.previewView.setOnClickListener(this);
		this.previewView
				.setOnLongClickListener(this);
		(this.previewHolder = this.previewView.getHolder())
				.addCallback(this.surfaceCallback);
		// Camera preview on old API levels requires push buffers.
		this.previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.flashButton = (ImageView) this
				.findViewById(R.id.elight);
		this.switchButton = (ImageView) this
				.findViewById(R.id.eswitchover);
		this.saveButton = (ImageView) this
				.findViewById(R.id.eimage_save);
		this.bottomBar = this
				.findViewById(R.id.ebottom_bar);
		(this.backButton = (ImageButton) this
				.findViewById(R.id.ib_main_back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						ECameraActivity.this.finish();
					}
				});
		this.flashButton.setOnClickListener(this);
		this.switchButton.setOnClickListener(this);
		this.saveButton.setOnClickListener(this);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final File file = new File(this.storageDir + "/belnenex_image");
			if (!file.exists()) {
				file.mkdirs();
			}
		} else {
			this.saveButton.setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			this.switchSupported = true;
		}
		// Short-circuit order matters: getNumberOfCameras is only called on API levels that
		// provide it.
		if (!this.switchSupported || Camera.getNumberOfCameras() < 2) {
			this.switchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The start command is sent on a fresh client each time, closing any previous one. The socket,
	 * server address and capture thread are only set up while needsStart is true; socket and
	 * lookup failures are ignored.
	 */
	private synchronized void startStreaming() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		this.registerReceiver(this.wifiStateReceiver,
				intentFilter);
		// Puts one request in the queue so the capture thread's first poll returns at once.
		this.requestFrame(0);
		if (ECameraActivity.screenCapClient != null) {
			ECameraActivity.screenCapClient.close();
		}
		(ECameraActivity.screenCapClient = new ScreenCapClient(
				this, this.appContext))
				.send("ScreenCap\r\nstart\r\n\r\n".getBytes());
		if (this.enableLiveUpload && ECameraActivity.liveUploader == null) {
			(ECameraActivity.liveUploader = new AudioSender(
					this.appContext.getServerIp(), this.appContext.getAudioPort()))
					.start();
		}
		if (this.needsStart) {
			if (ECameraActivity.udpSocket != null) {
				ECameraActivity.udpSocket.disconnect();
				ECameraActivity.udpSocket.close();
			}
			try {
				ECameraActivity.udpSocket = new DatagramSocket();
			} catch (SocketException ex) {
			}
			try {
				this.serverAddress = InetAddress.getByName(this.appContext
						.getServerIp());
			} catch (UnknownHostException ex) {
			}
			// Cleared before the thread starts so a repeated call does not start a second thread.
			this.needsStart = false;
			(ECameraActivity.frameThread = new FrameCaptureThread())
					.start();
		}
	}

	/**
	 * The flag is set before the camera is touched so the torch is reapplied later even when no
	 * camera is open or setParameters fails.
	 */
	private void enableTorch() {
		this.torchOn = true;
		if (ECameraActivity.camera != null) {
			final Camera.Parameters parameters = ECameraActivity.camera
					.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				ECameraActivity.camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as enableTorch, with the flag cleared first.
	 */
	private void disableTorch() {
		this.torchOn = false;
		if (ECameraActivity.camera != null) {
			final Camera.Parameters parameters = ECameraActivity.camera
					.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
				ECameraActivity.camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the first front-facing camera that succeeds, releasing the current camera first. If an
	 * open fails, the loop tries the next front camera; if none opens, camera stays null and
	 * frontCameraActive stays false.
	 */
	private void switchToFrontCamera() {
		final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int numberOfCameras = Camera.getNumberOfCameras(), i = 0; i < numberOfCameras; ++i) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				if (ECameraActivity.camera != null) {
					ECameraActivity.camera.stopPreview();
					ECameraActivity.camera.setPreviewCallback(null);
					ECameraActivity.camera.release();
					ECameraActivity.camera = null;
				}
				try {
					ECameraActivity.camera = Camera.open(i);
					this.cameraId = i;
					this.applyPreviewParameters(this.previewWidth,
							this.previewHeight);
					this.restartPreview();
					this.frontCameraActive = true;
					break;
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fallback when Camera.open() gives no camera.
	 */
	private void openAnyCamera() {
		final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int numberOfCameras = Camera.getNumberOfCameras(), i = 0; i < numberOfCameras; ++i) {
			Camera.getCameraInfo(i, cameraInfo);
			// The first camera, back or front, that opens wins.
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					|| cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				try {
					ECameraActivity.camera = Camera.open(i);
					this.cameraId = i;
					break;
				} catch (RuntimeException ex) {
				}
			}
		}
	}

	private void sendScreenCapFinish() {
		if (ECameraActivity.screenCapClient != null) {
			ECameraActivity.screenCapClient.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
		}
	}

	/**
	 * Fits the preview into the root view and keeps its aspect ratio. With root 1920x1080 and
	 * preview 640x480, 640 * 1080 < 1920 * 480, so height stays 1080 and width becomes 1080 / 480
	 * * 640 = 1440. With root 1080x1920 and preview 1280x720, width stays 1080 and height becomes
	 * 607. A root that has not been laid out yet gives 0x0.
	 */
	private void updatePreviewSize() {
		int width;
		int height;
		if (this.previewWidth * this.rootView.getHeight() < this.rootView.getWidth()
				* this.previewHeight) {
			width = (int) (this.rootView.getHeight() / (float) this.previewHeight * this.previewWidth);
			height = this.rootView.getHeight();
		} else {
			width = this.rootView.getWidth();
			height = (int) (this.rootView.getWidth() / (float) this.previewWidth * this.previewHeight);
		}
		this.previewView.setLayoutParams(new LinearLayout.LayoutParams(
				width, height));
	}

	/**
	 * The preview is stopped before the callback and orientation are changed, then started again;
	 * triggerAutoFocus returns early when there is no camera.
	 */
	private void restartPreview() {
		if (ECameraActivity.camera != null) {
			ECameraActivity.camera.stopPreview();
			ECameraActivity.camera.setPreviewCallback(this.previewCallback);
			try {
				applyDisplayOrientation();
				ECameraActivity.camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		triggerAutoFocus();
	}

	private void applyDisplayOrientation() {
		if (camera != null) {
			final int screenRotation = getScreenRotation(this);
			final int cameraOrientation = getCameraOrientation(screenRotation, cameraId);
			camera.setDisplayOrientation(cameraOrientation);
		}
	}

	/**
	 * Only auto and macro modes accept autoFocus. In the continuous-video mode set by
	 * applyPreviewParameters nothing is requested; after a tap or the save button switches the
	 * mode to auto, movement triggers focusing.
	 */
	private void triggerAutoFocus() {
		if (ECameraActivity.camera == null) {
			return;
		}
		final String focusMode = ECameraActivity.camera.getParameters().getFocusMode();
		if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
			try {
				ECameraActivity.camera
						.autoFocus(this.autoFocusCallback);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void exit() {
		this.finish();
	}

	@Override
	public void requestFrame(final int i) {
		// offer does not block; when 10 requests are already queued the new one is dropped.
		this.commandQueue.offer(i);
	}

	/**
	 * Returns null when no frame has arrived yet or compression throws; otherwise the whole frame
	 * as JPEG at jpegQuality.
	 */
	public byte[] captureJpegFrame() {
		byte[] byteArray = null;
		if (this.latestFrame != null) {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final Rect rect = new Rect(0, 0, this.previewWidth,
					this.previewHeight);
			try {
				this.latestFrame.compressToJpeg(rect, this.jpegQuality,
						byteArrayOutputStream);
				byteArray = byteArrayOutputStream.toByteArray();
				byteArrayOutputStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return byteArray;
	}

	public byte[] readStandbyImage() {
		this.getResources().openRawResource(
				R.raw.emylive_standby);
		return null;
	}

	/**
	 * needsStart is set so a later resume restarts streaming. The thread stops after its current
	 * loop, the receiver and Wi-Fi lock are released with errors ignored, and the finish command
	 * is sent four times 300 ms apart before the client closes, blocking the calling thread for
	 * about 900 ms.
	 */
	@Override
	public void finish() {
		this.needsStart = true;
		if (ECameraActivity.frameThread != null) {
			ECameraActivity.frameThread.requestStop();
		}
		if (ECameraActivity.liveUploader != null) {
			ECameraActivity.liveUploader.stopStreaming();
			ECameraActivity.liveUploader = null;
		}
		try {
			this.unregisterReceiver(this.wifiStateReceiver);
		} catch (Exception ex) {
		}
		try {
			if (wifiLock != null) {
				wifiLock.release();
			}
		} catch (Exception ex) {
		}
		this.sendScreenCapFinish();
		try {
			Thread.sleep(300L);
		} catch (InterruptedException ex) {
		}
		this.sendScreenCapFinish();
		try {
			Thread.sleep(300L);
		} catch (InterruptedException ex) {
		}
		this.sendScreenCapFinish();
		try {
			Thread.sleep(300L);
		} catch (InterruptedException ex) {
		}
		this.sendScreenCapFinish();
		if (ECameraActivity.screenCapClient != null) {
			ECameraActivity.screenCapClient.close();
		}
		super.finish();
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	/**
	 * Handles the flash toggle, the camera switch, saving a picture and tap-to-focus on the
	 * preview.
	 */
	public void onClick(final View view) {
		switch (view.getId()) {
		default: {
			return;
		}
		case R.id.elight: {
			if (this.torchOn) {
				this.disableTorch();
				this.flashButton
						.setImageResource(R.drawable.ic_flash_off_holo_light);
				return;
			}
			this.enableTorch();
			this.flashButton
					.setImageResource(R.drawable.ic_flash_on_holo_light);
			return;
		}
		case R.id.eswitchover: {
			// The capture thread idles for three loops while the camera is reopened.
			this.skipFrames = 3;
			if (!this.frontCameraActive) {
				// A newly opened camera starts with the flash off, and applyPreviewParameters
				// reads torchOn, so the flag is reset before switching.
				this.torchOn = false;
				this.flashButton
						.setImageResource(R.drawable.ic_flash_off_holo_light);
				this.switchToFrontCamera();
				this.switchButton
						.setImageResource(R.drawable.ic_switch_front);
				return;
			}
			this.frontCameraActive = false;
			if (ECameraActivity.camera != null) {
				ECameraActivity.camera.stopPreview();
				ECameraActivity.camera
						.setPreviewCallback(null);
				ECameraActivity.camera.release();
				ECameraActivity.camera = null;
			}
			this.switchButton
					.setImageResource(R.drawable.ic_switch_back);
			try {
				this.torchOn = false;
				this.flashButton
						.setImageResource(R.drawable.ic_flash_off_holo_light);
				// Camera.open() opens the first back-facing camera, which is why the id is set to
				// 0.
				ECameraActivity.camera = Camera.open();
				this.cameraId = 0;
				this.applyPreviewParameters(this.previewWidth,
						this.previewHeight);
				this.restartPreview();
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		case R.id.eimage_save: {
			if (ECameraActivity.camera != null) {
				try {
					final Camera.Parameters parameters = ECameraActivity.camera
							.getParameters();
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					ECameraActivity.camera.setParameters(parameters);
					// Cleared so the capture thread waits for this focus before taking the frame.
					this.autoFocusDone = false;
					ECameraActivity.camera
							.autoFocus(this.autoFocusCallback);
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
			this.capturePending = true;
			// Set so the next resume restarts streaming after the picture screen.
			this.needsStart = true;
			(this.progressDialog = new ProgressDialog(
					this)).setMessage("正在处理，请稍后");
			// The progress dialog is dismissed by messageHandler once the file is saved.
			this.progressDialog.show();
			// The shutter sound plays for 100 ms on the UI thread, then stops and is released.
			final MediaPlayer shutterSound = MediaPlayer.create(
					this, R.raw.camera1);
			shutterSound.start();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {
			}
			shutterSound.stop();
			shutterSound.release();
			return;
		}
		case R.id.ecameraview: {
			if (ECameraActivity.camera != null) {
				try {
					final Camera.Parameters parameters = ECameraActivity.camera
							.getParameters();
					// A tap focuses once in auto mode without clearing autoFocusDone, so it never
					// holds up a capture.
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					ECameraActivity.camera.setParameters(parameters);
					ECameraActivity.camera
							.autoFocus(this.autoFocusCallback);
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
			return;
		}
		}
	}

	/**
	 * The command queue and receiver are created before anything can use them, and initViews
	 * registers the surface callback. The orientation listener is created here but only enabled in
	 * onResume; the Wi-Fi lock is held until finish.
	 */
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// The title bar must be dropped before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.esharecamera);
		this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		this.appContext = (ContextApp) this.getApplication();
		wifiLock = ((WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifi mylive");
		if (wifiLock != null) {
			if (!wifiLock.isHeld()) {
				wifiLock.acquire();
			}
		}
		this.commandQueue = new ArrayBlockingQueue<Integer>(10);
		this.wifiStateReceiver = new WifiStateReceiver(
				this);
		this.frameSender.setFrameListener(new FrameSender.FrameListener() {
			// Packets from the frame sender are ignored.
			@Override
			public void onPacket(final byte[] array) {
			}
		});
		this.initViews();
		this.orientationListener = new OrientationListener(
				this);
	}

	/**
	 * Menu toggles the bottom bar; the key is always passed on.
	 */
	public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.bottomBar
					.setVisibility((this.bottomBar.getVisibility() == View.INVISIBLE) ? View.VISIBLE
							: View.INVISIBLE);
		}
		return super.onKeyUp(keyCode, keyEvent);
	}

	public boolean onLongClick(final View view) {
		// Not consuming the long click lets the tap still reach onClick.
		return false;
	}

	/**
	 * The camera is not released here; surfaceDestroyed and onResume release it.
	 */
	protected void onPause() {
		this.sensorManager.unregisterListener(this);
		if (this.orientationListener != null) {
			this.orientationListener.disable();
		}
		try {
			this.unregisterReceiver(this.wifiStateReceiver);
		} catch (Exception ex) {
		}
		super.onPause();
	}

	/**
	 * Any camera left open is released and reopened, first with Camera.open(), then any camera
	 * that opens. One autofocus is started, the preview restarts when the surface is still valid,
	 * and streaming restarts when needsStart is set and a server address is known.
	 */
	public void onResume() {
		super.onResume();
		this.sensorManager.registerListener(this,
				this.accelerometer, SensorManager.SENSOR_DELAY_UI);
		if (this.orientationListener != null) {
			this.orientationListener.enable();
		}
		if (ECameraActivity.camera != null) {
			ECameraActivity.camera.stopPreview();
			ECameraActivity.camera
					.setPreviewCallback(null);
			ECameraActivity.camera.release();
			ECameraActivity.camera = null;
		}
		try {
			if (ECameraActivity.camera == null) {
				ECameraActivity.camera = Camera.open();
			}
		} catch (Exception ex) {
		}
		try {
			if (ECameraActivity.camera == null) {
				this.openAnyCamera();
			}
		} catch (Exception ex) {
		}
		if (ECameraActivity.camera != null) {
			try {
				ECameraActivity.camera
						.autoFocus(this.autoFocusCallback);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
		// With no camera the activity finishes and streaming does not start (finish() sets
		// needsStart again, so the return is what skips it).
		if (ECameraActivity.camera == null) {
			this.needsStart = false;
			this.finish();
			return;
		}
		// A surface that outlived the pause gets no new callback, so the preview restarts here.
		if (this.previewHolder.getSurface() != null && this.previewHolder.getSurface().isValid()) {
			this.applyPreviewParameters(this.previewView.getWidth(), this.previewView.getHeight());
			this.restartPreview();
		}
		if (this.needsStart && this.appContext.getServerIp() != null) {
			// The old capture thread is told to stop before startStreaming launches a new one.
			if (ECameraActivity.frameThread != null) {
				ECameraActivity.frameThread.requestStop();
			}
			this.startStreaming();
		}
		Toast.makeText(this,
				this.getString(R.string.touch_to_focus), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Refocuses when any axis moves by more than 0.5 since the previous event. Each branch clears
	 * autoFocusDone, so at most one focus starts per event; for example x going from 0.1 to 0.7
	 * (change 0.6) triggers it. The baseline moves every event, so slow drift under 0.5 per event
	 * never does.
	 */
	public void onSensorChanged(final SensorEvent sensorEvent) {
		final float x = sensorEvent.values[0];
		final float y = sensorEvent.values[1];
		final float z = sensorEvent.values[2];
		if (!this.sensorInitialized) {
			this.lastSensorX = x;
			this.lastSensorY = y;
			this.lastSensorZ = z;
			this.sensorInitialized = true;
		}
		final float dx = Math.abs(this.lastSensorX - x);
		final float dy = Math.abs(this.lastSensorY - y);
		final float dz = Math.abs(this.lastSensorZ - z);
		if (dx > 0.5 && this.autoFocusDone) {
			this.autoFocusDone = false;
			this.triggerAutoFocus();
		}
		if (dy > 0.5 && this.autoFocusDone) {
			this.autoFocusDone = false;
			this.triggerAutoFocus();
		}
		if (dz > 0.5 && this.autoFocusDone) {
			this.autoFocusDone = false;
			this.triggerAutoFocus();
		}
		this.lastSensorX = x;
		this.lastSensorY = y;
		this.lastSensorZ = z;
	}

	/**
	 * Loops about every 70 ms (10 ms sleep plus a poll of up to 60 ms), sooner when a request is
	 * queued, and does work only while a capture is pending.
	 */
	class FrameCaptureThread extends Thread {
		volatile boolean stopRequested;

		void requestStop() {
			this.stopRequested = true;
		}

		@Override
		public void run() {
			long sequence = 0L;
			// The stop flag is checked once per loop, so requestStop takes effect after the
			// current pass.
			while (!this.stopRequested) {
				int focusWaits = 0;
				try {
					sleep(10L);
					commandQueue.poll(60L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ex) {
					// An interrupt ends the loop at once.
					break;
				}
				if (skipFrames-- > 0) {
					++sequence;
					continue;
				}
				if (capturePending) {
					// Wait up to 20 * 100 ms for the pending autofocus to finish
					while (!autoFocusDone) {
						if (focusWaits >= 20) {
							break;
						}
						focusWaits++;
						try {
							sleep(100L);
						} catch (Exception ex) {
						}
					}
					// A further 50 ms pause before the frame is taken.
					try {
						sleep(50L);
					} catch (Exception ex) {
					}
					final byte[] jpeg = captureJpegFrame();
					if (jpeg != null) {
						// The preview is stopped to freeze the picture; capturePending is cleared
						// only when a frame was obtained, so a null frame is retried on the next
						// loop.
						camera.stopPreview();
						capturePending = false;
						try {
							final String timestamp = new SimpleDateFormat(
									"yyyyMMdd_HHmmss").format(new Date(System
									.currentTimeMillis()));
							final String path = storageDir + "/belnenex_image/mylive-"
									+ timestamp + ".jpg";
							final FileOutputStream fileOutputStream = new FileOutputStream(
									path);
							try {
								fileOutputStream.write(jpeg);
							} finally {
								fileOutputStream.close();
							}
							// The handler runs on the main thread, where the picture screen is
							// started.
							messageHandler.sendMessage(messageHandler.obtainMessage(0, path));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (!switchSupported) {
							continue;
						}
						// Picture rotation from the sensor orientation and the device orientation
						final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
						Camera.getCameraInfo(cameraId, cameraInfo);
						int rotation = -1;
						switch (cameraInfo.orientation) {
						case 90: {
							rotation = 360 + (270 - ECameraActivity.this.deviceOrientation);
							break;
						}
						case 270: {
							rotation = 360 + (90 + ECameraActivity.this.deviceOrientation);
							break;
						}
						case 0: {
							if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
								rotation = 360 - ECameraActivity.this.deviceOrientation;
								break;
							}
							rotation = ECameraActivity.this.deviceOrientation;
							break;
						}
						case 180: {
							rotation = ECameraActivity.this.deviceOrientation;
							break;
						}
						default:
							continue;
						}
						// For sensor orientation 90 and device orientation 90: 360 + (270 - 90) =
						// 540, and 540 % 360 = 180.
						int pictureRotation = rotation % 360;
						continue;
					} else {
						final byte[] standbyImage = readStandbyImage();
						if (standbyImage != null) {
							frameSender.sendFrame(0, System.currentTimeMillis(),
									sequence, 0, packetBuffer, standbyImage);
							++sequence;
						}
					}
				}
			}
			// Set when the loop ends so the next resume starts streaming again; the uploader is
			// also stopped here.
			needsStart = true;
			if (liveUploader != null) {
				liveUploader.stopStreaming();
				liveUploader = null;
			}
		}
	}

	/**
	 * Enabled in onResume and disabled in onPause; it keeps deviceOrientation up to date for the
	 * capture thread.
	 */
	private class OrientationListener extends OrientationEventListener {
		public OrientationListener(final Context context) {
			super(context);
		}

		public void onOrientationChanged(final int orientation) {
			// The orientation is unknown, for example, when the device lies flat. The last snapped
			// value is kept.
			if (orientation == ORIENTATION_UNKNOWN) {
				return;
			}
			deviceOrientation = snapOrientation(orientation, deviceOrientation);
		}
	}
}
