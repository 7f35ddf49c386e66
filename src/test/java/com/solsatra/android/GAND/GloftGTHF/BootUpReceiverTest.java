/*
 * Checks the boot path end to end. A boot-completed broadcast must start GTRacingService, which
 * stops itself, turns push notifications on in Prefs and starts a C2DM registration request. The
 * registration answer is then fed to C2DMReceiver, and a second start of the service must start no
 * further service.
 */
package com.solsatra.android.GAND.GloftGTHF;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solsatra.android.GAND.GloftGTHF.PushNotification.C2DMAndroidUtils;
import com.solsatra.android.GAND.GloftGTHF.PushNotification.C2DMReceiver;
import com.solsatra.android.GAND.GloftGTHF.PushNotification.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest
{
	@Test
	public void bootStartsServiceThatRegistersForPushOnce()
	{
		Application app = RuntimeEnvironment.getApplication();
		C2DMAndroidUtils.setContext(null); // a process started by the boot
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast to its receiver before the started
		// services are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GTRacingService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
		GTRacingService service = Robolectric.buildService(GTRacingService.class, started).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(Prefs.get(app).getBoolean("enablePushNotification", false));
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		// The request must name the sender account the app registers under.
		assertEquals("pn-sender@mail.example", register.getStringExtra("sender"));

		// the push service's answer, then the next boot: the id is kept, no new registration
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1");
		Robolectric.buildService(C2DMReceiver.class, answer).create().get().onHandleIntent(answer);
		// The stored token is the received registration id behind the android: prefix.
		assertEquals("android:reg-1", new String(C2DMAndroidUtils.GetAndroidTokenID()));
		Robolectric.buildService(GTRacingService.class, started).create().startCommand(0, 1);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
