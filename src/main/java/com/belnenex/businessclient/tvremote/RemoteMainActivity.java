/*
 * Shows a remote device's screen, streamed as JPEG frames over UDP, and sends touches, keys, typed
 * text, drawing strokes and toolbar commands back to it through a TvRemoteClient. startStreaming
 * opens a DatagramSocket and starts two threads. The receive thread sends "getScreenCap" requests
 * and passes op 1 datagrams to a FrameReassembler, whose listener keeps only the newest complete
 * frame in a small queue. The display thread decodes that frame into a Bitmap and posts it to the
 * main-thread handler, which also repeats the capture request every 100 ms. onResume restarts
 * streaming, onPause stops it, and finish says goodbye to the server and tears everything down.
 */
package com.belnenex.businessclient.tvremote;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalletia.emylive.EMyLiveActivity9;
import com.belnenex.businessclient.ContextApp;
import com.belnenex.businessclient.FindDeviceActivity;
import com.belnenex.businessclient.HttpServerInterface;
import com.belnenex.businessclient.MainActivity;
import com.belnenex.businessclient.tvremote.widget.FadingTextView;
import com.belnenex.businessclient.tvremote.widget.Paintview;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.util.PermissionHelper;
import com.viewsonic.vcastsender.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One activity that handles clicks from every toolbar button and the finish button in onClick; the
 * newest instance is kept in a static field so other classes can reach it.
 */
