/*
 * Remote-controls media playback on a receiver through the socket held by the application object.
 * onCreate pauses the remote screen's listener, takes a Wi-Fi lock and builds the views, plus a
 * playlist when the selected file is audio. initViews then starts a poll thread that checks the
 * server version once and then, about every 950 ms, asks for duration, position and volume. The
 * thread stores the answers in shared fields and posts handler messages 0, 1 and 2, which update
 * the UI on the main thread. Negative position codes drive track changes and closing. UI commands
 * and the poll thread's request/reply reads share one socket stream.
 */
package com.belnenex.businessclient;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.businessclient.tvremote.TvRemoteClient;
import com.viewsonic.vcastsender.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 遥控播放器
 */
public class RemotePlayer extends Activity implements OnClickListener,
		OnItemClickListener {

	/**
	 * Acquired in onCreate and released at the start of finish, so Wi-Fi stays up while the player
	 * screen is open.
	 */
	private WifiManager.WifiLock wifiLock;
	/**
	 * 播放控制按钮
	 */
	private ImageButton pauseButton, playButton, rewButton, ffwdButton,
			prevButton, nextButton, loopButton, randomButton, loopOneButton;

	/**
	 * 当前播放时间
	 */
	private TextView currentTimeView;

	private TextView titleView;

	/**
	 * 当前音量进度
	 */
	private SeekBar volumeSeekBar;
	/**
	 * 将调到你拖动的进度条
	 */
	private SeekBar progressSeekBar;

	private Thread pollThread;

	/**
	 * 视频播放总时间
	 */
	private int duration;

	/**
	 * 单曲循环-0，顺序播放-1，随机播放-2。
	 */
	private int playMode = 1;
	private int lastDuration;

	/**
	 * Written by the poll thread and the reply parsers, and read by handler message 1 as the
	 * volume bar's maximum.
	 */
	private int volumeMax;

	/**
	 * Paired with volumeMax; handler message 1 applies it as the volume bar's progress.
	 */
	private int volumeProgress;

	/**
	 * Source of the shared socket; every command and query checks getSocket() for null and does
	 * nothing without one.
	 */
	private ContextApp app;

	/**
	 * 播放列表适配器
	 */
	private FileAdapter adapter;

	private ListView playlistView;

	/**
	 * 当前播放的列表位置
	 */
	private int currentIndex;

	/**
	 * 格式化时间
	 */
	private StringBuilder formatBuilder;
	/**
	 * Writes into formatBuilder; formatTime clears the builder before each call, so a returned
	 * string holds only that call's text.
	 */
	private Formatter formatter;

	/**
	 * Set by finish; the poll loop checks it once per pass, so the thread ends after its current
	 * pass.
	 */
	private volatile boolean stopped;

	/**
	 * Forces the poll thread to query volume on its next pass even when the volume bar is already
	 * set up. It is set after a volume change or track change and cleared only after a volume
	 * reply parses.
	 */
	protected volatile boolean refreshRequested;

	/**
	 * Marks that one -3 code arrived; a second -3 before message 3 clears it, 5000 ms later,
	 * finishes the activity.
	 */
	private boolean closing;

	/**
	 * 视频当前位置
	 */
	private volatile int currentPosition;

	/**
	 * False while the user drags the progress bar, so polled positions do not move the thumb under
	 * the finger.
	 */
	private boolean progressUpdatesEnabled = true;

	/**
	 * 是否关闭网络
	 */
	private boolean closeSocketOnFinish;

	/**
	 * Picks the reply format the poll thread parses; it is set once, after the version probe.
	 */
	private volatile boolean newProtocol = true;

	/**
	 * Example: 3725000 ms gives 3725 s, so hours 1, minutes 2, seconds 5, and the result is
	 * "1:02:05". 65000 ms has no hours and gives "01:05".
	 */
	private String formatTime(int ms) {
		int totalSeconds = ms / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		formatBuilder.setLength(0);
		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes,
				seconds).toString() : formatter
				.format("%02d:%02d", minutes, seconds).toString();
	}

	private void playFile(File file) {
		// Zeroing duration lets the new file's length be shown once the poll thread reads it;
		// message 1 reapplies the stored volume values.
		this.duration = 0;
		handler.sendEmptyMessage(1);

		if (app.getSocket() != null) {
			try {
				String path = file.getAbsolutePath();
				// Frame is an "Openfile" header line, then "Open", the encoded path and its MIME
				// type, ended by a blank line. No reply is read, and write errors are only
				// printed.
				String openFilePath = "Openfile\r\n" + "Open "
						+ FilePathEncoder.encode(path) + " " + MimeTypes.getMimeType(path)
						+ "\r\n\r\n";
				app.getSocket().getOutputStream().write(openFilePath.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendCommand(String command) {
		if (app.getSocket() != null) {
			try {
				// Wraps any control word such as "play", "pause" or "finish" as a MediaControl
				// frame, with a space before the line end; no reply is read.
				command = "MediaControl\r\n" + command + " \r\n\r\n";
				app.getSocket().getOutputStream().write(command.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将播放进度条滑到拖动的时间
	 * 
	 * @param newPosition 目标位置（毫秒）
	 */
	private void seekTo(int newPosition) {
		if (app.getSocket() != null) {
			try {
				// Position is in milliseconds and is sent without clamping. Rewinding at 3000 ms
				// sends "seekTo -2000".
				String command = "MediaControl\r\n" + "seekTo " + newPosition
						+ "\r\n\r\n";
				app.getSocket().getOutputStream().write(command.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 滑到你滑动音量到当前位置
	 * 
	 * @param value 音量值
	 */
	private void setVolume(int value) {
		if (app.getSocket() != null) {
			try {
				String command = "MediaControl\r\n" + "setVolume " + value
						+ "\r\n\r\n";
				app.getSocket().getOutputStream().write(command.getBytes());
				app.getSocket().getOutputStream().flush();
				// Asks the poll thread to read the volume back on its next pass, so the bar shows
				// what the receiver applied.
				refreshRequested = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 构建视频显示界面
	 */
	private void initViews() {
		pauseButton = (ImageButton) this.findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) this.findViewById(R.id.play);
		playButton.setOnClickListener(this);
		// The formatter must exist before the handler first calls formatTime; handler messages are
		// only posted further down.
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		rewButton = (ImageButton) this.findViewById(R.id.rew);
		rewButton.setOnClickListener(this);
		ffwdButton = (ImageButton) this.findViewById(R.id.ffwd);
		ffwdButton.setOnClickListener(this);

		prevButton = (ImageButton) this.findViewById(R.id.prev);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton) this.findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		playlistView = (ListView) this.findViewById(R.id.listmusic);
		loopOneButton = (ImageButton) this.findViewById(R.id.music_loop_one);
		loopOneButton.setOnClickListener(this);
		loopButton = (ImageButton) this.findViewById(R.id.music_loop);
		loopButton.setOnClickListener(this);
		randomButton = (ImageButton) this.findViewById(R.id.music_random);
		randomButton.setOnClickListener(this);
		playlistView.setOnItemClickListener(this);

		volumeSeekBar = (SeekBar) this.findViewById(R.id.volumn_progress);
		volumeSeekBar.setProgress(0);
		progressSeekBar = (SeekBar) this
				.findViewById(R.id.mediacontroller_progress);
		progressSeekBar.setProgress(0);
		// Applies the initial volume values, both 0, to the bar one second later on the main
		// thread.
		handler.sendEmptyMessageDelayed(1, 1000);

		volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				setVolume(seekBar.getProgress());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		progressSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Seeks on release only, using the bar value in milliseconds, then lets
						// polled positions move the bar again.
						seekTo(seekBar.getProgress());
						progressUpdatesEnabled = true;
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						progressUpdatesEnabled = false;
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		// All socket reads happen on this thread, so each query's blocking read stays off the UI
		// thread.
		pollThread = new Thread(new Runnable() {

			public void run() {

				// Kept as the timeout to restore when there is no socket; otherwise replaced by
				// the socket's own value.
				int timeout = 3000;
				if (app.getSocket() != null) {
					try {
						timeout = app.getSocket().getSoTimeout();
						// A short timeout lets drainSocket stop 500 ms after the last byte,
						// discarding stale data before the version probe reads its reply.
						app.getSocket().setSoTimeout(500);
						drainSocket();
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				int protocolVersion = getServerVersion();
				// Servers above version 22 answer each status request with a combined
				// CurrentPosition/CurrentVolume/MediaDuration reply. Older ones return a bare
				// number or an "a/b" string. getServerVersion yields 23 when there is no socket or
				// the exchange fails, so those cases use the newer parsing.
				newProtocol = protocolVersion > 22;
				if (app.getSocket() != null) {
					try {
						// Restores the caller's timeout so later status reads wait as long as
						// before.
						app.getSocket().setSoTimeout(timeout);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				while (!stopped) {
					try {
						Thread.sleep(950);
						try {
							// In the new protocol, the duration query's reply can also update
							// position and volume as side effects.
							if (newProtocol) {
								duration = getMediaDurationStatus();
								handler.sendEmptyMessage(2);
							} else {
								duration = getDuration();
								handler.sendEmptyMessage(2);
							}
						} catch (Exception e) {
						}
						// Skipped while the user drags the progress bar.
						if (progressUpdatesEnabled) {
							try {
								if (newProtocol) {
									currentPosition = getPlaybackStatus();
									handler.sendEmptyMessage(0);
								} else {
									currentPosition = getCurrentPosition();
									handler.sendEmptyMessage(0);
								}
							} catch (Exception e) {
							}
						}
						// Volume is queried only while the bar's max is below 10, such as the
						// initial 0, or when a refresh was requested; otherwise the pass ends
						// here.
						if (volumeSeekBar.getMax() >= 10
								&& !refreshRequested)
							continue;
						try {
							if (newProtocol) {
								String vol = getCurrentVolume();
								// Example: "7/15" gives progress 7 and max 15. A reply with no "/"
								// throws, is ignored, and refreshRequested stays set, so the next
								// pass retries.
								String[] arrs = vol.split("/");
								volumeProgress = Integer.valueOf(arrs[0]);
								volumeMax = Integer.valueOf(arrs[1]);
								handler.sendEmptyMessage(1);
								refreshRequested = false;
							} else {
								String vol = getVolume();
								String[] arrs = vol.split("/");
								volumeProgress = Integer.valueOf(arrs[0]);
								volumeMax = Integer.valueOf(arrs[1]);
								handler.sendEmptyMessage(1);
								refreshRequested = false;
							}
						} catch (Exception e) {
						}
					} catch (InterruptedException e) {
						// An interrupt is only printed; the loop runs until stopped is set.
						e.printStackTrace();
					}
				}
			}
		});
		pollThread.start();
		// Shows the duration, if one has been read, about a second after start.
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	/**
	 * Sends a serverinfo frame and reads one reply of up to 1024 bytes. Example: "version:20"
	 * returns 20, so the old protocol is used; a reply without "version:" keeps 23.
	 */
	private int getServerVersion() {
		int version = 23;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] recvBuf = new byte[1024];
				int read = app.getSocket().getInputStream().read(recvBuf);
				String result = new String(recvBuf, 0, read);
				Pattern p = Pattern.compile("version:(\\d+)");
				Matcher m = p.matcher(result);
				if (m.find())
					version = Integer.valueOf(m.group(1));
			} catch (Exception e) {
				version = 23;
			}
		}
		return version;
	}

	/**
	 * Old protocol: the reply, read in one call of up to 10 bytes, must be a bare decimal.
	 * Anything else is caught and 0 is returned.
	 */
	private int getCurrentPosition() {
		int pos = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetCurrentPos \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] recvBuf = new byte[10];
				int read = app.getSocket().getInputStream().read(recvBuf);
				pos = Integer.valueOf(new String(recvBuf, 0, read));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pos;
	}

	/**
	 * The position can be negative; those values are status codes that handler message 0 acts on.
	 * Volume and duration in the same reply are stored and posted as side effects.
	 */
	private int getPlaybackStatus() {
		int pos = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetCurrentPosition \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] recvBuf = new byte[512];
				int read = app.getSocket().getInputStream().read(recvBuf);
				String result = new String(recvBuf, 0, read);

				Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = p.matcher(result);
				if (m.find())
					pos = Integer.valueOf(m.group(1));

				p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				m = p.matcher(result);
				if (m.find()) {
					volumeProgress = Integer.valueOf(m.group(1));
					volumeMax = Integer.valueOf(m.group(2));
					handler.sendEmptyMessage(1);
				}
				p = Pattern.compile("MediaDuration:(\\d+)");
				m = p.matcher(result);
				if (m.find()) {
					this.duration = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pos;
	}

	/**
	 * Old-protocol duration in milliseconds, read the same way as getCurrentPosition; 0 on any
	 * failure.
	 */
	private int getDuration() {
		int pos = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetDuration \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] recvBuf = new byte[10];
				int read = app.getSocket().getInputStream().read(recvBuf);
				pos = Integer.valueOf(new String(recvBuf, 0, read));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pos;
	}

	private int getMediaDurationStatus() {

		// Local value returned to the poll thread, which stores it in the field; only position and
		// volume are stored directly here.
		int duration = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetMediaDuration \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] recvBuf = new byte[1024];
				int read = app.getSocket().getInputStream().read(recvBuf);
				String result = new String(recvBuf, 0, read);

				Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = p.matcher(result);
				if (m.find()) {
					currentPosition = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(0);
				}

				p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				m = p.matcher(result);
				if (m.find()) {
					volumeProgress = Integer.valueOf(m.group(1));
					volumeMax = Integer.valueOf(m.group(2));
					handler.sendEmptyMessage(1);
				}
				p = Pattern.compile("MediaDuration:(\\d+)");
				m = p.matcher(result);
				if (m.find())
					duration = Integer.valueOf(m.group(1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return duration;
	}

	/**
	 * 切换播放模式
	 */
	private void switchPlayMode() {
		// Cycles 1, 2, 0, 1 starting from sequential mode 1. All three mode buttons call this, and
		// only loopButton's background changes.
		playMode++;
		if (playMode > 2) {
			playMode = 0;
		}
		switch (playMode) {
		case 0:
			loopButton.setBackgroundResource(R.drawable.play_loop_spec);
			Toast.makeText(this, R.string.keep, Toast.LENGTH_SHORT).show();
			break;
		case 1:
			loopButton.setBackgroundResource(R.drawable.play_loop_sel);
			Toast.makeText(this, R.string.goon, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this, R.string.random, Toast.LENGTH_SHORT).show();
			loopButton.setBackgroundResource(R.drawable.play_random_sel);
			break;
		}
	}

	// 播放下一曲
	private void playNext() {
		// Wraps from the last row to the first. Example: with 3 items, index 2 becomes 0 and index
		// 1 becomes 2.
		if (currentIndex == adapter.items.size() - 1) {
			currentIndex = 0;
		} else if (currentIndex < adapter.items.size() - 1 && currentIndex >= 0) {
			currentIndex++;
		}
		File pf = (File) adapter.getItem(currentIndex);
		playFile(pf);
		titleView.setText(pf.getName());
		adapter.notifyDataSetChanged();
		refreshRequested = true;
	}

	// 播放上一曲
	private void playPrevious() {
		// Moves back only from index 1 or higher; at the first row it shows a toast and does not
		// wrap.
		if (currentIndex <= adapter.items.size() - 1 && currentIndex >= 1) {
			currentIndex--;
			File pf = (File) adapter.getItem(currentIndex);
			playFile(pf);
			titleView.setText(pf.getName());
			adapter.notifyDataSetChanged();
			refreshRequested = true;
		} else {
			Toast.makeText(this, R.string.firstplay, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads and discards input until a read throws, normally the 500 ms timeout once no data is
	 * pending. Any IOException ends it silently.
	 */
	void drainSocket() {
		if (app.getSocket() != null) {
			byte[] recvBuf = new byte[1024];
			try {
				for (;;) {
					app.getSocket().setSoTimeout(500);
					app.getSocket().getInputStream().read(recvBuf);
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns the raw reply of up to 10 bytes, expected as "a/b"; "0/0" when there is no socket or
	 * the exchange fails.
	 */
	public String getVolume() {
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetVolume \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();

				byte[] recvBuf = new byte[10];
				int read = app.getSocket().getInputStream().read(recvBuf);
				String result = new String(recvBuf, 0, read);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "0/0";
	}

	/**
	 * Returns the "a/b" part of a CurrentVolume match. Without a match it returns the whole reply,
	 * which the caller's split usually rejects. It also stores position and duration and posts
	 * their messages.
	 */
	public String getCurrentVolume() {
		String result = "0/0";
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetCurrentVolume \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] recvBuf = new byte[1024];
				int read = app.getSocket().getInputStream().read(recvBuf);
				result = new String(recvBuf, 0, read);

				Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = p.matcher(result);
				if (m.find()) {
					currentPosition = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(0);
				}
				p = Pattern.compile("MediaDuration:(\\d+)");
				m = p.matcher(result);
				if (m.find()) {
					duration = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(2);
				}

				p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				m = p.matcher(result);
				if (m.find()) {
					String group = m.group(0);
					group = group.replace("CurrentVolume:", "");
					return group;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Created as a field initializer while the activity is built on the main thread, so every
	 * branch runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {

				// A position of 0 falls through every branch and changes nothing.
				if (currentPosition > 0) {
					progressSeekBar.setProgress(currentPosition);
					currentTimeView = (TextView) RemotePlayer.this
							.findViewById(R.id.time_current);
					currentTimeView.setText(formatTime(currentPosition));
				} else if (currentPosition == -2 && adapter != null) {
					if (playMode == 1) {
						playNext();
					} else if (playMode == 0) {
						File pf = (File) adapter.getItem(currentIndex);
						playFile(pf);
						titleView.setText(pf.getName());
						adapter.notifyDataSetChanged();
					} else if (playMode == 2) {
						Random random = new Random();
						currentIndex = random
								.nextInt(adapter.items.size());
						File pf = (File) adapter.getItem(currentIndex);
						playFile(pf);
						titleView.setText(pf.getName());
						adapter.notifyDataSetChanged();
					}
				} else if (currentPosition == -4) {
					playPrevious();
				} else if (currentPosition == -1) {
					Toast.makeText(RemotePlayer.this, R.string.checkout,
							Toast.LENGTH_LONG).show();
					RemotePlayer.this.finish();
				} else if (currentPosition == -3) {

					// With polls about 950 ms apart, a -3 at 0 s arms closing and a -3 at about
					// 0.95 s finishes, unless message 3 cleared the flag first.
					if (!closing) {
						closing = true;
						handler.sendEmptyMessageDelayed(3, 5000);
					} else {
						RemotePlayer.this.finish();
						closing = false;
					}

				}

			} else if (msg.what == 1) {
				// Max is set before progress so the progress is taken against the new range.
				volumeSeekBar.setMax(volumeMax);
				volumeSeekBar.setProgress(volumeProgress);

			} else if (msg.what == 2) {
				// Only positive durations resize the progress bar and update the total-time text.
				if (lastDuration != duration && duration > 0) {
					progressSeekBar.setMax(duration);
					((TextView) RemotePlayer.this
							.findViewById(R.id.time))
							.setText(formatTime(duration));
				}
			} else if (msg.what == 3) {
				closing = false;
			}
		}
	};

	/**
	 * Runs on the main thread, including the 200 ms sleep. "finish" is sent twice around that
	 * pause, and the poll thread is told to stop.
	 */
	@Override
	public void finish() {
		try {
			if (wifiLock != null)
				wifiLock.release();
		} catch (Exception e) {
		}

		sendCommand("finish");
		stopped = true;

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		sendCommand("finish");
		stopped = true;

		super.finish();
		// Hands the connection back to the remote screen's listener, which onCreate paused.
		TvRemoteClient.resumeListening();
		// Closes the streams and socket only when the launching intent asked for it; otherwise the
		// socket stays open for the caller.
		if (closeSocketOnFinish && app.getSocket() != null) {
			try {
				app.getSocket().getInputStream().close();
				app.getSocket().getOutputStream().close();
				app.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pause:
			sendCommand("pause");
			// Swaps the play and pause buttons so only the action that is not current is shown.
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			break;

		case R.id.play:
			sendCommand("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			break;

		case R.id.rew:
			// Moves 5000 ms back or forward from the position the poll thread read last.
			seekTo(currentPosition - 5 * 1000);
			break;
		case R.id.ffwd:
			seekTo(currentPosition + 5 * 1000);
			break;
		case R.id.prev:

			playPrevious();
			break;
		case R.id.next:

			playNext();
			break;

		case R.id.music_loop_one:
		case R.id.music_loop:
		case R.id.music_random:
			switchPlayMode();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the layout must be set before initViews looks up views, and app and
		// titleView must be assigned before the poll thread and handler use them.
		super.onCreate(savedInstanceState);
		// The remote screen's listening thread would take the replies to the status queries.
		TvRemoteClient.stopped = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		wifiLock = wifiManager.createWifiLock("remote player");
		if (wifiLock != null)
			wifiLock.acquire();

		this.setContentView(R.layout.remoteplayer);
		app = (ContextApp) this.getApplication();

		File currentFile = app.getSelectedFile();

		// Also read by FileAdapter's constructor, which runs later, to choose the playlist source.
		closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket",
				false);

		titleView = (TextView) this.findViewById(R.id.musictitle);
		if (currentFile != null)
			titleView.setText(currentFile.getName());
		initViews();

		// A playlist exists only for audio; for video, adapter stays null, and the handler's -2
		// branch and item clicks have no rows.
		if (currentFile != null
				&& MimeTypes.getMimeType(currentFile.getName())
						.contains("audio")) {
			adapter = new FileAdapter(this);
			playlistView.setAdapter(adapter);
			// Keeps the list scrolled to match the main screen's list when that list is sorted by
			// date.
			if (MainActivity.sortByDate)
				playlistView.setSelection(MainActivity.firstVisiblePosition);
			// indexOf returns 0 when the file is not in the list, so the first row is then marked
			// as playing.
			currentIndex = adapter.indexOf(currentFile);
		}

		if (currentFile != null
				&& MimeTypes.getMimeType(currentFile.getName())
						.contains("video")) {
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			loopButton.setVisibility(View.GONE);
			loopOneButton.setVisibility(View.GONE);
			randomButton.setVisibility(View.GONE);
			playlistView.setVisibility(View.GONE);
		}
	}

	/**
	 * 点击列表项播放对应文件
	 */
	public void onItemClick(AdapterView<?> view, View ev, int position, long id) {
		// Records the index before the refresh so getView marks the tapped row as playing.
		currentIndex = position;
		File file = (File) adapter.getItem(position);
		adapter.notifyDataSetChanged();
		playFile(file);
		titleView.setText(file.getName());
		refreshRequested = true;
	}

	/**
	 * Builds its list once, in the constructor. Without a selected file the list stays empty.
	 */
	class FileAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<File> items = new ArrayList<File>();

		public FileAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			File file = app.getSelectedFile();
			if (file != null) {
				// Uses MainActivity's selected files when sorting by date and the socket is not to
				// be closed; otherwise it lists the audio files in the selected file's folder, or
				// just that file when the folder listing is empty.
				if (MainActivity.sortByDate && !closeSocketOnFinish)
					items.addAll(MainActivity.selectedFiles);
				else if (file.getParentFile().listFiles() != null
						&& file.getParentFile().listFiles().length > 0) {
					for (File f : file.getParentFile().listFiles())
						if (MimeTypes.getMimeType(f.getAbsolutePath())
								.contains("audio"))
							items.add(f);
				} else
					items.add(file);
			}

		}

		/**
		 * Compares with File.equals, so paths must match; a null or missing file yields 0.
		 */
		public int indexOf(File file) {
			if (file != null) {
				for (int i = 0; i < items.size(); i++) {
					if (file.equals(items.get(i)))
						return i;
				}
			}
			return 0;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * The row position doubles as the id, since the list never changes after construction.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles rows through their ViewHolder tag, and shows the playing icon only on the
		 * currentIndex row. Names whose type is not audio get resource id 0.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.play_item, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.playicon);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.playname);
				convertView.setTag(holder);
				holder.playingView = (ImageView) convertView
						.findViewById(R.id.playing_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (currentIndex == position) {
				holder.playingView.setVisibility(View.VISIBLE);
			} else {
				holder.playingView.setVisibility(View.GONE);
			}

			int icon = 0;
			if (MimeTypes.getMimeType(
					items.get(position).getName().toLowerCase()).contains(
					"audio")) {
				icon = R.drawable.audio_x_generic;
			}
			holder.nameView.setText(items.get(position).getName());
			holder.iconView.setImageResource(icon);
			holder.playingView.setId(R.id.playing_icon);
			return convertView;
		}

		/**
		 * Holds a row's child views so findViewById runs only when a row is inflated.
		 */
		class ViewHolder {
			ImageView iconView, playingView;
			TextView nameView;
		}

	}
}
