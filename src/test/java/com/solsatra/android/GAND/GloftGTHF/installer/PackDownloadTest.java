/*
 * Tests the installer's pack handling against a local InstallerServer built from a temporary
 * folder of four files: reading pack.info, the ranged download and unpacking by Downloader,
 * overridden QA settings and CRC checks. setUp writes the source files before starting the server,
 * and tearDown stops it and removes the library copy. The download tests first call fetchPackInfo,
 * whose returned header size tells Downloader where the zip data begins in the pack.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftGTHF.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.CRC;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.Downloader;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.HttpClient;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.PackEntry;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.PackInfoLoader;
import com.solsatra.android.GAND.GloftGTHF.stubs.InstallerServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// pack.info reading, the ranged download and unpacking, the QA settings and the CRC check
@RunWith(RobolectricTestRunner.class)
public class PackDownloadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File source;
	private InstallerServer server;
	/**
	 * Downloader puts .so entries here, not in the data folder, as the first download test
	 * asserts. The path lies outside the temporary folder, so it is deleted explicitly in setUp
	 * and tearDown.
	 */
	private File lib = new File(GameInstaller.LIBS_PATH + "libpacktest.so");

	@Before
	public void setUp() throws Exception
	{
		source = tmp.newFolder("source");
		write("a.txt", "root file\n");
		write("sub/b.txt", "in a sub-folder\n");
		// The fixed seed 7 gives the same 100000 bytes on every run, so a failure reproduces.
		byte[] noise = new byte[100000];
		new Random(7).nextBytes(noise);
		write("sub/deep/c.bin", noise);
		write("sub/libpacktest.so", "not really a library");
		// Deleting any copy left from an earlier run keeps it from passing the later
		// assertSameFile on lib.
		lib.delete();
		// The pack is built once, in the constructor, so every file must already be written; files
		// added later would not be served.
		server = new InstallerServer(source);
	}

	@After
	public void tearDown()
	{
		server.stop();
		lib.delete();
	}

	private void write(String path, String text) throws Exception
	{
		write(path, text.getBytes("UTF-8"));
	}

	private void write(String path, byte[] bytes) throws Exception
	{
		File f = new File(source, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	private static Downloader download(Downloader downloader)
	{
		downloader.start();
		// This polls update until one of the two flags is set, with no timeout.
		while (!downloader.completed && !downloader.failed)
		{
			downloader.update();
		}
		return downloader;
	}

	private void assertSameFile(String path, File copy) throws Exception
	{
		assertArrayEquals(path, Files.readAllBytes(new File(source, path).toPath()), Files.readAllBytes(copy.toPath()));
	}

	// fetches pack.info as GameInstaller.downloadPackInfo does; returns the pack's header size
	private int fetchPackInfo(File packInfo) throws Exception
	{
		HttpClient client = new HttpClient();
		DataInputStream in = new DataInputStream(client.getInputStream(server.getDataLink()));
		// The pack starts with a big-endian 4-byte length, which readInt reads, followed by that
		// many bytes of pack.info.
		int length = in.readInt();
		byte[] info = new byte[length];
		in.readFully(info);
		client.close();
		FileOutputStream out = new FileOutputStream(packInfo);
		out.write(info);
		out.close();
		// The 4 counts the length prefix, giving the offset where the zip data starts. For
		// example, 200 bytes of info put the first zip at byte 204.
		return length + 4;
	}

	@Test
	public void packInfoListsEveryFileWithItsFolderSizeAndChecksum() throws Exception
	{
		File packInfo = tmp.newFile("pack.info");
		fetchPackInfo(packInfo);
		Vector entries = new PackInfoLoader(null).readPackInfo(packInfo.getPath());

		// Files are listed in sorted order, recursing into a folder where it sorts: a.txt, then
		// sub's b.txt, deep/c.bin and libpacktest.so.
		assertEquals(4, entries.size());
		int offset = 0;
		// Folders are backslash paths rooted at ".", as the server writes them.
		String[] folders = {".", ".\\sub", ".\\sub\\deep", ".\\sub"};
		String[] paths = {"a.txt", "sub/b.txt", "sub/deep/c.bin", "sub/libpacktest.so"};
		for (int i = 0; i < entries.size(); i++)
		{
			PackEntry e = (PackEntry)entries.get(i);
			File f = new File(source, paths[i]);
			assertEquals(f.getName(), e.getName());
			assertEquals(folders[i], e.getFolder());
			// The zips are stored back to back, so each offset is the sum of the compressed sizes
			// before it, starting at 0.
			assertEquals(offset, e.getOffset());
			assertEquals(f.length(), e.getSize());
			assertTrue(CRC.isValidChecksum(f.getPath(), e.getChecksum()));
			// Flipping the lowest bit must make the same file fail the check.
			assertFalse(CRC.isValidChecksum(f.getPath(), e.getChecksum() ^ 1));
			offset += e.getCompressedSize();
		}
		// A file that does not exist gives false rather than an exception.
		assertFalse(CRC.isValidChecksum(new File(source, "missing").getPath(), 0));
	}

	@Test
	public void downloaderFetchesTheListedEntriesByRangesAndUnpacksThemIntoTheirFolders() throws Exception
	{
		File packInfo = tmp.newFile("pack.info");
		int headerSize = fetchPackInfo(packInfo);
		Vector entries = new PackInfoLoader(null).readPackInfo(packInfo.getPath());
		// the first entry is in place: the download starts inside the pack
		Vector files = new Vector(entries.subList(1, 4));
		int total = 0;
		for (Object e : files)
		{
			total += ((PackEntry)e).getCompressedSize();
		}
		File data = tmp.newFolder("data");
		Downloader downloader = new Downloader(server.getDataLink(), data.getPath() + "/", files, headerSize, total);

		assertTrue(download(downloader).completed);
		// The downloaded size counts compressed bytes, so it must match the sum of the zip sizes.
		assertEquals(total, downloader.getDownloadedSize());
		assertFalse(new File(data, "a.txt").exists());
		for (String path : new String[] {"sub/b.txt", "sub/deep/c.bin"})
		{
			assertSameFile(path, new File(data, path));
			// The downloaded zip is removed once it has been unpacked.
			assertFalse(new File(data, path + ".zip").exists());
		}
		assertSameFile("sub/libpacktest.so", lib);
		assertFalse(new File(data, "sub/libpacktest.so").exists());

		// entries apart in the pack: each is read from its own offset
		new File(data, "sub/b.txt").delete();
		lib.delete();
		// Entries 1 and 3 skip entry 2, the 100000-byte file between them, so the downloader must
		// seek to each entry's own offset.
		files = new Vector();
		files.add(entries.get(1));
		files.add(entries.get(3));
		// The same Downloader is reused with a new file list.
		downloader.setFiles(files);
		assertTrue(download(downloader).completed);
		assertSameFile("sub/b.txt", new File(data, "sub/b.txt"));
		assertSameFile("sub/libpacktest.so", lib);

		// the server gone: the download fails
		server.stop();
		// With nothing listening, the download must set failed, which also ends the polling loop.
		assertTrue(download(downloader).failed);
	}

	@Test
	public void overriddenSettingIsTheValueOfItsLineOrNull() throws Exception
	{
		File config = tmp.newFile("qaTestingConfigs.txt");
		// The DATA_LINK value contains its own '=', so only the first '=' may split key from
		// value. Port 1 is never contacted.
		Files.write(config.toPath(), "WIFI_MODE=WIFI_ONLY\nDATA_LINK=http://127.0.0.1:1/pack?a=b\n".getBytes("UTF-8"));

		assertEquals("http://127.0.0.1:1/pack?a=b", SUtils.getOverriddenSetting(config.getPath(), "DATA_LINK"));
		assertEquals("WIFI_ONLY", SUtils.getOverriddenSetting(config.getPath(), "WIFI_MODE"));
		// A key that has no line gives null, and so does a config file that does not exist.
		assertNull(SUtils.getOverriddenSetting(config.getPath(), "SKIP_VALIDATION"));
		assertNull(SUtils.getOverriddenSetting(new File(tmp.getRoot(), "none.txt").getPath(), "DATA_LINK"));
	}
}
