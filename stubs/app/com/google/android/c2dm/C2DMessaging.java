// Stands in for the push client library's C2DMessaging (com.google.android.c2dm): asks the device's
// push service for a registration and keeps the registration id it answers in shared preferences.
// The push server is not rebuilt: where no push service answers, no id is stored.
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class C2DMessaging
{
	static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String PREFERENCE = "c2dm";
	static final String REGISTRATION_ID = "registrationId";

	public static String getRegistrationId(Context context)
	{
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
	}

	// The push service answers with a REGISTRATION intent to the app's C2DMBaseReceiver.
	public static void register(Context context, String senderId)
	{
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", senderId);
		context.startService(registrationIntent);
	}

	static void setRegistrationId(Context context, String registrationId)
	{
		context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putString(REGISTRATION_ID, registrationId).commit();
	}
}
