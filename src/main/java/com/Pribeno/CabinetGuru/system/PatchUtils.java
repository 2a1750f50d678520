package com.pribeno.cabinetguru.system;

import android.content.Context;

import com.pribeno.cabinetguru.CabinetGuruApplication;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.utils.IOUtils;

public class PatchUtils {

	/**
	 * Applies a bsdiff patch to this app's installed APK and writes the new APK.
	 *
	 * @return 1 when the new APK's md5 equals md5, 0 when it does not, -1 when the patch fails
	 */
	public static int patchApk(String patchPath, String newApkPath, String md5) {
		Context context = CabinetGuruApplication.getContext();
		// When this is null, FileInputStream throws and the catch turns it into -1.
		String oldApkPath = ApkUtils.getSourceApkPath(context, context.getPackageName());
		try (InputStream oldApk = new FileInputStream(oldApkPath);
				InputStream patch = new FileInputStream(patchPath);
				OutputStream newApk = new FileOutputStream(newApkPath)) {
			// The old APK and the patch are both read whole into memory.
			Patch.patch(IOUtils.toByteArray(oldApk), IOUtils.toByteArray(patch), newApk);
		} catch (Exception e) {
			// A failed patch can leave a partly written file at newApkPath.
			e.printStackTrace();
			return -1;
		}
		// The comparison ignores case, so an md5 given in uppercase hex matches too.
		return SignUtils.getMd5ByFile(newApkPath).equalsIgnoreCase(md5) ? 1 : 0;
	}
}
