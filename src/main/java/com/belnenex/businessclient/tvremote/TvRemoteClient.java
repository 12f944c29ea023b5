/*
 * Sends remote-control commands as CRLF text over the socket that ContextApp supplies, each
 * message being a command line, value lines and a closing empty line, such as KEYEVENT, 4, empty
 * line. The newest instance is kept as a static singleton and starts a thread that polls the same
 * socket once a second and switches the remote screen's connection state on start or stop text.
 * The static stopped flag ends that thread; sendMessage, close and stopListening set it so replies
 * to requests are not consumed by the listener. Touch and paint coordinates are mapped from view
 * size to the remote size, 1280x720 unless a GETFBINFO query reports another.
 */
package com.belnenex.businessclient.tvremote;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.belnenex.util.BelneNexLogger;
import com.belnenex.businessclient.ContextApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvRemoteClient {
	private static TvRemoteClient instance;
	public static TvRemoteClient getInstance() {
		return instance;
	}
	/**
	 * Shared by the air-mouse, gyroscope and touch senders, so a MOVE sent by one also holds back
	 * MOVEs of the others within the window.
	 */
	private long lastSendTime = 0;
	public static boolean stopped = false;

	float scaleX;
	float scaleY;
	int remoteWidth = 1280;
	int remoteHeight = 720;
	private ContextApp app;
	private Context context;
	/**
	 * Counts GETFBINFO attempts over the object's life; it is never reset, so at most three
	 * queries are made in total.
	 */
	private int retryCount = 3;
	public TvRemoteClient(ContextApp app) {
		instance = this;
		scaleX = 1.0f;
		scaleY = 1.0f;
		this.app = app;
		context = app.getApplicationContext();
		// needInit is true here because field initializers run before the constructor body, so
		// every instance starts its own listening thread.
		if (needInit) {
			startListening();
			needInit = false;
		}
	}

	public void updateScale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		// With the 1280x720 defaults this is false and the else branch scales at once; the query
		// runs only when a dimension is zero or negative.
		if (remoteWidth <= 0 || remoteHeight <= 0) {
			// remote framebuffer size unknown: ask the remote for it in the background
			new Thread() {
				@Override
				public void run() {
					synchronized (sendLock) {
						// Another query thread may already have set a dimension while this one
						// waited for the monitor.
						if (remoteWidth > 0 || remoteHeight > 0) {
							return;
						}
						WindowManager wmManager = (WindowManager) context
								.getApplicationContext().getSystemService(
										Context.WINDOW_SERVICE);
						DisplayMetrics metrics = new DisplayMetrics();
						wmManager.getDefaultDisplay().getMetrics(metrics);
						int width = metrics.widthPixels, height = metrics.heightPixels;
						// Each pass drains stale bytes, sends GETFBINFO and expects width CRLF
						// height back; a null socket, empty read, non-numeric width or parse
						// failure uses up a try.
						while (retryCount-->0) {
							try {
								drainInput();
								Socket socket = app.getSocket();
								if (socket == null) {
									continue;
								}
								String msg = "GETFBINFO\r\n1\r\n\r\n";
								socket.getOutputStream().write(msg.getBytes());
								socket.getOutputStream().flush();
								byte[] buffer = new byte[64];
								int len = socket.getInputStream().read(buffer);
								if (len <= 0) {
									continue;
								}
								String res = new String(buffer);
								final String[] fields = res.split("\r\n");
								try {
									// The pattern also accepts an empty first field, which makes
									// parseInt throw, and the catch moves on to the next try.
									if (!isNumeric(fields[0])) {
										continue;
									}
									remoteWidth = Integer.parseInt(fields[0]);
									remoteHeight = Integer.parseInt(fields[1]);
								} catch (Exception e) {
									e.printStackTrace();
									continue;
								}
								break;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (remoteWidth == 0 || remoteHeight == 0) {
							remoteWidth = 1280;
							remoteHeight = 720;
						}

						// Here the metrics size is used as read, without the landscape swap done
						// in the else branch.
						TvRemoteClient.this.scaleX = TvRemoteClient.this.scaleX * remoteWidth / width;
						TvRemoteClient.this.scaleY = TvRemoteClient.this.scaleY * remoteHeight / height;
					}
				}
			} .start();
		} else {
			WindowManager wmManager = (WindowManager) context
					.getApplicationContext().getSystemService(
							Context.WINDOW_SERVICE);
			try {
				int width = 1, height = 1;
				// getRealSize came with Jelly Bean MR1; older releases read the display metrics.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {  
		            Point point = new Point();  
		            try {  
		            	wmManager.getDefaultDisplay().getRealSize(point);  
		                width = point.x;  
		                height = point.y;  
		            } catch (NoSuchMethodError ignore) {   
		            }  
		        } else {
		        	DisplayMetrics metrics = new DisplayMetrics();		        	
		        	wmManager.getDefaultDisplay().getMetrics(metrics);
		        	width = metrics.widthPixels;
		        	height = metrics.heightPixels;
		        }
				// Forces landscape order: a 1080x2340 portrait screen becomes 2340x1080.
				if (width < height) {
					int tmp = width;
					width = height;
					height = tmp;
				}
				Log.e("jsmith", "width:" + width + "height:" + height
						+ "ScalefactorX:" + scaleX + "ScalefactorY" + scaleY);

				// With a starting scale of 1 and the 1280x720 defaults that gives 1280/2340 ≈
				// 0.547 and 720/1080 ≈ 0.667.
				scaleX = scaleX * remoteWidth / width;
				scaleY = scaleY * remoteHeight / height;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean needInit = true;

	public void sendAirMouseEvent(float x, float y, int act) {
		Socket socket = app.getSocket();
		if (act == MotionEvent.ACTION_MOVE) {
			// Only MOVE events are throttled, to one per 55 ms; DOWN, UP and the rest always go
			// out.
			if (System.currentTimeMillis() - lastSendTime > 55) {
				lastSendTime = System.currentTimeMillis();
			} else {
				return;
			}
		}
		// A null socket drops the event silently, after the throttle has already recorded its
		// time.
		if (socket != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("AIRMOUSEEVNET").append("\r\n");
			sb.append(x).append("\r\n");
			sb.append(y).append("\r\n");
			sb.append(act).append("\r\n");
			sb.append("\r\n");
			try {
				socket.getOutputStream().write(sb.toString().getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same mapping as updateScale with a caller-given local size; the division is in float, so a
	 * zero width or height yields Infinity or NaN rather than an exception.
	 */
	public void setScale(float scaleX, float scaleY, int width, int height) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.scaleX = this.scaleX * remoteWidth / width;
		this.scaleY = this.scaleY * remoteHeight / height;
	}
	public void sendMouseEnable(int enable) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("MOUSEENABLEEVENT").append("\r\n");
				sb.append(enable).append("\r\n");
				sb.append("\r\n");

				socket.getOutputStream().write(sb.toString().getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void sendPenStyle(int style, int selected) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				os.write(("PEN_STYLE\r\n" + style + "\r\n" +selected + "\r\n" + "\r\n").getBytes());			
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	void sendPaintEvent(MotionEvent event, int viewWidth, int viewHeight) {
		int act = event.getAction();
		// Maps from view to remote pixels using the first pointer only: x = 540 in a 1080-wide
		// view becomes 640 on a 1280-wide remote.
		float x = event.getX() * remoteWidth / viewWidth;
		float y = event.getY() * remoteHeight / viewHeight;
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				// Action and coordinates share one space-separated line, unlike the line-per-value
				// messages.
				os.write(("PAINT_MSG\r\n"+ act + " " + x + " " + y + "\r\n" + "\r\n").getBytes());			
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	public void sendContent(String lines, int page) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				String msg = "CONTENT" + "\r\n" + page + "\r\n" + lines + "\r\n"
						+ "\r\n";
				os.write(msg.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void sendClear(boolean clear) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				// The flag is written as the text true or false.
				String msg = "CLEAR" + "\r\n" + clear + "\r\n" + "\r\n";
				os.write(msg.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}


	/**
	 * Concurrent set because listening threads add and remove themselves while stopListening
	 * iterates it.
	 */
	private static final Set<Thread> listeners = ConcurrentHashMap.newKeySet();

	/**
	 * Stops the listening threads and waits until they have ended (a read they are in ends within
	 * the socket's read timeout), so that the next reply on the connection reaches the caller.
	 */
	public static void stopListening() throws InterruptedException {
		// Each listener checks the flag once per pass and sleeps one second per pass, so a join
		// can also wait out that sleep.
		stopped = true;
		for (Thread listener : listeners) {
			listener.join();
		}
	}

	/** Lets listening run again after a stop, with a new listening thread on the current client. */
	public static void resumeListening() {
		stopped = false;
		if (instance != null) {
			instance.startListening();
		}
	}

	public void startListening() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				listeners.add(Thread.currentThread());
				// stopped is static, so stopping affects the listening thread of every instance.
				while (!stopped) {
					try {
						Socket socket = app.getSocket();
						if (socket != null) {
							byte[] buffer = new byte[64];
							// Reads up to 64 bytes; the whole buffer, zero bytes included, is
							// decoded and searched for the keywords.
							socket.getInputStream().read(buffer);
							String res = new String(buffer);
							// The start test runs first, so text holding both keywords is handled
							// as start.
							if (res.contains("white_board_start") || res.contains("start")) {
								BelneNexLogger.info("startWhiteBoard: " + res);
								if (RemoteMainActivity.getInstance() != null){
									RemoteMainActivity.getInstance().onConnectionChanged(false);
								}
							}else if (res.contains("white_board_stop") ||res.contains("stop")) {
								BelneNexLogger.info("stopWhiteBooard: " + res);
								if (RemoteMainActivity.getInstance() != null){
									RemoteMainActivity.getInstance().onConnectionChanged(true);
								}
							}
						}
						Thread.sleep(1000);
					} catch (IOException e) {

					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
				listeners.remove(Thread.currentThread());
			}
		}).start();
	}
	public void sendGyroscopeEvent(float azimuth, float rollAngle,
			int action) {
		Socket socket = app.getSocket();
		// Action 2 is MotionEvent.ACTION_MOVE, throttled to one event per 55 ms.
		if (action == 2) {
			if (System.currentTimeMillis() - lastSendTime > 55) {
				lastSendTime = System.currentTimeMillis();
			} else {
				return;
			}
		}
		if (socket != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("GYROSCOPEEVENT").append("\r\n");
			sb.append(azimuth).append("\r\n");
			sb.append(rollAngle).append("\r\n");
			sb.append(action).append("\r\n");
			sb.append("\r\n");
			try {
				socket.getOutputStream().write(sb.toString().getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private int touchMode = 1;
	/**
	 * Stores the mode before sending, so sendTouchEvent switches format even when no socket is
	 * available.
	 */
	public void setSwitchMode(int mode) {
		this.touchMode = mode;
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("SWICHEVENT").append("\r\n");
				sb.append(mode).append("\r\n");
				sb.append("\r\n");
				socket.getOutputStream().write(sb.toString().getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void sendTouchEvent(MotionEvent event, int viewWidth, int viewHeight) {
		String[] names = {
				"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
				"POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"
		};
		StringBuilder sb = new StringBuilder();
		// getAction keeps the pointer index bits, so POINTER_DOWN and POINTER_UP of a second
		// finger arrive as numbers larger than 5 and 6.
		int act = event.getAction();

		// Mode 1 sends MIRRORTOUCHEVENT and throttles MOVE to one per 40 ms; any other mode sends
		// TOUCHEVENT with no throttling.
		sb.append(touchMode == 1 ? "MIRRORTOUCHEVENT\r\n" : "TOUCHEVENT\r\n");
		sb.append(act);
		if (act == 2 && touchMode == 1) {
			if (System.currentTimeMillis() - lastSendTime > 40) {
				lastSendTime = System.currentTimeMillis();
			} else {
				return;
			}
		}

		sb.append("\r\n");
		sb.append("[");
		// Each pointer becomes ={x,y} in remote pixels, so two fingers give a line such as
		// [={640.0,360.0}={700.0,400.0}].
		for (int i =  0; i < event.getPointerCount(); i++) {
			sb.append("={");
			sb.append(event.getX(i) * remoteWidth / viewWidth);
			sb.append(",");
			sb.append(event.getY(i) * remoteHeight / viewHeight);
			sb.append("}");
		}
		sb.append("]");

		sb.append("\r\n");
		sb.append("\r\n");
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				byte[] buffer = sb.toString().getBytes();
				socket.getOutputStream().write(buffer);
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reads and discards until a 500 ms read timeout or end of stream; the timeout stays set on
	 * the socket afterwards, so later reads there, the listener's included, time out too.
	 */
	void drainInput() {
		Socket socket = app.getSocket();
		if (socket == null) {
			return;
		}
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				app.getSocket().setSoTimeout(500);
				if (app.getSocket().getInputStream().read(buffer) < 0) {
					break;
				}
			}
		} catch (IOException e) {
			// read timed out: nothing left to drain
		}
	}

	public void sendKeyEvent(int key) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("KEYEVENT").append("\r\n");
				sb.append(key);
				sb.append("\r\n");
				sb.append("\r\n");
				byte[] buffer = sb.toString().getBytes();
				socket.getOutputStream().write(buffer);
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public void sendAppExit() {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				// Fixed message with the value 1, sent once; I/O errors are only printed.
				String msg = "APPLICATION_EXIT\r\n1\r\n\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
				Log.d("Taylor", "sendAppExit, msg = " + msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a text message and returns the receiver's reply, "" when none comes before the
	 * socket's read timeout. The listening thread stops, so the replies reach the sender.
	 */
	public synchronized String sendMessage(String message) {
		stopped = true;
		Socket socket = app.getSocket();
		if (socket == null) {
			return "";
		}
		try {
			socket.getOutputStream().write(message.getBytes());
			socket.getOutputStream().flush();
			byte[] buffer = new byte[1024];
			// One read of at most 1024 bytes, decoded with the platform charset; a reply that
			// arrives in pieces is returned only as far as the first piece.
			int length = socket.getInputStream().read(buffer);
			return length > 0 ? new String(buffer, 0, length) : "";
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Sets the receiver's volume, as the media remote does (MediaControl setVolume).
	 */
	public void setVolume(int volume) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				socket.getOutputStream().write(("MediaControl\r\nsetVolume " + volume + "\r\n\r\n").getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops listening; the connection itself stays open for the goodbye.
	 */
	public void close() {
		stopped = true;
	}

	/**
	 * Monitor taken by the size-query thread in updateScale, so only one such query talks to the
	 * socket at a time.
	 */
	private final Lock sendLock = new ReentrantLock();

	public void sendDraw(int draw) {
		Log.d("TAG", "sendDRAW=" + draw);
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("DRAW").append("\r\n");
				sb.append(draw);
				sb.append("\r\n");
				sb.append("\r\n");
				byte[] buffer = sb.toString().getBytes();
				socket.getOutputStream().write(buffer);
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

}
