package com.solsatra.android.GAND.GloftGTHF.GLUtils;

import com.solsatra.android.GAND.GloftGTHF.installer.GameInstaller;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.PackEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

public class ZipFile
{
	/**
	 * Unpacks the entry's downloaded zip (dataPath + its folder + its zip name) into the file the
	 * entry names, next to the zip (a native library goes under GameInstaller.LIBS_PATH), then
	 * removes the zip. True on success.
	 */
	public static boolean unZip(PackEntry entry, String dataPath)
	{
		String dir = folderPath(entry, dataPath);
		File zip = new File(dir + entry.getZipName());
		File target;
		if (entry.getName().endsWith(".so"))
		{
			target = new File(GameInstaller.LIBS_PATH + entry.getName());
		}
		else
		{
			target = new File(dir + entry.getName());
		}
		try
		{
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try
			{
				if (in.getNextEntry() == null)
				{
					return false;
				}
				target.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(target);
				try
				{
					byte[] buffer = new byte[32768];
					int n;
					while ((n = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, n);
					}
				}
				finally
				{
					out.close();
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
		return zip.delete();
	}

	// the folder of the entry's zip and file: dataPath + its Windows-style folder, with a '/' at the end
	public static String folderPath(PackEntry entry, String dataPath)
	{
		return dataPath + entry.getFolder().replace(".\\\\", "").replace(".\\", "").replace("\\", "/") + "/";
	}
}
