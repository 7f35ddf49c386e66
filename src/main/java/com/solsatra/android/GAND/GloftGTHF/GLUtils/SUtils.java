/*
 * Static helpers bound to one shared Context: reading raw resources and files as UTF-8 text,
 * writing text files, reading key=value overrides from a settings file, and private
 * SharedPreferences access. setContext must run before any method that uses the context. The file
 * methods swallow I/O errors and report them as null, or do nothing.
 */
package com.solsatra.android.GAND.GloftGTHF.GLUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class SUtils
{
	/**
	 * Shared by every static method here; set by setContext and read back by other classes through
	 * getContext.
	 */
	private static Context mContext;

	public static void setContext(Context context)
	{
		mContext = context;
	}

	public static Context getContext()
	{
		return mContext;
	}

	public static String getPhoneModel()
	{
		return Build.MODEL;
	}

	public static String getPhoneDevice()
	{
		return Build.DEVICE;
	}

	// the whole raw resource as text, null when it can't be read
	public static String ReadFile(int rawId)
	{
		try
		{
			return readAll(mContext.getResources().openRawResource(rawId));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	// the whole file as text, null when it is missing or can't be read
	public static String ReadFile(String path)
	{
		try
		{
			return readAll(new FileInputStream(path));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static void WriteFile(String path, String text)
	{
		try
		{
			File file = new File(path);
			// A bare file name has no parent, so no folders are made for it.
			if (file.getParentFile() != null)
			{
				file.getParentFile().mkdirs();
			}
			// Replaces any existing file; a failure anywhere is swallowed, so callers cannot tell
			// whether the write happened.
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(text.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Reads the stream to its end and always closes it, even when reading throws; the bytes are
	 * decoded as UTF-8 only after all of them are in.
	 */
	private static String readAll(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	// the value of the line KEY=VALUE in the QA settings file; null when the file or the key is missing
	public static String getOverriddenSetting(String file, String key)
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					int eq = line.indexOf('=');
					// eq > 0 skips lines without '=' and lines that start with it. The name is
					// trimmed before comparing, and the first matching line wins. Only the first
					// '=' splits, so "KEY = a=b" gives "a=b".
					if ((eq > 0) && line.substring(0, eq).trim().equals(key))
					{
						return line.substring(eq + 1).trim();
					}
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
		}
		return null;
	}

	private static SharedPreferences getPreferences(String prefsName)
	{
		// Each prefsName is its own preferences file, private to the app.
		return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public static String getPreferenceString(String key, String prefsName)
	{
		return getPreferences(prefsName).getString(key, null);
	}

	// def also when the value stored under key is not an int
	public static int getPreferenceInt(String key, int def, String prefsName)
	{
		try
		{
			return getPreferences(prefsName).getInt(key, def);
		}
		catch (ClassCastException e)
		{
			return def;
		}
	}

	public static boolean getPreferenceBoolean(String key, boolean def, String prefsName)
	{
		return getPreferences(prefsName).getBoolean(key, def);
	}

	public static void setPreference(String key, String value, String prefsName)
	{
		// commit writes synchronously before returning.
		getPreferences(prefsName).edit().putString(key, value).commit();
	}

	public static void setPreference(String key, int value, String prefsName)
	{
		getPreferences(prefsName).edit().putInt(key, value).commit();
	}
}
