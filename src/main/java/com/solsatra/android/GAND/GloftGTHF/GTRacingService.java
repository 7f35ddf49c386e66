package com.solsatra.android.GAND.GloftGTHF;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solsatra.android.GAND.GloftGTHF.PushNotification.C2DMAndroidUtils;

public class GTRacingService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	// After boot: the push registration step the game runs at its start, then stop.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (C2DMAndroidUtils.getContext() == null)
		{
			C2DMAndroidUtils.setContext(getApplicationContext());
		}
		C2DMAndroidUtils.InstallerOnCreate(intent);
		C2DMAndroidUtils.InstallerOnFinish();
		stopSelf();
		return START_NOT_STICKY;
	}
}
