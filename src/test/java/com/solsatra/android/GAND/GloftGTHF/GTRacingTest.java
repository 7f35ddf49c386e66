/*
 * Tests the game activity GTRacing with its native entry points shadowed. Engine appends one word
 * to a shared StringBuilder for each native call, and Keys does the same for the text field's
 * pre-IME keys, so a test can assert the exact order of everything that reaches the engine. Each
 * test starts with sbStarted true, resumeState 0 and no config file on disk. The tests cover the
 * redirect to the installer, call handling, rotation, config versions, ad banners, the input
 * filter and GL logging.
 */
package com.solsatra.android.GAND.GloftGTHF;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.SpannedString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.solsatra.android.GAND.GloftGTHF.GLUtils.Device;
import com.solsatra.android.GAND.GloftGTHF.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftGTHF.PushNotification.C2DMAndroidUtils;
import com.solsatra.android.GAND.GloftGTHF.installer.GameInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextView;

import java.io.File;
import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GTRacingTest.Engine.class, GTRacingTest.Keys.class})
public class GTRacingTest
{
	// The config file the activity writes from R.raw.oconf; setUp deletes it so each test starts
	// without one.
	static final String OCONF = "/data/data/com.solsatra.android.GAND.GloftGTHF/oconf.bar";

	// the engine: records what reaches it
	@Implements(GTRacing.class)
	public static class Engine extends ShadowActivity
	{
		/**
		 * Static so the Keys shadow can append to the same record; setUp clears it before each
		 * test.
		 */
		static StringBuilder calls = new StringBuilder();
		@Implementation protected void nativeOnCreate(Bundle b) { calls.append("create "); }
		@Implementation protected void nativeOnStart() { calls.append("start "); }
		@Implementation protected void nativeOnResume() { calls.append("resume "); }
		@Implementation protected void nativeOnPause() { calls.append("pause "); }
		@Implementation protected void nativeOnStop() { calls.append("stop "); }
		@Implementation protected boolean nativeOnKeyDown(int k, KeyEvent e) { calls.append("key "); return true; }
		@Implementation protected boolean nativeOnTouchEvent(MotionEvent e) { calls.append("touch "); return true; }
		@Implementation protected void nativeOnSensorChanged(SensorEvent e) { calls.append("sensor "); }
		@Implementation protected boolean nativeOnEditorAction(TextView v, int a, KeyEvent e) { calls.append("editor "); return true; }
	}

	@Implements(EditTextField.class)
	public static class Keys extends ShadowTextView
	{
		/**
		 * Written to the engine's record, so its place among the engine calls is kept.
		 */
		@Implementation protected boolean nativeOnKeyPreIme(int k, KeyEvent e) { Engine.calls.append("ime "); return true; }
	}

	@Before
	public void setUp()
	{
		Engine.calls.setLength(0);
		// resumeState is static on GTRacing, so it is reset here and in tearDown to keep one
		// test's call state out of the next.
		GTRacing.resumeState = 0;
		// True lets GTRacing run the game; the first test sets it false to check the redirect to
		// GameInstaller.
		GameInstaller.sbStarted = true;
		new File(OCONF).delete();
	}

	@After
	public void tearDown()
	{
		GameInstaller.sbStarted = false;
		GTRacing.resumeState = 0;
	}

