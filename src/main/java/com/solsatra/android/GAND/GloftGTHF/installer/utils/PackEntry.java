package com.solsatra.android.GAND.GloftGTHF.installer.utils;

/**
 * One file of the data pack, as pack.info lists it: the file's name, its folder (Windows style,
 * ".\dir\sub"), the name of its zip in the pack, the zip's offset in the data after the pack's
 * header, the zip's size, the file's size and the file's CRC32.
 */
public class PackEntry
{
	private String name;
	private String folder;
	private String zipName;
	private int offset;
	private int compressedSize;
	private int size;
	private long checksum;

	public PackEntry(String name, String folder, String zipName, int offset, int compressedSize, int size, long checksum)
	{
		this.name = name;
		this.folder = folder;
		this.zipName = zipName;
		this.offset = offset;
		this.compressedSize = compressedSize;
		this.size = size;
		this.checksum = checksum;
	}

	public String getName()
	{
		return this.name;
	}

	public String getFolder()
	{
		return this.folder;
	}

	public String getZipName()
	{
		return this.zipName;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public int getCompressedSize()
	{
		return this.compressedSize;
	}

	public int getSize()
	{
		return this.size;
	}

	public long getChecksum()
	{
		return this.checksum;
	}
}
