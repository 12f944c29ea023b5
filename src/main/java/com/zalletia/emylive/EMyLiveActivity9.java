/*
 * Streams a device camera to a server and can save one photo and announce it over the
 * application's socket. The preview callback keeps the latest NV21 frame in image, and
 * CaptureThread compresses it to JPEG and hands it to frameSender, whose listener sends each
 * packet as a UDP datagram. When no frame exists, the raw standby image is sent instead. onResume
 * opens a camera and, while reconnect is true and a server IP is known, startStreaming opens the
 * socket, ScreenCapClient and capture thread. The capture button sets a flag the thread checks;
 * the thread saves the file, and messageHandler sends the commands and finishes. Sensor, touch and
 * orientation listeners drive refocusing, pinch zoom and the rotation value sent with each frame.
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
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.client.ScreenCapClient;
import com.zalletia.escreen.common.CaptureControl;
import com.zalletia.escreen.common.CommandListener;
import com.zalletia.escreen.common.FrameSender;
import com.belnenex.util.BelneNexLogger;
import com.zalletia.escreen.common.WifiStateReceiver;
import com.belnenex.businessclient.ContextApp;
import com.belnenex.businessclient.StoragePaths;
import com.belnenex.businessclient.FilePathEncoder;
import com.viewsonic.vcastsender.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * exit and requestFrame come from CaptureControl and CommandListener; requestFrame only cuts short
 * the capture thread's 60 ms wait.
 */
