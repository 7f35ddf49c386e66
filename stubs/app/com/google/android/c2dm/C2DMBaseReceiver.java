// Stands in for the push client library's C2DMBaseReceiver (com.google.android.c2dm): the service
// the device's push service delivers to. A received message goes to onMessage; a registration
// answer stores or clears the id and goes to onRegistered, onUnregistered or onError.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService
{
	public C2DMBaseReceiver(String senderId)
	{
		super(senderId);
	}

	public abstract void onMessage(Context context, Intent intent);

	public abstract void onRegistered();

	public abstract void onUnregistered();

	public abstract void onError();

	@Override
	public final void onHandleIntent(Intent intent)
	{
		if (C2DMessaging.RECEIVE_INTENT.equals(intent.getAction()))
		{
			onMessage(this, intent);
		}
		else if (C2DMessaging.REGISTRATION_INTENT.equals(intent.getAction()))
		{
			if (intent.getStringExtra("error") != null)
			{
				onError();
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				C2DMessaging.setRegistrationId(this, "");
				onUnregistered();
			}
			else if (intent.getStringExtra("registration_id") != null)
			{
				C2DMessaging.setRegistrationId(this, intent.getStringExtra("registration_id"));
				onRegistered();
			}
		}
	}
}
