/*
 * Performs one form-encoded POST with 30-second timeouts and reads the whole answer as UTF-8 text
 * into the public fields. Each call resets both fields first, so one object can be reused.
 */
package com.solsatra.android.GAND.GloftGTHF.GLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * One POST request and its answer: response holds the answer's text, or null when none came
 * (no connection, or an HTTP error); responseCode the HTTP status, -1 when none came.
 */
public class HTTP
{
	/**
	 * Milliseconds, used for both connecting and reading.
	 */
	private static final int TIMEOUT = 30000;

	public String response = null;
	public int responseCode = -1;

	public void sendByPost(String url, String data)
	{
		this.response = null;
		this.responseCode = -1;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			// Only HTTPS connections get the hostname verifier; plain HTTP has none to set.
			if (connection instanceof HttpsURLConnection)
			{
				((HttpsURLConnection)connection).setHostnameVerifier(new PlatformHostnameVerifier(this));
			}
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(data.getBytes("UTF-8"));
			out.close();
			// The status is stored before the body is read, so when reading the body throws, as
			// HttpURLConnection does for error statuses, responseCode keeps the status while
			// response stays null.
			this.responseCode = connection.getResponseCode();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream; the loop also stops on 0.
			while ((n = in.read(buffer)) > 0)
			{
				bytes.write(buffer, 0, n);
			}
			in.close();
			this.response = bytes.toString("UTF-8");
		}
		catch (IOException e)
		{
			this.response = null;
		}
		finally
		{
			if (connection != null)
			{
				// Runs on success and on failure alike, so the connection is released either way.
				connection.disconnect();
			}
		}
	}
}
