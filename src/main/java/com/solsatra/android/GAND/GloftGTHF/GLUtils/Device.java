package com.solsatra.android.GAND.GloftGTHF.GLUtils;

import android.provider.Settings;

/**
 * The device's identity as the servers' requests carry it.
 */
public class Device
{
	private static String sDeviceId = null;

	public Device()
	{
		getDeviceId();
	}

	// the device's Android id; "" when the context can't tell it
	public static String getDeviceId()
	{
		if (sDeviceId == null)
		{
			String id = null;
			try
			{
				id = Settings.Secure.getString(SUtils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			catch (Exception e)
			{
			}
			if (id == null)
			{
				return "";
			}
			sDeviceId = id;
		}
		return sDeviceId;
	}
}