public class RemoteMainActivity extends Activity implements
		View.OnClickListener {
	/**
	 * The value of the first big-endian int of a received datagram that marks frame data; the
	 * receive loop logs and drops datagrams with any other value.
	 */
	private static final byte OP_F_RESULT_FRAME = 1;

	/**
	 * The layout flags keep content laid out as if the bars were gone, and HIDE_NAVIGATION with
	 * IMMERSIVE keeps the navigation bar hidden until the user swipes.
	 */
	private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
	/**
	 * The 'what' codes handled by messageHandler; they are only compared to each other, so any
	 * distinct values work.
	 */
	private static final int MSG_SET_IMAGE = 0;
	private static final int MSG_CALCULATE_FPS = 1;
	private static final int MSG_REQUEST_SCREEN_CAPTURE = 2;
	private static final int MSG_BACK = 3;
	private static final int MSG_MODE_NONE = 4;
	private static final int MSG_SHOW_KEYBOARD = 7;

	/**
	 * Set by the first completed frame, then moved to frameEndTime each time calculateFps takes a
	 * sample, so each sample covers the frames since the previous one.
	 */
	private static long frameStartTime = 0;// 开始时间
	/**
	 * Wall-clock time of the most recent completed frame.
	 */
	private static long frameEndTime = 0;// 结束时间
	/**
	 * Holds the last calculateFps result, which is in hundredths of a frame per second.
	 */
	private static long fpsSampleTime = 0;// 最近一次计算的FPS
	/**
	 * Counts capture requests sent since the last FPS sample; it is static and is incremented from
	 * several threads.
	 */
	private static long requestCounter = 0;
	/**
	 * Frames completed since the last FPS sample; reset only when calculateFps produces a value.
	 */
	private static long frameCounter = 0;
	private static long lastFrameBytes = 0;
	/**
	 * The inflated toolbar view; it is static, so each onCreate replaces it.
	 */
	private static View toolsPanel;
	private static boolean toolsVisible = false;
	private static boolean keepScreenOn = false;
	/**
	 * Filled in findViews; ToolbarDragListener reads it in its constructor, so findViews must run
	 * before onResume builds that listener.
	 */
	private static WindowManager windowManager;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	private static RemoteMainActivity instance = null;
	/**
	 * The activity itself, set in onCreate; used to build the pen dialog and to convert its offset
	 * dimension.
	 */
	public static Context appContext;
	/**
	 * Created in onCreate; the static sendCoordinates uses it, so that call is valid only after an
	 * instance has been created.
	 */
	private static TvRemoteClient inputController;
	/**
	 * The values sendDraw reports to the remote side for touch mode and for paint mode.
	 */
	private static int touchModeId = 0;
	private static int paintModeId = 1;
	/**
	 * Becomes the share directory once a live cast is allowed.
	 */
	private static final String sdcardPath = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	public static final String externalStoragePath = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static final String logFilePath = externalStoragePath
			+ "/BelneNex/BelneNexLog.txt";

	/**
	 * Built in onCreate; onClick and hideToolbar call isShowing on it without a null check, so it
	 * has to exist before any button is used.
	 */
	private Dialog penDialog;
	/**
	 * Fades out and slides right by its own width; hideToolbar uses it to take the panel away.
	 */
	private AnimationSet showAnimation;
	/**
	 * Fades in and slides back from the right; showToolbar uses it to bring the panel back.
	 */
	private AnimationSet hideAnimation;
	private LinearLayout rightPanel;
	private int screenHeight;
	/**
	 * The floating widget's position, read in onResume; windowYOffset also follows each drag.
	 */
	private int windowWidthState;
	private int windowYOffset;

	/**
	 * The floating widget's own layout params; the drag listener changes their y field and applies
	 * them through updateViewLayout.
	 */
	private WindowManager.LayoutParams floatLayoutParams;
	private ToolbarDragListener toolbarDragListener;

	/**
	 * Fetched and attached in each onResume and detached in onPause; the hide button uses it, so
	 * it must be attached before that click.
	 */
	private com.belnenex.businessclient.tvremote.widget.FloatingWindowController floatingWidget;
	/**
	 * Set only on Lollipop and later; stays null on older systems.
	 */
	private com.belnenex.mirror.MirrorHelper mirrorController;

	/**
	 * Null below Lollipop or when the lookup throws; every check that shows the cast button tests
	 * it.
	 */
	private MediaProjectionManager projectionManager;

	public ViewGroup.LayoutParams fullScreenLayoutParams;

	/**
	 * Filled when the web server's service binds through serviceConnection.
	 */
	private HttpServerInterface remoteService;

	/**
	 * The hidden input field that receives soft-keyboard text and relays it to the remote.
	 */
	private FadingTextView keyboardInput;
    
	private InputMethodManager inputMethodManager;
	/**
	 * Listens on UDP port 12305 for the remote's requests to show or hide the keyboard.
	 */
	private com.belnenex.udp.ResponseThread keyboardListener;

	private ImageButton touchButton;
	private ImageButton paintButton;
	private ImageButton emptyButton;
	/**
	 * True from onStart until onStop; isActivityStarted reads it.
	 */
	private boolean isStarted;
	public Paintview paintView;
	
    private ContextApp app;
	/**
	 * Becomes true once onCreate forces landscape; onResume and onPause start and stop streaming
	 * only when it is set.
	 */
	private boolean hasOrientationSet;
	/**
	 * The same view that receives the touch pad's touches, so drawn frames and touch mapping share
	 * one size.
	 */
	private ImageView screenImageView;
	/**
	 * Written by the display thread and read on the main thread by MSG_SET_IMAGE and by the touch
	 * mapping.
	 */
	private Bitmap currentBitmap;
	/**
	 * Created on the first startReceiveThread and reused by later starts; finish closes it.
	 */
	private DatagramSocket udpSocket;
	private Vibrator vibrator;
	private volatile boolean isFinishing;
	/**
	 * One stop flag shared by both worker threads, so stopping either thread ends both loops.
	 */
	private volatile boolean stopThreads;
	/**
	 * Holds at most one waiting frame in practice, because the frame listener clears it before
	 * each offer.
	 */
	private BlockingQueue<ByteArrayOutputStream> frameQueue;
	private FrameReassembler frameDecoder = new FrameReassembler();
	/**
	 * Each loop runs only while its field still points to its own thread, so starting a new thread
	 * retires the old one.
	 */
	private volatile Thread receiveThread = null;
	private volatile Thread displayThread = null;
	/**
	 * Both the socket's receive timeout and the least gap before the receive loop repeats its
	 * first capture request.
	 */
	private final long timeoutMs = 100;
	/**
	 * Despite its name, it records when a capture request was last sent, by the receive loop or by
	 * the handler.
	 */
	private long lastReceiveTime = 0;
	private long lastDecodeTime = 0;
	/**
	 * The only switch startStreaming checks; onCreate sets it true again when the server info
	 * holds an sn field.
	 */
	private boolean isUdpEnabled = true;
	private boolean isLandscape = true;
	/**
	 * 0 is touch mode, 1 is paint mode and 3 disables paint and clear; setMode only stores other
	 * values.
	 */
	private int currentMode = 0;
	/**
	 * The ids of the selected color and size options; showPenDialog marks them again each time the
	 * dialog opens.
	 */
	private int penColorId = R.id.bcb_back_color_07;
	private int penSizeId = R.id.bsb_back_size_02;
	private boolean isToolsHidden = false;
	/**
	 * The delay between capture requests in the handler's polling chain.
	 */
	private final int reportIntervalMs = 100;
	/**
	 * Passed both to startWebServer and to stopWebServer; on disconnect remoteService keeps its
	 * old value.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			remoteService = HttpServerInterface.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Created with the no-argument constructor, so it runs on the thread that built the activity,
	 * the main thread, and worker threads post to it for UI work.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted from the UDP keyboard listener, so focus and the soft keyboard are handled on
			// the main thread; it gives focusability back so the field can take input.
			case MSG_SHOW_KEYBOARD:
				Log.d("KeyboardSync", "should show keyboard....");
				keyboardInput.setFocusable(true);
				keyboardInput.setFocusableInTouchMode(true);
				keyboardInput.requestFocus();
				keyboardInput.requestFocusFromTouch();
				inputMethodManager.showSoftInput(keyboardInput,
						InputMethodManager.SHOW_IMPLICIT);
				return;

			// The null checks skip the update when decoding failed or no frame has arrived yet.
			case MSG_SET_IMAGE:
				logInfo("setImageBitmap, imageView = " + (screenImageView !=null)
						+ ", bitmap = " + (currentBitmap !=null));
				if (screenImageView != null && currentBitmap != null) {
					screenImageView.setImageBitmap(currentBitmap);
				}
				break;

			// Reschedules itself every 1000 ms, so once one of these messages is posted, sampling
			// goes on each second.
			case MSG_CALCULATE_FPS:
				fpsSampleTime = calculateFps();

				Message m = messageHandler.obtainMessage(MSG_CALCULATE_FPS);
				messageHandler.sendMessageDelayed(m, 1000L);
				break;

			// The send runs on a short-lived thread so socket I/O stays off the main thread; the
			// message posts itself again every 100 ms, even when there is no socket, until
			// stopStreaming removes it.
			case MSG_REQUEST_SCREEN_CAPTURE:
				if (udpSocket != null) {
					new Thread(new Runnable() {
						public void run() {
							requestScreenCapture(udpSocket);
						}
					}).start();
					lastReceiveTime = System.currentTimeMillis();
				}
				Message nextRequest = messageHandler
						.obtainMessage(MSG_REQUEST_SCREEN_CAPTURE);
				messageHandler.sendMessageDelayed(nextRequest, reportIntervalMs);
				break;

			case MSG_BACK:
				setMode(0);
				break;

			case MSG_MODE_NONE:
				setMode(3);
				break;
			}
		}
	};
	/**
	 * The time of the back press that showed the exit toast; a second back press within 2000 ms of
	 * it exits.
	 */
	private long lastBackPressTime = 0;

	/**
	 * Besides the interrupt, the flag ends the loop: a blocked receive returns after at most the
	 * 100 ms timeout, and the loop then checks the flag.
	 */
	private void stopReceiveThread() {
		if (receiveThread != null) {
			stopThreads = true;
            receiveThread.interrupt();
		}
	}

	/**
	 * Shows the drawing overlay, marks paint as selected and tells the remote side paintModeId.
	 */
	private void showPaintMode() {
		paintView.setVisibility(View.VISIBLE);
		paintView.prepare();
		paintButton.setSelected(true);
		touchButton.setSelected(false);
		inputController.sendDraw(paintModeId);
	}

	/**
	 * Hides the drawing overlay, marks touch as selected and tells the remote side touchModeId.
	 */
	private void showTouchMode() {
		paintView.setVisibility(View.GONE);
		paintButton.setSelected(false);
		touchButton.setSelected(true);
		inputController.sendDraw(touchModeId);
	}

	public static RemoteMainActivity getInstance() {
		return instance;
	}

	/**
	 * Static, so callers need no instance, but inputController must already be set by onCreate.
	 */
	public static void sendCoordinates(int x, int y) {
		inputController.sendPenStyle(x, y);
	}

	/**
	 * Closes the pen dialog first so it does not hang beside a panel that is going away; the cast
	 * button is hidden whatever its earlier state.
	 */
	private void hideToolbar(View view) {
		if (penDialog.isShowing()) {
			penDialog.cancel();
		}
        
		view.startAnimation(showAnimation);
		toolsPanel.findViewById(R.id.ib_main_home).setVisibility(View.GONE);
		toolsPanel.findViewById(R.id.ib_main_back).setVisibility(View.GONE);
		toolsPanel.findViewById(R.id.ib_main_file).setVisibility(View.GONE);
		touchButton.setVisibility(View.GONE);
		paintButton.setVisibility(View.GONE);
		emptyButton.setVisibility(View.GONE);
		toolsPanel.findViewById(R.id.ib_main_camera).setVisibility(View.GONE);
		toolsPanel.findViewById(R.id.ib_main_cast).setVisibility(View.GONE);
		toolsPanel.findViewById(R.id.ib_main_hide).setVisibility(View.GONE);
	}

    public static void logInfo(String msg) {
       
    }

    /**
     * Builds a 50-byte request: five big-endian ints at offsets 0, 4, 8, 12 and 16 (26, 0, 0, the
     * payload length 12, and 0), then the 12 bytes of "getScreenCap" at offset 20, with the rest
     * left zero. It is sent to the server IP on port 48689. A failed send is printed and dropped;
     * the next scheduled request is the only retry.
     */
    private void requestScreenCapture(DatagramSocket socket) {
        byte[] requestData = "getScreenCap".getBytes();
        byte[] packet = new byte[50];
        // Counted before the send, so failed sends are still part of the request count.
        ++requestCounter;
        writeIntBigEndian(packet, 0, 26);
        writeIntBigEndian(packet, 4, 0);
        writeIntBigEndian(packet, 8, 0);
        writeIntBigEndian(packet, 12, requestData.length);
        writeIntBigEndian(packet, 16, 0);
        System.arraycopy(requestData, 0, packet, 20, requestData.length);
        try {
            socket.send(new DatagramPacket(packet, packet.length,
                    InetAddress.getByName(app.getServerIp()), 48689));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the most significant byte first; for example 26 becomes 00 00 00 1A and 300 becomes
     * 00 00 01 2C.
     */
    private static void writeIntBigEndian(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) ((value >> 24) & 255);
        buffer[offset + 1] = (byte) ((value >> 16) & 255);
        buffer[offset + 2] = (byte) ((value >> 8) & 255);
        buffer[offset + 3] = (byte) ((value) & 255);
    }

	/**
	 * Disabling dims the button to half alpha and makes it unclickable; ids other than paint and
	 * clear are ignored.
	 */
	private void setButtonEnabled(int buttonId, boolean enabled) {
		switch (buttonId) {
		case R.id.ib_main_paint:
			if (enabled) {
				paintButton.setAlpha((float) 1.0);
				paintButton.setClickable(true);
			} else {
				paintButton.setAlpha((float) 0.5);
				paintButton.setClickable(false);
			}
			break;
		case R.id.ib_main_empty:
			if (enabled) {
				emptyButton.setAlpha((float) 1.0);
				emptyButton.setClickable(true);
			} else {
				emptyButton.setAlpha((float) 0.5);
				emptyButton.setClickable(false);
			}
			break;
		}
	}
    private void showToolbar(View view) {
        toolsPanel.findViewById(R.id.ib_main_home).setVisibility(View.VISIBLE);
        toolsPanel.findViewById(R.id.ib_main_back).setVisibility(View.VISIBLE);
        toolsPanel.findViewById(R.id.ib_main_file).setVisibility(View.VISIBLE);
        touchButton.setVisibility(View.VISIBLE);
        paintButton.setVisibility(View.VISIBLE);
        emptyButton.setVisibility(View.VISIBLE);
        toolsPanel.findViewById(R.id.ib_main_camera).setVisibility(View.VISIBLE);
        
        // The same test as in initToolbar, so the cast button comes back only where screen
        // projection is available.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && projectionManager != null) {
            toolsPanel.findViewById(R.id.ib_main_cast).setVisibility(View.VISIBLE);
        }
        
        toolsPanel.findViewById(R.id.ib_main_hide).setVisibility(View.VISIBLE);
        view.startAnimation(hideAnimation);
    }

    public static void logTrace(String msg) {
    }

    /**
     * Reads the static field once into a local, so the null check and the field access use the
     * same object even if onDestroy clears it in between.
     */
    public static boolean isActivityStarted() {
        RemoteMainActivity activity = instance;
        return activity != null && activity.isStarted;
    }
    /**
     * Mode 1 enables paint and clear and shows the canvas; mode 3 disables both and falls through
     * to touch mode; mode 0 enables both and shows touch mode. Any other value is only stored. For
     * example, setMode(3) dims paint and clear, hides the canvas and sends touchModeId.
     */
    private void setMode(int mode) {
        currentMode = mode;
        if (mode != 0) {
            if (mode == 1) {
                setButtonEnabled(R.id.ib_main_paint, true);
                setButtonEnabled(R.id.ib_main_empty, true);
                showPaintMode();
                return;
            } else if (mode != 3) {
                return;
            } else {
               
                setButtonEnabled(R.id.ib_main_paint, false);
                setButtonEnabled(R.id.ib_main_empty, false);
            }
        } else {
           
            setButtonEnabled(R.id.ib_main_paint, true);
            setButtonEnabled(R.id.ib_main_empty, true);
        }
        showTouchMode();
    }
    /**
     * Both helpers write to Logcat under the tag vCastSender.
     */
    public static void logError(String msg) {
        Log.e("vCastSender", msg);
    }

    public static void logDebug(String msg) {
        Log.d("vCastSender", msg);
    }

    /**
     * Returns frames per second times 100. For example, 30 frames over 1500 ms give 100000 * 30 /
     * 1500 = 2000, that is 20.00 fps. If there are no frames, no requests or no elapsed time, it
     * returns 0 and leaves the counters alone, so their counts go into the next sample.
     */
    private static int calculateFps() {
        int fps = 0;
        long frameCount = frameCounter;
        if (frameCount != 0) {
            long reqCount = requestCounter;
            if (reqCount != 0) {
                long endTime = frameEndTime;
                long timeDelta = endTime - frameStartTime;
                if (timeDelta != 0) {
                    // Multiplying before dividing keeps two decimal places in integer math; the
                    // long product does not overflow at normal frame counts.
                    fps = (int) (1000 * 100 * frameCount / timeDelta);
                    long reqPerSec = 1000 * 100 * reqCount / timeDelta;
                    frameCounter = 0;
                    requestCounter = 0;
                    frameStartTime = endTime;
                }
            }
        }
        return fps;
    }

    /**
     * Each text change sends "<length before the change> <whole new text>" with flag 0. For
     * example, typing b after a sends "1 ab". A committed IME text is sent as "0 <text>" with flag
     * 1. Both interceptor callbacks return false.
     */
    private void setupInputListeners() {
        keyboardInput.addTextChangedListener(new TextWatcher() {
            // Holds the length just before the change, captured in beforeTextChanged so
            // afterTextChanged can report it.
            int lastTextLength = 0;

            public void afterTextChanged(Editable s) {
                String content = s.toString();
                inputController.sendContent("" + lastTextLength + " " + "" + content, 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastTextLength = s.length();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        keyboardInput.setInterceptor(new FadingTextView.InputInterceptor() {
            public boolean onKey(int keyCode, KeyEvent event) {
                int action = event.getAction();
                return false;
            }

            public boolean onCommitText(CharSequence text) {
                inputController.sendContent("" + 0 + " " + "" + text.toString(), 1);
                return false;
            }
        });
    }

    /**
     * When a projection was already granted, a broadcast starts mirroring at once; otherwise the
     * system capture prompt opens and its answer arrives in onActivityResult with request code
     * 100.
     */
    private void startMirror() {
		if (mirrorController
				.hasMediaProjection()) {
			sendBroadcast(new Intent(
					"com.belnenex.mirror.startmirror"));
		} else {
			startActivityForResult(
					projectionManager
							.createScreenCaptureIntent(),
					100);
		}
	}

	/**
	 * Both sets run for 300 ms with fill before and after, so the panel keeps the end state of its
	 * last animation until the other one plays.
	 */
	private void initAnimations() {
		showAnimation = new AnimationSet(false);
		hideAnimation = new AnimationSet(false);

		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);

		TranslateAnimation toRight = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0);

		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);

		TranslateAnimation fromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

		showAnimation.addAnimation(fadeOut);
		showAnimation.addAnimation(toRight);
		hideAnimation.addAnimation(fadeIn);
		hideAnimation.addAnimation(fromRight);

		showAnimation.setDuration(300);
		hideAnimation.setDuration(300);
		showAnimation.setFillBefore(true);
		hideAnimation.setFillBefore(true);
		showAnimation.setFillAfter(true);
		hideAnimation.setFillAfter(true);
	}

    /**
     * The layout is set again each time, so the stored color and size ids are marked on fresh
     * views. The window wraps its content, sits at the right edge, centered vertically, moved in
     * by a converted dimension, and closes on an outside touch.
     */
    private void showPenDialog() {
        penDialog.setContentView(R.layout.dialog_penset);
        penDialog.findViewById(penColorId).setSelected(true);
        penDialog.findViewById(penSizeId).setSelected(true);

        Window dialogWindow = penDialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layoutParams.x = com.zalletia.escreen.util.DisplayUtil.convertDimension(appContext, getResources()
                .getDimension(R.dimen.dialog_penset_x));

        dialogWindow.setAttributes(layoutParams);
        penDialog.setCanceledOnTouchOutside(true);
        penDialog.show();
    }


    /**
     * Drops back to touch mode unless paint is disabled, then asks the server to confirm with
     * request code 5; only when allowed does it open the live screen and set the share directory.
     */
    private void openLiveCast() {
        if (currentMode != 3) {
            setMode(0);
        }
        new com.belnenex.confirm.CastConfirmManager(this).requestConfirm(app.getServerIp(), 5,
                new com.belnenex.confirm.CastConfirmManager.ConfirmCallback() {
                    public void onAllowed() {
                        Intent intent = new Intent(RemoteMainActivity.this, EMyLiveActivity9.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                        app.setShareDirectory(new File(sdcardPath));
                    }
                });
    }

    /**
     * Uses the same mode reset as openLiveCast before opening the file screen.
     */
    private void openFileBrowser() {
        if (currentMode != 3) {
            setMode(0);
        }
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

	/**
	 * Must follow setContentView, or the paint view lookup finds nothing.
	 */
	private void findViews() {
		paintView = (Paintview) findViewById(R.id.my_paint_view);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	}

    /**
     * Text message: "sayByebye", the device model (or "BelneNexClient" when MODEL is null) and a
     * blank line, all CRLF-terminated. Does nothing when there is no socket; write errors are
     * printed and dropped.
     */
    private void sendByeMessage() {
        Socket socket = app.getSocket();
        if (socket != null) {
            try {
                String deviceName = android.os.Build.MODEL != null ? android.os.Build.MODEL : "BelneNexClient";
                String message = "sayByebye\r\n" + deviceName + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes two cache files at a fixed path; the delete results are ignored. Only the
     * double-back exit calls it.
     */
    private void deleteCacheFiles() {
        File cacheFile1 = new File("/sdcard/.esharecache/", "AppsInfoData");
        File cacheFile2 = new File("/sdcard/.esharecache/", "AppsInfoIp");
        if (cacheFile1.exists()) {
            cacheFile1.delete();
        }
        if (cacheFile2.exists()) {
            cacheFile2.delete();
        }
    }
	
	/**
	 * take blocks until a frame arrives; stopDisplayThread interrupts it, the exception is caught,
	 * and the loop then sees the stop flag or a newer thread. BitmapFactory returns null for data
	 * it cannot decode, and the null check in MSG_SET_IMAGE then skips the frame.
	 */
	private void startDisplayThread() {
		displayThread = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.myTid(),
                        android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                // A thread that a later start has replaced ends too.
                while (!stopThreads && displayThread == Thread.currentThread()) {
                    try {
                        // Only logs; the listener's clear-before-offer is what limits the backlog.
                        if (frameQueue.size() > 1) {
                            Log.d("displayThread", "mBitmapDataQueue.size() > 1, remove 1 jpg");
                        }

                        ByteArrayOutputStream outputStream = frameQueue.take();
                        final byte[] imageData = outputStream.toByteArray();
                        logInfo("DisplayThread, dataSize = " + imageData.length);
                        currentBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        messageHandler.sendEmptyMessage(MSG_SET_IMAGE);
                    } catch (Exception e) {
                        logTrace("DisplayThread, " + android.util.Log.getStackTraceString(e));
                    }
                }
            }
        });
        displayThread.start();
    }

    /**
     * The socket is made once with a 100 ms timeout and twice the default receive buffer; if that
     * fails it stays null and the new thread ends at once.
     */
    private void startReceiveThread() {
        if (udpSocket == null) {
            try {
                udpSocket = new DatagramSocket();
                udpSocket.setSoTimeout((int) timeoutMs);
                udpSocket.setReceiveBufferSize(udpSocket.getReceiveBufferSize() * 2);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        receiveThread = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.myTid(),
                        android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

                if (udpSocket != null) {
                    requestScreenCapture(udpSocket);
                    try {
                        // Sets the receive buffer to a fixed 131072 bytes, replacing the doubled
                        // size chosen above.
                        udpSocket.setReceiveBufferSize(131072);
                    } catch (SocketException e1) {
                        e1.printStackTrace();
                    }

                    // Datagrams longer than 1450 bytes are cut to the buffer size by
                    // DatagramPacket.
                    byte[] receiveBuffer = new byte[1450];
                    boolean sentInitialRequest = false;
                    while (!stopThreads && receiveThread == Thread.currentThread()) {
                        DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                        long now = System.currentTimeMillis();
                        // Until the first datagram arrives, a request is repeated whenever 100 ms
                        // have passed since the last one; after that the handler's polling chain
                        // takes over.
                        if ((now - lastReceiveTime >= timeoutMs || lastReceiveTime == 0) && !sentInitialRequest) {
                            requestScreenCapture(udpSocket);
                            lastReceiveTime = System.currentTimeMillis();
                        }

                        try {
                            // The timeout throws after 100 ms with no data; the empty catch below
                            // swallows it so the loop can check its stop conditions again.
                            udpSocket.receive(packet);

                            // The op code is read by FrameReassembler.readInt from offset 0 of the
                            // buffer.
                            int opCode = FrameReassembler.readInt(receiveBuffer, 0);
                            logInfo("ReceiveThread, ipAddress = " + packet.getAddress().getHostAddress() + ", length = " + packet.getLength() + ", op = " + opCode);

                            if (opCode == OP_F_RESULT_FRAME) {
                                frameDecoder.processPacket(null, receiveBuffer);
                            } else {
                                android.util.Log.d("TvMirror", "unkown package");
                            }

                            // The first received datagram, of any op code, starts the handler's
                            // 100 ms request chain; hasMessages keeps a second chain from starting
                            // while one is already queued.
                            if (!sentInitialRequest && !messageHandler.hasMessages(MSG_REQUEST_SCREEN_CAPTURE)) {
                                messageHandler.sendEmptyMessage(MSG_REQUEST_SCREEN_CAPTURE);
                                sentInitialRequest = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        receiveThread.start();
    }

	/**
	 * Interrupting wakes the blocked take so the loop can see the stop flag.
	 */
	private void stopDisplayThread() {
		if (displayThread != null) {
			stopThreads = true;
			displayThread.interrupt();
		}
	}

	/**
	 * Closes the dialog, then applies the picked color to the local canvas.
	 */
	public void onPenColorSelected(int colorValue) {
		penDialog.cancel();
		paintView.setPenColor(colorValue);
	}

	/**
	 * Moves the selection mark from the old option to the new one, among the colors when isColor
	 * is true and among the sizes otherwise; nothing happens without a dialog.
	 */
	public void selectPenOption(int optionId, boolean isColor) {
		if (penDialog != null && isColor == true) {
			penDialog.findViewById(penColorId).setSelected(false);
			penColorId = optionId;
			penDialog.findViewById(penColorId).setSelected(true);
		} else if (penDialog != null && isColor == false) {
			penDialog.findViewById(penSizeId).setSelected(false);
			penSizeId = optionId;
			penDialog.findViewById(penSizeId).setSelected(true);
		}
	}

	/**
	 * Hands the event to the client with the given offsets.
	 */
	public void dispatchTouch(MotionEvent event, int offsetX, int offsetY) {
		inputController.sendPaintEvent(event, offsetX, offsetY);
	}

	public void onConnectionChanged(boolean newState) {
		
	}

	public void onPenSizeSelected(int sizeValue) {
		penDialog.cancel();
		paintView.setPenSize(sizeValue);
	}

	/**
	 * The panel is inflated and added to the right-hand layout; every button sends its clicks to
	 * onClick. The cast button gets shown and wired only when projection is available, so this
	 * must run after projectionManager is set.
	 */
	public void initToolbar() {
		rightPanel = (LinearLayout) findViewById(R.id.ll_right_panel);

		toolsPanel = LayoutInflater.from(this).inflate(
				R.layout.activity_main_tools, null);
		rightPanel.addView(toolsPanel);

		toolsPanel.findViewById(R.id.ib_main_home).setOnClickListener(this);
		toolsPanel.findViewById(R.id.ib_main_back).setOnClickListener(this);
		toolsPanel.findViewById(R.id.ib_main_file).setOnClickListener(this);

		touchButton = (ImageButton) toolsPanel
				.findViewById(R.id.ib_main_touch);
		touchButton.setOnClickListener(this);
		paintButton = (ImageButton) toolsPanel
				.findViewById(R.id.ib_main_paint);
		paintButton.setOnClickListener(this);
		emptyButton = (ImageButton) toolsPanel
				.findViewById(R.id.ib_main_empty);
		emptyButton.setOnClickListener(this);

		toolsPanel.findViewById(R.id.ib_main_camera).setOnClickListener(this);
		toolsPanel.findViewById(R.id.ib_main_hide).setOnClickListener(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && projectionManager != null) {
			toolsPanel.findViewById(R.id.ib_main_cast).setVisibility(
					View.VISIBLE);
			toolsPanel.findViewById(R.id.ib_main_cast).setOnClickListener(
					this);
		}
	}

    /**
     * The first listener passes touches on the paint view to the client and also to the canvas, so
     * strokes show locally.
     */
    void initTouchControllers() {
        if (!isLandscape) {
           
            inputController.setSwitchMode(0);
            inputController.updateScale(1.5f, 1.5f);
        }

        new RemoteTouchListener(paintView, inputController)
                .setMotionListener(new RemoteTouchListener.MotionListener() {
                    public void onMotion(MotionEvent ev) {
                        if (paintView != null) {
                            paintView.onTouchEvent(ev);
                        }
                    }
                });

        // When the image is not stretched, it is fitted to the view width and centered vertically,
        // so touch Y has to lose the top margin and be stretched from the picture's height to the
        // view's, which the client divides by. Example: a 1080x1920 view with a 1920x1080 bitmap
        // gives scaledHeight 1080 * 1080 / 1920 = 607 and margin (1920 - 607) / 2 = 656, so a
        // touch at Y 700 becomes 44 * 1920 / 607 = 139.
        new RemoteTouchListener(findViewById(R.id.full_touchPad_mouse), inputController)
                .setMotionListener(new RemoteTouchListener.MotionListener() {
                    public void onMotion(MotionEvent ev) {
                        if (currentBitmap != null && currentBitmap.getWidth() > 0 &&
                                currentBitmap.getHeight() > 0 && screenImageView.getScaleType() !=
                                        android.widget.ImageView.ScaleType.FIT_XY) {
                            int viewWidth = screenImageView.getWidth();
                            int viewHeight = screenImageView.getHeight();
                            int scaledHeight = viewWidth * currentBitmap.getHeight() /
                                    currentBitmap.getWidth();
                            int verticalOffset = (viewHeight - scaledHeight) / 2;

                            inputController.setScale(1, 1, viewWidth, scaledHeight);

                            for (int i = 0; i < ev.getPointerCount(); ++i) {
                                float originalY = ev.getY(i);
                                ev.setLocation(ev.getX(i), (originalY - verticalOffset) * viewHeight / scaledHeight);
                            }
                        }
                    }
                });
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Runs on the key down of code 66, once a press; the event ends here, since the
        // focus clearFocus hands on may be a button the key would press. It turns off
        // focusability, which MSG_SHOW_KEYBOARD restores.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            inputController.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
            keyboardInput.clearFocus();
            keyboardInput.setFocusable(false);
            keyboardInput.setFocusableInTouchMode(false);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            inputMethodManager.hideSoftInputFromWindow(keyboardInput.getWindowToken(), 0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears the stop flag before starting new threads; any old threads still running exit through
     * their identity checks.
     */
    void startStreaming() {
        if (!isUdpEnabled) {
            return;
        }

        stopThreads = false;
        startReceiveThread();
        startDisplayThread();
    }

	/**
	 * Removing the queued requests ends the handler's polling chain, and the flag ends both worker
	 * loops.
	 */
	void stopStreaming() {
		stopThreads = true;
		messageHandler.removeMessages(MSG_REQUEST_SCREEN_CAPTURE);
		stopReceiveThread();
		stopDisplayThread();
	}
    /**
     * Teardown runs in order: stop the web server, say goodbye unless the screen was opened from
     * files or images, disable the mouse twice 100 ms apart, stop streaming, close the socket,
     * stop the capture service and report the exit. The sleeps block the calling thread.
     */
    @Override
    public void finish() {
        com.belnenex.util.WebServerController.stopWebServer(true, this, this.serviceConnection);
        isFinishing = true;
        if (!getIntent().getBooleanExtra("back_from_file", false) && !getIntent().getBooleanExtra("open_images", false)) {
            sendByeMessage();
        }

        inputController.sendMouseEnable(0);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        inputController.sendMouseEnable(0);
        stopStreaming();

        // Only a launch with the MAIN action clears the connection and share directory, after a
        // further 30 ms pause.
        if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.MAIN")) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            app.setConnection(null, null, 0);
            app.setShareDirectory((File) null);
        }

        if (vibrator != null) {
            vibrator.cancel();
        }

        // Closing the socket also ends any receive still blocked in the old thread.
        if (udpSocket != null) {
            udpSocket.disconnect();
            udpSocket.close();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && projectionManager != null) {
            stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
        }

        inputController.sendAppExit();
        super.finish();
        // The device finder is finished too, so leaving here does not fall back onto it.
        if (FindDeviceActivity.instance != null) {
            try {
                FindDeviceActivity.instance.finish();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * True only in mode 1, the mode in which setMode shows the paint canvas.
     */
    public boolean isTouchMode() {
		return currentMode == 1;
	}

    /**
     * Whenever the system clears the fullscreen bit, the same flags are applied again, so the
     * bars hide again after the user reveals them.
     */
    public void hideNavigationBar(View view) {
        view.setSystemUiVisibility(IMMERSIVE_FLAGS);
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    view.setSystemUiVisibility(IMMERSIVE_FLAGS);
                }
            }
        });
    }

	/**
	 * Code 20 comes from the device finder: cancelling it closes this screen, while success does
	 * nothing. Code 100 comes from the capture prompt: a refusal returns before super is called,
	 * and a grant stores the projection and starts the capture service.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 20 && resultCode == RESULT_OK) {

		} else if (requestCode == 20 && resultCode == RESULT_CANCELED) {
			finish();
		} else {
			if (requestCode == 100) {
				if (resultCode != RESULT_OK) {
					return;
				}
				mirrorController.setMediaProjection(
						projectionManager
								.getMediaProjection(resultCode, data));
				Intent service = new Intent(getApplicationContext(),
						AndroidMirrorScreenCaptureService.class);
				startService(service);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

    /**
     * Any button except paint first closes the pen dialog. Home and back reset to touch mode
     * unless paint is disabled, then send the key. Touch switches between 0 and 1, and mode 3
     * stays 3. Paint is ignored in mode 3, opens or closes the dialog in mode 1, and otherwise
     * enters mode 1. Clear acts only in mode 1.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() != R.id.ib_main_paint && penDialog.isShowing()) {
            penDialog.cancel();
        }

        switch (clickedView.getId()) {
            case R.id.ib_main_home:
               
                if (currentMode != 3) {
                    setMode(0);
                }
                inputController.sendKeyEvent(KeyEvent.KEYCODE_HOME);
                break;

            case R.id.ib_main_back:
                if (currentMode != 3) {
                    setMode(0);
                }
                inputController.sendKeyEvent(KeyEvent.KEYCODE_BACK);
                break;

            case R.id.ib_main_file:
                // Check permission first
                if (com.belnenex.util.PermissionHelper.requestStorage(this)) {
                    openFileBrowser();
                }
                break;

            case R.id.ib_main_touch:
                if (currentMode == 0) {
                    currentMode = 1;
                } else if (currentMode == 1) {
                    currentMode = 0;
                }
                setMode(currentMode);
                break;

			case R.id.ib_main_paint:
				if (currentMode == 3) {
					break;
				} else if (currentMode == 1) {
					if (penDialog.isShowing()) {
						penDialog.cancel();
					} else {
						showPenDialog();
					}
				} else {
					setMode(1);
				}
				break;

            case R.id.ib_main_empty:
                if (currentMode == 1) {
                    paintView.clear();
                    inputController.sendClear(true);
                }
                break;

            case R.id.ib_main_camera:
                // Check permissions first
                if (com.belnenex.util.PermissionHelper.requestCameraAndMicrophone(this)) {
                    openLiveCast();
                }
                break;

            case R.id.ib_main_cast:
                // Asks the server to confirm with request code 1; mirroring starts only when it is
                // allowed.
                new com.belnenex.confirm.CastConfirmManager(this).requestConfirm(
                    app.getServerIp(), 1, new com.belnenex.confirm.CastConfirmManager.ConfirmCallback() {
                        public void onAllowed() {
                            startMirror();
                        }
                    });
                break;

            // The floating button becomes the only way back to the toolbar; ToolbarDragListener
            // restores the toolbar on a tap.
            case R.id.ib_main_hide:
                hideToolbar(rightPanel);
                isToolsHidden = true;
                floatingWidget.showFloatingButton();
                break;

                case R.id.btn_remote_main_finish:
                finish();
                    break;

                default:
                    break;
            }
        }
    /**
     * Order matters: the instance and context are set first, StrictMode permitAll lets the network
     * calls and sleeps run on the main thread, and projectionManager is resolved before
     * initToolbar. The penDialog and app fields must exist before the client, listeners and touch
     * handling that use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logError("TvMirrorActivity, onCreate, " + this);
        instance = this;
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build());

        com.belnenex.util.WebServerController.startWebServer(this, serviceConnection);

        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_remote_main_finish).setOnClickListener(this);
        appContext = this;
        fullScreenLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mirrorController = com.belnenex.mirror.MirrorHelper.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
                projectionManager = null;
            }
        }

        // Opens the overlay permission settings when it is missing, but setup goes on without
        // waiting for the answer.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getPackageName())));
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            initAnimations();
            initToolbar();
            findViews();
            penDialog = new Dialog(appContext, R.style.Dialog);
            
            app = (ContextApp) getApplication();
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            String deviceInfo = app.getServerInfo();
        if (!TextUtils.isEmpty(deviceInfo)) {
            // Looks for sn=0x followed by hex digits in the server info; a match sets UDP
            // streaming on.
            Matcher matcher = Pattern.compile("sn=0x([0-9a-fA-F]+)").matcher(deviceInfo);
            if (matcher.find()) {
                long snValue = Long.valueOf(matcher.group(1), 16) & 1;
                isUdpEnabled = true;
            }
        }

            // Capacity 2, but the listener clears the queue before each offer, so the display
            // thread always gets the newest frame and older ones are dropped.
            frameQueue = new ArrayBlockingQueue<ByteArrayOutputStream>(2);
		// With data, the frame is copied into a new stream of exactly its size, the FPS timing and
		// counters are updated, and the copy replaces whatever frame was waiting. With no data,
		// nothing is queued.
		frameDecoder.setListener(new FrameReassembler.FrameListener() {
            public void onFrame(final int op, ByteArrayOutputStream data, boolean hasData, String ipAddress) {
                logInfo("decodeJpg, needDecode = " + hasData + ", ip = " + ipAddress + ", bosSize = " +  data.size());
                if (hasData) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.size());
                    try {
                        data.writeTo(outputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    frameEndTime = System.currentTimeMillis();
                    if (frameStartTime == 0) {
                        frameStartTime = System.currentTimeMillis();
                    }

                    ++frameCounter;
                    lastFrameBytes = outputStream.size();

                    frameQueue.clear();
                    frameQueue.offer(outputStream);
                    lastDecodeTime = lastReceiveTime;
                }
            }
        });
		
        // A launch with the MAIN action first opens the device finder; its answer comes back as
        // request code 20.
        if (getIntent().getAction() != null
				&& getIntent().getAction().equals("android.intent.action.MAIN")) {
			Intent finderIntent = new Intent(
					"com.belnenex.businessclienttvx.CONTROLPANE");
			finderIntent
					.setClass(RemoteMainActivity.this, FindDeviceActivity.class);
			startActivityForResult(finderIntent, 20);
		}

        inputController = new TvRemoteClient(app);
        screenImageView = (ImageView) findViewById(R.id.full_touchPad_mouse);
        hasOrientationSet = false;

        // Landscape is always forced here, with a scale of 1 and switch mode 1; hasOrientationSet
        // then lets onResume and onPause control streaming.
        isLandscape = true;
        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            inputController.updateScale(1.0f, 1.0f);
            inputController.setSwitchMode(1);
            hasOrientationSet = true;
            if (isUdpEnabled) {
                findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);
            }
        }

        initTouchControllers();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboardInput = (FadingTextView) findViewById(R.id.pesudo_edittest);
        setupInputListeners();

        // Packets of type 1536 show the keyboard through the handler; any other type hides it
        // right away from the listener's thread.
        keyboardListener = new com.belnenex.udp.ResponseThread(12305, "keyBoardListenerSocket");
        keyboardListener.setListener(new com.belnenex.udp.ResponseThread.PacketListener() {
            public void onPacket(com.belnenex.udp.UdpPacket udpPacket) {
                com.belnenex.udp.SensorPacket sensorPacket = new com.belnenex.udp.SensorPacket(udpPacket);
                if (sensorPacket.getType() == 1536) {
                    messageHandler.sendEmptyMessage(MSG_SHOW_KEYBOARD);
                    return;
                }

                Log.d("KeyboardSync", "should hide keyboard");
                inputMethodManager.hideSoftInputFromWindow(keyboardInput.getWindowToken(), 0);
            }
        });
        keyboardListener.startResponseThread();
    }

		@Override
		public void onDestroy() {
			// Removes the queued capture requests, whose code is 2, so the polling chain stops
			// with the activity.
			messageHandler.removeMessages(2);
			// Frees UDP 12305 for the next remote screen.
			keyboardListener.close();
			super.onDestroy();
			logError("TvMirrorActivity, onDestroy, " + this);
			// Cleared last, so isActivityStarted reports false once teardown is done.
			instance = null;
		}

		/**
		 * Only the volume keys and back are handled here. Volume keys go to the remote and are
		 * consumed. Back closes at once when opened from files or images; otherwise the first
		 * press shows a toast and a second within 2000 ms exits. For example, presses at 0 and
		 * 1500 ms exit, while presses at 0 and 2500 ms show the toast again.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
					&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
					&& keyCode != KeyEvent.KEYCODE_BACK) {
				return super.onKeyDown(keyCode, event);
			}
			if (inputController != null && keyCode != KeyEvent.KEYCODE_BACK) {
				inputController.sendKeyEvent(keyCode);
			}
			if ((keyCode == KeyEvent.KEYCODE_BACK
					&& getIntent().getBooleanExtra("back_from_file", false))
					|| (keyCode == KeyEvent.KEYCODE_BACK && getIntent()
							.getBooleanExtra("open_images", false))) {
				finish();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					Toast.makeText(RemoteMainActivity.this, R.string.outapp,
							Toast.LENGTH_LONG).show();
					lastBackPressTime = System.currentTimeMillis();
					return true;
				} else {
					deleteCacheFiles();
					finish();
				}
			}
			return true;
		}

		/**
		 * The delete key is sent on release; every key-up returns true, so none reaches the
		 * default handling.
		 */
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				inputController.sendKeyEvent(keyCode);
			}
			return true;
		}

		/**
		 * Detaches the floating widget and, once orientation is set, stops both worker threads and
		 * the polling chain.
		 */
		@Override
		protected void onPause() {

			floatingWidget.detach();
			if (hasOrientationSet == true) {
				stopStreaming();
			}

			super.onPause();
			logError("TvMirrorActivity, onPause, " + this);
		}

		/**
		 * The camera request leads to the live cast, the storage request to the file browser. Any
		 * refused permission counts as denied, and so does an empty grantResults.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode,
				String[] permissions, int[] grantResults) {
			// Starts true only when results came back, and the loops below turn it false on the
			// first refusal.
			boolean granted = grantResults.length > 0;
			switch (requestCode) {
			case PermissionHelper.REQUEST_CAMERA:
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    openLiveCast();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permissions_camera_tip, Toast.LENGTH_SHORT).show();
                }
                return;

            case PermissionHelper.REQUEST_STORAGE:
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    openFileBrowser();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permissions_storage_tip, Toast.LENGTH_SHORT).show();
                }
                return;

            default:
                return;
        }
    }

		/**
		 * Attaches the shared floating widget and builds a new drag listener each time. Streaming
		 * is stopped, then started, so fresh threads replace any left over. A stopmirror broadcast
		 * ends phone mirroring, and the mode is applied again unless the screen was opened from
		 * files or images.
		 */
		@Override
		protected void onResume() {
			logError("TvMirrorActivity, onResume, " + this);
			floatingWidget = com.belnenex.businessclient.tvremote.widget.FloatingWindowController
					.getInstance();
			floatingWidget.attach(this);
			floatLayoutParams = floatingWidget.getLayoutParams();
			toolbarDragListener = new ToolbarDragListener();
			floatingWidget.setOnTouchListener(toolbarDragListener);
			windowWidthState = floatingWidget.getPositionX();
			windowYOffset = floatingWidget.getPositionY();

			if (hasOrientationSet == true) {
				stopStreaming();
				startStreaming();
			}

			if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
					&& projectionManager != null) {
				sendBroadcast(new Intent(
						"com.belnenex.mirror.stopmirror"));
			}
			super.onResume();
			if (getIntent().getBooleanExtra("back_from_file", false)
					|| getIntent().getBooleanExtra("open_images", false)) {

			} else {
				setMode(currentMode);
			}
			// A visible paint button means the toolbar is showing, so the floating button is not
			// needed.
			if (paintButton.getVisibility() == View.VISIBLE) {
				floatingWidget.hideFloatingButton();
			}
		}

		@Override
		protected void onStart() {
			super.onStart();
			logError("TvMirrorActivity, onStart, " + this);
			isStarted = true;
		}

		@Override
		protected void onStop() {
			super.onStop();
			logError("TvMirrorActivity, onStop, " + this);
			isStarted = false;
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
		}

		/**
		 * Drags the floating button up and down and turns a short tap into showing the toolbar
		 * again. Positions are measured from the bottom of the screen as |screenHeight - rawY|.
		 */
		class ToolbarDragListener implements View.OnTouchListener {
			/**
			 * Shadows the activity's field of the same name; it is read from the display metrics
			 * when the listener is built.
			 */
			private int screenHeight = 0;
			private float current;
			private float touchStartY;
			private float startRawY;
			private long downTime;
			private long upTime;
			private int moveCount = 0;

			public ToolbarDragListener() {
				DisplayMetrics dm = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(dm);
				screenHeight = dm.heightPixels;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				current = Math.abs(screenHeight - event.getRawY());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					moveCount = 0;
					downTime = System.currentTimeMillis();
					touchStartY = event.getY();
					startRawY = current;
					break;
				case MotionEvent.ACTION_MOVE:
					moveCount++;
					// For example, with a screen height of 1920, a finger at raw Y 1000 and a
					// touch Y of 40 inside the view, the new y is 920 - 40 = 880.
					windowYOffset = floatLayoutParams.y = (int) (current - touchStartY);
					// The first two move events only record the position, so the small shake of a
					// tap does not move the window.
					if (moveCount > 2) {
						windowManager.updateViewLayout(v, floatLayoutParams);
					}
					break;
				case MotionEvent.ACTION_UP:
					upTime = System.currentTimeMillis();
					windowManager.updateViewLayout(v, floatLayoutParams);
					// a short tap on the floating button brings the toolbar back
					if ((current - startRawY < 15)
							&& (upTime - downTime < 200)) {
						floatingWidget.hideFloatingButton();
						showToolbar(rightPanel);
						isToolsHidden = false;
					}
					break;
				}
				return true;
			}
		}
	}
