/*
 * Checks what the app gives a Unity caller: its folders, zip packing and unpacking, the installed
 * APK's MD5, delayed and repeating notifications, the payment callback and the media scanner. Each
 * test drives calls as text steps through UnityHost and asserts on the lines those steps printed,
 * where every returned value shows as "name -> value".
 */
package com.pribeno.cabinetguru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String NOTIFICATION = "Title Text Ticker 1 1 1 app_icon notify_icon_small 0xFF3F51B5";
	private static final String HANDLER = "com.pribeno.cabinetguru.MainActivity";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A plain helper object rather than a test here, so its start() runs inside this class's
	 * Robolectric environment before each test.
	 */
	private final UnityHost host = new UnityHost();

	@Before
	public void start() throws Exception {
		host.start();
	}

	@Test
	public void startsTheAppAndGivesItsFolders() throws Exception {
		assertTrue(CabinetGuruApplication.getContext() instanceof CabinetGuruApplication);
		// Each call with a result prints one "name -> value" line, so four calls should give
		// exactly four lines.
		String[] lines = host.steps("getDownloadFileDir", "getScreenshotDir", "getUserDataDir", "getRegionDir").split("\n");
		assertEquals(4, lines.length);
		for (String line : lines) {
			String dir = line.split(" -> ")[1];
			// The trailing slash matters because callers append file names straight onto these
			// paths, as in {getScreenshotDir}shot1.png below.
			assertTrue(line, dir.endsWith("/") && new File(dir).isDirectory());
		}
	}

	@Test
	public void compressedFilesUnpackAgain() throws Exception {
		File a = folder.newFile("a.txt");
		File b = folder.newFile("b.png");
		Files.write(a.toPath(), "alpha".getBytes());
		Files.write(b.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0});
		String zip = folder.getRoot() + "/out.zip";
		String dest = folder.getRoot() + "/dest";
		String seen = host.steps("compressFile " + zip + " " + a + "," + b, "decompressFile " + zip + " " + dest,
				"decompressFile " + zip + " " + dest + "2", "isDecompressComplete");
		// Complete at once only when the files of both calls are there
		assertTrue(seen, seen.endsWith("-> false\n") || new File(dest + "2", "b.png").exists());
		// After the wait, both unpackings are expected to be finished, whatever the first check
		// said.
		assertTrue(host.steps("wait 500", "isDecompressComplete").endsWith("-> true\n"));
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(Paths.get(dest, "a.txt")));
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(Paths.get(dest + "2", "b.png")));
		// There is no assertion: the test only requires that packing a missing file throws
		// nothing, since any exception from the invoked method would fail it.
		host.steps("compressFile " + zip + " " + folder.getRoot() + "/missing.txt");
	}

	@Test
	public void decompressKeepsTheArchivesFolders() throws Exception {
		String zip = folder.getRoot() + "/in.zip";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// A directory entry with no data, followed by a file inside it.
			out.putNextEntry(new ZipEntry("sub/"));
			out.putNextEntry(new ZipEntry("sub/c.txt"));
			out.write("gamma".getBytes());
		}
		// Neither new nor new/dest exists yet, so the unpacking is expected to create the missing
		// parents as well as sub/.
		host.steps("decompressFile " + zip + " " + folder.getRoot() + "/new/dest", "wait 500");
		assertEquals("gamma", new String(Files.readAllBytes(Paths.get(folder.getRoot() + "/new/dest/sub/c.txt"))));
	}

	@Test
	public void apkMd5IsThatOfTheInstalledApk() throws Exception {
		// The same file that start() gives the package as its source path.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get("target/cabinetguru.apk")));
		// Signum 1 keeps the digest positive, and %032x pads with zeros, so a digest starting with
		// a zero byte still gives 32 hex digits.
		assertEquals("getApkMd5 -> " + String.format("%032x", new BigInteger(1, md5)) + "\n", host.steps("getApkMd5"));
	}

	@Test
	public void delayedNotificationShowsItsTextsAndOpensItsHandler() throws Exception {
		// The notification is due after 2000 ms, so after 1000 ms it must not be posted yet.
		String seen = host.steps("SetNotification 7 2000 " + NOTIFICATION + " 0 " + HANDLER, "wait 1000", "show");
		assertFalse(seen, seen.contains("notification 7"));
		// After 2500 ms in all it should be shown; tap sends the newest content intent, and the
		// second show lists the activity that intent started.
		seen = host.steps("wait 1500", "show", "tap", "show");
		assertTrue(seen, seen.contains("notification 7: Title | Text\n"));
		assertTrue(seen, seen.contains("activity null null null ComponentInfo{com.Pribeno.CabinetGuru/" + HANDLER + "}"));
	}

	@Test
	public void repeatingNotificationComesBackUntilCancelled() throws Exception {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		host.steps("SetRepeatingNotification 8 1000 Title Text Ticker 1000 0 0 0 app_icon notify_icon_small 0 " + HANDLER,
				"wait 1500");
		// Clearing what is posted leaves the alarm, so a notification seen after the next second
		// must have been posted again by the repeat.
		notifications.cancelAll();
		String seen = host.steps("wait 1000", "show");
		assertTrue(seen, seen.contains("notification 8: Title | Text"));
		// After cancelling, neither the notification nor any scheduled alarm should be left.
		seen = host.steps("CancelNotification 8", "wait 2000", "show");
		assertFalse(seen, seen.contains("notification 8"));
		assertFalse(seen, seen.contains("alarm "));
	}

	@Test
	public void payAnswersUnityWithPayTasksResult() throws Exception {
		String seen = host.steps("sendPayInfoWithAlipay app_id=1&biz_content=x", "wait 500");
		// The result string from PayTask.pay is expected to reach Unity unchanged.
		assertTrue(seen, seen.contains("UnitySendMessage PayCamera PayOrderCallback resultStatus={6001}"));
	}

	@Test
	public void imageGoesToTheMediaScanner() throws Exception {
		// The {getScreenshotDir} in the second step is replaced by the directory returned by the
		// first.
		String seen = host.steps("getScreenshotDir", "insertImageToGallery {getScreenshotDir}shot1.png shot1 desc", "show");
		String dir = seen.split("\n")[0].split(" -> ")[1];
		assertTrue(seen, seen.contains("insertImageToGallery -> true"));
		assertTrue(seen, seen.contains("media scanner [" + dir + "shot1.png] [image/png]"));
	}
}
