/*
 * Lets a phone find a receiver on the local network and connect to it, either for remote control
 * or to forward a link or file shared from another app. A polling thread broadcasts a UDP probe
 * each second, collects replies into devices and foundHosts, ages out silent entries by score,
 * adds nearby access points whose SSID matches a configured prefix, and asks the handler to copy
 * the result into displayedDevices for the list. Picking a row, or entering a PIN that decodes to
 * an IP, goes through connectDevice, which either joins an open access point and rediscovers, or
 * opens a TCP socket, sends an auth line, saves the device to "sp_config" and opens
 * RemoteMainActivity. For shared content the same socket then carries an Openfile or OpenLink
 * command. The stopped flag set in finish ends the polling and discovery loops, and a monitor on
 * lock keeps a scan and post-join discovery from running at once.
 */
package com.belnenex.businessclient;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.confirm.CastConfirmManager;
import com.belnenex.businessclient.tvremote.RemoteMainActivity;
import com.belnenex.util.BelneNexLogger;
import com.belnenex.util.IpAddressDecoder;
import com.belnenex.util.NetworkUtils;
import com.belnenex.util.PermissionHelper;
import com.belnenex.util.WebServerController;
import com.viewsonic.vcastsender.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FindDeviceActivity extends ListActivity implements View.OnClickListener {
	public static final char[] lowerCaseLetters = new char[]{ 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l','m', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'}; // 小写字母集
	public static final char[] upperCaseLetters = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L','M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'}; // 大写字母集
	/**
	 * Message codes for handler; PORT_RECEIVE and PORT_RESPONSE are accepted but do nothing when
	 * they arrive.
	 */
	private static final int DEVICE_STATUS_CHANGED = 0;
	private static final int PORT_RECEIVE = 1;
	private static final int PORT_RESPONSE = 2;
	private static final int FINISH_RECEIVE_PORT = 3;
	private static final int FILE_PATH_NOT_AVAILABLE = 4;
	private static final int REBIND = 5;
	/** Where the discovery probe goes: the system property "discovery.address", by default the broadcast address. */
	static final String DISCOVERY_ADDRESS = System.getProperty("discovery.address", "255.255.255.255");
	/**
	 * Set to the newest instance in onCreate and not cleared in onDestroy.
	 */
	public static FindDeviceActivity instance = null;	
	public static boolean isCreated;
	/**
	 * Last PIN accepted by the OK button; a tap on a list row resets it to null, and after a
	 * direct IP connection it is passed to checkPassword.
	 */
	public static String pinCode;
	public static boolean silentConnect;
	/**
	 * The two action flags are recomputed from the launch intent on every resume; isReconnect
	 * comes from the "isReconnect" extra once, in onCreate.
	 */
	private boolean isViewAction, isSendAction, isReconnect;
	private DeviceAdapter adapter;
	/**
	 * IPs already present in devices, so a repeated reply refreshes the existing entry instead of
	 * adding a second one. Copy-on-write lists let the polling thread write while the UI thread
	 * reads, and let scanDevices remove entries while iterating.
	 */
	private List<String> foundHosts = new CopyOnWriteArrayList<>();
	/**
	 * devices is the working set filled by the background threads; displayedDevices is what the
	 * adapter shows, and it is replaced only on the UI thread through DEVICE_STATUS_CHANGED.
	 */
	private List<DeviceInfo> devices = new CopyOnWriteArrayList<>(), displayedDevices = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the UI thread sets them and the polling thread reads them: scanEnabled
	 * gates each scan, stopped ends the loops.
	 */
	private volatile boolean scanEnabled, stopped;
	private TextView deviceNameText, pinNameText, deviceListIpText, pinIpText, deviceListSsidText, pinSsidText;
	private WifiManager wifiManager;	
	/**
	 * Used only as a monitor with synchronized, never through lock or unlock, so scanDevices and
	 * the discovery after an AP join run one at a time.
	 */
	private final Lock lock = new ReentrantLock();
	/**
	 * While true the polling thread skips its scan; ConnectTask sets it back to false when it
	 * finishes.
	 */
	private boolean isConnectBusy = false;
	private EditText pinCodeInput;
	private ViewGroup pinCodeGroup, deviceListGroup;
	private PinCodeDialog connectionHelper;
	private ContextApp contextApp;
	private ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;
	private boolean isRescanControl;
	private InputMethodManager inputMethodManager;
	/**
	 * Filled in when the web server binding connects; until then the auth step in
	 * connectInBackground throws and is skipped by its inner catch.
	 */
	private HttpServerInterface remoteService;
	
	/**
	 * Created on the UI thread during construction, so every message and posted Runnable runs
	 * there; background threads use it for anything that touches views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case DEVICE_STATUS_CHANGED:
				// Swap the whole displayed list for the scan's current working set, then redraw;
				// doing it here keeps adapter reads and list changes on the same thread.
				FindDeviceActivity.this.displayedDevices.clear();
				FindDeviceActivity.this.displayedDevices.addAll(FindDeviceActivity.this.devices);
				FindDeviceActivity.this.adapter.notifyDataSetChanged();
				
				String action = FindDeviceActivity.this.getIntent().getAction();
				if ("com.zalletia.IP_VIEW".equals(action)) {
				}
				break;
			case PORT_RECEIVE:
				break;
			case PORT_RESPONSE:
				break;
			case FILE_PATH_NOT_AVAILABLE:
				// Posted from the worker thread running handleShareIntent, since the toast has to
				// be shown from the UI thread.
				Toast.makeText(
						FindDeviceActivity.this,
						FindDeviceActivity.this.getResources().getString(
								R.string.file_path_not_available), Toast.LENGTH_LONG).show();
				break;
			case REBIND:
				// Arrives 300 ms after onResume, and only when Wi-Fi is on.
				bindServiceAndReconnect();
				break;
				
			// Returns the first device found by discovery to the caller as the activity result,
			// then finishes. With no caller waiting (started from the launcher) it connects to it.
			case FINISH_RECEIVE_PORT:
				DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
				if (getCallingActivity() == null) {
					connectDevice(deviceInfo);
					break;
				}
				Intent i = new Intent(FindDeviceActivity.this, RemoteMainActivity.class);
				i.putExtra("deviceIp", deviceInfo.deviceIp);
				i.putExtra("devicePort", deviceInfo.devicePort);
				i.putExtra("deviceName", deviceInfo.deviceName);
				i.putExtra("speakerPort", deviceInfo.speakerPort);
				FindDeviceActivity.this.setResult(RESULT_OK, i);
				FindDeviceActivity.this.finish();
				break;
			}
		}
	};
	private String updateKey, ssidFilter;
	private Thread workerThread;
	private Intent launchIntent;
	/**
	 * Resolves a shared URI to a file path chosen by MIME prefix: image, audio and video read the
	 * DATA column of the first MediaStore row, text and application use the URI path as is, and
	 * any other type gives "". Any exception, such as a null cursor, is printed and the path found
	 * so far (usually "") is returned.
	 */
	private String getFilePathFromUri(Uri uri, String type) {
		String filePath = "";
		Cursor cursor = null;

		try {
			if (type.startsWith("image")) {
				String[] proj = { MediaStore.Images.Media.DATA };
				cursor = getContentResolver().query(uri, proj, null, null,
						null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();

				filePath = cursor.getString(column_index);
			} else if (type.startsWith("audio")) {
				String[] proj = { MediaStore.Audio.Media.DATA };
				cursor = getContentResolver().query(uri, proj, null, null,
						null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				cursor.moveToFirst();

				filePath = cursor.getString(column_index);
			} else if (type.startsWith("text")
					|| type.startsWith("application")) {
				filePath = uri.getPath();
			} else if (type.startsWith("video")) {
				String[] proj = { MediaStore.Video.Media.DATA };
				cursor = getContentResolver().query(uri, proj, null, null,
						null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				cursor.moveToFirst();

				filePath = cursor.getString(column_index);
			}
			// Only reached when no exception occurred; the text and application branches never
			// open a cursor.
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return filePath;
	}

	private void onDeviceSelected(int pos) {
		// pos indexes displayedDevices, the same list the adapter draws from. Clearing
		// isDirectConnect makes ConnectTask take the handshake path instead of the PIN path.
		DeviceInfo selectedDevice = this.displayedDevices.get(pos);
		isDirectConnect=false;	
		// A screen waiting for this one's result gets the chosen receiver and connects to it.
		if (getCallingActivity() != null && !selectedDevice.isApDevice) {
			handler.obtainMessage(FINISH_RECEIVE_PORT, selectedDevice).sendToTarget();
			return;
		}
		connectDevice(selectedDevice);
	}
	/**
	 * True only while a connection started by connectWithIp is in progress; onConnectResult uses
	 * it to pick the PIN password check.
	 */
	public static boolean isDirectConnect=false;
	/**
	 * Scanning is turned off first so the polling thread leaves the device list alone while the
	 * connection is set up.
	 */
	private void connectDevice(DeviceInfo deviceInfo) {
		BelneNexLogger.info(new Object[]{"connectDevice", deviceInfo});
		contextApp.setServerFeatures(deviceInfo.serialNumber);
		scanEnabled = false;

		if (deviceInfo.isApDevice) {
			ArrayList<String> wifiInfo = new ArrayList<String>();
			final String bssid = deviceInfo.scanResult.BSSID;
			final String ssid = deviceInfo.scanResult.SSID;

			wifiInfo.add(bssid);
			String networkType;
			boolean noPwd = false;
			boolean isWep = false;
			// A network counts as open when its capabilities name neither WEP nor WPA: "[ESS]" is
			// open, "[WPA2-PSK-CCMP][ESS]" is not. Only open networks go on to a join; secured
			// ones end here.
			if (!deviceInfo.scanResult.capabilities.contains("WEP")
					&& !deviceInfo.scanResult.capabilities.contains("WPA")) {
				noPwd = true;
			}
			if (deviceInfo.scanResult.capabilities.contains("WEP")) {
				isWep = true;
			}

			// Saved configurations store the SSID in double quotes, so a match is against "\"" +
			// ssid + "\"". updateNetwork returns the network id that removeNetwork then deletes,
			// so the join starts from a fresh configuration.
			List<WifiConfiguration> existingConfigs = wifiManager
					.getConfiguredNetworks();
			for (WifiConfiguration existingConfig : existingConfigs) {
				if (!existingConfig.SSID.equalsIgnoreCase("\"" + ssid + "\""))
					continue;

				int rst = this.wifiManager.updateNetwork(existingConfig);
				this.wifiManager.removeNetwork(rst);
			}

			if (noPwd) {
				// WifiConnector receives the list in the order BSSID, "open-network", SSID.
				networkType = "open-network";
				wifiInfo.add(networkType);
				wifiInfo.add(deviceInfo.scanResult.SSID);
				WifiConnector task = new WifiConnector(this, createProgressDialog());
				task.setCallback(new WifiConnector.ConnectCallback() {
					@Override
					public boolean onConnected() {

						// Once joined, discover the receiver under the same monitor the polling
						// thread uses; the first reply is handed to FINISH_RECEIVE_PORT.
						synchronized (lock) {
							discoverDevices();
						}

						return false;
					}
				});
				task.connect(wifiInfo, noPwd, isWep);
			}
		}
		else {
			if (isReconnect) {
				try {
					// Runs a blocking connect on the UI thread, which the permissive StrictMode
					// policy set in onCreate allows. On success the device is saved and the screen
					// closes; on failure the code falls through to the normal paths below.
					Socket socket = new Socket(InetAddress.getByName(deviceInfo.deviceIp), deviceInfo.devicePort);
					contextApp.setConnection(socket, deviceInfo.deviceIp, deviceInfo.devicePort);
					 
					// The auth line is sent only when a nonzero local port is known.
					if (contextApp.getPort() != 0) {
						sendAuth(socket, contextApp.getPort(), "onelong");	
					}
					
					savePreferences(deviceInfo);
					finish();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (isViewAction || isSendAction) {   //share from other app
				connectInBackground(deviceInfo);
			}
			else {
				Intent intent = new Intent(FindDeviceActivity.this, RemoteMainActivity.class);
				CastConfirmManager.parseOpenCastFlag(deviceInfo.serialNumber);   
				intent.putExtra("deviceIp", deviceInfo.deviceIp);
				intent.putExtra("devicePort", deviceInfo.devicePort);
				intent.putExtra("deviceName", deviceInfo.deviceName);
				intent.putExtra("speakerPort", deviceInfo.speakerPort);
				// The target travels as Intent extras that ConnectTask reads back in
				// doInBackground.
				new ConnectTask().execute(new Intent[]{intent});				
			}
		}
	}
	private void sendFileOpen(final File file) {
		final Socket socket = contextApp.getSocket();
		
		if (socket != null) {
			try {
				String fileFullPath = file.getAbsolutePath();
				String mimeType = MimeTypes.getMimeType(fileFullPath);
				// Builds "Openfile\r\nOpen <encoded path> <mime>\r\n\r\n"; nothing is sent when
				// the app holds no socket.
				String cmdString = "Openfile\r\nOpen ".concat(FilePathEncoder.encode(fileFullPath))
				 .concat(" ").concat(mimeType).concat("\r\n\r\n");
				
				socket.getOutputStream().write(cmdString.getBytes());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the 50-byte probe: five big-endian ints at offsets 0 to 16, all zero except offset
	 * 12, which holds the text length (13 for "FindECloudBox"); the text follows at offset 20, and
	 * bytes 33 to 49 stay zero.
	 */
	private void sendDiscoveryPacket(DatagramSocket socket, InetAddress address) throws IOException {
		String msg = "FindECloudBox";
		byte[] bufStrLen = msg.getBytes();
		byte[] buf = new byte[50];
		writeInt(buf, 0, 0);
		writeInt(buf, 4, 0);
		writeInt(buf, 8, 0);
		writeInt(buf, 12, bufStrLen.length);
		writeInt(buf, 16, 0);
		System.arraycopy(bufStrLen, 0, buf, 20, bufStrLen.length);
		
		// Receivers are probed on port 48689, the same port discoverDevices binds locally.
		socket.send(new DatagramPacket(buf, buf.length, address, 48689));
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter in the PIN field acts like the OK button instead of moving focus.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& getCurrentFocus() == pinCodeInput) {
			onClick(findViewById(R.id.tv_pincode_ok));
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	private void sendAuth(Socket socket, int currentPort, String multiLoginValue) {
		if (socket == null) {
			return;
		}
		
		try {
			// Sends "auth\r\n<external storage path> <port> <multiLoginValue>\r\n\r\n"; a null
			// socket is ignored and a write error is only printed.
			StringBuilder auth = new StringBuilder("auth"
					+ "\r\n"
					+ Environment.getExternalStorageDirectory().getAbsolutePath()
					+ " "
					+ currentPort
					+ " "
					+ multiLoginValue
					+ "\r\n"
					+ "\r\n");
			socket.getOutputStream().write(auth.toString().getBytes());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	private void switchView(final boolean pin) {
		// true shows the PIN entry panel, false shows the device list.
		if (pin) {
			deviceListGroup.setVisibility(View.GONE);
			pinCodeGroup.setVisibility(View.VISIBLE);
		} else {
			pinCodeGroup.setVisibility(View.GONE);
			deviceListGroup.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes val big-endian into four bytes from pos: 13 becomes 0x00 0x00 0x00 0x0D. The caller
	 * must leave room for pos + 3.
	 */
	private static void writeInt(final byte[] buf, final int pos, final int val) {
		buf[pos] = (byte) ((val >> 24) & 0xFF);
		buf[pos + 1] = (byte) ((val >> 16) & 0xFF);
		buf[pos + 2] = (byte) ((val >> 8) & 0xFF);
		buf[pos + 3] = (byte) (val & 0xFF);
	}
	
	/**
	 * Connects to a receiver off the UI thread, saves it on success and then, on the UI thread,
	 * picks one of three follow-ups. doInBackground returns 1 when connected and 0 otherwise.
	 */
	class ConnectTask extends AsyncTask {
		private ProgressDialog progressDialog;
		private boolean connected;
		private Socket socket;
		private int devicePort, speakerPort;
		private String deviceIp, deviceName = "";
		private boolean handshakeOk;

		@Override
		protected Integer doInBackground(Object... params) {
			Intent i = ((Intent[]) params)[0];
			devicePort = i.getIntExtra("devicePort", 2012);
			deviceName = i.getStringExtra("deviceName");
			deviceIp = i.getStringExtra("deviceIp");
			speakerPort = i.getIntExtra("speakerPort", 25123);

			SharedPreferences prefs = getSharedPreferences("sp_config", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// device_config is cleared before any attempt, so a failed connection leaves it false.
			editor.putBoolean("device_config", false).apply();

			connected = false;
			// Up to four attempts (count 0 to 3), each a 100 ms pause and a connect with a 1000 ms
			// timeout, about 4.4 s in the worst case. An empty IP skips the attempts and returns
			// 0.
			for (int count = 0; count <= 3; count++) {
				if (isCancelled()) {
					break;
				}
				if (!TextUtils.isEmpty(deviceIp)) {
					try {
						Thread.sleep(100);
						socket = new Socket();
						socket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort), 1000);
						socket.setSoTimeout(500);
						int localPort = contextApp.getPort();
						contextApp.setSpeakerPort(speakerPort);
						// The helper gets the socket before the handshake; handshakeOk from
						// getPasswordConfig later decides whether a password step is needed.
						connectionHelper.setSocket(socket);
						handshakeOk = ServerHandshake.getPasswordConfig(socket);
						sendAuth(socket, localPort, "onelong");
						connected = true;
						break;
					} catch (Exception ex) {
						BelneNexLogger.error("Connect Exception: " + Log.getStackTraceString(ex));
						// A close failure is ignored; the next attempt makes a new socket.
						try { socket.close(); } catch (Exception e) { }
					}
				}
			}
			if (connected) {
				editor.putString("device_ip", deviceIp).commit();
				editor.putString("device_name", deviceName).commit();
				editor.putInt("device_port", devicePort).commit();
				editor.putInt("device_speaker_port", speakerPort).commit();
				editor.putBoolean("device_config", true).commit();
				// The SSID is stored as WifiInfo reports it, which the platform wraps in double
				// quotes for UTF-8 names.
				editor.putString("device_network_ssid", getCurrentSsid()).commit();
			} else {
				editor.putBoolean("device_config", false).commit();
			}

			return connected ? 1 : 0;
		}

		@Override
		protected void onPostExecute(Object result) {
			onConnectResult((Integer) result);
		}

		protected void onConnectResult(Integer result) {
			// 0 only shows a retry toast. Otherwise a PIN connection checks the password, a
			// handshake that asks for a password registers the connection only on success, and the
			// remaining case registers it at once and opens the remote screen.
			if (result == 0) {
				Toast.makeText(FindDeviceActivity.this, R.string.connect_err_try_again, Toast.LENGTH_SHORT).show();
			} else {
				if (isDirectConnect) {
					// onPostExecute runs on the UI thread, so the feature fetch gets its own
					// thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							ServerHandshake.fetchFeatures(contextApp, socket);
						}
					}).start();
					contextApp.setConnection(socket, deviceIp, deviceName, devicePort);
					connectionHelper.setSocket(socket);
					connectionHelper.checkPassword(pinCode != null, pinCode);
				}
				else {
					if (handshakeOk) {
						connectionHelper.setSocket(socket);
						connectionHelper.setListener(new PinCodeDialog.SuccessCallback() {
							@Override
							public void onSuccess() {
								contextApp.setConnection(socket, deviceIp, deviceName, devicePort);
							}
						});
						connectionHelper.onConnectionLost(deviceName);
					} else {
						contextApp.setConnection(socket, deviceIp, deviceName, devicePort);
						connectionHelper.setSocket(socket);
						connectionHelper.sayHello();
						Intent intent = new Intent(FindDeviceActivity.this, RemoteMainActivity.class);
						startActivity(intent);
					}
				}
			}
			// Runs on every result, so scanning can resume and the dialog closes even after a
			// failure.
			isConnectBusy = false;
			progressDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FindDeviceActivity.this, R.style.CustomDialog);
			progressDialog.setTitle(FindDeviceActivity.this.getResources().getString(R.string.connecting));
			progressDialog.setMessage(FindDeviceActivity.this.getResources().getString(R.string.pleasewait));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Connects on a new thread for content shared from another app, sending the auth line with the
	 * web server's port.
	 */
	private void connectInBackground(final DeviceInfo deviceInfo) {
		try {
			workerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Socket mSocket = new Socket(
								InetAddress.getByName(deviceInfo.deviceIp),
								deviceInfo.devicePort);
						contextApp.setConnection(mSocket, deviceInfo.deviceIp, deviceInfo.devicePort);

						try {
							int port = remoteService.getPort();
							
							sendAuth(mSocket, port, "onelong");
						} catch (Exception e) {
							BelneNexLogger.error("updateDevicePortAndShareFile catch err>>>");
							e.printStackTrace();
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Runs whether or not the socket opened, so the device is saved and the
						// share forwarded over whatever socket the app holds.
						savePreferences(deviceInfo);
						handleShareIntent();
					}
				}
			});

			workerThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void sendFileWithCache(final File f) {
		// The cache name drops the storage root and turns slashes into "$": with root R,
		// R/DCIM/a.jpg maps to R/.esharecache/1080p/$DCIM$a.jpg. If that file exists it is sent
		// instead of the original.
		File cacheFile = new File(StoragePaths.externalStoragePath
				+ "/.esharecache/1080p/"
				+ f.getAbsolutePath().replace(StoragePaths.externalStoragePath, "")
						.replace("/", "$"));

		File srcFile = f;
		// if cached file exists, send cached file,or else send source file.
		if (cacheFile.exists()) {
			srcFile = cacheFile;
		} else {
			srcFile = f;
		}

		Socket mSocket = contextApp.getSocket();
		if (mSocket != null) {
			try {
				String fileFullPath = srcFile.getAbsolutePath();
				String mimeType = MimeTypes.getMimeType(fileFullPath);
				// Same command as sendFileOpen, with two more encoded empty fields after the MIME
				// type.
				String cmdString = "Openfile\r\n"
						+ "Open "
						+ FilePathEncoder.encode(fileFullPath)
						+ " " + mimeType
						+ " " + FilePathEncoder.encode("")
						+ " " + FilePathEncoder.encode("")
					    + "\r\n\r\n";
				mSocket.getOutputStream().write(cmdString.getBytes());
				mSocket.getOutputStream().flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static boolean isValidUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		if (url.contains("http://") || url.contains("https://")) {
			url = url.substring(url.indexOf("http"));
		}

		try {
			return new URL(url).getProtocol().startsWith("http");
		} catch (MalformedURLException exception) {
			BelneNexLogger.debug("is not valid url--------");
			return false;
		}
	}
	
	/**
	 * Checks only the length: "AB12CD" passes, "AB12C" fails; the characters themselves are not
	 * checked.
	 */
	public static boolean isPinValid(String code) {
		return !TextUtils.isEmpty(code) && code.length() == 6;
	}
	
	public static boolean isNotEmpty(String str) {
		return !TextUtils.isEmpty(str);
	}
	
	/**
	 * Writes the same keys ConnectTask writes on success, except the network SSID; apply saves
	 * asynchronously.
	 */
	private void savePreferences(DeviceInfo deviceInfo) {
		SharedPreferences prefs = getSharedPreferences("sp_config", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("device_config", true).apply();
		editor.putString("device_name", deviceInfo.deviceName).apply();
		editor.putString("device_ip", deviceInfo.deviceIp).apply();
		editor.putInt("device_port", deviceInfo.devicePort).apply();
		editor.putInt("device_speaker_port", deviceInfo.speakerPort).apply();
	}

	private void sendLink(String url) {
		// Only called after isValidUrl accepted the text, so "http" is present and the substring
		// starts at the URL.
		final Socket socket = contextApp.getSocket();
		if (socket != null) {
			try {
				String cmdString = "OpenLink\r\n"
						+ url.substring(url.indexOf("http")) + "\r\n\r\n";
				socket.getOutputStream().write(cmdString.getBytes());
			} catch (IOException ex) {
				BelneNexLogger.debug("share web encounter error>>>>>>>> see following");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the SSID of the current connection in the form WifiInfo gives it.
	 */
	private String getCurrentSsid() {
		WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Receive the result of connection to the WiFi network.
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		return wifiInfo.getSSID();
	}
	
	private void connectWithIp(String input) {
		// A direct connection assumes control port 8121 and speaker port 25123, with empty name
		// and serial.
		DeviceInfo deviceInfo = new DeviceInfo("", input, "8121", "25123", "");
		BelneNexLogger.info("connectDeviceWithIP", deviceInfo);
		isDirectConnect = true;
		connectDevice(deviceInfo);
	}
	
	/**
	 * Finds a receiver after joining its access point and stops at the first reply. It binds the
	 * fixed port 48689, probes, and waits; the first "ECloudBox" reply is posted as
	 * FINISH_RECEIVE_PORT.
	 */
	private void discoverDevices() {
		foundHosts.clear();
		devices.clear();
		boolean receivedUdpReply = false;
		DatagramSocket socket = null;
		int tryTimes = 0, sleepTryTimes = 0;
		while (true) {
			try {
				// If the port is busy, it retries every 500 ms and gives up after seven failures,
				// about 3.5 s, turning scanning back on.
				socket = new DatagramSocket(48689);
				socket.setReuseAddress(true);
				receivedUdpReply = true;
				break;
			} catch (SocketException ex) {
				try {
					Thread.sleep(500);
					if (sleepTryTimes++ > 5) {
						scanEnabled = true;
						break;
					}
				} catch (Exception exc) {
				}
			}
		}

		// Despite its name, the flag only means the socket was bound.
		if (receivedUdpReply) {
			InetAddress destAddr = null;
			try {
				destAddr = InetAddress.getByName(DISCOVERY_ADDRESS);

				sendDiscoveryPacket(socket, destAddr);
				socket.setBroadcast(true);
				// With a 200 ms timeout and up to seven timeouts, each followed by a new probe,
				// the wait lasts about 1.4 s before scanning is re-enabled.
				socket.setSoTimeout(200);

			} catch (Exception ex) {
				Log.i("finddevices", "startConnectWifi send failed!");
				socket.close();
				return;
			}

			while (true) {
				if (stopped) {
					return;
				}

				byte[] inBuf = new byte[1024];
				DatagramPacket pack = new DatagramPacket(inBuf, inBuf.length);
				try {
					socket.receive(pack);
					String from = new String(pack.getData(), 0, pack.getLength());

					if (from.startsWith("ECloudBox")) {
						String tvIpAddress = pack.getAddress().getHostAddress();
						if (foundHosts.contains(tvIpAddress)) {
							continue;
						}

						// A reply has colon-separated fields: name, control port, speaker port,
						// then a serial in field 5. "ECloudBox:Hall:2012:25123" has four fields
						// and gets the default serial "sn=0x0000"; fewer than four fields are
						// ignored.
						String[] str = from.split(":");
						if (str.length < 4) {
							continue;
						}
						String tcDeviceName = str[1];
						String port = str[2];
						String speakerPort = str[3];
						String macAddress = "sn=0x0000";
						if (str.length > 5) {
							macAddress = str[5];
						}
						DeviceInfo device = new DeviceInfo(tcDeviceName, tvIpAddress, port, speakerPort, macAddress);

						Message msg = new Message();
						msg.what = FINISH_RECEIVE_PORT;
						msg.obj = device;
						// Only the first new host is used; the socket is closed and discovery
						// ends.
						handler.sendMessage(msg);

						socket.disconnect();
						socket.close();
						return;
					}
				} catch (SocketTimeoutException ex) {
					if (tryTimes++ > 5) {
						socket.disconnect();
						socket.close();
						scanEnabled = true;
						break;
					}
					try {
						sendDiscoveryPacket(socket, destAddr);
					} catch (Exception e) {
					}
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Only screens launched by a share start the web server and retry the saved device.
	 */
	private void bindServiceAndReconnect() {
		if (isViewAction || isSendAction) {
			WebServerController.startWebServer(this, serviceConnection);
			reconnectSavedDevice();
		}
	}

	/**
	 * Reads the saved device from "sp_config". Nothing is attempted unless device_config is true
	 * and the IP and name are present.
	 */
	private void reconnectSavedDevice() {
		SharedPreferences prefs = getSharedPreferences("sp_config", MODE_PRIVATE);
		boolean connected = prefs.getBoolean("device_config", false);

		if (connected) {
			// The ports come from ints, so their strings are never empty; a missing port reads as
			// "0".
			String port = String.valueOf(prefs.getInt("device_port", 0));
			String ip = prefs.getString("device_ip", "");
			String sPort = String.valueOf(prefs.getInt("device_speaker_port", 0));
			String deviceName = prefs.getString("device_name", "");

			if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(port) || TextUtils.isEmpty(sPort)) {
				return;
			}
			// The saved name is also passed as the serial-number argument.
			DeviceInfo device = new DeviceInfo(deviceName, ip, port, sPort, deviceName);

			connectInBackground(device);
		}
	}

	private void showNoWifiDialog() {
		// Not cancelable, so the user has to choose: Yes opens Wi-Fi settings, Cancel returns
		// RESULT_CANCELED and closes the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_warning).setTitle(R.string.tips)
				.setMessage(R.string.network_unavailable).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						FindDeviceActivity.this
								.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				FindDeviceActivity.this.setResult(RESULT_CANCELED);
				FindDeviceActivity.this.finish();
			}
		});

		builder.create().show();
	}

	private boolean isWifiEnabled() {
		if (this.wifiManager.isWifiEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	private void setupAdapter() {
		// The adapter keeps a reference to displayedDevices, so the handler's clear, addAll and
		// notify are enough to refresh the list.
		this.adapter = new DeviceAdapter(this.displayedDevices);
		this.setListAdapter(this.adapter);
	}

	private void readIntentAction() {
		isViewAction = false;
		isSendAction = false;
		
		if (getIntent().getAction() != null) {
			// launchIntent is assigned only when the intent has an action; handleShareIntent reads
			// it only for VIEW or SEND launches.
			launchIntent = getIntent();
			isViewAction = launchIntent.getAction().equals(Intent.ACTION_VIEW);
			isSendAction = launchIntent.getAction().equals(Intent.ACTION_SEND);
		}
	}

	/**
	 * Runs on the worker thread started by connectInBackground. A plain-text SEND holding a URL is
	 * sent as a link; otherwise the shared file is resolved, cached, sent as an Openfile command
	 * and recorded before RemoteMainActivity opens.
	 */
	private void handleShareIntent() {
		String type = launchIntent.getType();
		File f = null;
		
		if (isSendAction) {
			if (type.equals("text/plain")
					&& isValidUrl(launchIntent
							.getStringExtra(Intent.EXTRA_TEXT))) {
				this.sendLink(launchIntent.getStringExtra(Intent.EXTRA_TEXT));
				this.finish();
				return;
			}

			Uri uri = launchIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri == null) {
				this.finish();
				return;
			}

			String fp;
			// Paths under /storage or /mnt are already file paths; anything else is resolved
			// through MediaStore by MIME type.
			if (uri.getPath().startsWith("/storage")
					|| uri.getPath().startsWith("/mnt")) {
				fp = uri.getPath();
			} else {
				fp = getFilePathFromUri(uri, type);
			}

			if (!TextUtils.isEmpty(fp)) {
				f = new File(fp);
			}
		}
		else {
			String fp;
			if (launchIntent.getData().getPath().startsWith("/storage")) {
				fp = launchIntent.getData().getPath();
			}
			else {
				fp = getFilePathFromUri(launchIntent.getData(), type);
			}
			BelneNexLogger.debug(" ,file path==" + fp);
			
			if (!TextUtils.isEmpty(fp)) {
				f = new File(fp);
			}
		}
		
		// A missing file, or one with no parent folder, shows the toast through the handler and
		// closes the screen.
		if(f == null || !f.exists() || f.getParent() == null){
			handler.sendEmptyMessage(FILE_PATH_NOT_AVAILABLE);
			this.finish();
		}
		
		//start cache media file when first select this file
		Intent cacheIntent = new Intent(
		        "com.belnenex.businessclient.intent.CACHE_480X320");
		cacheIntent.setPackage(getPackageName());
	    cacheIntent.putExtra("dir", f.getParent());
	    startService(cacheIntent);

		// Images go through the cached copy if one exists; other types are opened directly.
		if (!type.contains("image")) {
			sendFileOpen(f);
		}
		else {
			sendFileWithCache(f);
		}
		
		contextApp.setSelectedFile(f);
		
		Intent intent = new Intent(this, RemoteMainActivity.class);
		startActivity(intent);
	}

	/**
	 * Runs one scan per second while scanning is on and no connection is busy, until finish sets
	 * stopped.
	 */
	void startPolling() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if(stopped){
						return;
					}
					if (FindDeviceActivity.this.scanEnabled && !FindDeviceActivity.this.isConnectBusy) {
						// During each scan action, foundHosts is added with
						// discovered AP and devices.
						synchronized (lock) {
							FindDeviceActivity.this.scanDevices();
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Runs one scan pass: probe, collect replies until 500 ms pass without one, rebuild the
	 * access-point entries, age out silent receivers, then post DEVICE_STATUS_CHANGED.
	 */
	public void scanDevices() {
		DatagramSocket socket = null;
		int port = 48689;
		// Binds the first free port from 48689 upward; if discoverDevices holds 48689, this binds
		// 48690.
		while (true) {
			try {
				socket = new DatagramSocket(port);
				socket.setReuseAddress(true);
				break;
			} catch (SocketException e) {
				port += 1;
			}
		}
		boolean inited = false;
		try {
			InetAddress destAddr = InetAddress.getByName(DISCOVERY_ADDRESS);
			sendDiscoveryPacket(socket, destAddr);
			
			socket.setBroadcast(true);
			socket.setSoTimeout(500);
			inited = true;
		} catch (Exception e) {
			Log.i("Casey", "finddevices send data failed");
		}

		if (inited) {
			try {
				while (!stopped) {
					byte[] inBuf = new byte[1024];
					DatagramPacket pack = new DatagramPacket(inBuf, inBuf.length);
					// A 500 ms silence throws SocketTimeoutException, which leaves this loop
					// through the outer catch and ends collection.
					socket.receive(pack);
					String from = new String(pack.getData(), 0, pack.getLength());
					if (from.startsWith("ECloudBox")) {
						String tvIpAddress = pack.getAddress().getHostAddress();
						String[] str = from.split(":");
						if (str.length < 4) {
							continue;
						}
						String tcDeviceName = str[1];
						String port1 = str[2];
						String sPort = str[3];
						String macAddress = "sn=0x0000";
						if (str.length > 5) {
							macAddress = str[5];
						}
						DeviceInfo device = new DeviceInfo(tcDeviceName, tvIpAddress, port1, sPort, macAddress);

						// A new IP is added once; then every entry with that IP has its score
						// reset and its name and serial refreshed.
						if (!this.foundHosts.contains(tvIpAddress)) {
							this.devices.add(device);
							this.foundHosts.add(tvIpAddress);
						}

						for (DeviceInfo mDevice : this.devices) {
							if (device.deviceIp.equalsIgnoreCase(mDevice.deviceIp)) {
								mDevice.resetScore();
								if (!mDevice.deviceName.equals(device.deviceName)) {
									mDevice.deviceName = device.deviceName;
								}
								if (!mDevice.serialNumber.equals(device.serialNumber)) {
									mDevice.serialNumber = device.serialNumber;
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
		try {
			socket.disconnect();
			socket.close();
		} catch (Exception e) {
		}

		// Walks backwards so the removals do not shift the indexes still to be visited.
		int size = devices.size() - 1;
		for (int i = size; i >= 0; i--) {
			// Remove all APs
			if (devices.get(i).isApDevice) {
				devices.remove(i);
			}
		}

		// Add AP back
		this.wifiManager.startScan();
		List<ScanResult> aps = this.wifiManager.getScanResults();
		WifiInfo currWifiInfo = wifiManager.getConnectionInfo();

		if (aps != null) {
			for (ScanResult wSr : aps) {
				// The access point the phone is already connected to is never listed.
				if (currWifiInfo != null && currWifiInfo.getBSSID() != null
						&& currWifiInfo.getBSSID().equals(wSr.BSSID)) {
					continue;
				}
				
				// ssidFilter holds colon-separated SSID fragments; an access point is listed once
				// for each fragment its SSID contains.
				String filters[] = ssidFilter.split(":");
				for (String filter : filters) {
					if (wSr.SSID.contains(filter)) {
						devices.add(new DeviceInfo(wSr));
					}
				}
			}
		}

		// Each pass lowers every score by one, and entries at 5 or below are dropped. A receiver
		// that replied sits at 9 after the pass, then falls to 8, 7 and 6, and is removed on the
		// fourth pass in a row with no reply. Access points are rebuilt at 10 each pass, so they
		// end at 9 and stay.
		for (DeviceInfo mDevice : devices) {
			mDevice.decayScore();

			if (mDevice.getScore() <= 5) {
				foundHosts.remove(mDevice.deviceIp);
				devices.remove(mDevice);
			}
		}
		this.handler.sendEmptyMessage(DEVICE_STATUS_CHANGED);
	}

	private class DeviceAdapter extends BaseAdapter {
		private List<DeviceInfo> list;
		private LayoutInflater layoutInflater;

		DeviceAdapter(List<DeviceInfo> d) {
			this.list = d;
			this.layoutInflater = LayoutInflater.from(FindDeviceActivity.this);
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated only when no old view is passed in, and its
			// two TextViews are cached in the tag.
			ViewHolder holder;
			if (convertView == null) {
				convertView = this.layoutInflater.inflate(R.layout.item_devicelist, parent, false);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_devicelist_name);
				holder.ipText = (TextView) convertView.findViewById(R.id.tv_devicelist_ip_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DeviceInfo device = this.list.get(position);
			// Access-point rows show SSID and BSSID; receiver rows show name and IP.
			if (device.isApDevice) {
				holder.nameText.setText(device.scanResult.SSID);
				holder.ipText.setText(device.scanResult.BSSID);
			} else {
				holder.nameText.setText(device.deviceName);
				holder.ipText.setText(device.deviceIp);
			}

			return convertView;
		}

		class ViewHolder {
			TextView nameText, ipText;
		}
	}
	

	public ProgressDialog createProgressDialog() {
		ProgressDialog progressDialog = new ProgressDialog(FindDeviceActivity.this);
		// An overlay window type lets the dialog show outside this activity; from Android O apps
		// must use TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ALERT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		progressDialog.setMessage(getString(R.string.connecting));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		
		return progressDialog;
	}
	
	/**
	 * One list entry, either a receiver found by UDP or a Wi-Fi access point. score starts at 10,
	 * is reset by each reply and decayed once per scan.
	 */
	private class DeviceInfo {
		String deviceName, deviceIp, serialNumber;
		int devicePort, speakerPort;
		ScanResult scanResult;
		boolean isApDevice;
		int score = 10;

		DeviceInfo(String tcDeviceName, String tvIpAddress, String port, String speakerPort, String macAddress) {
			this.deviceName = tcDeviceName;
			this.deviceIp = tvIpAddress;
			this.isApDevice = false;
			this.score = 10;
			this.serialNumber = macAddress;
			
			try {
				// A non-numeric port leaves the field at 0.
				this.devicePort = Integer.valueOf(port);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			try {
				this.speakerPort = Integer.valueOf(speakerPort);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * An access-point entry has no IP or name; connectDevice and the adapter read scanResult
		 * instead.
		 */
		DeviceInfo(ScanResult sr) {
			this.scanResult = sr;
			this.isApDevice = true;
			this.score = 10;
		}

		public void resetScore() {
			this.score = 10;
		}

		public void decayScore() {
			// Lowers the score by one; it is reset to 0 only when the old value was already
			// negative.
			if (this.score-- < 0) {
				this.score = 0;
			}
		}

		public int getScore() {
			return this.score;
		}

		@Override
		public String toString() {
			return "DeviceInfo [tcDeviceName=" + this.deviceName + ", tvIpAddress=" + this.deviceIp + ", port=" + this.devicePort + ", speakerPort=" + this.speakerPort + ", mSF=" + this.serialNumber + ", isAp=" + this.isApDevice + ", sr="
					+ this.scanResult + ", score=" + this.score + "]";
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stores the bound web server's interface so connectInBackground can read its port.
			remoteService = HttpServerInterface.Stub.asInterface(service);
		}
	};
	
	public void refreshNetworkInfo() {
		// Network callbacks can arrive before setContentView has run, when these views are still
		// null.
		if (deviceListIpText == null) {
			return;
		}
		
		// Wi-Fi shows its IP and SSID, a phone hotspot shows only its SSID, and anything else
		// shows the not-connected text.
		if (NetworkUtils.isNetworkConnected(this)) {
			boolean isWifi = NetworkUtils.isWifiConnected(this);
			boolean isAp = NetworkUtils.isApEnabled(this);
			if (isWifi) {
				deviceListIpText.setText(NetworkUtils.getWifiIp(this));
				pinIpText.setText(NetworkUtils.getWifiIp(this));
				deviceListSsidText.setText(NetworkUtils.getWifiSsid(this));
				pinSsidText.setText(NetworkUtils.getWifiSsid(this));
				return;
			}
			else if (isAp) {
				deviceListIpText.setText("");
				pinIpText.setText("");
				deviceListSsidText.setText(NetworkUtils.getApSsid(this));
				pinSsidText.setText(NetworkUtils.getApSsid(this));
				return;
			}
		}
		deviceListIpText.setText(R.string.pin_state_network_not_connected);
		pinIpText.setText(R.string.pin_state_network_not_connected);
		deviceListSsidText.setText("");
		pinSsidText.setText("");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pincode_clear:
			pinCodeInput.setText(null);
			break;
		case R.id.tv_pincode_ok:
			// Input is trimmed and upper-cased, so " ab12cd " is checked as "AB12CD". A valid PIN
			// is kept in pinCode, and connecting needs IpAddressDecoder to return an address for
			// it.
			String input = pinCodeInput.getText().toString().trim().toUpperCase();
			if (!FindDeviceActivity.isPinValid(input)) {
				Toast.makeText(getApplicationContext(), R.string.pin_connect_input_invalid, Toast.LENGTH_SHORT).show();
				return;
			}
			pinCode = input;
			String ip = IpAddressDecoder.decodeIp(getApplicationContext(), input);
			if (FindDeviceActivity.isNotEmpty(ip)) {
				connectWithIp(ip);
				return;
			}
			Toast.makeText(getApplicationContext(), R.string.pin_connect_input_unsupport, Toast.LENGTH_SHORT).show();
			break;
		case R.id.tv_pincode_devicelist:
			switchView(false);
			break;
		case R.id.ib_devicelist_back:
			switchView(true);
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RemoteMainActivity.logDebug("FindDeviceActivity, onCreate, " + this);
		instance = this;

	        // Allows every operation on the main thread, including the blocking socket connect in
	        // connectDevice's reconnect path.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	                .permitAll().build();
	        StrictMode.setThreadPolicy( policy );

		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			networkCallback = new ConnectivityManager.NetworkCallback() {
				/**
				 * Called when the framework connects and has declared a new network ready for use. This
				 * callback may be called more than once if the {@link Network} that is satisfying the
				 * request changes.
				 * *
				 * @param network The {@link Network} of the satisfying network.
				 */
				@Override
				public void onAvailable(final Network network) {
					Log.d("Jordan", "onAvailable");

					// Network callbacks arrive off the UI thread, so the refresh is posted to the
					// handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							refreshNetworkInfo();
						}
					});
				}

				@Override
				public void onUnavailable() {
					Log.d("Jordan", "onUnavailable");

					handler.post(new Runnable() {
						@Override
						public void run() {
							refreshNetworkInfo();
						}
					});
				}
			};

			connectivityManager.registerDefaultNetworkCallback(networkCallback);
		}
		PermissionHelper.requestLocationAndStorage(this);
		
		WebServerController.startWebServer(this, serviceConnection);
		
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		isCreated = false;
		setContentView(R.layout.activity_device_connect);
		
		deviceNameText = (TextView) findViewById(R.id.tv_devicelist_name);
		pinNameText = (TextView) findViewById(R.id.tv_pincode_name);
		deviceListIpText = (TextView) findViewById(R.id.tv_devicelist_ip_address);
		pinIpText = (TextView) findViewById(R.id.tv_pincode_ip_address);
		deviceListSsidText = (TextView) findViewById(R.id.tv_devicelist_ssid);
		pinSsidText = (TextView) findViewById(R.id.tv_pincode_ssid);
		pinCodeInput = (EditText) findViewById(R.id.et_pincode_enter);
		pinCodeGroup = (ViewGroup) findViewById(R.id.vg_pincode);
		deviceListGroup = (ViewGroup) findViewById(R.id.vg_devicelist);
		findViewById(R.id.tv_pincode_clear).setOnClickListener(this);
		findViewById(R.id.tv_pincode_ok).setOnClickListener(this);
		findViewById(R.id.tv_pincode_devicelist).setOnClickListener(this);
		findViewById(R.id.ib_devicelist_back).setOnClickListener(this);
		pinCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClick(findViewById(R.id.tv_pincode_ok));
					return true;
				} else {
					return false;
				}
			}
		});
		deviceNameText.setText(TextUtils.isEmpty(Build.MODEL) ? "Android" : Build.MODEL);
		pinNameText.setText(TextUtils.isEmpty(Build.MODEL) ? "Android" : Build.MODEL);
		refreshNetworkInfo();
		setTitle(R.string.find_device);

		InputStream raw = null;
		UpdateConfig updateConfig;
		try {
			// The raw update resource supplies updateKey and the SSID fragments in ssidFilter; if
			// reading fails both stay null.
			raw = getResources().openRawResource(R.raw.update);
			updateConfig = UpdateConfig.getInstance(raw);
			this.updateKey = updateConfig.getUpdateUrl();
			ssidFilter = updateConfig.getDevicePrefix();
			raw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} 

		contextApp = (ContextApp) getApplication();
		connectionHelper = new PinCodeDialog(this);

		this.isReconnect = this.getIntent().getBooleanExtra("isReconnect", false);
		// The extra key "isResancontrol" is matched exactly as written.
		isRescanControl = this.getIntent().getBooleanExtra("isResancontrol", false);

		this.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		this.setupAdapter();
		// Polling starts only after the adapter and Wi-Fi manager exist, but it does nothing until
		// onResume enables scanning.
		this.startPolling();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.find_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void finish() {
		// Set before exiting so the polling and discovery loops see it and stop. System.exit then
		// ends the whole process, unless a screen waits for this one's result or other screens
		// are below this one in its task.
		stopped = true;
		super.finish();
		if (getCallingActivity() == null && isTaskRoot()) {
			System.exit(0);
		}
	}

	protected void onDestroy() {
		BelneNexLogger.debug("ondestory>>>>>>>>>>");
		RemoteMainActivity.logDebug("FindDeviceActivity, onDestroy, " + this);
		
		if (isViewAction || isSendAction) {
			// The web server is stopped here only for share launches, although onCreate starts it
			// for every launch.
			WebServerController.stopWebServer(false, this, serviceConnection);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (networkCallback != null) {
				connectivityManager.unregisterNetworkCallback(networkCallback);
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns RESULT_CANCELED and goes through finish, so the polling thread stops as
			// well.
			this.setResult(RESULT_CANCELED);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A list pick never reuses a PIN typed earlier.
		pinCode = null;
		onDeviceSelected(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.upload) {
			Intent it = new Intent(FindDeviceActivity.this, UploadActivity.class);
			// The upload screen receives the local port as a string extra.
			it.putExtra("port", String.valueOf(contextApp.getPort()));
			startActivity(it);
		}

		return super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		super.onPause();
		RemoteMainActivity.logDebug("FindDeviceActivity, onPause, " + this);

		// Leaving the screen empties the working set and the displayed list, and pauses scanning
		// until onResume.
		foundHosts.clear();
		devices.clear();
		this.handler.sendEmptyMessage(DEVICE_STATUS_CHANGED);
		scanEnabled = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		refreshNetworkInfo();
	}


	protected void onRestart() {
		super.onRestart();
	}

	
	
	protected void onResume() {
		super.onResume();
		RemoteMainActivity.logDebug("FindDeviceActivity, onResume, " + this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, resuming asks any mirroring to stop.
			sendBroadcast(new Intent("com.belnenex.mirror.stopmirror"));
		}
		
		scanEnabled = true;
		this.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		readIntentAction();
		if (!isViewAction && !isSendAction) {
			WifiInfo currWifiInfo = this.wifiManager.getConnectionInfo();
			Toast.makeText(
					this,
					(currWifiInfo != null && currWifiInfo.getBSSID() != null) ? getResources()
							.getString(R.string.wificonnected) + currWifiInfo.getSSID()
							: getResources().getString(R.string.status),
					Toast.LENGTH_SHORT).show();
		}
		if (!isWifiEnabled()) {
			this.showNoWifiDialog();
		} else {
			// With Wi-Fi on, the REBIND message comes 300 ms later; with it off, only the dialog
			// appears.
			handler.sendEmptyMessageDelayed(REBIND, 300);
		}
		
		refreshNetworkInfo();
	}

	protected void onStart() {
		super.onStart();
		RemoteMainActivity.logDebug("FindDeviceActivity, onStart, " + this);
	}

	protected void onStop() {
		super.onStop();
		RemoteMainActivity.logDebug("FindDeviceActivity, onStop, " + this);
	}
}
