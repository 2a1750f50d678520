/*
 * Downloads a batch and post-processes the files. doInBackground configures each entry, starts it
 * in the shared manager and seeds its progress in the group. onProgressUpdate turns published
 * progress into either a notification update or a message to the C# side, depending on the group's
 * sendProgressToNotification flag. Each finished file is post-processed without installing and
 * recorded in the group, and once the whole batch is done every recorded file is processed again
 * with installing allowed. Post-processing depends on the label name: region, apkres, basic and
 * forceBasic files lose their .tmp part, APKs are installed, and patches are merged into a full
 * APK on the global handler.
 */
package com.pribeno.cabinetguru.download;

import android.util.Log;

import com.pribeno.cabinetguru.CabinetGuruApplication;
import com.pribeno.cabinetguru.MainActivity;
import com.pribeno.cabinetguru.repository.model.DownloadInfo;
import com.pribeno.cabinetguru.repository.model.DownloadLabel;
import com.pribeno.cabinetguru.repository.model.DownloadProgress;
import com.pribeno.cabinetguru.system.ApkUtils;
import com.pribeno.cabinetguru.system.PatchUtils;
import com.pribeno.cabinetguru.tools.Utils;

import java.io.File;

import org.xutils.ex.DbException;

public class DownloadTaskAsync extends AbstractDownloadTaskAsync {
	/**
	 * 下载完成通知程序运行
	 */
	public static final boolean TO_U3D = false;
	/**
	 * 进度通知信息栏
	 */
	public static final boolean TO_NOTIFICATION = true;

	/**
	 * Instances come only from createTask, one per batch, since an AsyncTask runs once.
	 */
	private DownloadTaskAsync() {

	}

	public static DownloadTaskAsync createTask() {
		return new DownloadTaskAsync();
	}

	/**
	 * 处理下载完成后的文件: 去掉.tmp扩展名、安装或合并补丁
	 *
	 * @param downloadInfo
	 */
	private synchronized void patchOrInstallApk(final DownloadInfo downloadInfo,
			final boolean install) {
		// Labels outside the listed names fall through with no action.
		switch (downloadInfo.getLabel().getName()) {
		case "region":
		case "apkres":
			String strFilePath = downloadInfo.getFileSavePath() ;
			int nIndex = strFilePath.lastIndexOf(".tmp");
			// Everything from the last .tmp on is cut, provided it is not at index 0:
			// "/dl/map.zip.tmp" becomes "/dl/map.zip", and a path without .tmp keeps its name.
			if(nIndex > 0){
				String strNewPath = strFilePath.substring(0, nIndex) ;
				File oldFile = new File(strFilePath) ;
				File desFile = new File(strNewPath) ;
				oldFile.renameTo(desFile) ;
				downloadInfo.setFileSavePath(strNewPath);
			}
			break;
		case "forceBasic" :
		case "basic":

			String strPath = downloadInfo.getFileSavePath() ;
			int index = strPath.lastIndexOf(".tmp");
			if(index > 0){
				String strNewPath = strPath.substring(0, index) ;
				File oldFile = new File(strPath) ;
				File desFile = new File(strNewPath) ;
				oldFile.renameTo(desFile) ;
				downloadInfo.setFileSavePath(strNewPath);
			}
			break;
		case "apk":
			if (install) {
				ApkUtils.installApk(CabinetGuruApplication.getContext(),
						downloadInfo.getFileSavePath());
			}
			break;

		case "patch":
			// Merging runs in a posted Runnable, so the label and path changes below take effect
			// after this call has returned.
			CabinetGuruApplication.getGlobalHandler().post(new Runnable() {
				@Override
				public void run() {
					// Patched already when this download completed: install that APK
					if (downloadInfo.getLabel() == DownloadLabel.APK) {
						// Re-enters with the relabelled entry so it is handled by its new label's
						// branch.
						patchOrInstallApk(downloadInfo, install);
						return;
					}
					// Every patch is merged into the same fixed file in the download directory.
					String patchFile = String.format("%spatch_cabinetguru.apk",
							Utils.getDownloadFileDir());
					int flag = PatchUtils.patchApk(downloadInfo.getFileSavePath(),
							patchFile, downloadInfo.getMd5());
					// Only result 1 counts as success; any other value leaves the entry as a
					// patch.
					switch (flag) {
					// 补丁合并成功
					case 1:
						if (install) {
							ApkUtils.installApk(CabinetGuruApplication.getContext(),
									patchFile);	
						}else {
							// Without install, the entry is relabelled and pointed at the merged
							// file so a later pass handles it under the APK label.
							downloadInfo.setLabel(DownloadLabel.APK);
							downloadInfo.setFileSavePath(patchFile);
						}					
						break;
					default:
						break;
					}
				}
			});
			break;
		}
	}