	@Test
	public void firstStartGoesToInstallerThenTheGameRuns()
	{
		GameInstaller.sbStarted = false;
		GTRacing fresh = Robolectric.buildActivity(GTRacing.class).create().get();
		// With the installer not yet started, create must launch GameInstaller and finish the game
		// activity.
		assertEquals(GameInstaller.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fresh.isFinishing());

		GameInstaller.sbStarted = true;
		ActivityController<GTRacing> c = Robolectric.buildActivity(GTRacing.class).setup();
		GTRacing game = c.get();
		ViewGroup root = (ViewGroup) shadowOf(game).getContentView();
		// The content view is mainGameLayout, with the GL view as its first child and the ad
		// banner layout as its second.
		assertSame(game.mainGameLayout, root);
		assertSame(GTRacing.mGLView, root.getChildAt(0));
		assertSame(game.adBannerLayout, root.getChildAt(1));
		assertSame(game, C2DMAndroidUtils.mContext);
		// Setup must have copied the raw config resource to OCONF unchanged.
		assertEquals(SUtils.ReadFile(R.raw.oconf), SUtils.ReadFile(OCONF));

		// One input of each kind; each must reach the engine in this order, the editor action
		// before the pre-IME key.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		game.onSensorChanged(null);
		game.m_sKeyboardContext.onEditorAction(EditorInfo.IME_ACTION_DONE);
		game.m_sKeyboardContext.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.pause().stop();
		// The record holds the lifecycle calls and one word per input, in the order they were
		// delivered.
		assertEquals("create start resume key touch sensor editor ime pause stop ", Engine.calls.toString());
	}

	@Test
	public void aCallLocksResumeUntilItEnds()
	{
		ActivityController<GTRacing> c = Robolectric.buildActivity(GTRacing.class).setup();
		GTRacing game = c.get();
		TelephonyManager tm = game.getSystemService(TelephonyManager.class);
		// Idling the main looper delivers the ringing state to the activity's phone state
		// listener.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		// Clears the setup calls so only the pause and resume below are recorded.
		Engine.calls.setLength(0);
		c.pause().resume();
		// While the phone rings, resume moves the task to the back and does not reach the engine,
		// so only pause is recorded.
		assertTrue(shadowOf(game).isTaskMovedToBack());
		assertEquals("pause ", Engine.calls.toString());

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the call has ended, the second pause and the resume both reach the engine, giving
		// "pause pause resume ".
		c.pause().resume();
		assertEquals("pause pause resume ", Engine.calls.toString());
	}

