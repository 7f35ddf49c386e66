// Stands in for the publisher's servers that the installer talks to (not rebuilt): the data
// download server, which serves the game's pack (4-byte big-endian length, pack.info, then one
// zip per file) whole or by ranges, and the update check and wifi-mode services that XPlayer asks.
// An HTTP server on 127.0.0.1 at an ephemeral port.
package com.solsatra.android.GAND.GloftGTHF.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Start: {@code new InstallerServer(folder)} makes the pack from the files under folder (sub-folders
 * included) and serves it at once. Links (put the data link in qaTestingConfigs.txt as
 * {@code DATA_LINK=}): {@link #getDataLink()}, {@link #getUpdateLink()}, {@link #getWifiModeLink()}.
 * Stop: {@link #stop()}.
 */
public class InstallerServer
{
	private final HttpServer server;
	private final ExecutorService executor;
	private final byte[] pack;
	private volatile String availableVersion = null;
	private volatile String updateLink = null;
	private volatile String wifiMode = "WIFI_ONLY";

	/** Makes the pack from the files under folder and starts serving it on 127.0.0.1. */
	public InstallerServer(File folder) throws IOException
	{
		this.pack = makePack(folder);
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/pack", this::servePack);
		this.server.createContext("/update_check", this::serveUpdateCheck);
		this.server.createContext("/wifi_mode", this::serveWifiMode);
		this.executor = Executors.newCachedThreadPool();
		this.server.setExecutor(this.executor);
		this.server.start();
	}

	/** The pack's link, e.g. http://127.0.0.1:PORT/pack (answers GET, whole or with a Range header). */
	public String getDataLink()
	{
		return base() + "/pack";
	}

	/** The update check's link (POST key=...): answers "VERSION_AVAILABLE: v\nDOWNLOAD_URL: link", or "Error: No live release". */
	public String getUpdateLink()
	{
		return base() + "/update_check";
	}

	/** The wifi mode's link (POST): answers the mode set by {@link #setWifiMode}, WIFI_ONLY at start. */
	public String getWifiModeLink()
	{
		return base() + "/wifi_mode";
	}

	/** The release the update check offers (version as "1.4.0", and its link); null version: no live release (the start). */
	public void setRelease(String version, String link)
	{
		this.updateLink = link;
		this.availableVersion = version;
	}

	/** WIFI_ONLY, WIFI_3G or WIFI_3G_ORANGE_IL. */
	public void setWifiMode(String mode)
	{
		this.wifiMode = mode;
	}

	/** Stops serving; later requests find no server. */
	public void stop()
	{
		this.server.stop(0);
		this.executor.shutdownNow();
	}

	private String base()
	{
		return "http://127.0.0.1:" + this.server.getAddress().getPort();
	}

	// pack.info: one line per file, tab-separated: name, folder (.\dir\sub), zip name,
	// offset (in the data after the header), zip size, file size, CRC32
	static byte[] makePack(File folder) throws IOException
	{
		StringBuilder info = new StringBuilder();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		addFiles(folder, ".", info, data);
		byte[] infoBytes = info.toString().getBytes("UTF-8");
		ByteArrayOutputStream packBytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(packBytes);
		out.writeInt(infoBytes.length);
		out.write(infoBytes);
		data.writeTo(out);
		out.close();
		return packBytes.toByteArray();
	}

	private static void addFiles(File dir, String folder, StringBuilder info, ByteArrayOutputStream data) throws IOException
	{
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files)
		{
			if (f.isDirectory())
			{
				addFiles(f, folder + "\\" + f.getName(), info, data);
				continue;
			}
			byte[] bytes = Files.readAllBytes(f.toPath());
			CRC32 crc = new CRC32();
			crc.update(bytes);
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream zout = new ZipOutputStream(zip);
			zout.putNextEntry(new ZipEntry(f.getName()));
			zout.write(bytes);
			zout.closeEntry();
			zout.close();
			info.append(f.getName()).append('\t').append(folder).append('\t').append(f.getName()).append(".zip\t")
					.append(data.size()).append('\t').append(zip.size()).append('\t').append(bytes.length).append('\t')
					.append(crc.getValue()).append('\n');
			zip.writeTo(data);
		}
	}

	private void servePack(HttpExchange exchange) throws IOException
	{
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null)
		{
			answer(exchange, 200, this.pack, 0, this.pack.length);
			return;
		}
		// bytes=FROM-[TO]
		String[] bounds = range.substring(range.indexOf('=') + 1).split("-", -1);
		int from = Integer.parseInt(bounds[0].trim());
		int to = bounds[1].trim().isEmpty() ? this.pack.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), this.pack.length - 1);
		if (from >= this.pack.length || from > to)
		{
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + this.pack.length);
			answer(exchange, 416, this.pack, 0, 0);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + this.pack.length);
		answer(exchange, 206, this.pack, from, to - from + 1);
	}

	private void serveUpdateCheck(HttpExchange exchange) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		String version = this.availableVersion;
		String text = version == null ? "Error: No live release" : "VERSION_AVAILABLE: " + version + "\nDOWNLOAD_URL: " + this.updateLink;
		byte[] bytes = text.getBytes("UTF-8");
		answer(exchange, 200, bytes, 0, bytes.length);
	}

	private void serveWifiMode(HttpExchange exchange) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		byte[] bytes = this.wifiMode.getBytes("UTF-8");
		answer(exchange, 200, bytes, 0, bytes.length);
	}

	private static void answer(HttpExchange exchange, int status, byte[] bytes, int from, int length) throws IOException
	{
		exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes, from, length);
		out.close();
	}
}
