package com.solsatra.android.GAND.GloftGTHF.installer.utils;

import android.content.Context;

import com.solsatra.android.GAND.GloftGTHF.GLUtils.SUtils;

/**
 * Sets up what the server requests read: the context of the device's settings and ids.
 */
public class ServerConfig
{
	public void init(Context context)
	{
		SUtils.setContext(context);
	}
}
