/*
 * Runs the full-screen remote screen for a connected receiver. It shows the mirrored picture on a
 * SurfaceView through MirrorClient and MirrorDecoder, and turns taps, drags, keys and typed text
 * into commands sent by a static TvRemoteClient. A right-hand toolbar switches between touch and
 * paint modes, which setMode applies from the mode field. The toolbar also opens the camera, file
 * and remote-control screens, starts casting the phone screen through MediaProjection, and can
 * collapse into a draggable button. A main-looper Handler runs periodic work by message code,
 * including UDP screen-capture requests and a once-a-second rate update from static counters that
 * the FrameReassembler listener feeds. onCreate must keep its setup order, since later steps read
 * fields that earlier ones set, and finish disables the remote mouse, stops the web server and
 * closes the UDP socket.
 */
package com.belnenex.businessclient.tvremote;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.escreen.util.DisplayUtil;
import com.zalletia.belnenex.tvmirror.mirror.MirrorClient;
import com.zalletia.belnenex.tvmirror.mirror.MirrorDecoder;
import com.belnenex.businessclient.ContextApp;
import com.belnenex.businessclient.FindDeviceActivity;
import com.belnenex.businessclient.HttpServerInterface;
import com.belnenex.businessclient.MainActivity;
import com.belnenex.businessclient.RemoteControlActivity;
import com.belnenex.businessclient.tvremote.layout.DragImageView;
import com.belnenex.businessclient.tvremote.widget.FadingTextView;
import com.belnenex.businessclient.tvremote.widget.Paintview;
import com.belnenex.mirror.MirrorHelper;
import com.belnenex.confirm.CastConfirmManager;
import com.belnenex.udp.UdpPacket;
import com.belnenex.udp.SensorPacket;
import com.belnenex.udp.ResponseThread;
import com.belnenex.util.PermissionHelper;
import com.belnenex.util.WebServerController;
import com.belnenex.util.WindowHelper;
import com.viewsonic.vcastsender.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own surface callback, click listener, mirror listener and minimized-button
 * listener, so each of those callbacks is a method of this class; instance and appContext expose
 * the live activity to static callers such as getInstance and sendMove.
 */
