/*
 * Drives GameInstaller end to end under Robolectric through Host, which steps the clock and main
 * looper, taps buttons and records each layout shown. An InstallerServer serves a temporary pack
 * folder built in setUp: three data files plus a real shared library. Tests launch the installer,
 * wait for layouts and tap answers, then check the files copied under Host.SD, the library under
 * GameInstaller.LIBS_PATH, and whether the game's intent was started. They cover the first
 * install, repair of damaged files, an unreachable server, cancelling a download, the weekly
 * update check and the wifi questions.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;

import com.solsatra.android.GAND.GloftGTHF.R;
import com.solsatra.android.GAND.GloftGTHF.stubs.InstallerServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest
{
	/**
	 * A fresh folder per test holds the pack that the server serves.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Host host = new Host();
	private InstallerServer server;
	private File pack;
	/**
	 * These are compared under Host.SD. The library is checked apart, since it ends up under
	 * LIBS_PATH instead.
	 */
	private static final String[] FILES = {"readme.txt", "data/cars.bin", "data/tracks/t1.txt"};
	private static final File LIB = new File(GameInstaller.LIBS_PATH + "libsyslookup.so");

	@Before
	public void setUp() throws Exception
	{
		// Wipes the SD and app folders so every test starts as a first install.
		Host.clear();
		pack = tmp.newFolder("pack");
		write("readme.txt", "Sample game data.".getBytes());
		byte[] cars = new byte[100000];
		// The seed makes the 100000 bytes identical on every run.
		new Random(1).nextBytes(cars);
		write("data/cars.bin", cars);
		write("data/tracks/t1.txt", "track one".getBytes());
		// Copies a real library out of the running JDK, so the test needs a JDK that has
		// lib/libsyslookup.so.
		write("lib/libsyslookup.so", Files.readAllBytes(new File(System.getProperty("java.home"), "lib/libsyslookup.so").toPath()));
		server = new InstallerServer(pack);
		Host.config(server.getDataLink(), "");
		// Wifi is connected and 1000 MB is free, so no question about the network or space comes
		// first.
		host.device(true, 1000);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private void write(String path, byte[] bytes) throws Exception
	{
		File f = new File(pack, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	private void assertSameAsServer() throws Exception
	{
		for (String path : FILES)
		{
			// Byte-for-byte comparison, so a truncated or altered copy fails with that file's
			// path.
			assertArrayEquals(path, Files.readAllBytes(new File(pack, path).toPath()), Files.readAllBytes(new File(Host.SD + path).toPath()));
		}
		assertArrayEquals(Files.readAllBytes(new File(pack, "lib/libsyslookup.so").toPath()), Files.readAllBytes(LIB.toPath()));
	}

	// the download question, Yes, the download, the success screen
	private void download()
	{
		host.waitFor(R.layout.gi_layout_download_files_question);
		host.tap(R.id.bt_ly_download_files_question_yes);
		host.waitFor(R.layout.gi_layout_success_downloaded);
	}

	private void install()
	{
		// A complete first install that ends with the game's intent. Later tests build on the data
		// it leaves in place.
		host.launch();
		download();
		host.tap(R.id.bt_ly_success_downloaded_ok);
		assertNotNull(host.end());
	}

	@Test
	public void firstStartAsksDownloadsUnpacksAndStartsTheGame() throws Exception
	{
		host.launch();
		host.waitFor(R.layout.gi_layout_download_files_question);
		// The logo screen is recorded before the question.
		assertTrue(host.screens.contains("gi_layout_logo"));
		assertTrue(host.text(), host.text().contains("download 1 MB"));
		host.tap(R.id.bt_ly_download_files_question_yes);
		host.waitFor(R.layout.gi_layout_success_downloaded);
		assertTrue(host.screens.contains("gi_layout_download_files_ads"));
		assertSameAsServer();
		// The library goes to LIBS_PATH and is not left on the shared storage.
		assertFalse(new File(Host.SD + "lib/libsyslookup.so").exists());
		host.tap(R.id.bt_ly_success_downloaded_ok);
		assertNotNull(host.end());

		// a later start finds the data in place (the library under LIBS_PATH) and starts the game at once
		host.launch();
		assertNotNull(host.end());
		// An empty list means no layout was shown on the second start.
		assertEquals(Arrays.asList(), host.screens);
		assertEquals("libsyslookup.so", GameInstaller.sNativeLibs[0]);
	}

	@Test
	public void missingShortAndDamagedFilesAreDownloadedAgain() throws Exception
	{
		install();
		new File(Host.SD + FILES[2]).delete();
		// Truncated to 500 of its 100000 bytes.
		new RandomAccessFile(Host.SD + FILES[1], "rw").setLength(500);
		// Both texts are 17 bytes long, so only a content check, not the size, catches this file.
		Files.write(new File(Host.SD + FILES[0]).toPath(), "Damaged game data".getBytes());
		// the version mark differs: the start verifies every file's CRC
		Files.write(new File(Host.DATA + "prefs/gl_res_ver").toPath(), "130".getBytes());
		host.launch();
		download();
		// The check ran as verification, and the three files came back byte-identical.
		assertTrue(host.screens.toString(), host.screens.contains("gi_layout_verifying_files"));
		assertSameAsServer();
		host.tap(R.id.bt_ly_success_downloaded_ok);
		assertNotNull(host.end());
	}

	@Test
	public void unreachableServerShowsErrorRetryTriesAgainNoGivesUp() throws Exception
	{
		// Binding and then closing gives a port with nothing listening, so every connection is
		// refused.
		ServerSocket s = new ServerSocket(0);
		Host.config("http://127.0.0.1:" + s.getLocalPort() + "/pack", "");
		s.close();
		host.launch();
		host.waitFor(R.layout.gi_layout_download_files_error);
		host.tap(R.id.bt_ly_download_files_error_yes);
		// Retry brings the same layout back, so the wait is for a new view, not just the layout
		// id.
		host.waitForNew(R.layout.gi_layout_download_files_error);
		assertTrue(GameInstaller.m_prevErrorMessage, GameInstaller.m_prevErrorMessage.contains("204"));
		// a long press on the logo's corner shows the diagnostics with the error
		host.installer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Two seconds between down and up make the touch a long press.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		host.installer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(message, message.endsWith("Error:" + GameInstaller.m_prevErrorMessage));
		host.tap(R.id.bt_ly_download_files_error_no);
		// No leads to the download-anytime screen. OK closes the installer without the game's
		// intent.
		assertNull(host.end(R.layout.gi_layout_download_anytime, R.id.bt_ly_download_anytime_ok));
	}

	@Test
	public void settingsOnTheSharedStorageAreNotRead() throws Exception
	{
		// any app may write the shared storage: a settings file there names a closed port
		ServerSocket s = new ServerSocket(0);
		new File(Host.SD).mkdirs();
		// The config written to the shared storage names a closed port. The setUp config under
		// Host.DATA still names the live server, and the test expects the download question.
		Files.write(new File(Host.SD + "qaTestingConfigs.txt").toPath(), ("DATA_LINK=http://127.0.0.1:" + s.getLocalPort() + "/pack\n").getBytes());
		s.close();
		host.launch();
		host.waitFor(R.layout.gi_layout_download_files_question);
	}

	@Test
	public void cancelDuringTheDownloadAsksNoGoesOnYesStopsAndRemovesThePartialFile() throws Exception
	{
		// Three million random bytes make the download long enough to cancel part-way.
		byte[] big = new byte[3000000];
		new Random(2).nextBytes(big);
		write("big.bin", big);
		server.stop();
		// A new server is started after big.bin is written, and the config points at its link.
		server = new InstallerServer(pack);
		Host.config(server.getDataLink(), "");
		host.launch();
		host.waitFor(R.layout.gi_layout_download_files_question);
		host.tap(R.id.bt_ly_download_files_question_yes);
		host.until("the download", () -> GameInstaller.m_iDownloadedSize > 0);
		host.tap(R.id.bt_ly_download_files_cancel);
		host.waitFor(R.layout.gi_layout_download_files_cancel_question);
		host.tap(R.id.bt_ly_download_files_cancel_question_no);
		// No returns to the download screen.
		host.waitFor(R.layout.gi_layout_download_files_ads);
		int size = GameInstaller.m_iDownloadedSize;
		// Progress past the recorded size shows the download went on after No.
		host.until("the download going on", () -> GameInstaller.m_iDownloadedSize > size);
		host.tap(R.id.bt_ly_download_files_cancel);
		host.waitFor(R.layout.gi_layout_download_files_cancel_question);
		host.tap(R.id.bt_ly_download_files_cancel_question_yes);
		assertNull(host.end(R.layout.gi_layout_download_anytime, R.id.bt_ly_download_anytime_ok));
		// Neither the partial archive nor the file may remain.
		assertFalse(new File(Host.SD + "big.bin.zip").exists());
		assertFalse(new File(Host.SD + "big.bin").exists());
	}

	// the weekly update check, asked of the stand-in, with the data in place; the game's start, if any
	private Intent updateCheck(String link, int... answers) throws Exception
	{
		// the last check was over a week ago
		Files.write(new File(Host.SD + "InsTime").toPath(), "0/".getBytes());
		// Moves the clock on eight days, past a week since the last check.
		ShadowLooper.idleMainLooper(8, TimeUnit.DAYS);
		Host.config(server.getDataLink(), "UPDATE_LINK=" + link + "\n");
		host.launch();
		// Null when the installer ends without starting the game.
		return host.end(answers);
	}

	@Test
	public void updateCheckAnswers() throws Exception
	{
		// The update check only happens with the data in place.
		install();
		// no answer: the retry screen; Retry asks again, No goes on to the game
		assertNotNull(updateCheck("http://127.0.0.1:1/update_check", R.layout.gi_layout_retry_update_version, R.id.bt_ly_retry_update_no));
		assertTrue(host.screens.toString(), host.screens.contains("gi_layout_retry_update_version"));

		// the running version: go on
		server.setRelease("1.4.0", "http://127.0.0.1/new");
		assertNotNull(updateCheck(server.getUpdateLink(), R.layout.gi_layout_success_downloaded, R.id.bt_ly_success_downloaded_ok));
		// Exactly these two screens: the search, then success.
		assertEquals(Arrays.asList("gi_layout_searching_for_new_version", "gi_layout_success_downloaded"), host.screens);

		// another version: the confirm update screen; Yes opens its link instead of the game
		server.setRelease("1.5.0", "http://127.0.0.1/new");
		// Yes starts the release link as the last intent, and the game is not started.
		assertNull(updateCheck(server.getUpdateLink(), R.layout.gi_layout_confirm_update, R.id.bt_ly_confirm_update_yes));
		assertEquals("http://127.0.0.1/new", host.started.get(host.started.size() - 1).getDataString());
	}

	@Test
	public void noWifiQuestion() throws Exception
	{
		// wifi coming up while the question waits: the install goes on
		host.device(false, 1000);
		host.launch();
		host.waitFor(R.layout.gi_layout_download_files_no_wifi_question);
		Intent wifiChange = new Intent("android.net.wifi.STATE_CHANGE");
		// The broadcast is sent only once the installer's receiver exists. Sent earlier, it would
		// reach no one.
		host.until("the wifi watch", () -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(wifiChange));
		host.device(true, 1000);
		RuntimeEnvironment.getApplication().sendBroadcast(wifiChange);
		host.waitFor(R.layout.gi_layout_download_files_question);
		host.tap(R.id.bt_ly_download_files_question_no);
		assertNull(host.end(R.layout.gi_layout_download_anytime, R.id.bt_ly_download_anytime_ok));

		// Yes: the wifi settings; back with wifi, the install goes on
		host.device(false, 1000);
		host.launch();
		host.waitFor(R.layout.gi_layout_download_files_no_wifi_question);
		host.tap(R.id.bt_ly_download_files_no_wifi_question_yes);
		host.device(true, 1000);
		// Pausing and resuming returns from the settings screen with wifi now on.
		host.controller.pause().resume();
		host.waitFor(R.layout.gi_layout_download_files_question);
		host.tap(R.id.bt_ly_download_files_question_no);
		assertNull(host.end(R.layout.gi_layout_download_anytime, R.id.bt_ly_download_anytime_ok));
		// The first started activity is the system wifi settings.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, host.started.get(0).getAction());

		// No: download anytime, and the installer closes
		host.device(false, 1000);
		host.launch();
		host.waitFor(R.layout.gi_layout_download_files_no_wifi_question);
		host.tap(R.id.bt_ly_download_files_no_wifi_question_no);
		assertNull(host.end(R.layout.gi_layout_download_anytime, R.id.bt_ly_download_anytime_ok));
	}

	@Test
	public void wifiModeAskedOfTheServiceAtTheSettingsLink() throws Exception
	{
		// no WIFI_MODE= line: the service answers WIFI_3G, so on the no-wifi question Yes turns wifi on and searches for it
		server.setWifiMode("WIFI_3G");
		// Overwrites the config from setUp without a WIFI_MODE line, leaving the mode to the
		// service at WIFI_MODE_LINK.
		Files.write(new File(Host.DATA + "qaTestingConfigs.txt").toPath(), ("DATA_LINK=" + server.getDataLink() + "\nWIFI_MODE_LINK=" + server.getWifiModeLink() + "\n").getBytes());
		host.device(false, 1000);
		host.launch();
		host.waitFor(R.layout.gi_layout_download_files_no_wifi_question);
		host.tap(R.id.bt_ly_download_files_no_wifi_question_yes);
		host.waitFor(R.layout.gi_layout_searching_for_wifi);
		// Waits until the installer has switched wifi on.
		host.until("wifi on", () -> RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).isWifiEnabled());
		host.tap(R.id.bt_ly_searching_for_wifi_cancel);
		assertNull(host.end(R.layout.gi_layout_download_anytime, R.id.bt_ly_download_anytime_ok));
	}
}
