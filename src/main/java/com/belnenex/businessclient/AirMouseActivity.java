/*
 * Turns phone motion into cursor input for a remote screen over a socket connection. When the
 * launch intent's action is ACTION_MAIN, onCreate opens a device picker with request 20, and
 * onActivityResult connects to the chosen address and stores the socket in the application object.
 * A background thread sends GETFBINFO on that socket to learn the remote screen size, which bounds
 * the cursor. onSensorChanged moves an absolute cursor from gyroscope readings, or sends filtered
 * accelerometer tilt until the first gyroscope event arrives. onTouch writes touchAction, the
 * press state that the sensor callback sends with each movement.
 */
package com.belnenex.businessclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.businessclient.tvremote.KeyboardActivity;
import com.belnenex.businessclient.tvremote.TvRemoteClient;
import com.viewsonic.vcastsender.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class AirMouseActivity extends Activity implements View.OnTouchListener,
		SensorEventListener {
	

	/**
	 * Static and loaded from preferences in onCreate. It divides gyroscope steps, sets the
	 * gyroscope send interval and is the accelerometer change threshold; the seek bar sets it to
	 * progress/100.
	 */
	private static float sensitivity = 0.12f;
	private ContextApp app;

	private SensorManager sensorManager;

	/**
	 * -1 means no baseline yet, so the first accelerometer event only records values.
	 */
	private float lastAccelX = -1;
	private float lastAccelY = -1;
	private float lastAccelZ = -1;

	/**
	 * Ring of ten readings per axis; the index is advanced before each write, so the first write
	 * goes to slot 1.
	 */
	private int sampleIndex = 0;
	private float samplesX[] = new float[10];
	private float samplesY[] = new float[10];
	private float samplesZ[] = new float[10];

	private Sensor gyroSensor;
	private Sensor accelSensor;
	/**
	 * Set by the first gyroscope event and reset only in initSensors. While true, accelerometer
	 * events are ignored and the touch pad sends gyroscope events.
	 */
	boolean gyroEnabled = false;
	private ImageView touchPad;
	private ImageButton homeButton;
	private ImageButton backButton;
	private ImageButton keyboardButton;
	private TextView tipText;
	private ImageButton calibrateButton;
	private SeekBar factorSeekBar;
	/**
	 * Volatile because it is read in the sensor callback. -1 means no press and 2 means moving;
	 * otherwise it holds a MotionEvent action.
	 */
	private volatile int touchAction = -1;
	/**
	 * Starts at -1 so the first interval check passes.
	 */
	private long lastSendTime = -1;
	TvRemoteClient remoteClient = null;

	/**
	 * Used until the GETFBINFO reply replaces them.
	 */
	private float screenWidth = 1280;
	private float screenHeight = 720;
	private float lastDeltaX = 0;
	private float lastDeltaY = 0;
	/**
	 * Absolute cursor in remote pixels, clamped to 0..screenWidth and 0..screenHeight.
	 */
	private float cursorX = 0;
	private float cursorY = 0;

	// Mean of the samples without the two smallest and two largest values
	private float averageFiltered(float[] samples) {
		// Sorts a copy so the ring buffer keeps its order.
		float[] sampleArray = samples.clone();

		Arrays.sort(sampleArray);

		float result = 0;
		for (int i = 2; i < sampleArray.length - 2; i++) {
			result += sampleArray[i];
		}
		// With ten samples it sums the six middle values and divides by 6.
		return result / (sampleArray.length - 4);
	}

	private float loadFactor() {
		SharedPreferences pre = getSharedPreferences("sp_config", MODE_PRIVATE);
		// Uses 0.06 when nothing has been saved under the key that saveFactor writes.
		return pre.getFloat("DELTA_ACCELEROMETER", 0.06f);
	}

	private void saveFactor(float v) {
		SharedPreferences pre = getSharedPreferences("sp_config", MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putFloat("DELTA_ACCELEROMETER", v);
		// commit writes synchronously, and the seek bar calls this on every change.
		editor.commit();
	}

	private void initSensors() {

		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		gyroEnabled = false;

	}

	private void centerCursor() {
		// Calibrate button target; with the default 1280x720 the cursor goes to 640,360.
		cursorX = (float) (screenWidth / 2.0);
		cursorY = (float) (screenHeight / 2.0);
	}

	public boolean isNumeric(String str) {
		// [0-9]* also matches an empty string, which then fails in parseInt and is caught by the
		// caller.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	@Override
	public void finish() {

		remoteClient.sendMouseEnable(0);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		remoteClient.sendMouseEnable(0);
		// Only when launched as the main entry does closing also clear the shared connection and
		// the selected file, after a further 500 ms pause.
		if (this.getIntent().getAction() != null
				&& this.getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			app.setConnection(null, null, 0);
			app.setSelectedFile((File) null);

		}
		super.finish();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request 20 is the device picker started in onCreate. Cancelling it closes this screen.
		if (requestCode == 20 && resultCode == RESULT_OK) {
			// Port falls back to 2012 when the picker supplies none.
			int devicePort = data.getIntExtra("devicePort", 2012);
			String deviceIP = data.getStringExtra("deviceIp");
			
			// Each stream and the socket are closed in separate try blocks, so one failure does
			// not skip the later closes.
			Socket socket_conn = app.getSocket();
			if (null != socket_conn) {
				try {
					socket_conn.getOutputStream().close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					socket_conn.getInputStream().close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				try {
					socket_conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(deviceIP)) {
				try {
					Socket socket = new Socket();
					// Connect waits up to 3000 ms; reads then time out after 6500 ms.
					socket.connect(new InetSocketAddress(
							InetAddress.getByName(deviceIP), devicePort), 3000);
					socket.setSoTimeout(6500);
					app.setConnection(socket, deviceIP, devicePort);
					
					// The client is rebuilt after the socket is stored in app, replacing the one
					// made in onCreate.
					remoteClient = new TvRemoteClient(app);
					remoteClient
							.setSwitchMode(0);

				} catch (UnknownHostException e) {
					
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					// connection timed out; ignored
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 20 && resultCode == RESULT_CANCELED) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.mouse);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		app = (ContextApp) getApplication();

		remoteClient = new TvRemoteClient(app);
		// The picker opens only for a launch whose action is ACTION_MAIN; other launches use
		// whatever connection app already holds.
		if (this.getIntent().getAction() != null
				&& this.getIntent().getAction().equals(Intent.ACTION_MAIN)) {

			Intent intent = new Intent(
					"com.belnenex.businessclienttvx.CONTROLPANE");
			intent.setClass(AirMouseActivity.this, FindDeviceActivity.class);
			startActivityForResult(intent, 20);
		}
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		initSensors();

		touchPad = (ImageView) findViewById(R.id.full_touchPad_mouse);
		touchPad.setOnTouchListener(this);

		calibrateButton = (ImageButton) findViewById(R.id.calibrate);
		calibrateButton.setOnTouchListener(this);
		homeButton = (ImageButton) findViewById(R.id.home);
		homeButton.setOnTouchListener(this);
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnTouchListener(this);
		keyboardButton = (ImageButton) findViewById(R.id.keyboard);
		keyboardButton.setOnTouchListener(this);

		tipText = (TextView) findViewById(R.id.tiptext);
		sensitivity = loadFactor();
		// The label shows twice the stored value, so 0.06 reads 0.12, and the seek bar starts at
		// 6.
		tipText.setText(String.format("%s%.2f",
				getString(R.string.tip_airmouse_factor_msg_fromat),
				sensitivity * 2));

		factorSeekBar = (SeekBar) findViewById(R.id.seekfactor);
		factorSeekBar.setProgress((int) (sensitivity * 100));

		factorSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// For example, progress 25 stores 0.25, which the label shows as 0.50.
						sensitivity = progress * 1.0f / 100;
						tipText.setText(String.format("%s%.2f",
								getString(R.string.tip_airmouse_factor_msg_fromat),
								sensitivity * 2));

						saveFactor(sensitivity);
					}
				});

		// Query the remote screen size
		new Thread() {
			@Override
			public void run() {
				try {
					Socket socket = app.getSocket();
					// Does nothing when app holds no socket at this point.
					if (null != socket) {
						// A listening thread would take the reply.
						TvRemoteClient.stopListening();
						// The request is three CRLF-terminated lines: GETFBINFO, 1 and an empty
						// line.
						String strCmd = new String("GETFBINFO");
						strCmd += "\r\n";
						strCmd += "1\r\n";
						strCmd += "\r\n";
						OutputStream out = socket.getOutputStream();
						out.write(strCmd.getBytes());
						out.flush();

						// Reads once into 64 bytes and expects width and height as the first two
						// lines, so "1920\r\n1080\r\n" gives 1920x1080.
						byte[] res = new byte[64];
						InputStream in = socket.getInputStream();
						int len = in.read(res);
						if (len > 0) {
							String htRsp = new String(res, 0, len);
							String[] szStr = htRsp.split("\r\n");
							try {
								// Only the first line is checked. A bad or missing second line
								// throws and is caught, which keeps the defaults.
								if (isNumeric(szStr[0])) {
									screenWidth = Integer
											.parseInt(szStr[0]);
									screenHeight = Integer
											.parseInt(szStr[1]);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						TvRemoteClient.resumeListening();
					}
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();

		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onPause() {

		// Sensors stop and remote mouse mode is turned off; onResume registers whichever sensors
		// exist again.
		sensorManager.unregisterListener(this);
		remoteClient.sendMouseEnable(0);
		super.onPause();

	}

	@Override
	protected void onResume() {

		if (accelSensor != null) {
			sensorManager.registerListener(this, accelSensor,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		if (gyroSensor != null) {
			sensorManager.registerListener(this, gyroSensor,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		
		remoteClient.setSwitchMode(0);
		super.onResume();

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		switch (event.sensor.getType()) {
		case Sensor.TYPE_GYROSCOPE: {

			// Rotation about z drives horizontal and about x vertical, both negated, scaled by 30
			// and truncated; values[2] = -0.5 gives 15.
			float xChangeInDegree = (int) (-event.values[2] * 30);
			float yChangeInDegree = (int) (-event.values[0] * 30);

			gyroEnabled = true;

			// If both steps repeat the last ones, the cursor stays put, but the current position
			// may still be sent below.
			if (xChangeInDegree != lastDeltaX || yChangeInDegree != lastDeltaY) {

				// Keeps the division below away from zero when the seek bar is at 0.
				if (sensitivity <= 0) {
					sensitivity = 0.01f;
				}

				lastDeltaX = xChangeInDegree;
				lastDeltaY = yChangeInDegree;

				// For example, a step of 15 at sensitivity 0.06 moves 15 / 6 = 2.5 pixels.
				cursorX += lastDeltaX / (100 * sensitivity);
				cursorY += lastDeltaY / (100 * sensitivity);

				if (cursorX > screenWidth) {
					cursorX = screenWidth;
				} else if (cursorX < 0) {
					cursorX = 0;
				}
				if (cursorY > screenHeight) {
					cursorY = screenHeight;
				} else if (cursorY < 0) {
					cursorY = 0;
				}
			}

			boolean sendEvent = false;

			// The send interval is 100 × sensitivity ms, which is 6 ms at 0.06.
			if (System.currentTimeMillis() - lastSendTime > 100
					* sensitivity) {
				long now = System.currentTimeMillis();
				lastSendTime = now;
				sendEvent = true;
			}

			if (sendEvent) {
				remoteClient.sendGyroscopeEvent(
						cursorX,
						cursorY, touchAction);
			}
		}
			break;
		case Sensor.TYPE_ACCELEROMETER: {
			if (gyroEnabled) {
				break;
			}

			float accelX = event.values[0];
			float accelY = event.values[1];
			float accelZ = event.values[2];

			// Index cycles 1..9, then wraps to 0.
			if (sampleIndex == 9) {
				sampleIndex = 0;
			} else {
				sampleIndex++;
			}

			// Readings are stored negated, like the values compared below.
			samplesX[sampleIndex] = -accelX;
			samplesY[sampleIndex] = -accelY;
			samplesZ[sampleIndex] = -accelZ;

			accelX = -accelX;
			accelY = -accelY;

			boolean changed = false;

			if (lastAccelX != -1 && lastAccelY != -1) {
				// Sensitivity is the per-axis change threshold; at 0.06 a change of 0.05 leaves
				// the baseline alone.
				if (Math.abs(accelX - lastAccelX) > sensitivity) {
					lastAccelX = accelX;
					changed = true;
				}

				if (Math.abs(accelY - lastAccelY) > sensitivity) {
					lastAccelY = accelY;
					changed = true;
				}

				if (changed) {
					boolean sendEvent = false;

					// Allows at most one send per millisecond.
					if (System.currentTimeMillis() - lastSendTime > 0) {
						long now = System.currentTimeMillis();
						
						lastSendTime = now;
						sendEvent = true;
					}

					if (sendEvent) {
						if (remoteClient != null) {
							int action = touchAction;
							// Sends the trimmed means of the last ten negated readings, not the
							// current reading.
							remoteClient.sendAirMouseEvent(
									averageFiltered(samplesX),
									averageFiltered(samplesY), action);
						}
					}
				}
			} else {
				lastAccelX = accelX;
				lastAccelY = accelY;
			}
		}
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		// The touch pad returns true and consumes every event; the buttons return false and act
		// only on ACTION_UP.
		switch (v.getId()) {

		case R.id.full_touchPad_mouse:
			if (gyroEnabled) {
				// Down and up are sent at once with codes 0 and 1, and touchAction then returns to
				// -1; any other action sets 2 so that later sensor sends carry the drag state.
				touchAction = event.getAction();

				if (event.getAction() == MotionEvent.ACTION_UP) {

					remoteClient.sendGyroscopeEvent(
							cursorX, cursorY,
							1); // mouse up
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					remoteClient.sendGyroscopeEvent(
							cursorX, cursorY,
							0); // mouse down
				} else {
					touchAction = 2;
					return true;
				}
				touchAction = -1;

			} else {
				
				// After this branch touchAction takes the raw action, so the 2 set for other
				// actions is replaced at once.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					touchAction = -1;
					remoteClient
							.sendAirMouseEvent(averageFiltered(samplesX),
									averageFiltered(samplesY), 1); // mouse up
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					remoteClient.sendAirMouseEvent(averageFiltered(samplesX),
							averageFiltered(samplesY),
							0); // mouse down

				} else {
					touchAction = 2;
				}
				touchAction = action;
			}
			return true;
		case R.id.calibrate:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				centerCursor();
			}
			break;

		case R.id.home:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				remoteClient.sendKeyEvent(KeyEvent.KEYCODE_HOME);
			}
			break;
		case R.id.back:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				remoteClient.sendKeyEvent(KeyEvent.KEYCODE_BACK);
			}
			break;
		case R.id.keyboard:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				startActivity(new Intent(this, KeyboardActivity.class));
			}
			break;

		default:
			break;
		}
		return false;
	}
}
