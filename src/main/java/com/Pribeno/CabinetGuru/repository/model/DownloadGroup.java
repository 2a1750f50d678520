/*
 * Collects one task's per-download progress under download ids, created on demand or replaced
 * whole, and keeps the downloads that have completed. getProgress weighs each download in
 * DownloadManager's list by its showPercent. Every method holds the group's lock, so callbacks of
 * different downloads can share one group.
 */
package com.pribeno.cabinetguru.repository.model;

import com.pribeno.cabinetguru.download.manager.DownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloads of one task: where their progress goes and how far they are.
 */
public class DownloadGroup {

	private String title;
	private String timestamp;
	private boolean sendProgressToNotification;
	/**
	 * Keyed by download id; the records themselves live in DownloadManager's list.
	 */
	private final Map<String, DownloadProgress> downloadProgressMap = new HashMap<String, DownloadProgress>();
	private final List<DownloadInfo> downloadCompleteInfo = new ArrayList<DownloadInfo>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isSendProgressToNotification() {
		return sendProgressToNotification;
	}

	public void setSendProgressToNotification(boolean sendProgressToNotification) {
		this.sendProgressToNotification = sendProgressToNotification;
	}

	/**
	 * The download's progress, made here when a callback asks before addDownloadProgress.
	 */
	public synchronized DownloadProgress getDownloadProgress(String downloadId) {
		DownloadProgress downloadProgress = downloadProgressMap.get(downloadId);
		if (downloadProgress == null) {
			downloadProgress = new DownloadProgress(downloadId);
			downloadProgressMap.put(downloadId, downloadProgress);
		}
		return downloadProgress;
	}

	public synchronized void addDownloadProgress(String downloadId, long fileLength) {
		DownloadProgress downloadProgress = getDownloadProgress(downloadId);
		// Only the first known length is kept; a total already set is not overwritten.
		if (downloadProgress.getTotal() == 0) {
			downloadProgress.setTotal(fileLength);
		}
	}

	/**
	 * Replaces any entry under that id, dropping a total set earlier on the old object.
	 */
	public synchronized void updateDownloadProgress(DownloadProgress downloadProgress) {
		downloadProgressMap.put(downloadProgress.getDownloadId(), downloadProgress);
	}

	/**
	 * @return 0 to 100: each download adds loaded/total times its share (its showPercent)
	 */
	public synchronized float getProgress() {
		float progress = 0;
		// A download counts only when it is in the manager's list and has an entry here with a
		// known total, which also keeps the division off zero.
		for (DownloadInfo downloadInfo : DownloadManager.getInstance().getDownloadInfoList()) {
			DownloadProgress downloadProgress = downloadProgressMap.get(downloadInfo.getDownloadId());
			if (downloadProgress != null && downloadProgress.getTotal() > 0) {
				// For example, 50000 of 200000 bytes with showPercent 30 adds 7.5.
				progress += downloadProgress.getCurrent() / downloadProgress.getTotal() * downloadInfo.getShowPercent();
			}
		}
		return progress;
	}

	public synchronized void addDownloadCompleteInfo(DownloadInfo downloadInfo) {
		downloadCompleteInfo.add(downloadInfo);
	}

	public synchronized List<DownloadInfo> getDownloadCompleteInfo() {
		// A copy, so the caller can iterate while completions are added.
		return new ArrayList<DownloadInfo>(downloadCompleteInfo);
	}
}
