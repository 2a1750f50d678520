package com.pribeno.cabinetguru.tools;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Hands files to the system media scanner, so that they show in the gallery.
 */
public class MediaScanner {

	private final Context context;

	public MediaScanner(Context context) {
		this.context = context;
	}

	public void scanFiles(String[] filePaths, String[] mimeTypes) {
		// With no callback, nothing reports when the scan ends; a null mimeTypes lets the scanner
		// go by the file extension.
		MediaScannerConnection.scanFile(context, filePaths, mimeTypes, null);
	}
}
