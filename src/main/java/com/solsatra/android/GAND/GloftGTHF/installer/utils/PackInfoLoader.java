package com.solsatra.android.GAND.GloftGTHF.installer.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads pack.info: one line per file of the pack, its fields separated by tabs:
 * name, folder, zip name, offset, compressed size, size, CRC32 (all numbers in decimal).
 */
public class PackInfoLoader
{
	public PackInfoLoader(Context context)
	{
	}

	public Vector readPackInfo(String path) throws IOException
	{
		Vector entries = new Vector();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.length() == 0)
				{
					continue;
				}
				String[] fields = line.split("\t");
				entries.add(new PackEntry(fields[0], fields[1], fields[2], Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), Long.parseLong(fields[6])));
			}
		}
		finally
		{
			reader.close();
		}
		return entries;
	}
}