	@Override
	protected void notifyDownloadComplete(DownloadInfo downloadInfo, boolean completeAll) {
		// completeAll: every file recorded by earlier per-file calls is processed again with
		// install allowed, so APKs and merged patches are installed only after the whole batch
		// finishes.
		if (completeAll) {
			for (DownloadInfo eachDownloadInfo : downloadGroup.getDownloadCompleteInfo()) {
				patchOrInstallApk(eachDownloadInfo, true);
			}
		} else {
			// Per-file: strip .tmp or merge without installing, then record the entry for the
			// final pass.
			patchOrInstallApk(downloadInfo, false);
			downloadGroup.addDownloadCompleteInfo(downloadInfo);
		}
		// Sent after patchOrInstallApk, which takes the .tmp off the saved path
		if (!downloadGroup.isSendProgressToNotification()) {
			// The body is id|path, for example "a1|/dl/map.zip"; on the completeAll call it is
			// sent again for the last file.
			MainActivity.sendMessageToCSharp("DownloadManager", "DownloadSuccess", downloadInfo.getDownloadId()+"|"
					+downloadInfo.getFileSavePath());
		} 		
	}


	@Override
	protected Void doInBackground(DownloadInfo... downloadInfoSet) {

		// Runs on AsyncTask's worker thread; null entries are skipped.
		for (DownloadInfo downloadInfo : downloadInfoSet) {
			if (downloadInfo != null) {
				downloadInfo.setAutoRename(false);
				downloadInfo.setAutoResume(true);
				// Each entry gets the group's timestamp and delivery mode, so its progress is tied
				// to this batch.
				downloadInfo.setTimestamp(downloadGroup.getTimestamp());
				downloadInfo.setSendProgressToNotification(downloadGroup
						.isSendProgressToNotification());
				try {
					// If startDownload throws DbException, no progress entry is seeded for that
					// file and the loop continues.
					String downloadId = downloadManager.startDownload(downloadInfo,
							getDownloadViewHolder());
					// Initial download progress
					downloadGroup.addDownloadProgress(downloadId, downloadInfo.getFileLength());
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(DownloadProgress... values) {
		if (values != null) {

			// Runs on the main thread; only the first published value is read.
			DownloadProgress downloadProgress = values[0];
			// A ready entry is a start event: in message mode the C# side gets "DownloadStart"
			// with id|label|regionCode.
			if (downloadProgress.isDownloadReady()) {

				DownloadInfo downloadInfo = getDownloadInfoById(downloadProgress
						.getDownloadId());
				if (null != downloadInfo) {
					if (CabinetGuruApplication.DEBUG)
						Log.i("onStarted", String.format("id:%s 的任务开始下载", downloadProgress
								.getDownloadId()+'|'+downloadInfo.getLabel().getName()));
					if (!downloadGroup.isSendProgressToNotification()) {
						MainActivity.sendMessageToCSharp("DownloadManager", "DownloadStart", downloadProgress.getDownloadId()+'|'
								+downloadInfo.getLabel().getName()+'|'+downloadInfo.getRegionCode());

					}
				}
			} else {
				// Otherwise it is progress. Notification mode redraws the group's notification
				// under its timestamp, which is skipped once recycle() has nulled the manager, and
				// message mode sends "UpdateProgress" with id|groupProgress.
				if (downloadGroup.isSendProgressToNotification()) {
					if (null != notificationProgressManager) {
						notificationProgressManager
								.showCustomProgressNotify(downloadGroup.getTitle(), downloadGroup
										.getTimestamp(), downloadGroup.getProgress(), true);
					}
				} else {
					MainActivity.sendMessageToCSharp("DownloadManager", "UpdateProgress", downloadProgress.getDownloadId()+'|'
							+downloadGroup.getProgress());

				}
			}
		}
	}
}
