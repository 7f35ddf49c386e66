package com.solsatra.android.GAND.GloftGTHF.installer.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CRC
{
	// true when the CRC32 of the file equals crc; false when it differs or the file can't be read
	public static boolean isValidChecksum(String path, long crc)
	{
		CRC32 crc32 = new CRC32();
		byte[] buffer = new byte[32768];
		try
		{
			InputStream in = new FileInputStream(path);
			try
			{
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					crc32.update(buffer, 0, n);
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return false;
		}
		return crc32.getValue() == crc;
	}
}
