/*
 * Receiver stand-in: plays the TV/display box that the app casts to, on loopback, so the app's
 * own code can run end to end on this machine. It speaks the protocol as the app writes and
 * parses it, answers from what it receives, and prints every message it gets, one line each.
 *
 * Run: java stubs/receiver/Receiver.java [--name N] [--ip 127.0.0.2] [--port 2012]
 *      [--speaker 25123] [--sn 0x0] [--password P]
 * Commands on standard input: drop (closes the open connections), stop, keyboard show|hide,
 * confirm allowed|Denyed|none (its answer to cast requests on TCP 53000), say <command> (for the
 * message channel).
 *
 * Its screen: each getScreenCap request on UDP 48689 gets a JPEG of its own screen (its name and a
 * clock) in 1450-byte datagrams with the app's 44-byte frame header. JPEG frames the phone sends it
 * the same way (camera, screen mirror) are put together again and decoded, and their size printed.
 * The message channel of the other version (TCP 52040) answers /Connected, /GetServerProperty
 * and the /HeartBeat each second; a command typed on its input (or queued by a test) goes to the
 * phone in the next heartbeat's answer: startmirror, stopmirror, disconnect, server_broadcast=true.
 * It plays the audio and video files it is told to open on a clock of its own (trackMillis long),
 * answers the media queries from it, and lists its apps (GETAPPINFOSEVNET) in the app's binary form.
 */
package receiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class Receiver {
	public static final int DISCOVERY_PORT = 48689;
	public static final int PIN_PORT = 8121;
	public static final int PHONE_KEYBOARD_PORT = 12305;
	public static final int CONFIRM_PORT = 53000;
	public static final int MESSAGE_PORT = 52040;
	public static final int SCREEN_WIDTH = 640;
	public static final int SCREEN_HEIGHT = 360;
	private static final int FRAME_PACKET = 1450;
	private static final int FRAME_HEADER = 44;
	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	final String name;
	final String ip;
	final int port;
	final int speakerPort;
	volatile String sn;
	final String password;
	/** Every message received, one line each, in arrival order. */
	public final List<String> log = new CopyOnWriteArrayList<>();
	private final List<ServerSocket> servers = new ArrayList<>();
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private final Map<String, Integer> phoneHttpPorts = new ConcurrentHashMap<>();
	private DatagramSocket probeSocket;
	private DatagramSocket udpSocket;
	private DatagramSocket speakerSocket;
	/** Audio datagrams received on the speaker port. */
	public volatile int audioPackets;
	private volatile boolean answering = true;
	volatile InetAddress phone;
	/** The answer to a cast confirm request: "allowed", "Denyed", or null for none (the user is slow). */
	public volatile String confirmAnswer = "allowed";
	private final Map<String, FrameAssembly> frames = new ConcurrentHashMap<>();
	private int screenSequence;
	/** Its apps: event (what STARTAPPEVNET names), label. */
	public static final String[][] APPS = {{"app.browser", "Browser"}, {"app.player", "Player"}, {"app.settings", "Settings"}};
	/** How long a track it plays lasts. */
	public volatile int trackMillis = 30000;
	/** Whether it answers screen requests; off, its screen stream stops. */
	public volatile boolean streaming = true;
	/** Whether it answers GETAPPINFOSEVNET. */
	public volatile boolean answerApps = true;
	private String track;
	private long trackStart;
	private int pausedAt = -1;
	private int volume = 7;
	public static final int MAX_VOLUME = 15;
	private final StringBuilder images = new StringBuilder();
	/** Commands for the phone, sent as heartbeat answers. */
	public final java.util.concurrent.BlockingQueue<String> commands = new java.util.concurrent.LinkedBlockingQueue<>();
	/** Whether it answers the heartbeats; a hung box does not. */
	public volatile boolean answerHeartbeats = true;
	/** Its answer to /GetServerProperty: whether it shows the phone's remote screen. */
	public volatile boolean serverBroadcast;

	public Receiver(String name, String ip, int port, int speakerPort, String sn, String password) {
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.speakerPort = speakerPort;
		this.sn = sn;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		String name = "Receiver", ip = "127.0.0.2", sn = "0x0", password = null;
		int port = 2012, speaker = 25123;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--name": name = args[i + 1]; break;
				case "--ip": ip = args[i + 1]; break;
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--speaker": speaker = Integer.parseInt(args[i + 1]); break;
				case "--sn": sn = args[i + 1]; break;
				case "--password": password = args[i + 1]; break;
				default: throw new IllegalArgumentException(args[i]);
			}
		}
		Receiver receiver = new Receiver(name, ip, port, speaker, sn, password);
		receiver.start();
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			switch (line.trim()) {
				case "drop": receiver.dropConnections(); break;
				case "stop": receiver.stop(); return;
				case "keyboard show": receiver.sendKeyboard(1536); break;
				case "keyboard hide": receiver.sendKeyboard(0); break;
				case "confirm allowed": receiver.confirmAnswer = "allowed"; break;
				case "confirm Denyed": receiver.confirmAnswer = "Denyed"; break;
				case "confirm none": receiver.confirmAnswer = null; break;
				default:
					if (line.startsWith("say ")) {
						receiver.commands.add(line.substring(4));
					} else {
						System.out.println("commands: drop, stop, keyboard show|hide, confirm allowed|Denyed|none, say <command>");
					}
			}
		}
	}

	public void start() throws IOException {
		probeSocket = new DatagramSocket(null);
		probeSocket.setReuseAddress(true);
		probeSocket.bind(new InetSocketAddress(DISCOVERY_PORT));
		udpSocket = new DatagramSocket(null);
		udpSocket.setReuseAddress(true);
		udpSocket.bind(new InetSocketAddress(ip, DISCOVERY_PORT));
		thread("probe", () -> receiveDatagrams(probeSocket));
		thread("udp", () -> receiveDatagrams(udpSocket));
		speakerSocket = new DatagramSocket(new InetSocketAddress(ip, speakerPort));
		thread("speaker", this::receiveAudio);
		listen(port, password);
		listen(PIN_PORT, pin(ip));
		listenForConfirm();
		listenForMessages();
		print("ready at " + ip + ":" + port + ", PIN " + pin(ip));
	}

	/** The PIN of an address: base 36 of its last three bytes, six characters. */
	public static String pin(String address) {
		String[] parts = address.split("\\.");
		long value = (Long.parseLong(parts[1]) << 16) | (Long.parseLong(parts[2]) << 8) | Long.parseLong(parts[3]);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			code.insert(0, DIGITS.charAt((int) (value % 36)));
			value /= 36;
		}
		return code.toString();
	}

	/**
	 * Answers a probe it could not hear: a phone whose discovery socket holds UDP 48689 on this same
	 * machine keeps the probe from reaching any other socket there.
	 */
	public void answerProbe(InetAddress phoneAddress, int phonePort) throws IOException {
		byte[] reply = ("ECloudBox:" + name + ":" + port + ":" + speakerPort + ":0:sn=" + sn).getBytes(StandardCharsets.US_ASCII);
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, 0))) {
			socket.send(new DatagramPacket(reply, reply.length, phoneAddress, phonePort));
		}
		print("answered a probe to " + phoneAddress.getHostAddress() + ":" + phonePort);
	}

	/** Stops answering discovery probes, as a box that was switched off; its UDP port closes. */
	public void stopAnswering() {
		answering = false;
		probeSocket.close();
		udpSocket.close();
	}

	/** Closes the open connections; the servers keep accepting new ones. */
	public void dropConnections() {
		for (Socket client : clients) {
			close(client);
		}
		clients.clear();
	}

	public void stop() {
		answering = false;
		for (ServerSocket server : servers) {
			close(server);
		}
		dropConnections();
		probeSocket.close();
		udpSocket.close();
		speakerSocket.close();
	}

	/** Raw 16-bit PCM on the speaker port: counts the datagrams, printing the first and every 100th. */
	private void receiveAudio() {
		byte[] buf = new byte[4096];
		while (!speakerSocket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				speakerSocket.receive(packet);
			} catch (IOException e) {
				return;
			}
			if (++audioPackets % 100 == 1) {
				print("audio packet " + audioPackets + ", " + packet.getLength() + " bytes");
			}
		}
	}

	/** Sends the phone the 20-byte keyboard packet: floats x, y, z, then type and extra. */
	public void sendKeyboard(int type) throws IOException {
		java.nio.ByteBuffer packet = java.nio.ByteBuffer.allocate(20);
		packet.putFloat(0).putFloat(0).putFloat(0).putInt(type).putInt(0);
		udpSocket.send(new DatagramPacket(packet.array(), 20, phone, PHONE_KEYBOARD_PORT));
		print("sent keyboard " + type);
	}

	/** Waits until a logged line matches, and returns it; null after the timeout. */
	public String await(Predicate<String> match, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (String line : log) {
				if (match.test(line)) {
					return line;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	public String await(String prefix, long timeoutMs) throws InterruptedException {
		return await(line -> line.startsWith(prefix), timeoutMs);
	}

	private void listen(int listenPort, String acceptedPassword) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ip, listenPort));
		servers.add(server);
		thread("accept " + listenPort, () -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					clients.add(client);
					phone = client.getInetAddress();
					thread("client", () -> serve(client, acceptedPassword));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** Reads messages ended by a blank line and answers each. */
	private void serve(Socket client, String acceptedPassword) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				pending.write(buf, 0, n);
				String text = pending.toString(StandardCharsets.ISO_8859_1);
				int end;
				while ((end = text.indexOf("\r\n\r\n")) >= 0) {
					String message = text.substring(0, end);
					text = text.substring(end + 4);
					try {
						answer(socket, out, message.split("\r\n", -1), acceptedPassword);
					} catch (RuntimeException e) {
						print("bad message " + e);
					}
				}
				pending.reset();
				pending.write(text.getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			clients.remove(client);
		}
	}

	private void answer(Socket socket, OutputStream out, String[] fields, String acceptedPassword) throws IOException {
		String header = fields[0];
		String body = fields.length > 1 ? fields[1] : "";
		print(String.join(" | ", fields));
		String host = socket.getInetAddress().getHostAddress();
		switch (header) {
			case "GETPASSWORDCONFIG":
				reply(out, acceptedPassword != null ? "configed password" : "configed none");
				break;
			case "CHECKPASSWORD":
				reply(out, acceptedPassword == null || acceptedPassword.equalsIgnoreCase(body) ? "check success" : "check falied");
				break;
			case "getFeatures":
				reply(out, "server_features:sn=" + sn);
				break;
			case "auth":
				phoneHttpPorts.put(host, Integer.parseInt(body.split(" ")[1]));
				break;
			case "GETFBINFO":
				reply(out, "1920\r\n1080\r\n");
				break;
			case "Openfile":
				String[] open = body.split(" ", -1);
				fetch(host, decodePath(open[1]));
				if (open[2].startsWith("audio/") || open[2].startsWith("video/")) {
					play(decodePath(open[1]));
				}
				break;
			case "Savefile":
				fetch(host, decodePath(body.split(" ")[1]));
				break;
			case "CheckMounted":
				phoneHttpPorts.put(host, Integer.parseInt(body.split(" ")[1]));
				break;
			case "OpenImages":
				openImages(fields);
				break;
			case "GETAPPINFOSEVNET":
				if (answerApps) {
					out.write(appList());
					out.flush();
				}
				break;
			case "serverinfo":
				reply(out, "version:23");
				break;
			case "MediaControl":
				String media = mediaControl(body.trim());
				if (media != null) {
					reply(out, media);
				}
				break;
			default:
				break;
		}
	}

	/** OpenImages comes in chunks: index, count, then a slice of "dir, storage, start, names". */
	private void openImages(String[] fields) {
		StringBuilder slice = new StringBuilder(fields[3]);
		for (int i = 4; i < fields.length; i++) {
			slice.append("\r\n").append(fields[i]);
		}
		synchronized (images) {
			if ("0".equals(fields[1])) {
				images.setLength(0);
			}
			images.append(slice);
			if (Integer.parseInt(fields[1]) == Integer.parseInt(fields[2]) - 1) {
				String[] lines = images.toString().split("\r\n");
				print("images in " + decodePath(lines[0]) + " from " + lines[2] + ": " + decodePath(lines[3]));
			}
		}
	}

	/** Its app list: total length, count, then event, label and icon of each, length first. */
	private static byte[] appList() throws IOException {
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(items);
		for (String[] app : APPS) {
			java.awt.image.BufferedImage icon = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = icon.createGraphics();
			g.setColor(new java.awt.Color(app[1].hashCode() & 0xFFFFFF));
			g.fillRect(0, 0, 48, 48);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(icon, "png", png);
			for (byte[] field : new byte[][] {app[0].getBytes(StandardCharsets.UTF_8),
					app[1].getBytes(StandardCharsets.UTF_8), png.toByteArray()}) {
				out.writeInt(field.length);
				out.write(field);
			}
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		java.io.DataOutputStream header = new java.io.DataOutputStream(reply);
		header.writeInt(8 + items.size());
		header.writeInt(APPS.length);
		items.writeTo(reply);
		return reply.toByteArray();
	}

	private synchronized void play(String path) {
		track = path;
		trackStart = System.currentTimeMillis();
		pausedAt = -1;
		print("playing " + path);
	}

	/** The position on its clock; -2 once the track has ended. */
	private synchronized int position() {
		if (track == null) {
			return 0;
		}
		if (pausedAt >= 0) {
			return pausedAt;
		}
		long elapsed = System.currentTimeMillis() - trackStart;
		return elapsed >= trackMillis ? -2 : (int) elapsed;
	}

	/** Runs a media command; answers the queries, null for the others. */
	private synchronized String mediaControl(String command) {
		String[] parts = command.split(" ");
		switch (parts[0]) {
			case "pause":
				pausedAt = position();
				return null;
			case "play":
				if (pausedAt >= 0) {
					trackStart = System.currentTimeMillis() - pausedAt;
					pausedAt = -1;
				}
				return null;
			case "seekTo":
				int to = Math.max(0, Math.min(trackMillis - 1, Integer.parseInt(parts[1])));
				if (pausedAt >= 0) {
					pausedAt = to;
				} else {
					trackStart = System.currentTimeMillis() - to;
				}
				return null;
			case "setVolume":
				volume = Math.max(0, Math.min(MAX_VOLUME, Integer.parseInt(parts[1])));
				return null;
			case "finish":
				track = null;
				return null;
			case "getCurrentPos":
				return String.valueOf(position());
			case "getDuration":
				return String.valueOf(trackMillis);
			case "getVolume":
			case "getCurrentVolume":
				return volume + "/" + MAX_VOLUME;
			default:
				return "CurrentPosition:" + position() + "\r\nCurrentVolume:" + volume + "/" + MAX_VOLUME
						+ "\r\nMediaDuration:" + trackMillis + "\r\n";
		}
	}

	/** Fetches a file the phone told it to open, from the phone's HTTP server, and prints its size. */
	private void fetch(String host, String path) {
		thread("fetch", () -> {
			try {
				URL url = new URI("http", null, host, phoneHttpPorts.getOrDefault(host, 0), path, null, null).toURL();
				try (InputStream in = url.openStream()) {
					print("fetched " + path + " " + in.readAllBytes().length + " bytes");
				}
			} catch (Exception e) {
				print("fetch failed " + path + " " + e);
			}
		});
	}

	public static String decodePath(String encoded) {
		return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
	}

	private void receiveDatagrams(DatagramSocket socket) {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			int op = readInt(buf, 0);
			String text = new String(buf, 20, Math.max(0, packet.getLength() - 20), StandardCharsets.ISO_8859_1).trim();
			if (op == 1 && packet.getLength() >= FRAME_HEADER) {
				receiveFrame(packet);
			} else if (text.startsWith("getScreenCap") && streaming) {
				sendScreen(packet.getAddress(), packet.getPort());
			} else if (text.startsWith("FindECloudBox") && answering) {
				print("probe from " + packet.getAddress().getHostAddress() + ":" + packet.getPort());
				byte[] reply = ("ECloudBox:" + name + ":" + port + ":" + speakerPort + ":0:sn=" + sn)
						.getBytes(StandardCharsets.US_ASCII);
				try {
					udpSocket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
				} catch (IOException e) {
					print("reply failed " + e);
				}
			}
		}
	}

	/** Cast confirm: "Connected", model and type ask; "disConnected" withdraws the request. */
	private void listenForConfirm() throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ip, CONFIRM_PORT));
		servers.add(server);
		thread("confirm", () -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					clients.add(client);
					thread("confirm client", () -> {
						try (Socket socket = client) {
							byte[] buf = new byte[1024];
							int n = socket.getInputStream().read(buf);
							String request = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
							print("confirm " + String.join(" | ", request.trim().split("\r\n")));
							String answer = confirmAnswer;
							if (request.startsWith("Connected") && answer != null) {
								reply(socket.getOutputStream(), answer);
							} else {
								socket.getInputStream().read(buf);
							}
						} catch (IOException e) {
							// closed
						} finally {
							clients.remove(client);
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** The message channel: each read is one message, "/Name", then its fields, a line each. */
	private void listenForMessages() throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ip, MESSAGE_PORT));
		servers.add(server);
		thread("messages", () -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					clients.add(client);
					thread("message client", () -> {
						try (Socket socket = client) {
							byte[] buf = new byte[1024];
							for (int n; (n = socket.getInputStream().read(buf)) > 0; ) {
								String[] fields = new String(buf, 0, n, StandardCharsets.UTF_8).trim().split("\r\n");
								print(String.join(" | ", fields));
								String answer;
								switch (fields[0]) {
									case "/HeartBeat":
										String command = commands.poll();
										answer = command != null ? command : answerHeartbeats ? "live" : null;
										break;
									case "/GetServerProperty":
										answer = "server_broadcast=" + serverBroadcast;
										break;
									case "/Connected":
									case "/StopMirror":
										answer = "ok";
										break;
									default:
										answer = null;
								}
								if (answer != null) {
									reply(socket.getOutputStream(), answer);
								}
							}
						} catch (IOException e) {
							// closed
						} finally {
							clients.remove(client);
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** Its own screen: a picture of its name and the time, as JPEG. */
	public byte[] screenJpeg() throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(SCREEN_WIDTH, SCREEN_HEIGHT,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(0x0D47A1), SCREEN_WIDTH, SCREEN_HEIGHT,
				new java.awt.Color(0x00897B)));
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(java.awt.Color.WHITE);
		g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 40));
		g.drawString(name, 40, 120);
		g.drawString(new java.util.Date().toString(), 40, 220);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/** Sends one screen frame in three chunks or more, each FRAME_PACKET bytes long. */
	private void sendScreen(InetAddress to, int toPort) {
		try {
			byte[] jpeg = screenJpeg();
			int slice = Math.min(FRAME_PACKET - FRAME_HEADER, (jpeg.length + 2) / 3);
			int last = (jpeg.length - 1) / slice;
			int sequence = ++screenSequence;
			for (int index = 0; index <= last; index++) {
				int length = Math.min(slice, jpeg.length - index * slice);
				java.nio.ByteBuffer packet = java.nio.ByteBuffer.allocate(FRAME_PACKET);
				packet.putInt(1).putInt(0).putLong(System.currentTimeMillis()).putInt(jpeg.length).putInt(index)
						.putInt(last).putLong(0).putInt(length).putInt(sequence).put(jpeg, index * slice, length);
				udpSocket.send(new DatagramPacket(packet.array(), FRAME_PACKET, to, toPort));
			}
			print("getScreenCap from " + to.getHostAddress() + ":" + toPort + ", sent " + jpeg.length + " bytes in "
					+ (last + 1) + " chunks");
		} catch (IOException e) {
			print("screen failed " + e);
		}
	}

	/** A frame in the making: chunks must come in order, from index 0 to the last. */
	private static final class FrameAssembly {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		int nextIndex;
	}

	private void receiveFrame(DatagramPacket packet) {
		byte[] buf = packet.getData();
		int total = readInt(buf, 16), index = readInt(buf, 20), last = readInt(buf, 24), length = readInt(buf, 36);
		String from = packet.getAddress().getHostAddress() + ":" + packet.getPort();
		FrameAssembly frame = frames.computeIfAbsent(from, key -> new FrameAssembly());
		if (index == 0) {
			frame.data.reset();
			frame.nextIndex = 0;
		}
		if (index != frame.nextIndex || length < 0 || length > packet.getLength() - FRAME_HEADER) {
			frame.nextIndex = -1;
			return;
		}
		frame.data.write(buf, FRAME_HEADER, length);
		frame.nextIndex++;
		if (index == last && frame.data.size() == total) {
			try {
				java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(
						new java.io.ByteArrayInputStream(frame.data.toByteArray()));
				print(image == null ? "frame from " + from + " not a picture"
						: "frame " + image.getWidth() + "x" + image.getHeight() + " from " + from + ", " + total + " bytes");
			} catch (IOException e) {
				print("frame from " + from + " not a picture");
			}
		}
	}

	static int readInt(byte[] buf, int pos) {
		return ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16) | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	void print(String line) {
		log.add(line);
		System.out.println("[" + name + "] " + line);
	}

	static void thread(String name, Runnable body) {
		Thread thread = new Thread(body, "receiver " + name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
