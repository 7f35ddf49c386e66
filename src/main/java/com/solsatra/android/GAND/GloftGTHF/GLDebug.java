package com.solsatra.android.GAND.GloftGTHF;

import android.util.Log;

public class GLDebug
{
	private static boolean debugEnabled = true;
	private static int debugLevel = 0;
	private static int infoLevel = 1, warnLevel = 2, errorLevel = 3,
			verboseLevel = 4;

	public static void dbg(String msgs, String msg)
	{
		Log.d(msgs, msg);
	}

	public static void debugMessage(int level, String event, String msg)
	{
		switch (level)
		{
		case 0: /* Debug */
			Log.d(event, msg);
			return;

		case 1: /* Info */
			Log.i(event, msg);
			return;

		case 2: /* Warning */
			Log.w(event, msg);
			return;

		case 3:
			Log.e(event, msg);
			return;
		case 4:
			Log.v(event, msg);
			return;
		}
	}

	public static void err(String msgs, String msg)
	{
		Log.e(msgs, msg);
	}

	public static void info(String msgs, String msg)
	{
		Log.i(msgs, msg);
	}

	public static void log(String msgs, String msg)
	{
		Log.e(msgs, msg);
	}

	public static void warn(String msgs, String msg)
	{
		Log.w(msgs, msg);
	}

}
