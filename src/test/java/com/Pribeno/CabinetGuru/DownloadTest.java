/*
 * Drives the app through a UnityHost, which runs text steps and returns what they produced as one
 * transcript string. The downloads come from a local HttpServer serving a seeded random APK and a
 * bsdiff patch from the built APK to it. Each test checks the order of Unity messages, the
 * notifications shown, the finished flags and the bytes left on disk.
 */
package com.pribeno.cabinetguru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Downloads from an HTTP server on 127.0.0.1 that sends each file in slices, slowly enough to be stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * 200000 bytes, so at 5000 a slice the server sends 40 slices, about one second at 25 ms each.
	 */
	private static final byte[] NEW_APK = new byte[200000];
	private static final Map<String, byte[]> FILES = new HashMap<>();
	private static String url;
	private static String md5;

	private final UnityHost host = new UnityHost();
	private String dir;

	@BeforeClass
	public static void serve() throws Exception {
		// Seed 1 makes the bytes, and so md5 and the patch, the same on every run.
		new Random(1).nextBytes(NEW_APK);
		// The same hex form as SignUtils.getMd5ByFile, so appDownload can be given the real
		// digest.
		md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(NEW_APK)));
		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		// target/cabinetguru.apk must exist before the class runs; the patch turns those bytes
		// into NEW_APK.
		Diff.diff(Files.readAllBytes(Paths.get("target/cabinetguru.apk")), NEW_APK, patch);
		FILES.put("/new.apk", NEW_APK);
		FILES.put("/up.patch", patch.toByteArray());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Stripping "/stall" makes /stall/new.apk serve the same bytes as /new.apk; only the
			// pacing differs.
			byte[] file = FILES.get(path.replace("/stall", ""));
			// An unknown path gets 404 with no body (length -1), and the loop below writes
			// nothing.
			exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; file != null && i < file.length; i += 5000) {
					out.write(file, i, Math.min(5000, file.length - i));
					out.flush();
					// Half way, /stall/ sends nothing for 1.5 s, so that no progress is on its way then;
					// a stopped download lets go of its file only once the stall is over
					Thread.sleep(path.startsWith("/stall") && i == file.length / 2 ? 1500 : 25);
				}
			} catch (Exception stopped) {
				// A write fails once the client has hung up, as on a stopped download; closing
				// ends only that exchange.
				exchange.close();
			}
		});
		// A cached pool serves several downloads at once, as appAndBasicDownload needs.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Before
	public void start() throws Exception {
		host.start();
		// The transcript line reads "getDownloadFileDir -> <path>"; steps write
		// {getDownloadFileDir} while the checks read files under dir, so both must name one
		// folder.
		dir = host.steps("getDownloadFileDir").split(" -> ")[1].trim();
	}

	@After
	public void destroy() throws Exception {
		host.steps("destroy");
	}

	/** The id that Unity got in DownloadStart */
	private static String id(String seen) {
		// "DownloadStart 3|forceBasic|null" gives 3; with no DownloadStart the assertion fails and
		// shows the transcript.
		Matcher start = Pattern.compile("DownloadStart (\\d+)\\|").matcher(seen);
		assertTrue(seen, start.find());
		return start.group(1);
	}

	@Test
	public void basicDownloadReportsToUnity() throws Exception {
		// All 200000 bytes arrive in about a second, well inside 2500 ms. Unity must see
		// DownloadStart with label forceBasic and no region, then UpdateProgress at 100.0, then
		// DownloadSuccess with the final path.
		String seen = host.steps("basicDownload " + url + "/new.apk {getDownloadFileDir}basic.zip false 100", "wait 2500");
		String id = id(seen);
		int start = seen.indexOf("DownloadManager DownloadStart " + id + "|forceBasic|null");
		assertTrue(seen, start < seen.indexOf("UpdateProgress " + id + "|100.0"));
		assertTrue(seen, seen.indexOf("UpdateProgress " + id + "|100.0") < seen.indexOf("DownloadSuccess " + id + "|" + dir
				+ "basic.zip\n"));
		assertFalse(seen, seen.contains(".tmp"));
		seen = host.steps("isDownloadFinished " + id, "isDownloadFinished null");
		assertTrue(seen, seen.endsWith("isDownloadFinished -> true\nisDownloadFinished -> true\n"));
		assertArrayEquals(NEW_APK, Files.readAllBytes(Paths.get(dir + "basic.zip")));
		assertFalse(new File(dir + "basic.zip.tmp").exists());
	}

	@Test
	public void regionDownloadNamesItsRegion() throws Exception {
		// 310000 comes back as the third field of DownloadStart, after the label region.
		String seen = host.steps("regionDownload " + url + "/new.apk {getDownloadFileDir}region.zip 310000 100", "wait 2500");
		assertTrue(seen, seen.contains("DownloadStart " + id(seen) + "|region|310000"));
		assertArrayEquals(NEW_APK, Files.readAllBytes(Paths.get(dir + "region.zip")));
	}

	@Test
	public void notificationTapPausesAndResumes() throws Exception {
		// Half of 40 slices at 25 ms is about 500 ms, so the first show at 1200 ms falls inside
		// the 1.5 s stall and finds the download running with a percent. The tap pauses it, the
		// next show finds it paused and unfinished, and the last tap resumes it to the end.
		String seen = host.steps("basicDownload " + url + "/stall/new.apk {getDownloadFileDir}basic.zip true 100",
				"wait 1200", "show", "tap", "wait 1500", "show", "isDownloadFinished null", "tap", "wait 5000", "show");
		// With true here, progress shows in the notification and nothing is sent to Unity.
		assertFalse(seen, seen.contains("UnitySendMessage"));
		String[] shows = seen.split("notification ");
		assertTrue(seen, shows[1].contains("正在下载 美橱绘") && shows[1].contains(" %"));
		assertTrue(seen, shows[2].contains("美橱绘 下载已暂停") && shows[2].contains("isDownloadFinished -> false"));
		assertTrue(seen, shows[3].contains("美橱绘 下载完成"));
		assertArrayEquals(NEW_APK, Files.readAllBytes(Paths.get(dir + "basic.zip")));
	}

	@Test
	public void stoppedDownloadResumesOnTheSameCall() throws Exception {
		String call = "basicDownload " + url + "/stall/new.apk {getDownloadFileDir}basic.zip false 100";
		// At 1200 ms the download sits in the stall, as in the test above.
		String id = id(host.steps(call, "wait 1200"));
		String seen = host.steps("stopDownload " + id, "wait 1500", "isDownloadFinished " + id);
		assertTrue(seen, seen.endsWith("isDownloadFinished -> false\n"));
		// Repeating the same call resumes under the same id: no new DownloadStart, and the file
		// ends complete.
		seen = host.steps(call, "wait 5000", "isDownloadFinished " + id, "isDownloadFinished null");
		assertFalse(seen, seen.contains("DownloadStart"));
		assertTrue(seen, seen.endsWith("isDownloadFinished -> true\nisDownloadFinished -> true\n"));
		assertArrayEquals(NEW_APK, Files.readAllBytes(Paths.get(dir + "basic.zip")));
	}

	@Test
	public void downloadStartsOnceStorageIsMountedAgain() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		String call = "basicDownload " + url + "/new.apk " + dir + "basic.zip false 100";
		// While storage is unmounted the call starts nothing: isDownloadFinished null is true, no
		// DownloadStart appears, and stopDownload null and a second call still run.
		String seen = host.steps(call, "isDownloadFinished null", "stopDownload null", call, "wait 500");
		assertTrue(seen, seen.startsWith("isDownloadFinished -> true\n") && !seen.contains("DownloadStart"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.steps(call, "wait 2500");
		assertArrayEquals(NEW_APK, Files.readAllBytes(Paths.get(dir + "basic.zip")));
	}

	@Test
	public void missingFileEndsInError() throws Exception {
		// /missing gets 404, so the download ends in error and stays unfinished.
		String seen = host.steps("basicDownload " + url + "/missing {getDownloadFileDir}basic.zip false 100", "wait 1000");
		seen = host.steps("isDownloadFinished " + id(seen));
		assertFalse(seen, seen.contains("DownloadSuccess"));
		assertTrue(seen, seen.endsWith("isDownloadFinished -> false\n"));
	}

	@Test
	public void destroyRecyclesTheDownload() throws Exception {
		// destroy comes at 300 ms, long before the 40 slices are sent, so no notification remains
		// to show and no .tmp file is left.
		String seen = host.steps("basicDownload " + url + "/new.apk {getDownloadFileDir}basic.zip true 100", "wait 300",
				"destroy", "wait 1000", "show");
		assertFalse(seen, seen.contains("notification "));
		assertFalse(new File(dir + "basic.zip.tmp").exists());
	}

	@Test
	public void downloadedApkIsInstalled() throws Exception {
		// An .apk whose md5 matches reaches the install screen: ACTION_VIEW on its file URI with
		// the package-archive type.
		String seen = host.steps("appDownload " + url + "/new.apk {getDownloadFileDir}new.apk " + md5 + " 100", "wait 2500",
				"show");
		assertTrue(seen, seen.contains("activity android.intent.action.VIEW file://" + dir
				+ "new.apk application/vnd.android.package-archive"));
	}

	@Test
	public void patchIsAppliedAndInstalledOnlyWithItsMd5() throws Exception {
		// 0123 is no MD5 digest, so the patched result is not installed. With the real md5 it is
		// written as patch_cabinetguru.apk in the download folder and installed.
		String seen = host.steps("appDownload " + url + "/up.patch {getDownloadFileDir}up.patch 0123 100", "wait 2500",
				"show");
		assertFalse(seen, seen.contains("activity "));
		seen = host.steps("appDownload " + url + "/up.patch {getDownloadFileDir}up.patch " + md5 + " 100", "wait 2500",
				"show");
		assertTrue(seen, seen.contains("activity android.intent.action.VIEW file://" + dir + "patch_cabinetguru.apk"));
		assertArrayEquals(NEW_APK, Files.readAllBytes(Paths.get(dir + "patch_cabinetguru.apk")));
	}

	@Test
	public void otherExtensionIsRefused() throws Exception {
		// A .txt target is refused: nothing is written, and isDownloadFinished null is true.
		String seen = host.steps("appDownload " + url + "/new.apk {getDownloadFileDir}new.txt 0123 100", "wait 500",
				"isDownloadFinished null");
		assertTrue(seen, seen.endsWith("isDownloadFinished -> true\n"));
		assertFalse(new File(dir + "new.txt").exists());
	}

	@Test
	public void appAndBasicPackInstallOnceBothLand() throws Exception {
		// Shares 30 and 70 add up to 100. The install screen opens exactly once, after both files
		// are on disk, and the basic pack holds the patch bytes as served.
		String seen = host.steps("appAndBasicDownload " + url + "/new.apk {getDownloadFileDir}new.apk " + md5 + " 30 "
				+ url + "/up.patch {getDownloadFileDir}basic.zip 70", "wait 3000", "show");
		assertEquals(seen, 1, seen.split("activity android.intent.action.VIEW").length - 1);
		assertArrayEquals(FILES.get("/up.patch"), Files.readAllBytes(Paths.get(dir + "basic.zip")));
		assertArrayEquals(NEW_APK, Files.readAllBytes(Paths.get(dir + "new.apk")));
	}
}
