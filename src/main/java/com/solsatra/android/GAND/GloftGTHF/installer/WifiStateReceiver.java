/*
 * Acts on a broadcast only while the installer has wifi checking enabled, is waiting for wifi and
 * reports a connection; it then unregisters itself and moves the installer to state 12.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiStateReceiver extends BroadcastReceiver
{
	private final GameInstaller installer;

	public WifiStateReceiver(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ((this.installer.wifiStateCheckEnabled) && (this.installer.waitingForWifi) && (this.installer.isWifiConnected()))
		{
			this.installer.unregisterWifiReceiver();
			this.installer.changeState(12);
		}
	}
}
