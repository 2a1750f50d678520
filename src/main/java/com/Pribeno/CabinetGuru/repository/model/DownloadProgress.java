package com.pribeno.cabinetguru.repository.model;

/**
 * The bytes loaded of one download, published to the task that runs it.
 */
public class DownloadProgress {

	private final String downloadId;
	/**
	 * Byte counts as float are exact only up to 2^24 = 16,777,216; beyond that, small steps round
	 * off.
	 */
	private float current;
	private float total;
	private boolean reported;

	public DownloadProgress(String downloadId) {
		this.downloadId = downloadId;
	}

	public String getDownloadId() {
		return downloadId;
	}

	public float getCurrent() {
		return current;
	}

	public void setCurrent(float current) {
		this.current = current;
	}

	public float getTotal() {
		return total;
	}

	public void setTotal(float total) {
		this.total = total;
	}

	/**
	 * True for the download's first report only, whatever it has loaded by then: Unity gets
	 * DownloadStart once, then UpdateProgress.
	 */
	public synchronized boolean isDownloadReady() {
		// The first call gives true and every later call false; being synchronized, two racing
		// callbacks see true once.
		boolean ready = !reported;
		reported = true;
		return ready;
	}
}
