/*
 * On each broadcast it receives, re-reads the airplane mode setting through
 * GameInstaller.isAirplaneModeOn and stores it in the installer's airplaneModeOn field, without
 * looking at the intent.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AirplaneModeReceiver extends BroadcastReceiver
{
	private final GameInstaller installer;

	public AirplaneModeReceiver(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.installer.airplaneModeOn = GameInstaller.isAirplaneModeOn(context);
	}
}
