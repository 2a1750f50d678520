/*
 * A download record that xUtils maps to the download table. The columns hold what outlives the
 * process, while showPercent and the three flags live only in memory and read back as 0 or false.
 * Label and state are kept as names and converted in their getters and setters.
 */
package com.pribeno.cabinetguru.repository.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One download, kept in xUtils' database.
 */
@Table(name = "download")
public class DownloadInfo {

	/**
	 * 0 until the record is saved, so every unsaved record has download id "0".
	 */
	@Column(name = "id", isId = true)
	private long id;

	@Column(name = "url")
	private String url;

	@Column(name = "fileSavePath")
	private String fileSavePath;

	// Stored by name: xUtils has no column type for enums, and these fields have no getters of their own
	@Column(name = "label")
	private String labelName;

	/**
	 * A record starts WAITING; DownloadManager moves it on from its callbacks.
	 */
	@Column(name = "state")
	private String stateName = DownloadState.WAITING.name();

	@Column(name = "md5")
	private String md5;

	@Column(name = "regionCode")
	private String regionCode;

	@Column(name = "fileLength")
	private long fileLength;

	@Column(name = "timestamp")
	private String timestamp;

	/** The download's share of its group's progress bar */
	private int showPercent;
	/**
	 * Not columns, so they must be set again on a record loaded from the database before it is
	 * restarted.
	 */
	private boolean autoRename;
	private boolean autoResume;
	private boolean sendProgressToNotification;

	public DownloadInfo() {
	}

	public DownloadInfo(String url, String fileSavePath, DownloadLabel label, int showPercent) {
		this.url = url;
		this.fileSavePath = fileSavePath;
		// label must not be null; its short name, "forceBasic" for FORCE_BASIC, is what is stored.
		this.labelName = label.getName();
		this.showPercent = showPercent;
	}

	/**
	 * The record's id, unique in the app; it is known once the record is saved.
	 */
	public String getDownloadId() {
		return String.valueOf(id);
	}

	public String getUrl() {
		return url;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}

	public DownloadLabel getLabel() {
		// Throws when the stored name matches no label, including null for a record saved without
		// one.
		return DownloadLabel.fromName(labelName);
	}

	public void setLabel(DownloadLabel label) {
		this.labelName = label.getName();
	}

	public DownloadState getState() {
		// valueOf throws on a stored name that is no DownloadState.
		return DownloadState.valueOf(stateName);
	}

	public void setState(DownloadState state) {
		this.stateName = state.name();
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getShowPercent() {
		return showPercent;
	}

	public boolean isAutoRename() {
		return autoRename;
	}

	public void setAutoRename(boolean autoRename) {
		this.autoRename = autoRename;
	}

	public boolean isAutoResume() {
		return autoResume;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setSendProgressToNotification(boolean sendProgressToNotification) {
		this.sendProgressToNotification = sendProgressToNotification;
	}
}
