package com.solsatra.android.GAND.GloftGTHF.installer.utils;

import com.solsatra.android.GAND.GloftGTHF.GLUtils.ZipFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Downloads the pack entries listed in files from the pack at url, one chunk per update():
 * each entry's zip is written to folder + its folder + its zip name, then unpacked.
 * Entries that follow each other in the pack are read through one ranged request.
 */
public class Downloader
{
	private static final int CHUNK_SIZE = 32768;

	public boolean completed;
	public boolean failed;

	private String url;
	private String folder;
	private Vector files;
	private int headerSize;
	private int totalSize;
	private HttpClient httpClient;
	private DataInputStream input;
	private FileOutputStream output;
	private String zipPath;
	private int fileIndex;
	private int fileBytesLeft;
	private long streamPosition;
	private long downloadedSize;

	public Downloader(String url, String folder, Vector files, int headerSize, int totalSize)
	{
		this.url = url;
		this.folder = folder;
		this.files = files;
		this.headerSize = headerSize;
		this.totalSize = totalSize;
	}

	public synchronized void setFiles(Vector files)
	{
		this.files = files;
		this.totalSize = 0;
		for (int i = 0; i < files.size(); i++)
		{
			this.totalSize += ((PackEntry)files.get(i)).getCompressedSize();
		}
	}

	public synchronized void start()
	{
		closeStreams();
		this.httpClient = new HttpClient();
		this.completed = false;
		this.failed = false;
		this.fileIndex = 0;
		this.fileBytesLeft = 0;
		this.streamPosition = -1;
		this.downloadedSize = 0;
	}

	public long getDownloadedSize()
	{
		return this.downloadedSize;
	}

	// one step of the download: opens the next entry or writes one chunk of the current one
	public synchronized void update()
	{
		if (this.completed || this.failed)
		{
			return;
		}
		try
		{
			if (this.output == null)
			{
				if (this.fileIndex >= this.files.size())
				{
					closeStreams();
					this.completed = true;
					return;
				}
				PackEntry entry = (PackEntry)this.files.get(this.fileIndex);
				if ((this.input == null) || (this.streamPosition != entry.getOffset()))
				{
					this.input = new DataInputStream(this.httpClient.getInputStream(this.url, entry.getOffset(), this.headerSize, this.totalSize - this.downloadedSize));
					this.streamPosition = entry.getOffset();
				}
				this.zipPath = ZipFile.folderPath(entry, this.folder) + entry.getZipName();
				new File(this.zipPath).getParentFile().mkdirs();
				this.output = new FileOutputStream(this.zipPath);
				this.fileBytesLeft = entry.getCompressedSize();
			}
			int bytesToRead = Math.min(this.fileBytesLeft, CHUNK_SIZE);
			byte[] buffer = new byte[bytesToRead];
			this.input.readFully(buffer);
			this.output.write(buffer);
			this.fileBytesLeft -= bytesToRead;
			this.streamPosition += bytesToRead;
			this.downloadedSize += bytesToRead;
			if (this.fileBytesLeft == 0)
			{
				this.output.close();
				this.output = null;
				if (!ZipFile.unZip((PackEntry)this.files.get(this.fileIndex), this.folder))
				{
					stop();
					return;
				}
				this.fileIndex++;
			}
		}
		catch (IOException e)
		{
			stop();
		}
	}

	// ends the download: closes the connection and removes the zip being written
	public synchronized void stop()
	{
		this.failed = true;
		boolean partial = this.output != null;
		closeStreams();
		if (partial)
		{
			new File(this.zipPath).delete();
		}
	}

	private void closeStreams()
	{
		try
		{
			if (this.output != null)
			{
				this.output.close();
			}
			if (this.input != null)
			{
				this.input.close();
			}
		}
		catch (IOException e)
		{
		}
		this.output = null;
		this.input = null;
		if (this.httpClient != null)
		{
			this.httpClient.close();
		}
	}
}
