/*
 * Download task contract: start a named batch with its delivery mode, report running or paused
 * state, resume everything, and release resources.
 */
package com.pribeno.cabinetguru.download;

import com.pribeno.cabinetguru.repository.model.DownloadInfo;

import java.util.List;

public interface TaskExecute extends DownloadTask {

	void executeTask(String taskName, boolean sendProgressToNotification,
			List<DownloadInfo> downloadInfos);

	void recycle();

	boolean isDownloadRunning();

	void continueAllTask();

	boolean isDownloadPaused();

}
