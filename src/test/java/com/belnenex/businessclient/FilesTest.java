/*
 * Tests MainActivity, the file browser, on a temporary folder tree that setUp fills under /mnt or
 * external storage. The tree holds music, video, document, other and empty folders plus 40 small
 * JPEGs, against a Receiver started with no password. open connects through TestSupport before
 * building the activity, then clears the receiver log so each test sees only its own traffic.
 * Tests tap rows by file name, then check the receiver's log lines, started activities and toasts.
 * tearDown stops the receiver, tears down the activity, then deletes the tree.
 */
package com.belnenex.businessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import receiver.Receiver;

/**
 * The file browser (MainActivity) on folders this test makes on the phone, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	private Receiver receiver;
	private File phoneDir;
	private ActivityController<MainActivity> controller;
	private MainActivity files;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUpPhone();
		// No password, so TestSupport.connect in open needs no dialog.
		receiver = TestSupport.startReceiver("0x80000002", null);
		// The browser starts at /mnt where it exists, at the external storage otherwise.
		File root = new File("/mnt").exists() ? new File("/mnt") : Environment.getExternalStorageDirectory();
		// A fresh temporary name keeps runs apart; tests wait until that name appears in the
		// browser's first listing.
		phoneDir = Files.createTempDirectory(root.toPath(), "phone").toFile();
		write("Music/song.mp3", 2000);
		write("Music/tune.mp3", 3000);
		write("Movies/clip.mp4", 4000);
		write("Docs/notes.txt", 1234);
		write("Other/data.bin", 10);
		// Empty is missing from the listing checked in the browsing test, so a folder with no
		// files is not shown.
		new File(phoneDir, "Empty").mkdirs();
		// Forty files fill more than one screen of the grid; the photo test later takes exactly
		// these 40 rows.
		for (int i = 0; i < 40; i++) {
			TestSupport.writeJpeg(new File(phoneDir, "Photos/holiday picture number " + i + ".jpg"), 64, 48);
		}
	}

	@After
	public void tearDown() throws IOException {
		receiver.stop();
		if (controller != null) {
			// Only when open ran; some tests rebuild the controller midway and leave the latest
			// one here.
			controller.pause().stop().destroy();
		}
		TestSupport.finish();
		TestSupport.delete(phoneDir);
	}

	/**
	 * Writes size zero bytes, creating parent folders first. Sizes such as 1234 reappear in the
	 * receiver's "fetched ... N bytes" lines.
	 */
	private File write(String path, int size) throws IOException {
		File file = new File(phoneDir, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	private void open() throws Exception {
		TestSupport.connect();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		files = controller.get();
		receiver.log.clear();
	}

	/**
	 * Casts each adapter item to File, so it only suits adapters whose items are Files. The "#"
	 * row yields the name "#".
	 */
	private static List<String> names(AbsListView view) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			names.add(((File) view.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private ListView list() {
		return files.findViewById(R.id.lv_file_list);
	}

	private void tap(AbsListView view, String name) {
		int position = names(view).indexOf(name);
		assertTrue(name + " in " + names(view), position >= 0);
		shadowOf(view).performItemClick(position);
		// Runs the main looper's pending tasks so the next listing is in place before the test
		// reads it.
		TestSupport.idleFor(0);
	}

	@Test
	public void browsesFoldersAndTheTabsByType() throws Exception {
		open();
		assertTrue(TestSupport.waitFor(() -> names(list()).contains(phoneDir.getName()), 5000));
		tap(list(), phoneDir.getName());
		// "#" comes first, then the folders in alphabetical order. Tapping "#" goes back up, as
		// the next check shows.
		assertEquals(List.of("#", "Docs", "Movies", "Music", "Other", "Photos"), names(list()));
		tap(list(), "Other");
		// Other holds only data.bin, yet only "#" is listed, so a file of an unrecognised type is
		// hidden.
		assertEquals(List.of("#"), names(list()));
		tap(list(), "#");
		assertTrue(names(list()).contains("Music"));

		files.findViewById(R.id.tv_file_photo).performClick();
		GridView grid = files.findViewById(R.id.gv_file_grid);
		assertTrue(TestSupport.waitFor(() -> grid.getVisibility() == View.VISIBLE
				&& names(grid).contains("Photos"), 10000));
		// The grid shows the photo folder it opens, and the folders again after Back.
		tap(grid, "Photos");
		TestSupport.idleFor(100);
		// More than one child view proves the grid actually laid out the pictures rather than just
		// filling its adapter.
		assertTrue(names(grid).contains("holiday picture number 7.jpg") && grid.getChildCount() > 1);
		files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestSupport.idleFor(100);
		// After Back the grid again has one child view per adapter item.
		assertTrue(names(grid).contains("Photos") && grid.getChildCount() == grid.getAdapter().getCount());
		files.findViewById(R.id.tv_file_music).performClick();
		// The music tab finds both mp3 files across the tree and leaves out the mp4.
		assertTrue(TestSupport.waitFor(() -> names(list()).containsAll(List.of("song.mp3", "tune.mp3")), 10000));
		assertFalse(names(list()).contains("clip.mp4"));
		files.findViewById(R.id.tv_file_video).performClick();
		assertTrue(TestSupport.waitFor(() -> names(list()).contains("clip.mp4"), 10000));
		files.findViewById(R.id.tv_file_document).performClick();
		assertTrue(TestSupport.waitFor(() -> names(list()).contains("notes.txt"), 10000));
		assertFalse(names(list()).contains("song.mp3"));
	}

	@Test
	public void tappedFileOpensOnTheReceiverWhichFetchesIt() throws Exception {
		open();
		assertTrue(TestSupport.waitFor(() -> names(list()).contains(phoneDir.getName()), 5000));
		tap(list(), phoneDir.getName());
		tap(list(), "Docs");
		tap(list(), "notes.txt");

		String open = TestSupport.await(receiver, "Openfile");
		File notes = new File(phoneDir, "Docs/notes.txt");
		// Expects the exact line "Openfile | Open <encoded path> text/plain". The receiver then
		// fetches the file from the phone's server, and the browser finishes.
		assertEquals("Openfile | Open " + FilePathEncoder.encode(notes.getAbsolutePath()) + " text/plain", open);
		assertNotNull(receiver.await("fetched " + notes.getAbsolutePath() + " 1234 bytes", 5000));
		assertTrue(files.isFinishing());
	}

	@Test
	public void tappedPhotoSendsTheFoldersPicturesInChunks() throws Exception {
		open();
		assertTrue(TestSupport.waitFor(() -> names(list()).contains(phoneDir.getName()), 5000));
		tap(list(), phoneDir.getName());
		tap(list(), "Photos");
		// Index 0 is "#", so rows 1 to 40 are the 40 pictures in the order the list shows them.
		List<String> pictures = names(list()).subList(1, 41);
		tap(list(), "holiday picture number 7.jpg");

		// The tap sends OpenImages with 1, and the receiver reports the folder, a start index and
		// the names it got. The expected list is "#" plus the pictures, so the index equals the
		// tapped row's position in the list.
		String images = TestSupport.await(receiver, "images in");
		assertNotNull(images);
		assertTrue(receiver.log.stream().anyMatch(line -> line.startsWith("OpenImages | 1 |")));
		List<String> sent = new ArrayList<>(List.of("#"));
		sent.addAll(pictures);
		assertEquals("images in " + new File(phoneDir, "Photos").getAbsolutePath() + " from "
				+ sent.indexOf("holiday picture number 7.jpg") + ": " + sent, images);
	}

	@Test
	public void longPressSavesTheFileOnTheReceiver() throws Exception {
		open();
		assertTrue(TestSupport.waitFor(() -> names(list()).contains(phoneDir.getName()), 5000));
		tap(list(), phoneDir.getName());
		// Created after entering phoneDir but before opening Movies, so the Movies listing
		// includes it. The space and % exercise FilePathEncoder.
		File clip = write("Movies/clip at 100%.mp4", 4000);
		tap(list(), "Movies");
		int position = names(list()).indexOf(clip.getName());
		// Calls the long-click listener directly, with no row view; the confirming dialog's
		// positive button then sends the save.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertEquals("Savefile | Save " + FilePathEncoder.encode(clip.getAbsolutePath()) + " video/mp4",
				TestSupport.await(receiver, "Savefile"));
		assertNotNull(receiver.await("fetched " + clip.getAbsolutePath() + " 4000 bytes", 5000));
		// Saving also starts CopyFileActivity, with the file's path in the saveFile extra.
		Intent copy = shadowOf(files).getNextStartedActivity();
		assertEquals(CopyFileActivity.class.getName(), copy.getComponent().getClassName());
		assertEquals(clip.getPath(), copy.getStringExtra("saveFile"));
	}

	@Test
	public void receiversAppsShowAndStartThenComeFromTheSavedReply() throws Exception {
		open();
		files.findViewById(R.id.tv_file_tools).performClick();
		GridView tools = files.findViewById(R.id.gv_tools_grid);
		// The tools grid fills with one item per entry in Receiver.APPS. Item 1 is "Player" with
		// an icon, and tapping it sends "STARTAPPEVNET | app.player".
		assertTrue(TestSupport.waitFor(() -> tools.getAdapter().getCount() == Receiver.APPS.length, 10000));
		View first = tools.getAdapter().getView(1, null, tools);
		assertEquals("Player", ((TextView) first.findViewById(R.id.tv_tools_grid_item)).getText().toString());
		assertNotNull(((android.widget.ImageView) first.findViewById(R.id.iv_tools_grid_item)).getDrawable());
		shadowOf(tools).performItemClick(1);
		assertNotNull(TestSupport.await(receiver, "STARTAPPEVNET | app.player"));
		controller.pause().stop().destroy();

		receiver.log.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		files = controller.get();
		GridView again = files.findViewById(R.id.gv_tools_grid);
		assertTrue(TestSupport.waitFor(() -> again.getAdapter().getCount() == Receiver.APPS.length, 5000));
		// The rebuilt activity fills the grid without sending GETAPPINFOSEVNET within 1 s, so the
		// list comes from the reply the first run saved.
		assertNull(receiver.await("GETAPPINFOSEVNET", 1000));
	}

	@Test
	public void appsThatNeverComeEndInTheErrorToast() throws Exception {
		// Swaps in a receiver that never answers app requests. The test waits up to 40 s for the
		// apps_load_error toast, and TvRemoteClient.stopped must stay false afterwards.
		receiver.stop();
		receiver = new Receiver("Lounge", "127.0.0.2", 2012, 25123, "0x0", null);
		receiver.answerApps = false;
		receiver.start();
		open();
		files.findViewById(R.id.tv_file_tools).performClick();

		String error = files.getString(R.string.apps_load_error);
		assertTrue(TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 40000));
		assertFalse(com.belnenex.businessclient.tvremote.TvRemoteClient.stopped);
	}

	@Test
	public void menuSearchesAgainAndConnectsToTheReturnedReceiver() throws Exception {
		open();
		shadowOf(files).clickMenuItem(R.id.rescancontrol);
		Intent search = shadowOf(files).getNextStartedActivity();
		assertEquals(FindDeviceActivity.class.getName(), search.getComponent().getClassName());
		FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class, search).setup().get();
		// With a calling activity set, the finder returns the chosen receiver as a result instead
		// of opening the remote screen.
		shadowOf(finder).setCallingActivity(files.getComponentName());
		ListView found = finder.getListView();
		assertTrue(TestSupport.waitFor(() -> found.getAdapter().getCount() == 1, 10000));
		shadowOf(found).performItemClick(0);
		TestSupport.idleFor(0);
		assertTrue(finder.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(finder).getResultCode());
		Intent result = shadowOf(finder).getResultIntent();
		assertEquals("127.0.0.2", result.getStringExtra("deviceIp"));

		shadowOf(files).receiveResult(search, android.app.Activity.RESULT_OK, result);
		assertNotNull(TestSupport.await(receiver, "CheckMounted"));
		assertEquals("127.0.0.2", ((ContextApp) files.getApplication()).getServerIp());

		shadowOf(files).clickMenuItem(R.id.upload);
		Intent upload = shadowOf(files).getNextStartedActivity();
		assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
		// The upload screen gets the phone server's port as a string extra.
		assertEquals(String.valueOf(((ContextApp) files.getApplication()).getPort()), upload.getStringExtra("port"));
	}

	/** The receiver's open access point in the phone's scan; the receiver answers no probe by itself. */
	private android.net.wifi.WifiManager offerAccessPoint() {
		// An open (ESS-only) access point is put into the scan results. stopAnswering leaves that
		// access point as the only thing discovery can find.
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.WIFI_SERVICE);
		android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
		ap.SSID = "BelneNex-Lounge";
		ap.BSSID = "02:00:00:00:00:22";
		ap.capabilities = "[ESS]";
		shadowOf(wifi).setScanResults(List.of(ap));
		receiver.stopAnswering();
		return wifi;
	}

	/** Taps the access point's row; the phone joins it and the receiver behind it answers until done. */
	private void joinAccessPoint(FindDeviceActivity finder, android.net.wifi.WifiManager wifi,
			java.util.function.BooleanSupplier done) throws Exception {
		ListView found = finder.getListView();
		assertTrue(TestSupport.waitFor(() -> found.getAdapter().getCount() == 1, 10000));
		shadowOf(found).performItemClick(0);
		// WifiConfiguration keeps SSIDs in double quotes, hence the quoted name.
		android.net.wifi.WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals("\"BelneNex-Lounge\"", joined.SSID);

		// The phone joins the access point; the receiver behind it answers the discovery probe
		// (which cannot reach it here: the phone's discovery socket holds the port).
		shadowOf(wifi.getConnectionInfo()).setBSSID("02:00:00:00:00:22");
		// Answers the probe every 300 ms, at most ten times (about 3 s), until done holds.
		new Thread(() -> {
			try {
				for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
					Thread.sleep(300);
					receiver.answerProbe(java.net.InetAddress.getByName(TestSupport.PHONE_IP), Receiver.DISCOVERY_PORT);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		// The connectivity broadcast tells the finder the network changed, so it searches again on
		// the joined network.
		finder.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void wifiItemJoinsAReceiversAccessPointAndReturnsIt() throws Exception {
		open();
		android.net.wifi.WifiManager wifi = offerAccessPoint();
		shadowOf(files).clickMenuItem(R.id.ewifi);
		Intent search = shadowOf(files).getNextStartedActivity();
		FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class, search).setup().get();
		shadowOf(finder).setCallingActivity(files.getComponentName());
		// done is the finder finishing, since from the menu it returns a result.
		joinAccessPoint(finder, wifi, finder::isFinishing);

		assertTrue(TestSupport.waitFor(finder::isFinishing, 10000));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(finder).getResultCode());
		assertEquals("127.0.0.2", shadowOf(finder).getResultIntent().getStringExtra("deviceIp"));
		TestSupport.finish(finder);
	}

	@Test
	public void launchersSearchJoinsAReceiversAccessPointAndConnects() throws Exception {
		// The launcher flow goes on to auth, which carries the web server's port.
		TestSupport.runService(WebServer.class, new Intent());
		android.net.wifi.WifiManager wifi = offerAccessPoint();
		FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// From the launcher the flow connects, so it is done once the receiver has logged
		// GETPASSWORDCONFIG.
		joinAccessPoint(finder, wifi, () -> receiver.log.stream().anyMatch(line -> line.startsWith("GETPASSWORDCONFIG")));

		Intent[] started = new Intent[1];
		assertTrue(TestSupport.waitFor(() -> (started[0] = shadowOf(finder).getNextStartedActivity()) != null, 10000));
		assertEquals(com.belnenex.businessclient.tvremote.RemoteMainActivity.class.getName(),
				started[0].getComponent().getClassName());
		assertNotNull(receiver.await("auth", 1000));
		TestSupport.finish(finder);
	}

	@Test
	public void cacheServiceWritesTheScaledCopies() throws Exception {
		File photos = new File(phoneDir, "Photos");
		// The intent names the folder to cache through the dir extra.
		Intent cache = new Intent("com.belnenex.businessclient.intent.CACHE_480X320")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("dir", photos.getPath());
		TestSupport.runService(CacheService.class, cache);

		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The copy's name is the photo's path relative to the storage root, with each "/" turned
		// into "$". For example, root/phone1/Photos/a.jpg becomes
		// root/.esharecache/1080p/$phone1$Photos$a.jpg.
		File copy = new File(root + "/.esharecache/1080p/"
				+ new File(photos, "holiday picture number 3.jpg").getAbsolutePath().replace(root, "").replace("/", "$"));
		assertTrue(TestSupport.waitFor(copy::exists, 10000));
	}
}