public class RemoteMainActivityV2 extends Activity implements
		SurfaceHolder.Callback, View.OnClickListener, MirrorClient.Listener,
		DragImageView.OnClickImageListener {

	/**
	 * Set to this activity in onCreate. penDialog is built with it and showPenDialog converts a
	 * dimension with it, so it must be assigned before either of them runs.
	 */
	public static Context appContext;
	/**
	 * Static so that sendMove can reach it without an instance. It is created in onCreate after
	 * the toolbar, and every send here assumes it is non-null from then on.
	 */
	private static TvRemoteClient remoteController;
	/**
	 * Holds the toolbar layout that initToolbar inflates into the right panel; hideToolbar and
	 * showToolbar look up its buttons by id.
	 */
	private static View toolbarView;
	/**
	 * Assigned in initPaintView. The ToolbarTouchListener constructor reads the display from it,
	 * so onResume depends on onCreate having set it.
	 */
	private static WindowManager windowManager;
	private static RemoteMainActivityV2 instance;

	public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String logFilePath = externalStorageDir + "/BelneNex/BelneNexLog.txt";

	/**
	 * Reapplied by hideNavigationBar whenever the system bars come back; plain IMMERSIVE keeps the
	 * bars hidden until the user swipes them in.
	 */
	private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
	/**
	 * Root handed to ContextApp as the share directory once the camera is allowed.
	 */
	private static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

	// frame statistics
	private static long frameCount = 0L;
	/**
	 * windowStartTime and lastFrameTime bound the window that computeFps measures. The start is
	 * set on the first decodable frame, and each computed rate moves it forward to the last frame
	 * time.
	 */
	private static long windowStartTime = 0L;
	private static long lastFrameTime = 0L;
	/**
	 * Holds what computeFps returns, which is frames per second times 100.
	 */
	private static long fps = 0L;
	private static long lastFrameSize = 0L;
	/**
	 * Incremented on each sendScreenCapRequest call from its worker thread, and reset together
	 * with frameCount by computeFps.
	 */
	private static long requestCount = 0L;

	private Vibrator vibrator;
	/**
	 * Set by finish before the shutdown commands go out.
	 */
	private volatile boolean finishing;
	/**
	 * Has capacity two, but onFrame clears it before each offer, so it holds only the newest
	 * copied frame.
	 */
	private BlockingQueue<ByteArrayOutputStream> frameQueue;
	private Dialog penDialog;
	private AnimationSet hideToolbarAnim;
	private AnimationSet showToolbarAnim;
	private LinearLayout rightBar;
	private int screenHeight;
	/**
	 * Keeps the y position that the last toolbar drag set.
	 */
	private int slideY;
	private WindowManager.LayoutParams dragLayoutParams;
	private ToolbarTouchListener toolbarTouchListener;
	private MirrorHelper mirrorHelper;
	private MediaProjectionManager mediaProjectionManager;
	private HttpServerInterface serviceBinder;
	private FadingTextView keyboardHint;
	private InputMethodManager imManager;
	private ResponseThread keyboardSocketServer;
	private ImageButton mouseModeButton;
	private ImageButton paintModeButton;
	private ImageButton clearButton;
	private boolean started;
	private ImageButton remoteModeButton;
	private ExecutorService executor;
	private ScreenOffReceiver screenOffReceiver;
	/**
	 * Time of the last SCREEN_OFF broadcast. It starts at zero, so a USER_PRESENT with no
	 * SCREEN_OFF before it counts as more than ten seconds later.
	 */
	private long screenLockTime;
	private DragImageView minimizeButton;
	private MirrorClient mirrorClient;
	private SurfaceView previewSurface;
	private RelativeLayout mirrorRoot;
	private int screenRotation;
	public ViewGroup.LayoutParams fullLayoutParams;
	public Paintview paintView;
	private ProgressDialog progressDialog;
	private ContextApp contextApp;
	private boolean landscape;
	private ImageView mouseImage;
	private Bitmap screenBitmap;
	private DatagramSocket udpSocket;
	/**
	 * The same 100 ms that the handler waits between capture requests.
	 */
	private final long requestInterval = 100L;
	private final int requestLimit = 100;
	/**
	 * Reassembles incoming frame data and passes finished frames to the listener set in onCreate.
	 */
	private final FrameReassembler frameReceiver = new FrameReassembler();
	public int udpPort = 52040;
	private Thread receiveThread = null;
	private Thread decodeThread = null;
	private long lastRequestTime = 0L;
	/**
	 * Copied from lastRequestTime each time a decodable frame arrives, so it holds the request
	 * time in effect at the newest frame.
	 */
	private long lastFrameRequestTime = 0L;
	private boolean hideSlideArrow = true;
	private boolean landscapeMode = true;
	/**
	 * Current interaction mode, with the values listed at setMode; onClick and openCamera test it
	 * before changing it.
	 */
	private int mode = 0;
	/**
	 * Ids of the highlighted pen colour and size views; showPenDialog reselects them each time it
	 * rebuilds the dialog.
	 */
	private int penColorId = R.id.bcb_back_color_07;
	private int penSizeId = R.id.bsb_back_size_02;
	private boolean toolbarHidden = false;

	/**
	 * Used by WebServerController to bind when starting and stopping the web server; serviceBinder
	 * stays null until the bind completes.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 连接成功
			serviceBinder = HttpServerInterface.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// 连接断开
		}
	};

	/**
	 * Runs on the main looper, so view work posted from background threads, such as the keyboard
	 * socket listener, runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				logMessage("setImageBitmap, imageView = " + (mouseImage != null)
						+ ", bitmap = " + (screenBitmap != null));
				if (mouseImage != null && screenBitmap != null) {
					mouseImage.setImageBitmap(screenBitmap);
				}
				break;
			// Once posted, message 1 posts itself again every second and refreshes fps from
			// computeFps.
			case 1:
				fps = computeFps();
				sendMessageDelayed(obtainMessage(1), 1000L);
				break;
			// Message 2 posts itself again every 100 ms until onDestroy removes it. Each tick
			// sends one capture request on a new thread, which keeps the UDP send and host lookup
			// off the main looper, and records when it was issued.
			case 2:
				// send capture screen request
				if (udpSocket != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendScreenCapRequest(udpSocket);
						}
					}).start();
					lastRequestTime = System.currentTimeMillis();
				}
				sendMessageDelayed(obtainMessage(2), 100L);
				break;
			case 3:
				RemoteMainActivityV2.this.setMode(0);
				break;
			case 4:
				RemoteMainActivityV2.this.setMode(3);
				break;
			// Sent by the keyboard socket listener. Focusability is restored first because
			// dispatchKeyEvent turns it off after Enter, and showSoftInput needs a focused view.
			case 7:
				Log.d("RemoteKeys", "should show keyboard....");
				keyboardHint.setFocusable(true);
				keyboardHint.setFocusableInTouchMode(true);
				keyboardHint.requestFocus();
				keyboardHint.requestFocusFromTouch();
				imManager.showSoftInput(keyboardHint, InputMethodManager.SHOW_IMPLICIT);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Stays true until onCreate finds a non-empty serverInfo extra.
	 */
	private Boolean noServerInfo = false;
	/**
	 * Time of the last back press that showed the exit toast. It starts at zero, so the first
	 * press always shows the toast.
	 */
	private long lastBackPressTime = 0L;

	/**
	 * Hides the canvas and tells the remote to stop drawing with sendDraw(0); setMode calls it for
	 * modes 0 and 3.
	 */
	private void exitPaintMode() {
		paintView.setVisibility(View.GONE);
		paintModeButton.setSelected(false);
		mouseModeButton.setSelected(true);
		remoteController.sendDraw(0);
	}

	/**
	 * Cancels the dialog only while it is showing; a dialog that exists but is hidden stays in the
	 * field.
	 */
	private void dismissProgressDialog() {
		ProgressDialog dialog = this.progressDialog;
		if (dialog != null && dialog.isShowing()) {
			this.progressDialog.cancel();
			this.progressDialog = null;
		}
	}

	/**
	 * Static entry point for callers that have no instance; it passes the pair on to sendPenStyle.
	 */
	public static void sendMove(int x, int y) {
		remoteController.sendPenStyle(x, y);
	}

	/**
	 * Closes the pen dialog first, since it would otherwise stay open over a hidden toolbar, then
	 * plays the slide-out animation and hides the toolbar buttons.
	 */
	private void hideToolbar(View view) {
		if (penDialog.isShowing()) {
			penDialog.cancel();
		}
		view.startAnimation(hideToolbarAnim);
		toolbarView.findViewById(R.id.ib_main_home).setVisibility(View.GONE);
		toolbarView.findViewById(R.id.ib_main_back).setVisibility(View.GONE);
		toolbarView.findViewById(R.id.ib_main_file).setVisibility(View.GONE);
		mouseModeButton.setVisibility(View.GONE);
		paintModeButton.setVisibility(View.GONE);
		clearButton.setVisibility(View.GONE);
		toolbarView.findViewById(R.id.ib_main_camera).setVisibility(View.GONE);
		toolbarView.findViewById(R.id.ib_main_cast).setVisibility(View.GONE);
		toolbarView.findViewById(R.id.ib_main_hide).setVisibility(View.GONE);
	}

	public static void logMessage(String message) {
	}

	/**
	 * Builds a fixed 50-byte datagram. Five big-endian ints fill bytes 0 to 19, and the command
	 * text starts at byte 20; the 12-byte command ends at byte 31 and the rest stays zero. A
	 * failed send is printed and dropped, and the next timer tick simply sends again.
	 */
	private void sendScreenCapRequest(DatagramSocket socket) {
		byte[] command = "getScreenCap".getBytes();
		byte[] packet = new byte[50];
		// Counted before the send, so failed sends still count toward the request rate.
		requestCount += 1L;
		// header: type, two reserved words, payload length, reserved word
		writeInt(packet, 0, 26);
		writeInt(packet, 4, 0);
		writeInt(packet, 8, 0);
		writeInt(packet, 12, command.length);
		writeInt(packet, 16, 0);
		System.arraycopy(command, 0, packet, 20, command.length);
		try {
			// The server address from ContextApp is resolved again on each call.
			socket.send(new DatagramPacket(packet, packet.length,
					InetAddress.getByName(contextApp.getServerIp()), 48689));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// writes a big-endian int into the buffer
	private static void writeInt(byte[] buffer, int offset, int value) {
		// Example: 300 written at offset 12 gives the bytes 0, 0, 1, 44, highest byte first. The
		// caller must leave four bytes free starting at offset.
		buffer[offset] = (byte) (value >> 24 & 0xff);
		buffer[offset + 1] = (byte) (value >> 16 & 0xff);
		buffer[offset + 2] = (byte) (value >> 8 & 0xff);
		buffer[offset + 3] = (byte) (value & 0xff);
	}

	/**
	 * Reuses a dialog that is showing by replacing its message. Otherwise it creates a new dialog
	 * that a touch outside cannot dismiss.
	 */
	private void showProgressDialog(int unused, int messageId) {
		ProgressDialog dialog = this.progressDialog;
		if (dialog != null && dialog.isShowing()) {
			this.progressDialog.setMessage(getString(messageId));
		} else {
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setMessage(getString(messageId));
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.show();
		}
	}

	/**
	 * Handles only the paint and clear buttons; any other id returns without changes. A disabled
	 * button is dimmed to half opacity and stops taking clicks.
	 */
	private void setButtonEnabled(int buttonId, boolean enabled) {
		ImageButton button;
		if (buttonId == R.id.ib_main_empty) {
			button = this.clearButton;
		} else if (buttonId == R.id.ib_main_paint) {
			button = this.paintModeButton;
		} else {
			return;
		}
		button.setAlpha(enabled ? 1.0F : 0.5F);
		button.setClickable(enabled);
	}

	/**
	 * Reverses hideToolbar. The cast button comes back only under the same Lollipop and
	 * projection-manager test that initToolbar uses to show it.
	 */
	private void showToolbar(View view) {
		toolbarView.findViewById(R.id.ib_main_home).setVisibility(View.VISIBLE);
		toolbarView.findViewById(R.id.ib_main_back).setVisibility(View.VISIBLE);
		toolbarView.findViewById(R.id.ib_main_file).setVisibility(View.VISIBLE);
		mouseModeButton.setVisibility(View.VISIBLE);
		paintModeButton.setVisibility(View.VISIBLE);
		clearButton.setVisibility(View.VISIBLE);
		toolbarView.findViewById(R.id.ib_main_camera).setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaProjectionManager != null) {
			toolbarView.findViewById(R.id.ib_main_cast).setVisibility(View.VISIBLE);
		}
		toolbarView.findViewById(R.id.ib_main_hide).setVisibility(View.VISIBLE);
		view.startAnimation(showToolbarAnim);
	}

	/**
	 * Logs at error level under a fixed tag, so the lifecycle traces appear even when lower levels
	 * are filtered out.
	 */
	public static void log(String message) {
		Log.e("vCastSender", message);
	}

	// 0 = touch, 1 = paint, 3 = paint disabled
	private void setMode(int mode) {
		// Any value other than 0, 1 or 3 is stored without changing the buttons or the canvas.
		this.mode = mode;
		if (mode == 0) {
			setButtonEnabled(R.id.ib_main_paint, true);
			setButtonEnabled(R.id.ib_main_empty, true);
			exitPaintMode();
		} else if (mode == 1) {
			setButtonEnabled(R.id.ib_main_paint, true);
			setButtonEnabled(R.id.ib_main_empty, true);
			enterPaintMode();
		} else if (mode == 3) {
			setButtonEnabled(R.id.ib_main_paint, false);
			setButtonEnabled(R.id.ib_main_empty, false);
			exitPaintMode();
		}
	}

	/**
	 * Returns the activity that onCreate stored, or null once onDestroy has run.
	 */
	public static RemoteMainActivityV2 getInstance() {
		return instance;
	}

	/**
	 * The rate is frames times 100000 divided by the window length in milliseconds, which is
	 * frames per second times 100; for example, 30 frames over 1000 ms gives 3000. With no frames,
	 * no requests or no elapsed time it returns 0 and keeps counting. Otherwise it resets both
	 * counters and starts the next window at the last frame time.
	 */
	private static int computeFps() {
		long frames = frameCount;
		if (frames != 0L) {
			long requests = requestCount;
			if (requests != 0L) {
				long last = lastFrameTime;
				long start = windowStartTime;
				if (last - start != 0L) {
					int frameRate = (int) (frames * 100000L / (last - start));
					long requestRate = requests * 100000L / (last - start);
					frameCount = 0L;
					requestCount = 0L;
					windowStartTime = last;
					return frameRate;
				}
			}
		}
		return 0;
	}

	/**
	 * Links the hidden text view to the remote. Each edit sends the length before the edit, a
	 * space and the whole new text with flag 0, and text the IME commits is sent as "0 " plus the
	 * text with flag 1.
	 */
	private void initKeyboardInput() {
		keyboardHint.addTextChangedListener(new TextWatcher() {
			// Written in beforeTextChanged and read in afterTextChanged of the same edit. Example:
			// with "ab" in the field, typing c sends "2 abc".
			int previousLength = 0;

			@Override
			public void afterTextChanged(Editable editable) {
				remoteController.sendContent(previousLength + " " + editable.toString(), 0);
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
				previousLength = sequence.length();
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}
		});
		keyboardHint.setInterceptor(new FadingTextView.InputInterceptor() {
			// Returning false leaves every key to the default handling.
			@Override
			public boolean onKey(int keyCode, KeyEvent event) {
				event.getAction();
				return false;
			}

			@Override
			public boolean onCommitText(CharSequence text) {
				remoteController.sendContent("0 " + text.toString(), 1);
				return false;
			}
		});
	}

	/**
	 * Paired with the unregisterReceiver call in onDestroy.
	 */
	private void registerScreenReceiver() {
		screenOffReceiver = new ScreenOffReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		filter.addAction("android.intent.action.USER_PRESENT");
		registerReceiver(screenOffReceiver, filter);
	}

	/**
	 * Below Android 10 mirroring starts at once. From Android 10 on it waits for the
	 * PermissionHelper check, and a grant reported under REQUEST_MIRROR in
	 * onRequestPermissionsResult starts it later.
	 */
	private void startCast() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || PermissionHelper.checkMirrorPermissions(this)) {
			startMirroring();
		}
	}

	/**
	 * Type 1 is Animation.RELATIVE_TO_SELF. Hiding slides the bar one full width of its own to the
	 * right while it fades out, and showing slides it back from there while it fades in. Both take
	 * 300 ms and keep their end state through fillAfter.
	 */
	private void initToolbarAnimations() {
		hideToolbarAnim = new AnimationSet(false);
		showToolbarAnim = new AnimationSet(false);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
		TranslateAnimation slideOut = new TranslateAnimation(1, 0.0F, 1, 1.0F, 1, 0.0F, 1, 0.0F);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
		TranslateAnimation slideIn = new TranslateAnimation(1, 1.0F, 1, 0.0F, 1, 0.0F, 1, 0.0F);
		hideToolbarAnim.addAnimation(fadeOut);
		hideToolbarAnim.addAnimation(slideOut);
		showToolbarAnim.addAnimation(fadeIn);
		showToolbarAnim.addAnimation(slideIn);
		hideToolbarAnim.setDuration(300L);
		showToolbarAnim.setDuration(300L);
		hideToolbarAnim.setFillBefore(true);
		showToolbarAnim.setFillBefore(true);
		hideToolbarAnim.setFillAfter(true);
		showToolbarAnim.setFillAfter(true);
	}

	/**
	 * Setting the content view on each show rebuilds the views, so the saved colour and size ids
	 * are selected again. The window wraps its content at the right edge, centred vertically and
	 * offset by a converted dimension.
	 */
	private void showPenDialog() {
		penDialog.setContentView(R.layout.dialog_penset);
		penDialog.findViewById(penColorId).setSelected(true);
		penDialog.findViewById(penSizeId).setSelected(true);
		Window window = penDialog.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attributes.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		attributes.x = DisplayUtil.convertDimension(appContext,
				getResources().getDimension(R.dimen.dialog_penset_x));
		window.setAttributes(attributes);
		penDialog.setCanceledOnTouchOutside(true);
		penDialog.show();
	}

	/**
	 * Leaves paint mode unless paint is disabled, then asks the server to confirm with code 5.
	 * Only after the server allows it does the camera screen open and the share directory point at
	 * external storage.
	 */
	private void openCamera() {
		if (mode != 3) {
			setMode(0);
		}
		new CastConfirmManager(this).requestConfirm(contextApp.getServerIp(), 5, new CastConfirmManager.ConfirmCallback() {
			@Override
			public void onAllowed() {
				RemoteMainActivityV2 activity = RemoteMainActivityV2.this;
				activity.startActivity(new Intent(activity, EMyLiveActivity9.class));
				RemoteMainActivityV2.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				RemoteMainActivityV2.this.contextApp.setShareDirectory(new File(storageDir));
			}
		});
	}

	/**
	 * Leaves paint mode the same way openCamera does, then opens the file browser.
	 */
	private void openFiles() {
		if (mode != 3) {
			setMode(0);
		}
		startActivity(new Intent(this, MainActivity.class));
	}

	/**
	 * Also stores the window manager that ToolbarTouchListener reads, so it must run before
	 * onResume.
	 */
	private void initPaintView() {
		paintView = (Paintview) findViewById(R.id.my_paint_view);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Removes two cached files under a fixed external path. A missing file is skipped, and the
	 * result of a delete is ignored.
	 */
	private void deleteAppsCache() {
		File dataFile = new File("/sdcard/.esharecache/", "AppsInfoData");
		File ipFile = new File("/sdcard/.esharecache/", "AppsInfoIp");
		if (dataFile.exists()) {
			dataFile.delete();
		}
		if (ipFile.exists()) {
			ipFile.delete();
		}
	}

	/**
	 * Clears the canvas on each entry, which removes strokes from an earlier session, then tells
	 * the remote to start drawing.
	 */
	private void enterPaintMode() {
		paintView.setVisibility(View.VISIBLE);
		paintView.clear();
		paintModeButton.setSelected(true);
		mouseModeButton.setSelected(false);
		remoteController.sendDraw(1);
	}

	/**
	 * The toast uses the application context, so it is still shown while this activity finishes.
	 */
	@Override
	public void onMirrorError() {
		Toast.makeText(getApplicationContext(), R.string.belnenex_exception_title, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Both pen selection callbacks close the pen dialog first and then pass the value to the
	 * canvas.
	 */
	public void onPenColorSelected(int color) {
		penDialog.cancel();
		paintView.setPenColor(color);
	}

	/**
	 * Moves the highlight from the saved view to viewId and saves the new id: the colour when
	 * isColor is true, the size otherwise. Without a dialog nothing changes. showPenDialog must
	 * already have set the content for the id lookups to find the views.
	 */
	public void selectPenOption(int viewId, boolean isColor) {
		Dialog dialog = penDialog;
		if (dialog != null && isColor) {
			dialog.findViewById(penColorId).setSelected(false);
			penColorId = viewId;
			penDialog.findViewById(penColorId).setSelected(true);
		} else {
			if (penDialog == null || isColor) {
				return;
			}
			penDialog.findViewById(penSizeId).setSelected(false);
			penSizeId = viewId;
			penDialog.findViewById(penSizeId).setSelected(true);
		}
	}

	public void sendTouchEvent(MotionEvent event, int x, int y) {
		remoteController.sendTouchEvent(event, x, y);
	}

	/**
	 * Closes the loading dialog that surfaceCreated opened.
	 */
	@Override
	public void onMirrorStarted() {
		dismissProgressDialog();
	}

	public void onPenSizeSelected(int size) {
		penDialog.cancel();
		paintView.setPenSize(size);
	}

	/**
	 * A stopped mirror ends this screen, as an error does.
	 */
	@Override
	public void onMirrorStopped() {
		dismissProgressDialog();
		finish();
	}

	/**
	 * Enter is forwarded once a press, on its key down, and hides the soft keyboard; the event ends
	 * here, since the focus clearFocus hands on may be a button the key would press.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			remoteController.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
			keyboardHint.clearFocus();
			// Turning focusability off here is why handler case 7 turns it back on before the
			// keyboard can show again.
			keyboardHint.setFocusable(false);
			keyboardHint.setFocusableInTouchMode(false);
			imManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			imManager.hideSoftInputFromWindow(keyboardHint.getWindowToken(), 0);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * With a stored projection it broadcasts the start action. Otherwise it asks for capture
	 * consent with request code 100, and onActivityResult turns the answer into a projection and
	 * starts the capture service.
	 */
	public void startMirroring() {
		if (mirrorHelper.hasMediaProjection()) {
			sendBroadcast(new Intent("com.belnenex.mirror.startmirror"));
		} else {
			startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 100);
		}
	}

	public void initToolbar() {
		// Measures the minimized button unconstrained so its height is known before layout; a
		// 1080-pixel display with a 120-pixel button gives a top margin of 480. It must run after
		// onCreate sets minimizeButton and mediaProjectionManager, and it assigns the mode buttons
		// that setMode and onResume use.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) minimizeButton.getLayoutParams();
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float density = metrics.density;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		minimizeButton.measure(widthSpec, heightSpec);
		int measuredHeight = minimizeButton.getMeasuredHeight();
		// center the minimized button vertically
		layoutParams.topMargin = heightPixels / 2 - measuredHeight / 2;
		minimizeButton.setLayoutParams(layoutParams);
		rightBar = (LinearLayout) findViewById(R.id.ll_right_panel);
		toolbarView = LayoutInflater.from(this).inflate(R.layout.activity_main_tools, null);
		rightBar.addView(toolbarView);
		mirrorRoot = (RelativeLayout) findViewById(R.id.root_mirror_tv);
		toolbarView.findViewById(R.id.ib_main_home).setOnClickListener(this);
		toolbarView.findViewById(R.id.ib_main_back).setOnClickListener(this);
		toolbarView.findViewById(R.id.ib_main_file).setOnClickListener(this);
		remoteModeButton = (ImageButton) toolbarView.findViewById(R.id.ib_main_remote);
		remoteModeButton.setOnClickListener(this);
		mouseModeButton = (ImageButton) toolbarView.findViewById(R.id.ib_main_touch);
		mouseModeButton.setOnClickListener(this);
		paintModeButton = (ImageButton) toolbarView.findViewById(R.id.ib_main_paint);
		paintModeButton.setOnClickListener(this);
		clearButton = (ImageButton) toolbarView.findViewById(R.id.ib_main_empty);
		clearButton.setOnClickListener(this);
		toolbarView.findViewById(R.id.ib_main_camera).setOnClickListener(this);
		toolbarView.findViewById(R.id.ib_main_hide).setOnClickListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaProjectionManager != null) {
			toolbarView.findViewById(R.id.ib_main_cast).setVisibility(View.VISIBLE);
			toolbarView.findViewById(R.id.ib_main_cast).setOnClickListener(this);
		}
	}

	/**
	 * Stops the web server first, then tells the remote twice to disable its mouse, sleeping 100
	 * ms on the calling thread between the two sends. A launch from the launcher waits a further
	 * 30 ms before the vibrator is cancelled and the socket closed.
	 */
	@Override
	public void finish() {
		WebServerController.stopWebServer(true, this, serviceConnection);
		finishing = true;
		remoteController.sendMouseEnable(0);
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		remoteController.sendMouseEnable(0);
		if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.MAIN")) {
			try {
				Thread.sleep(30L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Vibrator vibrator = this.vibrator;
		if (vibrator != null) {
			vibrator.cancel();
		}
		DatagramSocket socket = this.udpSocket;
		if (socket != null) {
			socket.disconnect();
			this.udpSocket.close();
		}
		super.finish();
	}

	/**
	 * Portrait mode uses switch mode 0 and a 1.5 scale; onCreate has already set switch mode 1 and
	 * scale 1 for landscape. One listener feeds touches to the canvas, and the other sets the
	 * scale for touches on the mirror root before they are sent.
	 */
	void initTouchHandlers() {
		if (!landscapeMode) {
			remoteController.setSwitchMode(0);
			remoteController.updateScale(1.5F, 1.5F);
		}
		new RemoteTouchListener(paintView, remoteController).setMotionListener(new RemoteTouchListener.MotionListener() {
			@Override
			public void onMotion(MotionEvent event) {
				if (RemoteMainActivityV2.this.paintView != null) {
					RemoteMainActivityV2.this.paintView.onTouchEvent(event);
				}
			}
		});
		new RemoteTouchListener(findViewById(R.id.root_mirror_tv), remoteController).setMotionListener(new RemoteTouchListener.MotionListener() {
			@Override
			public void onMotion(MotionEvent event) {
				// scaledHeight is the height times the width divided by the width; a 1920 by 1080
				// root gives 1080 and an offset of 0.
				int width = RemoteMainActivityV2.this.mirrorRoot.getWidth();
				int height = RemoteMainActivityV2.this.mirrorRoot.getHeight();
				int scaledHeight = RemoteMainActivityV2.this.mirrorRoot.getHeight() * width
						/ RemoteMainActivityV2.this.mirrorRoot.getWidth();
				int offsetY = (height - scaledHeight) / 2;
				remoteController.setScale(1.0F, 1.0F, width, scaledHeight);
				for (int index = 0; index < event.getPointerCount(); index++) {
					event.setLocation(event.getX(index), event.getY(index) - offsetY);
				}
			}
		});
	}

	public boolean isPaintMode() {
		return mode == 1;
	}

	/**
	 * Sets the immersive flags now and installs a listener that sets them again, so the bars hide
	 * each time they reappear.
	 */
	public void hideNavigationBar(final View view) {
		view.setSystemUiVisibility(IMMERSIVE_FLAGS);
		view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// re-hide when the fullscreen flag is cleared
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					view.setSystemUiVisibility(IMMERSIVE_FLAGS);
				}
			}
		});
	}

	/**
	 * Tapping the minimized button hides it and slides the toolbar back in; the hide button in
	 * onClick does the reverse.
	 */
	@Override
	public void onClickImage() {
		minimizeButton.setVisibility(View.GONE);
		showToolbar(rightBar);
	}

	/**
	 * The device finder's request 20 with RESULT_OK skips every branch, while a cancelled finder
	 * closes this screen. Request 3001 opens the camera once PermissionHelper reports camera and
	 * microphone as granted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 20 || resultCode != RESULT_OK) {
			if (requestCode == 3001) {
				if (PermissionHelper.requestCameraAndMicrophone(this)) {
					openCamera();
				}
			} else if (requestCode == 20 && resultCode == RESULT_CANCELED) {
				finish();
			} else if (requestCode == 100 && resultCode == RESULT_OK) {
				// Screen-capture consent: the capture service mirrors the phone screen with it.
				mirrorHelper.setMediaProjection(mediaProjectionManager.getMediaProjection(resultCode, data));
				startService(new Intent(getApplicationContext(), com.belnenex.mirror.AndroidMirrorScreenCaptureService.class));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Any click other than the paint button closes an open pen dialog, because the paint button
	 * opens and closes the dialog itself.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.ib_main_paint && penDialog.isShowing()) {
			penDialog.cancel();
		}
		int id = v.getId();
		// The close button finishes before any mode change.
		if (id == R.id.btn_remote_main_finish) {
			finish();
			return;
		}
		switch (id) {
			case R.id.ib_main_back:
				if (mode != 3) {
					setMode(0);
				}
				remoteController.sendKeyEvent(KeyEvent.KEYCODE_BACK);
				break;
			case R.id.ib_main_camera:
				if (PermissionHelper.requestCameraAndMicrophone(this)) {
					openCamera();
				}
				break;
			// Casting waits for the server to confirm with code 1, and only then does startCast
			// check permissions.
			case R.id.ib_main_cast:
				new CastConfirmManager(this).requestConfirm(contextApp.getServerIp(), 1, new CastConfirmManager.ConfirmCallback() {
					@Override
					public void onAllowed() {
						RemoteMainActivityV2.this.startCast();
					}
				});
				break;
			case R.id.ib_main_empty:
				// Clearing works only in paint mode and wipes the local canvas and the remote
				// drawing together.
				if (mode == 1) {
					paintView.clear();
					remoteController.sendClear(true);
				}
				break;
			case R.id.ib_main_file:
				if (PermissionHelper.requestStorage(this)) {
					openFiles();
				}
				break;
			case R.id.ib_main_hide:
				hideToolbar(rightBar);
				minimizeButton.setVisibility(View.VISIBLE);
				toolbarHidden = true;
				break;
			case R.id.ib_main_home:
				if (mode != 3) {
					setMode(0);
				}
				remoteController.sendKeyEvent(KeyEvent.KEYCODE_HOME);
				break;
			// From touch mode a tap enters paint mode. In paint mode the next tap opens the pen
			// dialog and the one after closes it. When paint is disabled the tap does nothing.
			case R.id.ib_main_paint:
				if (mode == 3) {
					break;
				}
				if (mode == 1) {
					if (penDialog.isShowing()) {
						penDialog.cancel();
						break;
					}
					showPenDialog();
					break;
				}
				setMode(1);
				break;
			case R.id.ib_main_remote:
				if (mode != 3) {
					setMode(0);
				}
				startActivity(new Intent(this, RemoteControlActivity.class));
				break;
			// Toggles between 0 and 1. In mode 3 the value stays 3, and setMode applies the
			// disabled state again.
			case R.id.ib_main_touch:
				if (mode == 0) {
					mode = 1;
				} else if (mode == 1) {
					mode = 0;
				}
				setMode(mode);
				break;
			default:
				break;
		}
	}

	/**
	 * The setup order matters: appContext before penDialog, mediaProjectionManager before
	 * initToolbar, initToolbar before any setMode call, and remoteController and paintView before
	 * initTouchHandlers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("TvMirrorActivity, onCreate, " + this);
		instance = this;
		// permitAll lifts the thread policy, so network calls made on the main thread do not raise
		// NetworkOnMainThreadException.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		noServerInfo = true;
		WebServerController.startWebServer(this, serviceConnection);
		setContentView(R.layout.activity_mainv2);
		executor = Executors.newCachedThreadPool();
		registerScreenReceiver();
		mirrorClient = new MirrorClient(getApplicationContext(), this);
		mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		mirrorHelper = MirrorHelper.getInstance();
		findViewById(R.id.btn_remote_main_finish).setOnClickListener(this);
		appContext = this;
		fullLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		previewSurface = (SurfaceView) findViewById(R.id.belnenex_sv_preview);
		previewSurface.getHolder().addCallback(this);
		minimizeButton = (DragImageView) findViewById(R.id.iv_min);
		minimizeButton.setOnClickImage(this);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		// A product whose name contains 811 keeps its window as it is.
		if (!Build.PRODUCT.contains("811")) {
			WindowHelper.setFullscreen(getWindow());
		}
		penDialog = new Dialog(appContext, R.style.Dialog);
		contextApp = (ContextApp) getApplication();
		screenRotation = contextApp.getRotation();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		contextApp.initDevice();
		initToolbarAnimations();
		initToolbar();
		initPaintView();
		frameQueue = new ArrayBlockingQueue<>(2);
		frameReceiver.setListener(new FrameReassembler.FrameListener() {
			@Override
			public void onFrame(int type, ByteArrayOutputStream stream, boolean needDecode, String ip) {
				logMessage("decodeJpg, needDecode = " + needDecode + ", ip = " + ip + ", bosSize = " + stream.size());
				// Only frames marked for decoding are used; each is copied into a new stream of
				// the same size before it is queued.
				if (needDecode) {
					ByteArrayOutputStream copy = new ByteArrayOutputStream(stream.size());
					try {
						stream.writeTo(copy);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Timing follows the arrival of each decodable frame, and the first such frame
					// opens the rate window.
					lastFrameTime = System.currentTimeMillis();
					if (windowStartTime == 0L) {
						windowStartTime = System.currentTimeMillis();
					}
					frameCount++;
					lastFrameSize = copy.size();
					// keep only the latest frame
					RemoteMainActivityV2.this.frameQueue.clear();
					RemoteMainActivityV2.this.frameQueue.offer(copy);
					RemoteMainActivityV2 activity = RemoteMainActivityV2.this;
					activity.lastFrameRequestTime = activity.lastRequestTime;
				}
			}
		});
		// When launched from the launcher, the device finder opens first with request 20, and
		// cancelling it finishes this screen in onActivityResult.
		if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.MAIN")) {
			Intent intent = new Intent("com.belnenex.businessclienttvx.CONTROLPANE");
			intent.setClass(this, FindDeviceActivity.class);
			startActivityForResult(intent, 20);
		}
		remoteController = new TvRemoteClient(contextApp);
		mouseImage = (ImageView) findViewById(R.id.full_touchPad_mouse);
		landscape = false;
		landscapeMode = true;
		// landscapeMode is set true just above, so this branch runs on every create. onStart later
		// sets the orientation again from the saved rotation, and that later call wins.
		if (landscapeMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			remoteController.updateScale(1.0F, 1.0F);
			remoteController.setSwitchMode(1);
			landscape = true;
			if (hideSlideArrow) {
				findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);
			}
		}
		initTouchHandlers();
		imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboardHint = (FadingTextView) findViewById(R.id.pesudo_edittest);
		initKeyboardInput();
		// Listens on UDP 12305. A packet of type 1536 shows the keyboard through handler message
		// 7, and any other type hides it.
		keyboardSocketServer = new ResponseThread(12305, "keyBoardListenerSocket");
		keyboardSocketServer.setListener(new ResponseThread.PacketListener() {
			@Override
			public void onPacket(UdpPacket packet) {
				if (new SensorPacket(packet).getType() == 1536) {
					RemoteMainActivityV2.this.handler.sendEmptyMessage(7);
				} else {
					Log.d("RemoteKeys", "should hide keyboard");
					RemoteMainActivityV2.this.imManager.hideSoftInputFromWindow(
							RemoteMainActivityV2.this.keyboardHint.getWindowToken(), 0);
				}
			}
		});
		keyboardSocketServer.startResponseThread();
		String serverInfo = getIntent().getStringExtra("serverInfo");
		// An empty or missing extra leaves noServerInfo true and the remote button as it is in the
		// layout. Both substrings must appear for the button to show.
		if (!TextUtils.isEmpty(serverInfo)) {
			noServerInfo = false;
			if (serverInfo.contains("product") && serverInfo.contains("projection")) {
				remoteModeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Removing message 2 ends the capture-request loop, which would otherwise keep posting itself.
	 * MainActivity is finished as well, and instance is cleared so getInstance returns null.
	 */
	@Override
	public void onDestroy() {
		handler.removeMessages(2);
		// Frees UDP 12305 for the next remote screen.
		keyboardSocketServer.close();
		super.onDestroy();
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().finish();
		}
		instance = null;
		unregisterReceiver(screenOffReceiver);
	}

	/**
	 * Volume keys go to the remote and are consumed. Back finishes at once when the intent carries
	 * back_from_file or open_images; otherwise it takes two presses within 2000 ms, and the second
	 * deletes the app cache first. Example: presses at 0 and 1500 ms finish, while presses at 0
	 * and 2500 ms show the toast twice.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		TvRemoteClient controller = remoteController;
		if (controller != null && keyCode != KeyEvent.KEYCODE_BACK) {
			controller.sendKeyEvent(keyCode);
		}
		if ((keyCode != KeyEvent.KEYCODE_BACK || !getIntent().getBooleanExtra("back_from_file", false))
				&& (keyCode != KeyEvent.KEYCODE_BACK || !getIntent().getBooleanExtra("open_images", false))) {
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				return true;
			}
			// press back twice within two seconds to leave
			if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
				Toast.makeText(this, R.string.outapp, Toast.LENGTH_LONG).show();
				lastBackPressTime = System.currentTimeMillis();
				return true;
			}
			deleteAppsCache();
		}
		finish();
		return true;
	}

	/**
	 * Delete goes to the remote on key up, and every key-up is consumed, so none reaches the
	 * default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			remoteController.sendKeyEvent(keyCode);
		}
		return true;
	}

	/**
	 * Paired with the start calls in onResume and surfaceCreated.
	 */
	@Override
	protected void onPause() {
		mirrorClient.stop();
		super.onPause();
		log("TvMirrorActivity, onPause, " + this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any refused permission denies the request, and so does an empty results array (an
		// interrupted request).
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}
		if (requestCode == PermissionHelper.REQUEST_CAMERA) {
			if (granted) {
				openCamera();
				return;
			}
			Toast.makeText(getApplicationContext(), R.string.permissions_camera_tip, Toast.LENGTH_SHORT).show();
		} else if (requestCode == PermissionHelper.REQUEST_STORAGE) {
			if (granted) {
				openFiles();
				return;
			}
			Toast.makeText(getApplicationContext(), R.string.permissions_storage_tip, Toast.LENGTH_SHORT).show();
		} else if (requestCode == PermissionHelper.REQUEST_MIRROR) {
			if (granted) {
				startMirroring();
			}
		}
	}

	/**
	 * Unless the activity is returning from the file or image screens, a restart resets it to
	 * touch mode and tells the remote to stop drawing.
	 */
	@Override
	protected void onRestart() {
		if (!getIntent().getBooleanExtra("back_from_file", false) && !getIntent().getBooleanExtra("open_images", false)) {
			mode = 0;
			setMode(mode);
		}
		super.onRestart();
	}

	/**
	 * Builds a new drag listener each time, which reads the display height at that moment. Unless
	 * the intent marks a return from files or images, the paint controls are enabled again and
	 * shown in touch mode. setMode is not called here, so the mode field and the remote keep their
	 * state.
	 */
	@Override
	protected void onResume() {
		mirrorClient.start();
		toolbarTouchListener = new ToolbarTouchListener();
		super.onResume();
		if (!getIntent().getBooleanExtra("back_from_file", false) && !getIntent().getBooleanExtra("open_images", false)) {
			setButtonEnabled(R.id.ib_main_paint, true);
			setButtonEnabled(R.id.ib_main_empty, true);
			paintView.setVisibility(View.GONE);
			paintModeButton.setSelected(false);
			mouseModeButton.setSelected(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		log("TvMirrorActivity, onStart, " + this);
		// started is true only between onStart and onStop.
		started = true;
		int rotation = this.screenRotation;
		// Rotation 90 maps to portrait, 270 to reverse portrait, 180 to reverse landscape, and
		// anything else to landscape.
		setRequestedOrientation(rotation != 90
				? rotation == 270 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
				: rotation == 180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onStop() {
		super.onStop();
		log("TvMirrorActivity, onStop, " + this);
		started = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * The decoder gets its surface before the client starts, and the loading dialog stays until
	 * onMirrorStarted or surfaceDestroyed dismisses it.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MirrorDecoder.getInstance().prepare();
		MirrorDecoder.getInstance().setSurface(holder.getSurface());
		mirrorClient.start();
		showProgressDialog(0, R.string.belnenex_loading_title);
	}

	/**
	 * Tears down in reverse order: the decoder is stopped and detached from the surface before the
	 * client stops.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		MirrorDecoder.getInstance().stop();
		MirrorDecoder.getInstance().setSurface((Surface) null);
		mirrorClient.stop();
		dismissProgressDialog();
	}

	/**
	 * Closes the activity when the device is unlocked after being off for more than ten seconds.
	 */
	class ScreenOffReceiver extends BroadcastReceiver {
		String actionScreenOn = "android.intent.action.SCREEN_ON";
		String actionScreenOff = "android.intent.action.SCREEN_OFF";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Example: a screen off at 0 s and an unlock at 12 s close both screens, while an
			// unlock at 8 s keeps them open.
			if (!actionScreenOn.equals(intent.getAction())) {
				if (actionScreenOff.equals(intent.getAction())) {
					RemoteMainActivityV2.this.screenLockTime = System.currentTimeMillis();
				} else if ("android.intent.action.USER_PRESENT".equals(intent.getAction())
						&& System.currentTimeMillis() - RemoteMainActivityV2.this.screenLockTime > 10000L) {
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().finish();
					}
					RemoteMainActivityV2.this.finish();
				}
			}
		}
	}

	/**
	 * Drags the collapsed toolbar vertically through the window manager using dragLayoutParams,
	 * and treats a short touch that barely moves as a tap that reopens the toolbar.
	 */
	class ToolbarTouchListener implements View.OnTouchListener {
		private float downY;
		private float distance;
		private float downDistance;
		private long downTime;
		private long upTime;
		private int displayHeight = 0;
		private int moveCount = 0;

		public ToolbarTouchListener() {
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			displayHeight = metrics.heightPixels;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// distance is how far the finger is from the bottom of the display; a display 1080
			// pixels high with a raw y of 900 gives 180.
			distance = Math.abs(displayHeight - event.getRawY());
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				moveCount = 0;
				downTime = System.currentTimeMillis();
				downY = event.getY();
				downDistance = distance;
			} else if (action == MotionEvent.ACTION_UP) {
				// The tap test needs less than 15 pixels of travel and less than 200 ms between
				// down and up.
				upTime = System.currentTimeMillis();
				windowManager.updateViewLayout(view, RemoteMainActivityV2.this.dragLayoutParams);
				// a short tap without movement shows the toolbar again
				if (distance - downDistance < 15.0F && upTime - downTime < 200L) {
					RemoteMainActivityV2 activity = RemoteMainActivityV2.this;
					activity.showToolbar(activity.rightBar);
					RemoteMainActivityV2.this.toolbarHidden = false;
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				moveCount++;
				RemoteMainActivityV2 activity = RemoteMainActivityV2.this;
				// y becomes distance minus the touch y inside the view; a distance of 180 with
				// downY 20 gives 160.
				activity.slideY = activity.dragLayoutParams.y = (int) (distance - downY);
				// The window moves only from the third move event on; the first two only update
				// the parameters.
				if (moveCount > 2) {
					windowManager.updateViewLayout(view, RemoteMainActivityV2.this.dragLayoutParams);
				}
			}
			// Consumes every event, so the whole drag sequence stays with this listener.
			return true;
		}
	}
}