	@Test
	public void rotationMarketAndExitAsWritten()
	{
		GTRacing game = Robolectric.buildActivity(GTRacing.class).setup().get();
		// The return value is 1 only when the display is turned 180 degrees, and the orientation
		// is then locked to reverse landscape; otherwise 1 selects sensor landscape and 0 fixed
		// landscape.
		assertEquals(0, game.EnableAutoRotateScreen(1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
		assertEquals(0, game.EnableAutoRotateScreen(0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		assertEquals(1, game.EnableAutoRotateScreen(0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());

		game.gotoMarket();
		// gotoMarket opens the market details page of the app's own package.
		assertEquals("market://details?id=" + game.getPackageName(), shadowOf(game).getNextStartedActivity().getDataString());
		// exit sends the user to the home screen, finishes the activity and kills the process.
		game.exit();
		assertTrue(shadowOf(game).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(game.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void configIsRewrittenOnlyForAnotherVersion()
	{
		// Two configs that differ only in the text after GAME_VER.
		String raw = "[online]\n1=\n2=\n3=\n4=\n5=\n6=\n7=\nGAME_VER=";
		SUtils.WriteFile(OCONF, raw + "1.4.0\nkept");
		// The version matches the app's, so create leaves the file as it is, extra line included.
		Robolectric.buildActivity(GTRacing.class).create();
		assertEquals(raw + "1.4.0\nkept", SUtils.ReadFile(OCONF));

		SUtils.WriteFile(OCONF, raw + "1.3.0\nold");
		// An older version makes create replace the whole file with the raw resource;
		// getCurrentVersion then reads 1.4.0.
		GTRacing game = Robolectric.buildActivity(GTRacing.class).create().get();
		assertEquals(SUtils.ReadFile(R.raw.oconf), SUtils.ReadFile(OCONF));
		assertEquals("1.4.0", game.getCurrentVersion());
	}

	@Test
	public void failedAdFallsBackToOwnBannerShownAtItsSize() throws Exception
	{
		GTRacing game = Robolectric.buildActivity(GTRacing.class).setup().get();
		// Polls bannerLoading up to 500 times, 10 ms apart (about five seconds), so the banner
		// request can finish first.
		for (int i = 0; i < 500 && game.bannerLoading; i++)
		{
			Thread.sleep(10);
		}
		// Idling the main looper runs the work that the finished load posted.
		shadowOf(Looper.getMainLooper()).idle();
		WebView next = game.getNextAdView();
		String url = shadowOf(next).getLastLoadedUrl();
		// The next ad view must load the ads link for the banner width after replaceURL, with game
		// code, language and device id filled in and no DEVICE placeholder left.
		assertEquals(game.replaceURL(GTRacing.G_LINK_ADS + GTRacing.sBANNER_W), url);
		assertTrue(url, url.contains("from=GTHF&lg=EN&udid=" + Device.getDeviceId()) && !url.contains("DEVICE"));
		// Nothing is shown until a page finishes.
		assertEquals(0, game.adBannerLayout.getChildCount());

		// the page finishes as the WebView would: the banner shows
		WebViewClient client = shadowOf(next).getWebViewClient();
		client.onPageStarted(next, url, null);
		client.onPageFinished(next, url);
		shadowOf(Looper.getMainLooper()).idle();
		// A finished page becomes the current ad view and the only child of the banner layout.
		assertSame(next, game.getCurrentAdView());
		assertSame(next, game.adBannerLayout.getChildAt(0));
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) next.getLayoutParams();
		// Comparing one string checks width, height and both coordinates at once, and a failure
		// prints all four values.
		assertEquals(GTRacing.sBANNER_W + "x" + GTRacing.sBANNER_H + "@" + lp.x + "," + lp.y, lp.width + "x" + lp.height + "@0,0");

		// a page that fails keeps the banner shown before
		WebView other = game.getNextAdView();
		client.onPageStarted(other, url, null);
		// An error between start and finish marks the load failed, so this page is not swapped in.
		client.onReceivedError(other, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
		client.onPageFinished(other, url);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(next, game.adBannerLayout.getChildAt(0));

		// the engine hides and shows it; other types leave the mode
		game.getDisplayAd(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, game.adBannerLayout.getChildCount());
		// After types 0 and 3, fallbackAdMode reads 3 and the banner shown before is back in the
		// layout.
		game.getDisplayAd(0);
		game.getDisplayAd(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, game.fallbackAdMode);
		assertSame(next, game.adBannerLayout.getChildAt(0));
		assertTrue(game.IsBannerShow());
	}

	@Test
	public void customFilterDropsNonAsciiAndOverLength() throws Exception
	{
		// The constructor is not public, so reflection makes it accessible; 5 is the length limit.
		Constructor<CustomFilter> ctor = CustomFilter.class.getDeclaredConstructor(int.class);
		ctor.setAccessible(true);
		CustomFilter f = ctor.newInstance(5);
		SpannedString empty = new SpannedString("");
		// A null result keeps the typed text: three ASCII chars fit in five.
		assertNull(f.filter("abc", 0, 3, empty, 0, 0));
		// One non-ASCII char drops the whole input, not only that char.
		assertEquals("", f.filter("a\u00e9", 0, 2, empty, 0, 0));
		// Six chars exceed the limit of five and are dropped.
		assertEquals("", f.filter("abcdef", 0, 6, empty, 0, 0));
		// One more char after a text already five long is dropped.
		assertEquals("", f.filter("a", 0, 1, new SpannedString("abcde"), 5, 5));
	}

	@Test
	public void glDebugLogsAtEachLevel()
	{
		// Levels 0 to 4 map to debug, info, warn, error and verbose in this order; the message of
		// level n is the nth entry under tag GL, since each call adds one.
		int[] types = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.VERBOSE};
		for (int level = 0; level < types.length; level++)
		{
			GLDebug.debugMessage(level, "GL", "level " + level);
			assertEquals(types[level], ShadowLog.getLogsForTag("GL").get(level).type);
		}
	}
}
