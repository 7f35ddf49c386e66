// Stands in for the ad network client library's log switch: the client's messages reach the log
// only while logging is enabled.
package com.solsatra.android.GAND.GloftGTHF;

import android.util.Log;

public class TapjoyLog
{
	private static boolean enabled = false;

	public static void enableLogging(boolean enable)
	{
		enabled = enable;
	}

	static void i(String tag, String msg)
	{
		if (enabled)
		{
			Log.i(tag, msg);
		}
	}
}
