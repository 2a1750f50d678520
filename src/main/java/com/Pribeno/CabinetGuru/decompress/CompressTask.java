package com.pribeno.cabinetguru.decompress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.utils.IOUtils;

public class CompressTask {

	/**
	 * Writes the files named in resName into the zip archive destName, each under its file name.
	 */
	public static void Compress(String destName, String[] resName) throws IOException {
		// An existing file at destName is overwritten.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destName))) {
			for (String name : resName) {
				File file = new File(name);
				try (InputStream in = new FileInputStream(file)) {
					// Only the file name is kept, so two sources with the same name give a
					// duplicate entry, which ZipOutputStream rejects with a ZipException.
					zip.putNextEntry(new ZipEntry(file.getName()));
					IOUtils.copy(in, zip);
					zip.closeEntry();
				}
			}
		}
	}
}
