package com.solsatra.android.GAND.GloftGTHF.installer.utils;

import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Notes the installer's launch events with the device's network operator. The tracking server
 * is not part of this app: the events go to the log.
 */
public class Tracking
{
	private static TelephonyManager telephonyManager;

	public static void init(TelephonyManager manager)
	{
		telephonyManager = manager;
	}

	// 1: the installer is launched, 2: the game is started
	public static void onLaunchGame(int type)
	{
		Log.i("Tracking", "launch " + type + " operator " + telephonyManager.getNetworkOperator());
	}
}
