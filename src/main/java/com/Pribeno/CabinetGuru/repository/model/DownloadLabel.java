/*
 * Labels a download's purpose, each with the short name stored in the download table and read back
 * by fromName.
 */
package com.pribeno.cabinetguru.repository.model;

public enum DownloadLabel {
	BASIC("basic"), FORCE_BASIC("forceBasic"), APK_RES("apkres"), REGION("region"), APK("apk"), PATCH("patch");

	private final String name;

	DownloadLabel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @throws IllegalArgumentException when no label has that name
	 */
	public static DownloadLabel fromName(String name) {
		for (DownloadLabel label : values()) {
			// Compares the stored short names, not the constant names: "forceBasic" matches,
			// "FORCE_BASIC" does not.
			if (label.name.equals(name)) {
				return label;
			}
		}
		throw new IllegalArgumentException("No download label named " + name);
	}
}
