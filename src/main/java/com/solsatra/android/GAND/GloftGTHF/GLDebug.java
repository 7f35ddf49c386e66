/*
 * Static wrappers over android.util.Log. debugMessage maps an integer level to a Log priority (0
 * debug, 1 info, 2 warn, 3 error, 4 verbose) and logs nothing for any other level.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.util.Log;

public class GLDebug
{
	private static boolean debugEnabled = true;
	private static int debugLevel = 0;
	private static int infoLevel = 1, warnLevel = 2, errorLevel = 3,
			verboseLevel = 4;

	public static void dbg(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void debugMessage(int level, String tag, String msg)
	{
		switch (level)
		{
		// The values 0 to 4 match the infoLevel to verboseLevel fields below, with debugLevel as
		// 0.
		case 0: /* Debug */
			Log.d(tag, msg);
			return;

		case 1: /* Info */
			Log.i(tag, msg);
			return;

		case 2: /* Warning */
			Log.w(tag, msg);
			return;

		case 3:
			Log.e(tag, msg);
			return;
		case 4:
			Log.v(tag, msg);
			return;
		}
	}

	public static void err(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public static void info(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	/**
	 * Despite its name, this writes at error priority, the same as err.
	 */
	public static void log(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public static void warn(String tag, String msg)
	{
		Log.w(tag, msg);
	}

}
