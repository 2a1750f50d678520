package com.pribeno.cabinetguru.download.manager;

import com.pribeno.cabinetguru.repository.model.DownloadInfo;

import org.xutils.common.Callback;

/**
 * What a download reports, on the main thread, to whoever started it.
 */
public interface DownloadViewHolder {

	void onWaiting(String totalSize, String downloadId);

	void onStarted(String downloadId);

	/**
	 * total and progress are byte counts, widened from long.
	 */
	void onLoading(String downloadId, float total, float progress);

	void onCancelled(String downloadId, Callback.CancelledException cex);

	/**
	 * Gets the whole record, posted to the main thread after FINISHED is stored.
	 */
	void onSuccess(DownloadInfo downloadInfo);

	void onError(String downloadId, Throwable ex, boolean isOnCallback);
}
