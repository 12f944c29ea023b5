package com.zalletia.emylive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class AudioSender extends Thread {
	//Audio
	private AudioRecord recorder;

	/**
	 * 16-bit mono at 11025 Hz is 22050 bytes per second, so each 320-byte packet holds 160
	 * samples, about 14.5 ms.
	 */
	private final int sampleRate = 11025;
	private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private DatagramSocket socket;
	private volatile boolean stopped;

	private final String host;
	private final int port;

	public AudioSender(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void stopStreaming() {
		// The flag is set before the recorder and socket are closed, so the loop stops on its next
		// pass. Errors from that pass are caught inside the loop.
		stopped = true;
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		if (socket != null) {
			try {
				socket.disconnect();
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		try {
			socket = new DatagramSocket();
			socket.setSendBufferSize(2048);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		//Audio
		try {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// 256 buffers are reused round-robin, and each packet is always sent as the full 320
			// bytes.
			byte[][] pkt = new byte[256][320];
			InetAddress address = InetAddress.getByName(host);

			int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
					channelConfig, audioFormat);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleRate, channelConfig, audioFormat, bufferSize);

			recorder.startRecording();
			int i = 0;
			while (!stopped) {
				try {
					byte[] tpkt = pkt[i++ % pkt.length];
					recorder.read(tpkt, 0, tpkt.length);

					DatagramPacket packet = new DatagramPacket(tpkt,
							tpkt.length, address, port);
					socket.send(packet);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A stop that came before the recorder or socket existed left them to this thread.
			recorder.release();
			if (socket != null) {
				socket.close();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
