package com.belnenex.businessclient;

import com.zalletia.remotedebug.RemoteDebugApp;

import java.io.File;
import java.net.Socket;

/**
 * Holds the connection to the receiver and the values the screens share: one field per value.
 */
public class ContextApp extends RemoteDebugApp {
	private Socket socket;
	private String serverIp;
	private String serverName;
	private int serverPort;
	private int speakerPort;
	private String serverInfo;
	private int port;
	private File selectedFile;
	private File shareDirectory;
	private int rotation;

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public void setConnection(Socket socket, String ip, String name, int port) {
		setConnection(socket, ip, port);
		this.serverName = name;
	}

	public void setConnection(Socket socket, String ip, int port) {
		this.socket = socket;
		this.serverIp = ip;
		this.serverPort = port;
	}

	public String getServerIp() {
		return serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public String getServerName() {
		return serverName;
	}

	public void setSpeakerPort(int speakerPort) {
		this.speakerPort = speakerPort;
	}

	public int getAudioPort() {
		return speakerPort;
	}

	/**
	 * The receiver's feature string, "sn=0x&lt;hex&gt; ...", from discovery or the getFeatures reply.
	 */
	public void setServerFeatures(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	/**
	 * The port of this phone's HTTP file server.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public File getSelectedFile() {
		return selectedFile;
	}

	public void setSelectedFile(File selectedFile) {
		this.selectedFile = selectedFile;
	}

	public void setShareDirectory(File shareDirectory) {
		this.shareDirectory = shareDirectory;
	}

	/**
	 * The display rotation in degrees that initDevice recorded last.
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * Records the display's current rotation, so the remote screen opens the same way next time.
	 */
	public void initDevice() {
		android.view.WindowManager windowManager = (android.view.WindowManager) getSystemService(WINDOW_SERVICE);
		rotation = windowManager.getDefaultDisplay().getRotation() * 90;
	}
}
