/*
 * Starts xUtils HTTP downloads for DownloadInfo records. Each record is saved in download.db first
 * so that its id can serve as the download id, and each request's Cancelable is kept under that id
 * for stopDownload. A DownloadCallback per request turns xUtils' callbacks into states written
 * back to the database and forwards them to a DownloadViewHolder. DownloadGroup reads the
 * singleton's record list to weigh progress, and recycle cancels and forgets all of it.
 */
package com.pribeno.cabinetguru.download.manager;

import com.pribeno.cabinetguru.CabinetGuruApplication;
import com.pribeno.cabinetguru.repository.model.DownloadInfo;
import com.pribeno.cabinetguru.repository.model.DownloadState;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Runs the HTTP downloads with xUtils and keeps their records in xUtils' database.
 */
public class DownloadManager {

	private static final DbManager.DaoConfig DAO_CONFIG = new DbManager.DaoConfig().setDbName("download.db");

	private static DownloadManager instance;

	/**
	 * Copy-on-write, so recycle and DownloadGroup.getProgress can iterate while startDownload adds
	 * to it.
	 */
	private final List<DownloadInfo> downloadInfoList = new CopyOnWriteArrayList<DownloadInfo>();
	/**
	 * Entries leave only in recycle, so a finished download's Cancelable stays until then.
	 */
	private final Map<String, Callback.Cancelable> cancelableMap = new ConcurrentHashMap<String, Callback.Cancelable>();

	private DownloadManager() {
	}

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public List<DownloadInfo> getDownloadInfoList() {
		return downloadInfoList;
	}

	/**
	 * Saves the record, then starts the download into its path, or resumes it when autoResume is set.
	 *
	 * @return the download id
	 */
	public String startDownload(DownloadInfo downloadInfo, DownloadViewHolder viewHolder) throws DbException {
		// Saving first gives a new record its id, which the map key and the return value rely on.
		x.getDb(DAO_CONFIG).saveOrUpdate(downloadInfo);
		// DownloadInfo does not override equals, so only the same object counts as present;
		// restarting that instance keeps one entry.
		if (!downloadInfoList.contains(downloadInfo)) {
			downloadInfoList.add(downloadInfo);
		}
		RequestParams params = new RequestParams(downloadInfo.getUrl());
		params.setSaveFilePath(downloadInfo.getFileSavePath());
		params.setAutoResume(downloadInfo.isAutoResume());
		params.setAutoRename(downloadInfo.isAutoRename());
		params.setCancelFast(true);
		// A second start under the same id replaces the earlier Cancelable, so stopDownload
		// reaches only the latest request.
		cancelableMap.put(downloadInfo.getDownloadId(), x.http().get(params, new DownloadCallback(downloadInfo, viewHolder)));
		return downloadInfo.getDownloadId();
	}

	public void stopDownload(DownloadInfo downloadInfo) {
		// An id never started, or cleared by recycle, has no entry and nothing happens.
		Callback.Cancelable cancelable = cancelableMap.get(downloadInfo.getDownloadId());
		if (cancelable != null) {
			cancelable.cancel();
		}
	}

	/**
	 * Stops all downloads and forgets them.
	 */
	public void recycle() {
		for (DownloadInfo downloadInfo : downloadInfoList) {
			stopDownload(downloadInfo);
		}
		// Cleared only after the loop, since stopDownload looks each Cancelable up in the map.
		downloadInfoList.clear();
		cancelableMap.clear();
	}

	private static void update(DownloadInfo downloadInfo, DownloadState state) {
		downloadInfo.setState(state);
		try {
			// Only state and fileLength are written; a failed write is printed, and the in-memory
			// state has already changed.
			x.getDb(DAO_CONFIG).update(downloadInfo, "state", "fileLength");
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the download's state from xUtils' callbacks and passes them on to the view holder.
	 */
	private static class DownloadCallback implements Callback.ProgressCallback<File> {

		private final DownloadInfo downloadInfo;
		private final DownloadViewHolder viewHolder;

		DownloadCallback(DownloadInfo downloadInfo, DownloadViewHolder viewHolder) {
			this.downloadInfo = downloadInfo;
			this.viewHolder = viewHolder;
		}

		@Override
		public void onWaiting() {
			// fileLength is what the record held before, 0 for a new one, since onLoading has not
			// set it yet.
			viewHolder.onWaiting(String.valueOf(downloadInfo.getFileLength()), downloadInfo.getDownloadId());
		}

		@Override
		public void onStarted() {
			update(downloadInfo, DownloadState.STARTED);
			viewHolder.onStarted(downloadInfo.getDownloadId());
		}

		@Override
		public void onLoading(long total, long current, boolean isDownloading) {
			// Kept in memory only; it reaches the database with the next state update.
			downloadInfo.setFileLength(total);
			viewHolder.onLoading(downloadInfo.getDownloadId(), total, current);
		}

		@Override
		public void onSuccess(File result) {
			// Marked FINISHED before the view holder hears of it.
			update(downloadInfo, DownloadState.FINISHED);
			// Posted, so that the progress that the view holder published before comes first
			CabinetGuruApplication.getGlobalHandler().post(new Runnable() {
				@Override
				public void run() {
					viewHolder.onSuccess(downloadInfo);
				}
			});
		}

		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
			update(downloadInfo, DownloadState.ERROR);
			viewHolder.onError(downloadInfo.getDownloadId(), ex, isOnCallback);
		}

		@Override
		public void onCancelled(Callback.CancelledException cex) {
			// Cancellation is recorded as STOPPED, not ERROR.
			update(downloadInfo, DownloadState.STOPPED);
			viewHolder.onCancelled(downloadInfo.getDownloadId(), cex);
		}

		@Override
		public void onFinished() {
		}
	}
}
