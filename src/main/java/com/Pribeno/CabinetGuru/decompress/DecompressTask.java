/*
 * Extracts every entry of the zip at resPath into destPath, rebuilding its folders; an IOException
 * ends the extraction and is printed, not thrown.
 */
package com.pribeno.cabinetguru.decompress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.utils.IOUtils;

/**
 * Unpacks a zip archive into a folder, keeping the folders inside the archive.
 */
public class DecompressTask {

	private final String resPath;
	private final String destPath;

	public DecompressTask(String resPath, String destPath) {
		this.resPath = resPath;
		this.destPath = destPath;
	}

	public void decompress() {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(resPath))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(destPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file entry can come without a folder entry before it, so its parent is made
				// here.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					// The ZipInputStream ends each read at the current entry's end, so the next
					// getNextEntry starts on the following entry.
					IOUtils.copy(zip, out);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
