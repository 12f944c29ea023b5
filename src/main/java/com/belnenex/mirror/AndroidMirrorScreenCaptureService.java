/*
 * Captures the screen at half resolution into an ImageReader, through the MediaProjection held by
 * MirrorHelper. Each image becomes a cropped bitmap, is compressed to JPEG and handed to
 * FrameSender, whose packets go over one UDP socket to the address in ContextApp. Projection
 * callbacks and image handling run on the "mirror-capture" handler thread. startCapture and
 * stopCapture are synchronized and safe to repeat; stopCapture keeps the projection so a later
 * start can resume, and only onDestroy stops it.
 */
package com.belnenex.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.belnenex.businessclient.ContextApp;
import com.zalletia.escreen.common.FrameSender;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Mirrors the phone screen to the receiver: captures it through the MediaProjection into an
 * ImageReader, and sends each picture as JPEG frames (FrameSender) to the receiver's UDP 48689.
 * The startmirror and stopmirror broadcasts start and pause the capture.
 */
public class AndroidMirrorScreenCaptureService extends Service implements ImageReader.OnImageAvailableListener {
	/**
	 * Static and volatile so other threads can read whether a service instance exists; onCreate
	 * sets it and the end of onDestroy clears it.
	 */
	public static volatile boolean isRunning;
	private static final int SCREEN_PORT = 48689;
	private static final int JPEG_QUALITY = 60;

	private final FrameSender frameSender = new FrameSender();
	/**
	 * One buffer is reused for the packets of every frame.
	 */
	private final byte[] packetBuffer = new byte[FrameSender.PACKET_SIZE];
	private HandlerThread captureThread;
	private Handler captureHandler;
	private DatagramSocket udpSocket;
	private InetAddress receiver;
	private ImageReader imageReader;
	private VirtualDisplay virtualDisplay;
	private long sequence;
	private MediaProjection capturing;

	/** The projection ended (the user or the system stopped it): capture stops too. */
	private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
		@Override
		public void onStop() {
			stopCapture();
		}
	};

	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.belnenex.mirror.startmirror".equals(intent.getAction())) {
				startCapture();
			} else {
				stopCapture();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		captureThread = new HandlerThread("mirror-capture");
		captureThread.start();
		captureHandler = new Handler(captureThread.getLooper());
		frameSender.setFrameListener(new FrameSender.FrameListener() {
			@Override
			public void onPacket(byte[] buf) {
				try {
					// Each packet is sent whole, at PACKET_SIZE bytes, to the address resolved in
					// sendPicture; a failed send is printed and that packet is lost.
					udpSocket.send(new DatagramPacket(buf, FrameSender.PACKET_SIZE, receiver, SCREEN_PORT));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		IntentFilter filter = new IntentFilter("com.belnenex.mirror.startmirror");
		filter.addAction("com.belnenex.mirror.stopmirror");
		// From Android 13, a receiver registered at run time must say whether it is exported; not
		// exported keeps the commands within this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(commandReceiver, filter);
		}
	}

	/**
	 * From Android 10 the consent comes in the extras "code" and "data", and the service makes the
	 * projection itself while in the foreground.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("data") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(new NotificationChannel("mirror", "Mirror",
					NotificationManager.IMPORTANCE_LOW));
			Notification notification = new Notification.Builder(this, "mirror")
					.setSmallIcon(android.R.drawable.ic_menu_share).build();
			// Going to the foreground before getMediaProjection is what recent Android versions
			// require for a projection made inside a service.
			startForeground(1, notification);
			MediaProjectionManager projectionManager = getSystemService(MediaProjectionManager.class);
			MirrorHelper.getInstance().setMediaProjection(projectionManager.getMediaProjection(
					intent.getIntExtra("code", 0), (Intent) intent.getParcelableExtra("data")));
		}
		startCapture();
		// Not sticky: a restarted service would have no consent extras to build a projection from.
		return START_NOT_STICKY;
	}

	private synchronized void startCapture() {
		MediaProjection projection = MirrorHelper.getInstance().getMediaProjection();
		// A null projection means there is no consent yet, and a non-null virtual display means
		// capture is already running, so repeated starts do nothing.
		if (projection == null || virtualDisplay != null) {
			return;
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Half the display in each direction, so 1080 x 2340 is captured as 540 x 1170; the reader
		// holds at most two images at once.
		int width = metrics.widthPixels / 2;
		int height = metrics.heightPixels / 2;
		capturing = projection;
		projection.registerCallback(projectionCallback, captureHandler);
		imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		imageReader.setOnImageAvailableListener(this, captureHandler);
		virtualDisplay = projection.createVirtualDisplay("mirror", width, height, metrics.densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, captureHandler);
	}

	private synchronized void stopCapture() {
		if (capturing != null) {
			capturing.unregisterCallback(projectionCallback);
			capturing = null;
		}
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
	}

	@Override
	public void onImageAvailable(ImageReader reader) {
		Image image = reader.acquireNextImage();
		if (image == null) {
			return;
		}
		Image.Plane plane = image.getPlanes()[0];
		ByteBuffer pixels = plane.getBuffer();
		// Rows can be padded, so the bitmap is made as wide as the stride: 540 px at 4 bytes per
		// pixel with a 2176-byte stride gives 544 px, and the copy below trims it back to 540.
		int rowWidth = plane.getRowStride() / plane.getPixelStride();
		Bitmap bitmap = Bitmap.createBitmap(rowWidth, image.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(pixels);
		int width = image.getWidth();
		// Closing the image before encoding frees its slot in the reader for the next frame.
		image.close();
		sendPicture(Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight()));
	}

	/**
	 * Sends one captured picture to the receiver as a JPEG frame.
	 */
	void sendPicture(Bitmap picture) {
		try {
			// The socket and the receiver address are made on the first frame, from the server IP
			// that ContextApp holds at that moment.
			if (udpSocket == null) {
				udpSocket = new DatagramSocket();
				receiver = InetAddress.getByName(((ContextApp) getApplication()).getServerIp());
			}
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
			// The sequence number grows by one for each frame that reaches sendFrame.
			frameSender.sendFrame(0, System.currentTimeMillis(), sequence++, 0, packetBuffer, jpeg.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// The command receiver is removed first so that no broadcast restarts capture during
		// teardown, and stopCapture removes the callback before the projection is stopped.
		unregisterReceiver(commandReceiver);
		stopCapture();
		MediaProjection projection = MirrorHelper.getInstance().getMediaProjection();
		if (projection != null) {
			projection.stop();
			MirrorHelper.getInstance().setMediaProjection(null);
		}
		captureThread.quitSafely();
		if (udpSocket != null) {
			udpSocket.close();
		}
		isRunning = false;
		super.onDestroy();
	}
}
