/*
 * Tests the media remote (RemotePlayer) and the photo viewer (GalleryActivity) with a Receiver
 * listening on loopback. setUp connects once through the search screen and keeps the intent that
 * the connection started, so a test can build the remote screen from it. It then clears the
 * receiver log, so only requests made by the test are matched. Each test chooses its file through
 * ContextApp.setSelectedFile and the static MainActivity fields before building the screen, then
 * checks the request lines the receiver logs. tearDown destroys both built screens, the services
 * and the search screen, and deletes the temporary folder.
 */
package com.belnenex.businessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.viewsonic.vcastsender.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import receiver.Receiver;

/**
 * The media remote (RemotePlayer) and the photo viewer (GalleryActivity), each started on the file
 * chosen in the browser, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerAndGalleryTest {
	/**
	 * controller and remote hold different activity classes in different tests, hence the
	 * wildcard. Either may stay null; TestSupport.destroy skips a null controller.
	 */
	private Receiver receiver;
	private File folder;
	private ActivityController<?> controller;
	private ActivityController<?> remote;
	private android.content.Intent connection;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUpPhone();
		receiver = TestSupport.startReceiver("0x0", null);
		folder = Files.createTempDirectory("phone").toFile();
		connection = TestSupport.connect();
		// Clears what the connection itself sent, so that await matches only later requests.
		receiver.log.clear();
	}

	@After
	public void tearDown() {
		receiver.stop();
		TestSupport.destroy(controller);
		TestSupport.destroy(remote);
		TestSupport.finish();
		TestSupport.delete(folder);
	}

	/**
	 * The test application is the app's ContextApp, which holds the selected file and the socket
	 * to the receiver.
	 */
	private ContextApp app() {
		return (ContextApp) RuntimeEnvironment.getApplication();
	}

	private String await(String prefix) throws InterruptedException {
		return TestSupport.await(receiver, prefix);
	}

	/** When the receiver has got a query the given number of times, waiting no longer than 10 s. */
	private long arrival(String query, int times) throws InterruptedException {
		// The return value is the same whether the count was reached or 10 s ran out, so callers
		// compare times rather than test success. The loop never runs the main looper, so it sees
		// only requests that other threads send.
		long end = System.currentTimeMillis() + 10000;
		while (receiver.log.stream().filter(line -> line.startsWith(query)).count() < times
				&& System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		return System.currentTimeMillis();
	}

	@Test
	public void mediaRemoteControlsThePlaybackAndShowsItsState() throws Exception {
		File[] songs = new File[3];
		for (int i = 0; i < songs.length; i++) {
			songs[i] = new File(folder, "song" + i + ".mp3");
			try (FileOutputStream out = new FileOutputStream(songs[i])) {
				out.write(new byte[100]);
			}
		}
		// trackMillis is the track length the receiver reports back; 4000 ms is the slider maximum
		// checked below.
		receiver.trackMillis = 4000;
		app().setSelectedFile(songs[0]);
		// The list gives next and prev their order; songs[0] is the current song, so next opens
		// songs[1] and prev goes back to songs[0].
		MainActivity.selectedFiles = new java.util.ArrayList<>(java.util.List.of(songs));
		MainActivity.sortByDate = true;
		// The connection opened the remote screen, whose client listens on the connection.
		remote = Robolectric.buildActivity(com.belnenex.businessclient.tvremote.RemoteMainActivity.class, connection).setup();
		controller = Robolectric.buildActivity(RemotePlayer.class).setup();
		RemotePlayer player = (RemotePlayer) controller.get();
		// Each status query follows the answer to the one before; a reply that another reader takes
		// holds the next query up for the read timeout (500 ms).
		for (int cycle = 1; cycle <= 3; cycle++) {
			// Cycle n waits for the n-th duration query, then the n-th position query. A gap under
			// 400 ms, below the 500 ms read timeout, shows that the reply reached the player. For
			// example, if the third duration query lands at t and the position query at t + 120,
			// the cycle passes.
			long duration = arrival("MediaControl | getMediaDuration", cycle);
			assertTrue(arrival("MediaControl | getCurrentPosition", cycle) - duration < 400);
		}
		player.findViewById(R.id.pause).performClick();
		assertNotNull(await("MediaControl | pause"));
		player.findViewById(R.id.play).performClick();
		assertNotNull(await("MediaControl | play"));
		player.findViewById(R.id.next).performClick();
		// next sends an Openfile request with the encoded path, while prev is checked by the
		// receiver's own "playing" line.
		assertNotNull(await("Openfile | Open " + FilePathEncoder.encode(songs[1].getAbsolutePath())));
		player.findViewById(R.id.prev).performClick();
		assertNotNull(await("playing " + songs[0].getAbsolutePath()));

		SeekBar volume = player.findViewById(R.id.volumn_progress);
		// The maximum changes only once the receiver's volume answer has arrived; 7 is the level
		// the receiver reports.
		assertTrue(TestSupport.waitFor(() -> volume.getMax() == Receiver.MAX_VOLUME, 5000));
		assertEquals(7, volume.getProgress());
		volume.setProgress(12);
		// setProgress alone simulates no touch, so the listener's stop-tracking call stands in for
		// the finger lifting; this is the point at which the player sends setVolume.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		assertNotNull(await("MediaControl | setVolume 12"));
		SeekBar progress = player.findViewById(R.id.mediacontroller_progress);
		assertTrue(TestSupport.waitFor(() -> progress.getMax() == 4000, 5000));
		// 4000 ms shows as minutes and seconds, "00:04".
		assertEquals("00:04", ((TextView) player.findViewById(R.id.time)).getText().toString());
		assertTrue(TestSupport.waitFor(() -> progress.getProgress() > 0, 5000));
		progress.setProgress(3000);
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		assertNotNull(await("MediaControl | seekTo 3000"));

		// Three clicks, starting from the initial mode, must toast these three mode names in this
		// order.
		for (int mode : new int[] {R.string.random, R.string.keep, R.string.goon}) {
			player.findViewById(R.id.music_loop).performClick();
			assertEquals(player.getString(mode), ShadowToast.getTextOfLatestToast());
		}
		// Clearing here means the next "playing" line can come only from the track ending on the
		// receiver, not from the earlier prev click.
		receiver.log.clear();
		// The track ends on the receiver's clock: play mode "all" goes on to the next song.
		assertTrue(TestSupport.waitFor(() -> receiver.log.contains("playing " + songs[1].getAbsolutePath()), 10000));
	}

	@Test
	public void videoThatEndsOnTheReceiverLeavesTheRemoteOpen() throws Exception {
		// A 100-byte file is enough because the receiver only logs the path it is asked to play.
		File clip = new File(folder, "clip.mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[100]);
		}
		receiver.trackMillis = 1000;
		app().setSelectedFile(clip);
		// The files screen has opened the clip on the receiver.
		app().getSocket().getOutputStream().write(("Openfile\r\nOpen " + FilePathEncoder.encode(clip.getAbsolutePath())
				+ " video/mp4\r\n\r\n").getBytes());
		remote = Robolectric.buildActivity(com.belnenex.businessclient.tvremote.RemoteMainActivity.class, connection).setup();
		controller = Robolectric.buildActivity(RemotePlayer.class).setup();

		// At 1000 ms the clip ends on the receiver soon after it starts playing.
		assertNotNull(await("playing " + clip.getAbsolutePath()));
		assertTrue(arrival("MediaControl | getCurrentPosition", 4) > 0);
		TestSupport.idleFor(100);
		// The extra 100 ms of looper time gives any close the player queued the chance to run
		// before the check.
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void photoViewerSwipesAndZooms() throws Exception {
		File[] photos = new File[3];
		for (int i = 0; i < photos.length; i++) {
			photos[i] = new File(folder, "p" + i + ".jpg");
			// Real 320×240 JPEGs are written so the viewer can decode them.
			TestSupport.writeJpeg(photos[i], 320, 240);
		}
		MainActivity.sortByDate = false;
		app().setSelectedFile(photos[1]);
		controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		GalleryActivity viewer = (GalleryActivity) controller.get();
		MyGallery gallery = viewer.findViewById(R.id.mg_gallery);
		File[] order = new File[3];
		// Positions are read from the adapter because the sort order decides where each photo
		// sits; the shown position must hold photos[1].
		for (int i = 0; i < 3; i++) {
			order[i] = (File) gallery.getAdapter().getItem(i);
		}
		int shown = gallery.getSelectedItemPosition();
		assertEquals(photos[1], order[shown]);
		String open = await("Openfile");
		assertTrue(open, open.contains(FilePathEncoder.encode(photos[1].getAbsolutePath()) + " image/jpeg"));

		// Wraps round: from the last of the three positions the next is 0.
		int next = shown == 2 ? 0 : shown + 1;
		gallery.setSelection(next);
		// The looper clock is moved on 600 ms so that selection handling posted with a delay runs.
		TestSupport.idleFor(600);
		String swiped = TestSupport.await(receiver, "Openfile | Open " + FilePathEncoder.encode(order[next].getAbsolutePath()));
		assertNotNull(swiped);
		// The request names the previous photo after the mime type. At position 0 there is none,
		// so the expected text is " image/jpeg " followed by one more space.
		String previous = next > 0 ? FilePathEncoder.encode(order[next - 1].getAbsolutePath()) : "";
		assertTrue(swiped, swiped.contains(" image/jpeg " + previous + " "));

		ZoomImageView image = (ZoomImageView) gallery.getSelectedView();
		float before = image.getScale();
		long now = SystemClock.uptimeMillis();
		// The first finger goes down, the second joins as pointer index 1 (shifted into the
		// action) 50 px from the first, then the two move to 150 px apart. The spread triples, so
		// the scale must grow and the gallery must mark the image as zoomed.
		gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		gallery.onTouchEvent(TestSupport.pinch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
		gallery.onTouchEvent(TestSupport.pinch(now, MotionEvent.ACTION_MOVE, 150));
		assertTrue(image.getScale() > before);
		assertTrue(gallery.imageZoomed);
	}
}
