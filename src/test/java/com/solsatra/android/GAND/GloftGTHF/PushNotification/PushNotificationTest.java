/*
 * Tests the push notification path. push builds a RECEIVE intent with a new id and the given
 * extras; deliver checks that the manifest routes it to C2DMReceiver, runs that service's handler
 * and returns how many notifications are posted. The tests check notification text and tap intents
 * for each type, the display rule and the notification id cycle, and the dropping of repeated or
 * incomplete pushes. They also cover the in-game alert dialog, the engine getters and the form
 * SendPush posts. setUp resets the static flags of C2DMAndroidUtils before each test.
 */
package com.solsatra.android.GAND.GloftGTHF.PushNotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solsatra.android.GAND.GloftGTHF.R;
import com.solsatra.android.GAND.GloftGTHF.stubs.PushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushNotificationTest.RingtoneShadow.class)
public class PushNotificationTest
{
	// the host's sound: the default notification sound can be opened; the ringtone counts plays
	@Implements(Ringtone.class)
	public static class RingtoneShadow
	{
		/**
		 * Counts play calls across a test; setUp resets it.
		 */
		static int played;

		@Implementation
		protected void play()
		{
			played++;
		}
	}

	/**
	 * Never reset, so every push of the run gets a new id and none is dropped as a repeat of an
	 * earlier test's push.
	 */
	static int nextId; // the receiver keeps recent ids in a static list
	Context context;
	Activity activity;
	ShadowNotificationManager notifications;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Init binds the utils to a fresh activity; the three static flags are cleared because
		// they outlive each test.
		C2DMAndroidUtils.Init(activity);
		C2DMAndroidUtils.isAppRunning = false;
		C2DMAndroidUtils.hasNotification = false;
		C2DMAndroidUtils.autoStartGame = false;
		RingtoneShadow.played = 0;
		// Without this media info, the shadow player has no data for the sound URI.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static Intent push(String... extras)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.solsatra.android.GAND.GloftGTHF");
		// Ids run push0, push1 and so on from the static counter.
		intent.putExtra("id", "push" + nextId++);
		// Extras alternate key and value, so their count must be even.
		for (int i = 0; i < extras.length; i += 2)
		{
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	// delivered as the push service does: to the service the manifest names for the intent
	int deliver(Intent intent)
	{
		// Setting the package lets resolveService find the app's own service; the assert fails if
		// the manifest routes the intent elsewhere.
		Intent service = new Intent(intent).setPackage(context.getPackageName());
		assertEquals(C2DMReceiver.class.getName(), context.getPackageManager().resolveService(service, 0).serviceInfo.name);
		// onHandleIntent is called directly, so handling is done before the count is read.
		Robolectric.buildService(C2DMReceiver.class, service).create().get().onHandleIntent(service);
		// The count covers every notification posted so far, not only this push's.
		return notifications.size();
	}

	Intent tapIntent(int id)
	{
		// The saved intent of the PendingIntent is what a tap would start; info notifications give
		// null.
		return shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent();
	}

	@Test
	public void playPushPostsNotificationThatStartsTheGame()
	{
		// A play push with the app not running posts one notification, plays the sound once and
		// leaves hasNotification false.
		assertEquals(1, deliver(push("type", "play", "body", "Race now", "button_play", "Play", "button_ignore", "Later", "username", "ann")));
		assertEquals("play", C2DMReceiver.type);
		assertEquals("ann", C2DMReceiver.username);
		assertEquals("Later", C2DMReceiver.ignoreButton);
		assertEquals(1, RingtoneShadow.played);
		assertFalse(C2DMAndroidUtils.hasNotification);
		Notification n = notifications.getNotification(0);
		// The ticker shows the app's name, while the body goes into the custom view.
		assertEquals("GTRacing", n.tickerText.toString());
		// contentView is a RemoteViews; applying it inflates the view so its text can be read.
		View shown = n.contentView.apply(context, null);
		assertEquals("Race now", ((TextView) shown.findViewById(R.id.text)).getText().toString());
		Intent tap = tapIntent(0);
		assertEquals("com.solsatra.android.GAND.GloftGTHF.GTRacing", tap.getComponent().getClassName());
		// A tap on a play notification opens GTRacing with autoStartGame set.
		assertTrue(tap.getBooleanExtra("autoStartGame", false));

		// with no body, the message is the text shown
		deliver(push("type", "play", "message", "Race today", "button_play", "Play"));
		assertEquals("Race today", ((TextView) notifications.getNotification(1).contentView.apply(context, null).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void launchUrlAndInfoTaps()
	{
		deliver(push("type", "launch", "body", "Come back", "button_ok", "OK"));
		deliver(push("type", "url", "body", "New car", "url", "http://127.0.0.1/car", "button_ok", "OK"));
		deliver(push("type", "info", "body", "News", "button_ok", "OK"));
		// launch opens GTRacing without autoStartGame, url opens a view intent on the pushed link,
		// and info has no tap target.
		assertEquals("com.solsatra.android.GAND.GloftGTHF.GTRacing", tapIntent(0).getComponent().getClassName());
		assertFalse(tapIntent(0).hasExtra("autoStartGame"));
		assertEquals(Intent.ACTION_VIEW, tapIntent(1).getAction());
		assertEquals(Uri.parse("http://127.0.0.1/car"), tapIntent(1).getData());
		assertNull(tapIntent(2));
	}

	@Test
	public void displayRuleAndIdCycle()
	{
		// Display 2 posts nothing while the app is not running.
		assertEquals(0, deliver(push("type", "info", "body", "b", "button_ok", "OK", "display", "2")));
		C2DMAndroidUtils.isAppRunning = true;
		// With the app running, display 0 posts nothing but holds the push for the game through
		// hasNotification.
		assertEquals(0, deliver(push("type", "info", "body", "b", "button_ok", "OK", "display", "0")));
		assertTrue(C2DMAndroidUtils.hasNotification);
		// The stored id names the next notification and then advances; from 31 it wraps to 0.
		Prefs.get(context).edit().putInt("notificationID", 31).commit();
		assertEquals(1, deliver(push("type", "info", "body", "b", "button_ok", "OK", "display", "1")));
		assertNotNull(notifications.getNotification(31));
		assertEquals(0, Prefs.get(context).getInt("notificationID", -1));
		C2DMAndroidUtils.isAppRunning = false;
		// With the app not running and no display value, the push is posted, under id 0 after the
		// wrap.
		assertEquals(2, deliver(push("type", "info", "body", "b", "button_ok", "OK")));
		assertNotNull(notifications.getNotification(0));
	}

	@Test
	public void dropsRepeatsIncompletePushesAndAnyWhileDisabled()
	{
		Intent first = push("type", "info", "body", "b", "button_ok", "OK");
		assertEquals(1, deliver(first));
		// The same intent with the same id posts nothing new.
		assertEquals(1, deliver(first));
		// Missing type, missing body, or an info push with only button_ignore: each is dropped.
		assertEquals(1, deliver(push("body", "b", "button_ok", "OK")));
		assertEquals(1, deliver(push("type", "info", "button_ok", "OK")));
		assertEquals(1, deliver(push("type", "info", "body", "b", "button_ignore", "No")));
		// While disabled nothing is posted; once enabled, an info push with a url but no body is
		// posted.
		C2DMAndroidUtils.EnableDisablePushNotifications(0);
		assertEquals(1, deliver(push("type", "info", "body", "b", "button_ok", "OK")));
		C2DMAndroidUtils.EnableDisablePushNotifications(1);
		assertEquals(2, deliver(push("type", "info", "url", "http://127.0.0.1/", "button_ok", "OK")));
	}

	AlertDialog alert(String... extras)
	{
		// With the app running, HasPushNotification must report 1 before the alert is asked for.
		C2DMAndroidUtils.isAppRunning = true;
		deliver(push(extras));
		assertEquals(1, C2DMAndroidUtils.HasPushNotification());
		// ShowAndroidAlert posts the dialog to the main looper; idling builds it so it can be
		// fetched as the latest dialog.
		C2DMAndroidUtils.ShowAndroidAlert();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String button(AlertDialog dialog, int which)
	{
		View button = dialog.getButton(which);
		// A hidden button gives null, so a test can check which buttons a type shows.
		return button.getVisibility() == View.VISIBLE ? ((TextView) button).getText().toString() : null;
	}

	static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void engineCallsAndAlertButtons()
	{
		// Before any registration, the token is the bare prefix.
		assertEquals("android:", new String(C2DMAndroidUtils.GetAndroidTokenID()));
		AlertDialog play = alert("type", "play", "body", "Race now", "button_play", "Play", "button_ignore", "Ignore", "username", "bo");
		// Index 0 gives the title, 1 the body, and 2 gives ERROR DATA.
		assertEquals("GTRacing", new String(C2DMAndroidUtils.GetNotificationInfo(0)));
		assertEquals("Race now", new String(C2DMAndroidUtils.GetNotificationInfo(1)));
		assertEquals("ERROR DATA", new String(C2DMAndroidUtils.GetNotificationInfo(2)));
		assertEquals("bo", new String(C2DMAndroidUtils.GetPN_UserID()));
		assertEquals("Play", button(play, AlertDialog.BUTTON_POSITIVE));
		assertEquals("Ignore", button(play, AlertDialog.BUTTON_NEGATIVE));
		// LaunchGamebyNotification turns 1 only once Play is clicked, and the held push is then
		// cleared.
		assertEquals(0, C2DMAndroidUtils.LaunchGamebyNotification());
		click(play, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, C2DMAndroidUtils.LaunchGamebyNotification());
		assertEquals(0, C2DMAndroidUtils.HasPushNotification());

		AlertDialog ignored = alert("type", "play", "body", "b", "button_play", "Play", "button_ignore", "Ignore");
		// Ignore clears the held push without asking for a launch.
		click(ignored, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, C2DMAndroidUtils.LaunchGamebyNotification());
		assertEquals(0, C2DMAndroidUtils.HasPushNotification());

		AlertDialog url = alert("type", "url", "body", "b", "url", "http://127.0.0.1/car", "button_ok", "OK", "button_cancel", "Later");
		assertEquals("OK", button(url, AlertDialog.BUTTON_POSITIVE));
		assertEquals("Later", button(url, AlertDialog.BUTTON_NEGATIVE));
		// The positive button of a url alert opens the pushed link from the activity.
		click(url, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("http://127.0.0.1/car"), shadowOf(activity).getNextStartedActivity().getData());

		AlertDialog info = alert("type", "info", "body", "b", "button_ok", "OK", "button_ignore", "Ignore");
		assertEquals("OK", button(info, AlertDialog.BUTTON_POSITIVE));
		// An info alert shows only its OK button; its ignore button is hidden.
		assertNull(button(info, AlertDialog.BUTTON_NEGATIVE));
	}

	@Test
	public void sendPushPostsTheFormToThePushService() throws Exception
	{
		PushService service = new PushService();
		// The default HTTPS factory is replaced by the service's own and restored in finally, so
		// other tests keep the default.
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(service.trustingSocketFactory());
		try
		{
			Bundle push = new Bundle();
			String[] kv = {"serviceURL", service.address(), "token", "t0k", "title", "T", "subject", "Hi there", "message", "M", "username", "ann",
					"type", "play", "body", "Go & race", "url", "http://127.0.0.1/", "button_play", "Play", "button_ignore", "No", "button_ok", "Yes", "level", "3"};
			for (int i = 0; i < kv.length; i += 2)
			{
				push.putString(kv[i], kv[i + 1]);
			}
			C2DMAndroidUtils.SendPush(push);
			// The username goes into the request path.
			assertEquals("[POST /messages/c2dm/gllive:ann]", service.requests.toString());
			// Fields are form-encoded in this order, a space as + and & as %26; title, message,
			// url and button_play are not sent.
			assertEquals("subject=Hi+there&body=Go+%26+race&access_token=t0k&X_type=play&X_button_ok=Yes&X_button_ignore=No&X_level=3", service.bodies.get(0));
		}
		finally
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
			service.stop();
		}
	}
}
