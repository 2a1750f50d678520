/*
 * Computes a file's MD5 digest as hex text, reading it in 8 KB blocks.
 */
package com.pribeno.cabinetguru.system;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignUtils {

	/**
	 * @return the file's md5 as lowercase hex, null when it cannot be read
	 */
	public static String getMd5ByFile(String path) {
		// A null path returns null rather than throwing.
		if (path == null) {
			return null;
		}
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				md5.update(buffer, 0, n);
			}
			// %032x pads with leading zeros, so a digest that starts with a zero byte still gives
			// 32 characters.
			return String.format("%032x", new BigInteger(1, md5.digest()));
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}
}
