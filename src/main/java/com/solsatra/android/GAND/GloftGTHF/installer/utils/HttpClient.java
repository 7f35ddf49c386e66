package com.solsatra.android.GAND.GloftGTHF.installer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the data server's answers: the whole answer of a link, or a range of the pack.
 */
public class HttpClient
{
	private static int connectionTimeout = 15000;
	private HttpURLConnection connection;

	// raised after each timeout, so that a slow server gets more time on the next try
	public static void incrementConnectionTimeout()
	{
		connectionTimeout += 5000;
	}

	public InputStream getInputStream(String url) throws IOException
	{
		close();
		this.connection = (HttpURLConnection)new URL(url).openConnection();
		this.connection.setConnectTimeout(connectionTimeout);
		this.connection.setReadTimeout(connectionTimeout);
		return this.connection.getInputStream();
	}

	// total bytes of the pack from headerSize + offset (offset counts from the data after the header)
	public InputStream getInputStream(String url, long offset, int headerSize, long total) throws IOException
	{
		close();
		long from = headerSize + offset;
		this.connection = (HttpURLConnection)new URL(url).openConnection();
		this.connection.setConnectTimeout(connectionTimeout);
		this.connection.setReadTimeout(connectionTimeout);
		this.connection.setRequestProperty("Range", "bytes=" + from + "-" + (from + total - 1));
		return this.connection.getInputStream();
	}

	public void close()
	{
		if (this.connection != null)
		{
			this.connection.disconnect();
			this.connection = null;
		}
	}
}