public class EMyLiveActivity9 extends Activity implements SensorEventListener,
		View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
		CaptureControl, CommandListener {

	/**
	 * Set in initView when the API level is at least GINGERBREAD; it gates the camera switch
	 * button and the per-frame rotation computation.
	 */
	private boolean supportsRotation;
	/**
	 * Two-finger distance from the previous touch event; the new distance divided by this one
	 * scales nowRate.
	 */
	private double lastOldFingersDistance;
	/** 最小放大倍数 */
	private final int ZOOM_MIN = 1;
	/** 最大放大倍数 */
	private int ZOOM_MAX = 1;
	/**
	 * Zoom kept as a real number so small pinch steps accumulate; it is rounded only for setZoom
	 * and the label.
	 */
	private double nowRate = 1; // 设置默认倍率 自增时在原有的基础上区分增大或减小 进行自增
	/**
	 * Makes the first two-finger MOVE after a DOWN use a ratio of 1, so a distance left over from
	 * an earlier gesture cannot make the zoom jump.
	 */
	private boolean isFirstZoom = true;
	/** 传感器管理器 */
	private SensorManager sensorManager;
	/** 重力传感器 */
	private Sensor accelerometerSensor;

	/**
	 * Static, so it is shared across activity instances; startStreaming closes and replaces it
	 * only when reconnect is true.
	 */
	private static DatagramSocket udpSocket = null; 
	private static ScreenCapClient screen;
	/**
	 * Quality from 0 to 100 passed to YuvImage.compressToJpeg.
	 */
	private int JPEG_QUALITY = 70;
	
	/**
	 * Defaults that hold until configurePreview overwrites both fields with the chosen preview
	 * size; they size the YuvImage, the JPEG crop rectangle and the on-screen layout.
	 */
	private int CAP_WIDTH = 320;
	private int CAP_HEIGHT = 240;
	/**
	 * Frames given to frameSender come back as packets through the listener installed in onCreate.
	 */
	private FrameSender frameSender = new FrameSender();
	/**
	 * Scratch array of PACKET_SIZE bytes passed to every sendFrame call.
	 */
	private byte[] buffer = new byte[FrameSender.PACKET_SIZE];
	/**
	 * Resolved in startStreaming; it stays unchanged if the host lookup throws.
	 */
	private InetAddress serverAddress;
	
	/**
	 * True while no capture session is running. startStreaming opens the socket and thread only
	 * when it is true and then clears it; the thread's exit and finish() set it again. It is
	 * volatile because the capture thread writes it.
	 */
	private volatile boolean reconnect = true;
	/**
	 * Click sound played on capture; released in onDestroy.
	 */
	private MediaPlayer mp;
	private ContextApp ctxapp;
	private boolean micEnabled;
	/**
	 * Wi-Fi lock acquired in onCreate and released in finish.
	 */
	private WifiManager.WifiLock lock;
	// 图片相关
	private SurfaceView mSurfaceView;
	private static Camera mCamera;
	/**
	 * While true, flash taps are ignored and the switch button goes back to the default camera.
	 */
	private boolean isFrontCamera;
	// 初始化布局及控件
	private View root_view;
	/**
	 * Capacity 10, so offer drops requests when 10 are pending. The thread polls it with a 60 ms
	 * timeout and discards the value, so an entry only ends the wait early.
	 */
	private BlockingQueue<Integer> queue;
	/**
	 * Latest preview frame, written by the preview callback and read by the capture thread. It is
	 * null until the first frame and again after the surface is destroyed, and then the thread
	 * sends the standby image.
	 */
	private YuvImage image;
	private View ll_bottom;

	/**
	 * Static, so a new activity instance can still reach a thread started by an earlier one.
	 */
	private static CaptureThread thread = null;
	/**
	 * At most one AudioSender is kept; it is created only when this field is null and is set back
	 * to null after stopStreaming.
	 */
	private static AudioSender audio_c = null;

	/**
	 * Registered in startStreaming and unregistered in onPause and finish; those calls swallow
	 * exceptions because it may already be unregistered.
	 */
	private WifiStateReceiver receiver;
	private ImageView iv_voice, iv_camera_flash, iv_camera_switch;
	private ImageView iv_camera_capture;
	private SurfaceHolder holder;

	/**
	 * Feeds each raw angle through snapRotation into displayRotation, which the capture thread
	 * reads for the rotation tag.
	 */
	private class OrientationTracker extends OrientationEventListener {
		public OrientationTracker(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// ORIENTATION_UNKNOWN, reported for example when the device lies flat, keeps the last
			// snapped value.
			if (orientation == ORIENTATION_UNKNOWN)
				return;
			displayRotation = snapRotation(orientation, displayRotation);
		}
	}

	private OrientationTracker orientationListener;
	/**
	 * Always 0, 90, 180 or 270, since snapRotation rounds and wraps its result.
	 */
	private int displayRotation = 0;
	/**
	 * Hysteresis: the stored rotation changes only once the new angle is 50 or more degrees away,
	 * measured around the circle. From 0, an angle of 40 keeps 0, while 60 gives (60+45)/90*90 =
	 * 90. From 0, an angle of 330 is only 30 away and keeps 0, while 300 gives 345/90*90 = 270.
	 */
	public static int snapRotation(int nextRotation, int previousRotation) {
	    boolean shouldUpdateRotation = true;
	    if (previousRotation != OrientationEventListener.ORIENTATION_UNKNOWN) {
	        int diff = Math.abs(nextRotation - previousRotation);
	        if(Math.min(diff, 360-diff) < 50) {
	            shouldUpdateRotation = false;
	        }
	    }
	    
	    if (shouldUpdateRotation) {
	        // Integer division rounds to the nearest multiple of 90, and % 360 turns 360 into 0.
	        // For example, 350 gives 395/90*90 = 360, which becomes 0.
	        return ((nextRotation + 45 ) / 90 * 90) % 360;
	    }
	    return previousRotation;
	}
	/**
	 * A front camera is mirrored, so its sum is negated. Front with sensor 270 and display 90
	 * gives (270+90)%360 = 0, then 0. Back with sensor 90 and display 0 gives 90.
	 */
	public static int getDisplayOrientation(int degrees, int cameraId) {
	    Camera.CameraInfo info = new Camera.CameraInfo();
	    Camera.getCameraInfo(cameraId, info);
	    int result;
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        result = (info.orientation + degrees) % 360;
	        result = (360 - result) % 360;
	    } else {
	        result = (info.orientation - degrees + 360) % 360;
	    }
	    return result;
	}
	public static int getRotationDegrees(Activity activity) {
	    // Unknown rotation constants fall through to 0 by way of default.
	    switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
	        default:
	        case Surface.ROTATION_0:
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
	 * Volatile because the capture thread reads it for Camera.getCameraInfo while UI code changes
	 * it on each camera open.
	 */
	private volatile int cameraId = 0;
	
	/**
	 * micEnabled is also read by startStreaming, so a new session restarts audio when the mic was
	 * left on.
	 */
	private void setAudioEnabled(boolean enabled) {
		micEnabled = enabled;
		if (enabled) {
			if (audio_c == null) {
				audio_c = new AudioSender(ctxapp.getServerIp(), ctxapp.getAudioPort());
				audio_c.start();
			}
		} else {
			if (audio_c != null) {
				audio_c.stopStreaming();
				audio_c = null;
			}
		}
	}

	/**
	 * 循环调用；获取图片，压缩并发送的线程类
	 */
	class CaptureThread extends Thread {
		/**
		 * Set by stopped() from other threads and by the thread itself after a photo is saved; the
		 * loop checks it once per iteration.
		 */
		volatile boolean stop;

		void stopped() {
			stop = true;
		}

		/**
		 * capture_jpeg_count is the frame sequence number and advances for sent, standby and
		 * skipped frames. sent_jpeg_count is its value at the last once-a-second log, so the
		 * difference is frames per second.
		 */
		@Override
		public void run() {

			long last_sent_timestamp = System.currentTimeMillis();
			long jpeg_sent_timestamp = System.currentTimeMillis();
			long capture_jpeg_count = 0;
			long sent_jpeg_count = 0;

			while (stop == false) {
				long start_timestamp = System.currentTimeMillis();
				try {
					// The polled value is ignored; the call only paces the loop to at most 60 ms
					// per wait.
					queue.poll(60, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					break;
				}
				long end_timestamp = System.currentTimeMillis();

				// limit sending fps
				start_timestamp = System.currentTimeMillis();
				long send_gap = start_timestamp - last_sent_timestamp;
				// Keeps sends at least 45 ms apart when they come close together. A gap of 10 ms
				// sleeps 35 ms; a gap of 31 ms or more sleeps not at all.
				if (send_gap <= 30) {
					long sleep_time = 45 - send_gap;
					try {
						Thread.sleep(sleep_time);
					} catch (InterruptedException e) {

					}
				}

				last_sent_timestamp = System.currentTimeMillis();

				byte[] jpegFrame;
				// No frame yet or surface gone: the standby resource is sent with rotation 0, and
				// the iteration is skipped if even that cannot be read.
				if ((jpegFrame = getJpegFrame()) == null) {
					byte[] standbyFrame;
					if ((standbyFrame = getStandbyImage()) == null) {
						continue;
					}
					frameSender.sendFrame(
							0,
							System.currentTimeMillis(),
							capture_jpeg_count++, 0, buffer,	standbyFrame);
					continue;
				}
				
				if (System.currentTimeMillis() - jpeg_sent_timestamp >= 1000) {
					System.out.println("EMyLiveActivity9 - imageData: " + jpegFrame.length + ", \tfps: "
							+ (capture_jpeg_count - sent_jpeg_count)+ ", width: " + CAP_WIDTH + ", height: " + CAP_HEIGHT);
					jpeg_sent_timestamp = System.currentTimeMillis();
					sent_jpeg_count = capture_jpeg_count;
				}
				// 切换摄像头后跳过的帧
				if (skipFrames-- > 0) {
					// After a camera switch, skipFrames is 3, so three compressed frames are
					// dropped while the sequence number still advances.
					capture_jpeg_count++;
					continue;
				}

				// Photo path: it waits for focus, takes a fresh frame and saves it, then ends the
				// loop.
				if (captureScreenFlag) {
					// 等待对焦完成，最多 20 次
					int waitCount = 0;
					// focused is cleared by the capture click and set by the autofocus callback.
					// The wait is at most 20 × 100 ms = 2 s, followed by another 50 ms.
					while (focused == false) {
						if (waitCount++ >= 20) {
						    break;
						}
						try {
							sleep(100L);
						} catch (Exception e) {
						}
					}
					try {
						sleep(50L);
					} catch (Exception e) {
					}

					byte[] jpegData = null;
					
					// A fresh frame is taken after focusing rather than the earlier jpegFrame. If
					// none exists, the flag stays set and the next iteration tries again.
					if ((jpegData = getJpegFrame()) == null) {
						byte[] standbyFrame = getStandbyImage();
						if (standbyFrame != null) {
							frameSender.sendFrame(0,
									System.currentTimeMillis(),
									capture_jpeg_count++, 0, buffer, standbyFrame);
						}
						continue;
					}
					
					// stop = true ends the loop only after this iteration, which still sends the
					// earlier jpegFrame below.
					mCamera.stopPreview();

					captureScreenFlag = false;
					stop = true;
					try {
						// Names resolve to the second, so two photos in the same second share one
						// path. The belnenex_image folder is created by initView.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
						Date currentTime = new Date(System.currentTimeMillis());
						String dateString = formatter.format(currentTime);
						
						String pathString = storageDir + "/belnenex_image/" + "mylive-" + dateString+ ".jpg";
						
						FileOutputStream fos = new FileOutputStream(pathString);
						try {
							fos.write(jpegData);
						} finally {
							fos.close();
						}

						// Message 0, the auth command and a toast with the path, is queued before
						// message 1, which sends the image list 50 ms later and finishes the
						// activity.
						Message updateMsg = messageHandler.obtainMessage(0, pathString);
						messageHandler.sendMessage(updateMsg);
						
						Message sendMsg = messageHandler.obtainMessage(1,pathString);
						messageHandler.sendMessageDelayed(sendMsg, 50);						
						
					} catch (Exception e) {
						e.printStackTrace();
						// The streaming loop has stopped, so the screen says so and closes.
						messageHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					}
				}

				long frame_timestamp = System.currentTimeMillis();

				// Stays 0 when supportsRotation is false; otherwise it combines the sensor
				// mounting angle with displayRotation.
				int physical_rotation = 0;
				if (supportsRotation) {
	                int degrees = 0;
	                android.hardware.Camera.CameraInfo info =
	                        new android.hardware.Camera.CameraInfo();
	                android.hardware.Camera.getCameraInfo(cameraId, info);

	                // Examples: sensor 90 with displayRotation 90 gives (270-90+360)%360 = 180;
	                // sensor 270 with 90 gives 180; sensor 0 on a back camera with 90 gives 270,
	                // and with 0 gives 360%360 = 0.
	                switch (info.orientation) {
	                    case 90:
	                        degrees = (270 - displayRotation + 360) % 360;
	                        break;
	                    case 180:
	                        degrees = displayRotation % 360;
	                        break;
	                    case 270:
	                        degrees = (90 + displayRotation + 360) % 360;
	                        break;
	                    case 0:
	                        degrees = (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK ? 360 - displayRotation : displayRotation) % 360;
	                        break;
	                    default:
	                        degrees = 0;
	                        break;
	                }
					physical_rotation = degrees;
				}

				if (jpegFrame == null)
					continue;
				// The timestamp was taken before the rotation lookup, not at send time.
				frameSender.sendFrame(0,
						frame_timestamp,
						capture_jpeg_count++, physical_rotation, buffer,	jpegFrame);
			}

			// Marks the session as over so the next onResume can start a new one, and stops audio
			// along with video.
			reconnect = true;
			if (audio_c != null) {
				audio_c.stopStreaming();
				audio_c = null;
			}
		}
	}

	/**
	 * Writes a text command over the application socket: an "auth" line, then the external storage
	 * root, val and path separated by spaces, ending with a blank line. Errors are only printed.
	 */
	private void sendAuth(int val, String path) {
		Socket s = ctxapp.getSocket();
		if (s != null) {
			try {
				String auth = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath()
						+ " " + val + " " + path + "\r\n\r\n";
				s.getOutputStream().write(auth.getBytes());
				ctxapp.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the ScreenCap finish command through the ScreenCapClient when one exists.
	 */
	private void sendCaptureFinish() {
		if (screen != null) {
			String query = "ScreenCap\r\nfinish\r\n\r\n";
			screen.send(query.getBytes());
		}
	}

	@Override
	public void exit() {
		finish();
	}

	@Override
	public void requestFrame(int value) {
		queue.offer(value);
	}

	/**
	 * Only flags the thread to stop and does not wait for it. It then sends the finish command
	 * four times, 300 ms apart, on the calling thread, so the call takes about 900 ms before the
	 * client is closed.
	 */
	@Override
	public void finish() {

		reconnect = true;
		if (thread != null)
			thread.stopped();
		if (audio_c != null) {
			audio_c.stopStreaming();
			audio_c = null;
		}

		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}

		try {
			if (lock != null) {
				lock.release();
			}
		} catch (Exception e) {
		}

		sendCaptureFinish();
		try {
			Thread.sleep(300);
		} catch(InterruptedException ie) { }
		
		sendCaptureFinish();
		try {
			Thread.sleep(300);
		} catch(InterruptedException ie) { }

		sendCaptureFinish();
		try {
			Thread.sleep(300);
		} catch(InterruptedException ie) { }

		sendCaptureFinish();
		
		if (screen != null)
			screen.close();

		super.finish();
	}


	/**
	 * 硬件键盘
	 **/
	public boolean onKeyUp(int keyCode, KeyEvent msgObj) {
		// The menu key toggles the bottom bar between visible and invisible.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (ll_bottom.getVisibility() == View.INVISIBLE) {
				ll_bottom.setVisibility(View.VISIBLE);
			} else {
				ll_bottom.setVisibility(View.INVISIBLE); // 底部说明
			}
		}

		return super.onKeyUp(keyCode, msgObj);
	}

	/**
	 * 隐藏标题
	 */
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, so the window setup comes
		// first.
		super.onCreate(savedInstanceState);
		// 1.去除标题 2.设置屏幕独占
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		setContentView(R.layout.activity_camera);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometerSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// MediaPlayer.create returns null when the file cannot be played, which is why every use
		// of mp checks for null.
		mp = MediaPlayer.create(this, Uri
				.parse("file:///system/media/audio/ui/camera_click.ogg"));

		ctxapp = (ContextApp) getApplication();
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		lock = wifiManager.createWifiLock("wifi mylive");

		if (lock != null && !lock.isHeld())
			lock.acquire();

		// The queue must exist before startStreaming calls requestFrame and before the capture
		// thread polls it.
		queue = new ArrayBlockingQueue<Integer>(10);
		receiver = new WifiStateReceiver(this);
		// Each packet goes as a datagram of exactly PACKET_SIZE bytes to serverAddress on port
		// 48689; a send failure is printed and that packet is lost.
		this.frameSender.setFrameListener(new FrameSender.FrameListener() {
			@Override
			public void onPacket(byte[] buf) {
				DatagramPacket packet = new DatagramPacket(buf, FrameSender.PACKET_SIZE,
						serverAddress, 48689);
				try {
					udpSocket.send(packet);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		initView();

		// Created here but enabled only in onResume and disabled in onPause.
		orientationListener = new OrientationTracker(this);
	}

	/**
	 * Same bottom-bar toggle as the menu key.
	 */
	public boolean onLongClick(View v) {
		if (ll_bottom.getVisibility() == View.INVISIBLE) {
			ll_bottom.setVisibility(View.VISIBLE);
		} else {
			ll_bottom.setVisibility(View.INVISIBLE); // 底部说明
		}
		return false;
	}
	
	
	// 将输入流读成 byte[]
	private byte[] readStream(InputStream inputStream) {
		// Sizes the array from available() and performs a single read, then copies it through a
		// ByteArrayOutputStream. It returns null on IOException.
		byte[] buffer = null;
		try {
			byte[] data = new byte[inputStream.available()]; // 查看字节流大小
			inputStream.read(data);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			outStream.write(data);
			buffer = outStream.toByteArray();
			outStream.close();
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/** 待机图片数组 */
	public byte[] getStandbyImage() {
		// The raw resource is opened and read again on every call, including each standby frame.
		InputStream is = getResources().openRawResource(
				R.raw.emylive_standby);
		byte[] ba = readStream(is);
		return ba;
	}
	/** 摄像头帧 YuvImage 转JPEG字节数组 */
	public byte[] getJpegFrame() {
		// Compresses the whole frame (the rectangle 0,0 to CAP_WIDTH,CAP_HEIGHT) at JPEG_QUALITY;
		// returns null with no frame or when compression throws.
		byte[] ba = null;
		if (image != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, CAP_WIDTH, CAP_HEIGHT);
			try {
				image.compressToJpeg(rect, JPEG_QUALITY, baos);
				ba = baos.toByteArray();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ba;
	}
	
	/**
	 * 打开闪光灯 关闭闪光灯
	 */

	private void openFlash() {
		// isFlash is set even without a camera, so configurePreview applies the torch to the next
		// camera it configures.
		isFlash = true;
		if (null != mCamera) {
			Camera.Parameters params = mCamera.getParameters();// 获取mCamera参数对象
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				mCamera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void closeFlash() {
		isFlash = false;
		if (null != mCamera) {
			Camera.Parameters params = mCamera.getParameters();// 获取mCamera参数对象
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
				mCamera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	//拍照
	private Handler messageHandler = new Handler() {

		// The Handler is built on the thread that creates the activity, so messages posted by the
		// capture thread are handled there.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int rec = ctxapp.getPort();
				sendAuth(rec, "onelong");
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// The folder is the saved file's parent, and the list holds only that file's name,
				// so the index passed is 0.
				File imgf = new File((String) msg.obj);
				BelneNexLogger.debug("obj path== " + msg.obj);
				String imgfolder = imgf.getParent();
				File imagefolder = new File(imgfolder);
				imagefolder.listFiles();
				List<String> images = new ArrayList<String>();
				images.add(imgf.getName());
				sendImages(imgfolder, images, images.size() - 1);
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The payload has four lines: the encoded folder, the encoded storage root, the index and the
	 * encoded list text (such as "[name.jpg]"), followed by a blank line. It is sent in
	 * 1024-character chunks, each headed by OpenImages, the chunk index and the chunk count.
	 */
	private void sendImages(String pos, List<String> images, int rec) {

		Socket s = ctxapp.getSocket();
		if (null == s)
			return;

		try {
			String data = FilePathEncoder.encode(pos) + "\r\n"
					+ FilePathEncoder.encode(StoragePaths.externalStoragePath) + "\r\n"
					+ rec + "\r\n" + FilePathEncoder.encode(images.toString())
					+ "\r\n\r\n";

			BelneNexLogger.verbose("传输数据大小：" + data.length() + " - " + data.getBytes().length);
			//将数据分段发送
			int  count = data.length() / 1024 +1;
			for (int i = 0; i < count; i++) {
				// Earlier chunks get their own blank-line terminator; the last chunk relies on the
				// one already at the end of data.
				if ( i ==(count -1) ) {
					StringBuilder sb = new StringBuilder();
					sb.append("OpenImages").append("\r\n")
							.append(i).append("\r\n").append((count))
							.append("\r\n")
							.append(data.substring(1024 * i, data.length()));
					BelneNexLogger.info( 1024 * i +" -----> " + data.length());
					s.getOutputStream().write(sb.toString().getBytes());
					s.getOutputStream().flush();
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append("OpenImages").append("\r\n")
							.append(i).append("\r\n").append((count))
							.append("\r\n")
							.append(data.substring(1024 * i, 1024 * i + 1024))
							.append("\r\n\r\n");
					BelneNexLogger.info( 1024 * i +" -----> " + ( 1024 * i + 1023 ));
					s.getOutputStream().write(sb.toString().getBytes());
					s.getOutputStream().flush();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 图片方法
	private TextView cameraZoom;

	/**
	 * Evaluated once when the activity object is built.
	 */
	private final String storageDir = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	private boolean isFlash;

	private void initView() {
		// 初始化布局及各种事件的点击监听
		mSurfaceView = (SurfaceView) this.findViewById(R.id.cameraview);
		root_view = (View) findViewById(R.id.root_view);

		mSurfaceView.setOnClickListener(this); // 聚焦
		mSurfaceView.setOnTouchListener(this); // 放大

		holder = mSurfaceView.getHolder();
		holder.addCallback(surCallback);// 为SurfaceView的句柄添加一个回调函数
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		cameraZoom = (TextView) findViewById(R.id.tv_camera_zoom);
		cameraZoom.setText("× " + (int) (Math.round(nowRate)));
		iv_voice = (ImageView) findViewById(R.id.iv_camera_voice);

		iv_camera_flash = (ImageView) findViewById(R.id.iv_camera_flash);
		iv_camera_switch = (ImageView) findViewById(R.id.iv_camera_switch);
		iv_camera_capture = (ImageView) findViewById(R.id.iv_camera_capture);
		ll_bottom = findViewById(R.id.bottom_bar);

		iv_voice.setOnClickListener(this);
		iv_camera_flash.setOnClickListener(this);
		iv_camera_switch.setOnClickListener(this);
		iv_camera_capture.setOnClickListener(this);
		// 获取SDcard下应用的固定目录
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// Without mounted storage there is nowhere to save a photo, so the capture button is
			// hidden.
			File mediaStorage = new File(storageDir + "/belnenex_image");
			if (!mediaStorage.exists()) {
				mediaStorage.mkdirs();
			}
		} else {
			iv_camera_capture.setVisibility(View.GONE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			supportsRotation = true;
		}
		// || short-circuits, so getNumberOfCameras, an API 9 call, runs only when supportsRotation
		// is true.
		if (!supportsRotation || Camera.getNumberOfCameras() < 2) {
			iv_camera_switch.setVisibility(View.GONE);
		}
	}

	/** 开始传输画面 */
	private synchronized void startStreaming() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(receiver, intentFilter);// 注册广播
		requestFrame(0);
		
		if (screen != null) {
			screen.close();
		}
		screen = new ScreenCapClient(this, ctxapp);
		String query = "ScreenCap\r\nstart\r\n\r\n";
		screen.send(query.getBytes());

		if (micEnabled && audio_c == null) {
			audio_c = new AudioSender(ctxapp.getServerIp(), ctxapp.getAudioPort());
			audio_c.start();
		}

		if (reconnect == true) {
			if (udpSocket != null) {
				udpSocket.disconnect();
				udpSocket.close();
			}
			try {
				udpSocket = new DatagramSocket();
				// 0x10000 bytes is a 64 KiB send buffer.
				udpSocket.setSendBufferSize(0x10000);
			} catch (SocketException e1) {
			}

			try {
				serverAddress = InetAddress.getByName(ctxapp.getServerIp());
			} catch (UnknownHostException e) {
			}

			// Cleared before the thread starts so a second call does not start another thread.
			reconnect = false;

			thread = new CaptureThread();
			thread.start();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mp != null)
			mp.release();
	}

	/**
	 * The camera is not released here; surfaceDestroyed does that when the surface goes away.
	 */
	protected void onPause() {
		sensorManager.unregisterListener(this);
		if (orientationListener != null)
			orientationListener.disable();
		try {
			unregisterReceiver(receiver);
		} catch (Exception ee) {
		}
		super.onPause();
	}

	/**
	 * Activity返回之后唤醒
	 */
	private volatile boolean captureScreenFlag = false;
	/**
	 * captureScreenFlag is reset so a photo requested before the pause is not taken. Any held
	 * camera is released and reopened, and a stream is started when none is running.
	 */
	public void onResume() {

		super.onResume();

		// 拍照后重新显示初始界面 圆圈不显示
		captureScreenFlag = false;
		// 传感器管理器的注册监听,第二个参数为刷新速度
		sensorManager.registerListener(this, accelerometerSensor,
				SensorManager.SENSOR_DELAY_UI);

		Toast.makeText(this, getString(R.string.touch_to_focus),Toast.LENGTH_LONG).show();
		if (orientationListener != null)
			orientationListener.enable();

		// mCamera is static and may still be held, and Camera.open throws for a camera that is
		// already open, so it is released first.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		try {
			if (mCamera == null) {
				// Camera.open() returns null when there is no back-facing camera, and
				// openAnyCamera below then tries every id.
				mCamera = Camera.open();
				if (mCamera != null) {
					ZOOM_MAX = getMaxZoom();
					cameraZoom.setText("× "+ (int) (Math.round(nowRate)));
					// The back camera is the one held now, as after a switch back.
					cameraId = 0;
					isFrontCamera = false;
				}
			}
		} catch (Exception e) {
		}

		try {
			if (mCamera == null) {
				openAnyCamera();
			}
		} catch (Exception e) {
		}

		// 聚焦
		if (mCamera != null) {
			try {
				mCamera.autoFocus(myAutoFocus);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		// With no camera at all, the activity finishes and streaming does not start (finish()
		// sets reconnect again, so the return is what skips it).
		if (mCamera == null) {
			reconnect = false;
			finish();
			return;
		}

		// Asks any earlier thread to stop before startStreaming creates the next one.
		if (reconnect == true && ctxapp.getServerIp() != null) {
			if (null != thread) {
				thread.stopped();
			}
			startStreaming();
		}
	}
	


	/***
	 * 自动聚焦 相机自动聚焦接口
	 * 
	 */
	private Camera.AutoFocusCallback myAutoFocus = new Camera.AutoFocusCallback() {

		// Runs whether or not focusing succeeded, which releases both the capture wait and sensor
		// refocusing.
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			/**
			 * 设置聚焦完成 允许下次聚焦
			 */
			focused = true;
		}
	};

	// 打开任一可用的摄像头
	private void openAnyCamera() {
		// Opens the first camera id that faces front or back and opens without error; a
		// RuntimeException moves on to the next id. isFrontCamera is not changed.
		int cameraCount = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras(); // get cameras number

		for (int camId = 0; camId < cameraCount; camId++) {
			Camera.getCameraInfo(camId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					|| cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				try {
					mCamera = Camera.open(camId);
					if (mCamera != null) {
						ZOOM_MAX = getMaxZoom();
						cameraZoom.setText("× "+ (int) (Math.round(nowRate)));
					}
					cameraId = camId;
					break;
				} catch (RuntimeException e) {
					// 失败
				}
			}
		}
	}

	// 打开前置摄像头
	private void openFrontCamera() {
		// The current camera is released only after a front camera is found; with none, the
		// current camera keeps running. The preview is reconfigured here because the surface
		// already exists.
		int cameraCount = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras(); // get cameras number

		for (int camId = 0; camId < cameraCount; camId++) {
			Camera.getCameraInfo(camId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				if (mCamera != null) {
					mCamera.stopPreview();
					mCamera.setPreviewCallback(null);
					mCamera.release();
					mCamera = null;
				}
				try {
					mCamera = Camera.open(camId);
					if (mCamera != null) {
						ZOOM_MAX = getMaxZoom();
						cameraZoom.setText("× "+ (int) (Math.round(nowRate)));
					}
					cameraId = camId;	
					configurePreview(CAP_WIDTH, CAP_HEIGHT);
					restartPreview();
					isFrontCamera = true;
					break;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 照相，闪光灯，切换摄像头，声音
	 */
	private boolean focused = true;
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Toggles the microphone stream and shows the state through the view's selected flag.
		case R.id.iv_camera_voice:
			if (micEnabled) {
				setAudioEnabled(false);
				v.setSelected(false);
			} else {
				setAudioEnabled(true);
				v.setSelected(true);
			}
			break;
		case R.id.iv_camera_flash:
			// 判断前置摄像头
			if (!isFrontCamera) {
				// Flash toggles only on a back camera.
				if (isFlash) {
					closeFlash();
					v.setSelected(false);
				} else {
					openFlash();
					v.setSelected(true);
				}
			}
			break;
		case R.id.iv_camera_switch:
			// Makes the capture thread drop the next three frames, which may still come from the
			// old camera.
			skipFrames = defaultSkip;
			// 判断是否是前置摄像头
			if (isFrontCamera) {

				// 切换回主监控摄像头
				isFrontCamera = false;
				if (mCamera != null) {
					mCamera.stopPreview();
					mCamera.setPreviewCallback(null);
					mCamera.release();
					mCamera = null;
				}
				try {

					isFlash = false;
					iv_camera_flash.setSelected(false);// 隐蔽关闭闪光灯图标
					// Camera.open() picks the default back camera, so cameraId is set to 0 to
					// match.
					mCamera = Camera.open();
					if (mCamera != null) {
						ZOOM_MAX = getMaxZoom();
						cameraZoom.setText("× "+ (int) (Math.round(nowRate)));
					}
					cameraId = 0;

					configurePreview(CAP_WIDTH, CAP_HEIGHT);
					restartPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else// 前置摄像头
			{
				// Flash is cleared before the switch, so configurePreview applies FLASH_MODE_OFF
				// to the new camera.
				isFlash = false;
				iv_camera_flash.setSelected(false);// 隐蔽关闭闪光灯图标
				openFrontCamera();
			}
			break;
		case R.id.iv_camera_capture:
			// Switches from the continuous mode set by configurePreview to AUTO and starts one
			// focus pass. Clearing focused makes the capture thread wait for its callback. The
			// flag is set even when there is no camera.
			if (mp != null) {
				mp.start();
			}
			if (null != mCamera) {
				try {
					Camera.Parameters parameters = mCamera.getParameters();
					// 设置聚焦
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					mCamera.setParameters(parameters);
					focused = false;
					mCamera.autoFocus(myAutoFocus);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			captureScreenFlag = true;
			break;
		case R.id.cameraview:
			// Tap to focus: same AUTO switch as capture, but the capture thread does not wait for
			// it.
			if (mCamera != null) {
				try {
					Camera.Parameters parameters = mCamera.getParameters();
					// 设置聚焦
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					mCamera.setParameters(parameters);
					mCamera.autoFocus(myAutoFocus);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			break;
		}

	}

	private SurfaceHolder.Callback surCallback = new SurfaceHolder.Callback() {

		// Nothing to do here; the framework calls surfaceChanged at least once after creation, and
		// setup happens there.
		public void surfaceCreated(SurfaceHolder holder) {
		}

		// 每次surface发生变化都会调用此函数
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

			// Every size or format change reapplies the preview size and restarts the preview with
			// the callback.
			configurePreview(CAP_WIDTH, CAP_HEIGHT);
			restartPreview();
		}

		// Releasing the camera and clearing image makes the capture thread fall back to the
		// standby image.
		public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
			}
			image = null;
		}
	};

	// 加速度变化时重新对焦
	public void onSensorChanged(SensorEvent event) {
		// 获取目前系统时间
		long currentUpdateTime = System.currentTimeMillis();

		// 两次更新时间差 如果大于3秒则进行一次对焦
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Readings within 3 s of the last processed one are ignored; the very first reading only
		// starts the clock.
		if (timeInterval < 3000 || lastUpdateTime == 0) {
			// The first reading starts the clock.
			if (lastUpdateTime == 0)
				lastUpdateTime = currentUpdateTime;
			return;
		}
		lastUpdateTime = currentUpdateTime;

		// 获取手机自身的传感器
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// 查看历史数值是否已经有过记录
		if (!hasLastValues) {
			// The first processed reading becomes the baseline, so its deltas are all 0.
			lastX = x;
			lastY = y;
			lastZ = z;
			hasLastValues = true;
		}

		float deltaX = Math.abs(lastX - x);
		float deltaY = Math.abs(lastY - y);
		float deltaZ = Math.abs(lastZ - z);
		// 设置xyz对应最小变化值
		float xSpacing = 0.5f;
		float ySpacing = 0.5f;
		float zSpacing = 0.5f;
		// Any axis moving more than 0.5 m/s² starts a focus pass if the previous one has finished.
		// Clearing focused first means at most one of the three checks fires per reading.
		if (deltaX > xSpacing && focused) {
			focused = false;
			autoFocus();
		}
		if (deltaY > ySpacing && focused) {
			focused = false;
			autoFocus();
		}

		if (deltaZ > zSpacing && focused) {
			focused = false;
			autoFocus();
		}
		
		// Each processed reading becomes the baseline for the next, so only changes over roughly 3
		// s count.
		lastX = x;
		lastY = y;
		lastZ = z;

	}

	// 配置预览尺寸、对焦和闪光灯
	private void configurePreview(int width, int height) {
		// Needs both a camera and a surface; the width and height arguments are not read, because
		// the size comes from getOptimalSize.
		if (mCamera != null && holder.getSurface() != null) {
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (Throwable ex) {
				Log.e("EMyLiveActivity", "Exception in setPreviewDisplay()", ex);
			}
			
			// The preview size becomes the supported size whose area is closest to 1280x720 =
			// 921600. For example, between 1920x1080 (difference 1152000) and 960x720 (difference
			// 230400), 960x720 wins. CAP_WIDTH and CAP_HEIGHT then drive both the YuvImage and the
			// JPEG crop.
			Camera.Parameters camParams = mCamera.getParameters();
			// 预览尺寸取面积最接近 1280x720 的
			Camera.Size size = getOptimalSize(camParams.getSupportedPreviewSizes(), 1280, 720);
			
			CAP_HEIGHT = size.height;
			CAP_WIDTH = size.width;
			
			camParams.setPreviewSize(CAP_WIDTH, CAP_HEIGHT);
			// Exposure compensation 0 means no adjustment.
			camParams.setExposureCompensation(0);

			camParams
					.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

			camParams
					.setFlashMode(isFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			try {
				mCamera.setParameters(camParams);
			} catch (Exception ex) {
				ex.printStackTrace();
				// A camera that rejects the focus or flash mode still takes the preview size.
				Camera.Parameters sizeOnly = mCamera.getParameters();
				sizeOnly.setPreviewSize(CAP_WIDTH, CAP_HEIGHT);
				mCamera.setParameters(sizeOnly);
			}
			// Resizes the SurfaceView to the new aspect ratio.
			updatePreviewLayout();
		}
	}

	/**
	 * Uses a strict <, so on equal area differences the earlier size in the list wins. Returns
	 * null for a null list.
	 */
	private Camera.Size getOptimalSize(List<Camera.Size> supportedPreviewSizes, int width, int height) {
		if (supportedPreviewSizes == null) return null;
		Camera.Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;

        // Pick the size whose area is closest to the requested one
        for (Camera.Size size : supportedPreviewSizes) {
            if (Math.abs(size.height * size.width - width * height) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height *size.width - width * height);
            }

        }

        return optimalSize;
	}
	/**
	 * Volatile because the UI thread sets it while the capture thread decrements it; outside a
	 * switch it simply keeps going below 0.
	 */
	private volatile int skipFrames = 0;
	private final int defaultSkip = 3;
	
	/**
	 * NV21 is the default preview format, so each buffer is wrapped with the current CAP_WIDTH and
	 * CAP_HEIGHT.
	 */
	private Camera.PreviewCallback prevCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			image = new YuvImage(data, ImageFormat.NV21, CAP_WIDTH, CAP_HEIGHT, null);
		}
	};

	/**
	 * The callback and orientation are set while the preview is stopped; older APIs reject
	 * setDisplayOrientation during a running preview.
	 */
	private void restartPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(prevCallback);
			try {
				applyDisplayOrientation();
				mCamera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		autoFocus();
	}

	private void applyDisplayOrientation() {
		if (mCamera != null) {
			Camera c = mCamera;
	        int displayOrientation = getDisplayOrientation(
	        		getRotationDegrees(this), cameraId);
	        c.setDisplayOrientation(displayOrientation);
		}
	}
	
	/**
	 * Must run right after a camera opens, since it reads mCamera's parameters.
	 */
	private int getMaxZoom() {
		Camera.Parameters params = mCamera.getParameters();
		boolean supported = params.isZoomSupported();
		if (!supported)
			return -1;

		return params.getMaxZoom();
	}

	/**
	 * Levels outside 0 to maxZoom throw IllegalArgumentException; onTouch clamps nowRate to the
	 * range ZOOM_MIN to ZOOM_MAX first.
	 */
	private void setZoom(int zoomLevel) {
		Camera.Parameters camParams = mCamera.getParameters();
		boolean supported = camParams.isZoomSupported();
		if (!supported) {
			return;
		}

		int maxZoom = camParams.getMaxZoom();
		if (zoomLevel < 0 || zoomLevel > maxZoom)
			throw new IllegalArgumentException();

		camParams.setZoom(zoomLevel);
		mCamera.setParameters(camParams);

	}

	/**
	 * Only AUTO and MACRO modes take an autofocus call; under the continuous video mode set by
	 * configurePreview, this does nothing until a tap or capture switches to AUTO.
	 */
	private void autoFocus() {
		if (mCamera == null)
			return;
		String mode = mCamera.getParameters().getFocusMode();
		if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
				|| mode.equals(Camera.Parameters.FOCUS_MODE_MACRO))
			mCamera.autoFocus(myAutoFocus);
	}

	/**
	 * Fits the preview aspect ratio inside root_view. For a 1080×1920 root and a 1280×720 frame,
	 * 1280*1920 is not less than 1080*720, so the width is 1080 and the height 1080/1280*720 =
	 * 607.5, truncated to 607.
	 */
	private void updatePreviewLayout() {
		/** 主要是根据窗口做适行 */
		float height, width;
		// Compares aspect ratios by cross-multiplying, which avoids division.
		if (CAP_WIDTH * root_view.getHeight() < root_view.getWidth() * CAP_HEIGHT) {
			height = root_view.getHeight();
			width = height / CAP_HEIGHT * CAP_WIDTH;
		} else {
			width = root_view.getWidth();
			height = width / CAP_WIDTH * CAP_HEIGHT;
		}
		mSurfaceView.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
	}
	/**
	 * Scale factor from the most recent two-finger move.
	 */
	private double roomDistance = 1;

	/**
	 * 触摸事件 
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isFirstZoom = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// 双指缩放
			if (event.getPointerCount() == 2) {
				// 前后移动
				double fingersDistance = getOldFingersDistance(event);
				// Example: a distance going from 200 to 250 gives 1.25; a nowRate of 2 becomes
				// 2.5, which Math.round turns into 3, clamped to ZOOM_MAX.
				roomDistance = fingersDistance / lastOldFingersDistance;
				if (isFirstZoom) {
					roomDistance = 1;
					isFirstZoom = false;
				}
				lastOldFingersDistance = fingersDistance;

				nowRate *= roomDistance;
				if (nowRate > ZOOM_MAX) {
					nowRate = ZOOM_MAX;
				} else if (nowRate < ZOOM_MIN) {
					nowRate = ZOOM_MIN;
				}
				if (mCamera != null) {
					setZoom((int) (Math.round(nowRate)));
					cameraZoom.setText("× "+ (int) (Math.round(nowRate)));
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				lastOldFingersDistance = getOldFingersDistance(event);
				isFirstZoom = false;
			}
			break;
		}

		// Returning false leaves the event unconsumed, so the view's click handling (tap to focus)
		// still runs.
		return false;
	}

	/**
	 * Straight-line distance in pixels between pointers 0 and 1; the caller ensures there are two
	 * pointers.
	 */
	private double getOldFingersDistance(MotionEvent event) {
		float x0 = event.getX(0);
		float x1 = event.getX(1);
		float y0 = event.getY(0);
		float y1 = event.getY(1);
		float sx = Math.abs(x0 - x1);
		float sy = Math.abs(y0 - y1);
		return Math.sqrt(sx * sx + sy * sy);
	}
	
	/**
	 * Stays 0 until the first sensor reading, which onSensorChanged treats as the start of its 3 s
	 * throttle.
	 */
	private long lastUpdateTime;
	private boolean hasLastValues;
	private float lastX;
	private float lastY;
	private float lastZ;
}
