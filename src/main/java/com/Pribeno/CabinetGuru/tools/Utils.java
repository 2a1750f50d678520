package com.pribeno.cabinetguru.tools;

import com.pribeno.cabinetguru.CabinetGuruApplication;

import java.io.File;

public class Utils {

	public static boolean isFileExisted(String path) {
		return new File(path).exists();
	}

	/**
	 * @return the extension without the dot ("apk", "patch"), "" when there is none
	 */
	public static String getFileTypeFromPath(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// Only the name is looked at: "a/b.tar.gz" gives "gz", "a.dir/file" gives "", and
		// ".hidden" gives "hidden".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String getDownloadFileDir() {
		return getAppDir("download");
	}

	public static String getScreenshotDir() {
		return getAppDir("screenshot");
	}

	public static String getUserDataDir() {
		return getAppDir("userdata");
	}

	public static String getRegionDir() {
		return getAppDir("region");
	}

	/**
	 * A folder of the app on external storage, made when missing; the path ends with "/".
	 */
	private static String getAppDir(String name) {
		File dir = CabinetGuruApplication.getContext().getExternalFilesDir(name);
		// The separator lets callers append a file name directly, as in ".../download/" +
		// "basic.zip".
		return dir.getAbsolutePath() + File.separator;
	}
}
