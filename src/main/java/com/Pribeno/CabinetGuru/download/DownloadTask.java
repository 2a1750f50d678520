package com.pribeno.cabinetguru.download;

/**
 * Stop and completion queries. A null id means every download.
 */
public interface DownloadTask {

	void stopDownload(String downloadId);

	/**
	 * 
	 * @param downloadId
	 *            download Id
	 * @return "downloadId == null" return download group or
	 *         "return downloadId Task"
	 */
	boolean isDownloadFinished(String downloadId);

}
