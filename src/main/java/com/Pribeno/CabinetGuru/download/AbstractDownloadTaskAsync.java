/*
 * Runs a batch of downloads as an AsyncTask. executeTask creates a DownloadGroup for the batch and
 * starts the task, and doInBackground (in the subclass) hands each entry to the shared
 * DownloadManager with a holder from getDownloadViewHolder. Those holders write progress into the
 * group and publish it back through publishProgress, and they report each finished file, and then
 * the whole finished batch, to the abstract notifyDownloadComplete. Stop calls and status queries
 * read the manager's list while locked on the task instance, the same monitor the holders hold
 * while writing progress. Taps on the progress notification map to stopping or restarting every
 * download.
 */
package com.pribeno.cabinetguru.download;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.pribeno.cabinetguru.CabinetGuruApplication;
import com.pribeno.cabinetguru.download.manager.DownloadManager;
import com.pribeno.cabinetguru.download.manager.DownloadViewHolder;
import com.pribeno.cabinetguru.repository.model.DownloadGroup;
import com.pribeno.cabinetguru.repository.model.DownloadInfo;
import com.pribeno.cabinetguru.repository.model.DownloadProgress;
import com.pribeno.cabinetguru.repository.model.DownloadState;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;

abstract class AbstractDownloadTaskAsync extends AsyncTask<DownloadInfo, DownloadProgress, Void>
        implements TaskExecute {
    /**
     * 有（进度条显示）更新才发送消息 内存缓存保存更新的进度数字 {@link DownloadProgress}映像
     */
    volatile DownloadGroup downloadGroup;

    /**
     * Static, so every task instance shares the manager fetched on first construction, and
     * recycle() on any task calls into that shared manager.
     */
    static DownloadManager downloadManager;

    /**
     * Per-instance, but its tap callbacks act on the shared manager's whole list, not only this
     * task's batch.
     */
    NotificationProgressManager notificationProgressManager;

    AbstractDownloadTaskAsync() {
        if (null == downloadManager) {
            downloadManager = DownloadManager.getInstance();
        }
        if (null == notificationProgressManager) {
            // Tap handlers: pause stops every download in the manager's list without changing
            // their states, and play restarts them all through continueAllTask.
            notificationProgressManager = new NotificationProgressManager(
                    new NotificationOperation() {
                        @Override
                        public void pause(String timestamp) {
                            if (CabinetGuruApplication.DEBUG)
                                Log.d(NotificationOperation.class.getSimpleName(), "暂停下载");
                            for (DownloadInfo downloadInfo : downloadManager.getDownloadInfoList()) {
                                downloadManager.stopDownload(downloadInfo);
                            }
                        }

                        @Override
                        public void play(String timestamp) {
                            continueAllTask();
                        }
                    });
        }
    }

    /**
     * Returns the first manager entry whose id ends with the given id, or null if none matches;
     * this is a suffix match, while stopDownload and isDownloadFinished compare ids with equals.
     */
    DownloadInfo getDownloadInfoById(String downloadId) {
        for (DownloadInfo downloadInfo : downloadManager.getDownloadInfoList()) {
            if (downloadInfo.getDownloadId().endsWith(downloadId))
                return downloadInfo;
        }
        return null;
    }

    /**
     * 创建回调,将下载进度发布到本任务
     */
    DownloadViewHolder getDownloadViewHolder() {
        // Each call builds a fresh holder with its own cached DownloadProgress, so each download
        // gets its own cache; onWaiting fills it from the group entry that doInBackground seeded.
        return new DownloadViewHolder() {

            private DownloadProgress downloadProgress;

            @Override
            public void onWaiting(String totalSize, String downloadId) {
                if (null == downloadProgress) {
                    downloadProgress = downloadGroup.getDownloadProgress(downloadId);
                }
            }

            @Override
            public void onStarted(String downloadId) {
                // Publishes the cached entry; onProgressUpdate decides by isDownloadReady()
                // whether it is a start event or a progress update.
                AbstractDownloadTaskAsync.this.publishProgress(downloadProgress);
            }

            @Override
            public void onLoading(String downloadId, float total, float progress) {
                // Locks on the task rather than the holder, so progress writes cannot interleave
                // with stopDownload or the status queries.
                synchronized (AbstractDownloadTaskAsync.this) {

                    downloadProgress.setCurrent(progress);

                    // 总大小未记录时才设置
                    if (downloadProgress.getTotal() == 0) {
                        downloadProgress.setTotal(total);
                    }

                    // Writes the entry back into the group so later getProgress() reads on the
                    // group include it.
                    downloadGroup.updateDownloadProgress(downloadProgress);
                }
                // Published outside the lock; AsyncTask delivers it to onProgressUpdate on the
                // main thread.
                AbstractDownloadTaskAsync.this.publishProgress(downloadProgress);
            }

            @Override
            public void onCancelled(String downloadId, Callback.CancelledException cex) {

            }

            @Override
            public synchronized void onSuccess(DownloadInfo downloadInfo) {
                // Runs with both the holder's and the task's monitors held; Java monitors are
                // reentrant, so isDownloadFinished below can take the task monitor again.
                synchronized (AbstractDownloadTaskAsync.this) {
                    if (CabinetGuruApplication.DEBUG)
                        Log.i("onSuccess", String.format("下载成功,id:%s,存储地址为:%s", downloadInfo.getDownloadId(),
                                downloadInfo.getFileSavePath()));
                    // Per-file report first, then a second report with completeAll true once every
                    // entry in the manager's list is FINISHED.
                    notifyDownloadComplete(downloadInfo,false);
                    if (isDownloadFinished(null)) {
                        if (CabinetGuruApplication.DEBUG)
                            Log.i("onSuccess", "全部下载完成");
                        notifyDownloadComplete(downloadInfo,true);
                    }
                }
            }

            @Override
            public void onError(String downloadId, Throwable ex, boolean isOnCallback) {

            }
        };
    }

    abstract void notifyDownloadComplete(DownloadInfo downloadInfo, boolean completeAll) ;

    @Override
    public void executeTask(String downTaskName, boolean toNotificationOrU3D,
            List<DownloadInfo> downloadInfoSet) {
        // Without mounted external storage nothing is created or started, and downloadGroup keeps
        // its previous value.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            downloadGroup = new DownloadGroup();
            downloadGroup.setSendProgressToNotification(toNotificationOrU3D);
            // This millisecond timestamp later becomes the notification id and is stamped on each
            // entry of the batch.
            String timestamp = String.valueOf(System.currentTimeMillis());
            downloadGroup.setTimestamp(timestamp);
            downloadGroup.setTitle(downTaskName);
            DownloadInfo[] downloadInfos = new DownloadInfo[downloadInfoSet.size()];
            // An AsyncTask runs once per instance, so a second executeTask on the same object
            // makes execute() throw IllegalStateException.
            execute(downloadInfoSet.toArray(downloadInfos));
        }
    }

    @Override
    public void recycle() {
        // Releases the shared static manager and clears every notification; onProgressUpdate
        // checks notificationProgressManager for null after this.
        downloadManager.recycle();
        notificationProgressManager.cancelAll();
        notificationProgressManager = null;
        System.gc();
    }

    @Override
    public void stopDownload(String downloadId) {
        synchronized (this) {
            // A null id stops every entry; otherwise only entries whose id is exactly equal are
            // stopped.
            if (downloadId != null) {

                for (DownloadInfo downloadInfo : downloadManager.getDownloadInfoList()) {
                    if (downloadInfo.getDownloadId().equals(downloadId)) {
                        // State is set before stopping, so isDownloadPaused sees STOPPED right
                        // away.
                        downloadInfo.setState(DownloadState.STOPPED);
                        downloadManager.stopDownload(downloadInfo);
                    }
                }
            } else {
                // 不指定停止ID,默认停止全部
                for (DownloadInfo downloadInfo : downloadManager.getDownloadInfoList()) {
                    downloadInfo.setState(DownloadState.STOPPED);
                    downloadManager.stopDownload(downloadInfo);
                }
            }
        }
    }

    @Override
    public boolean isDownloadFinished(String downloadId) {
        // Starts true, so while no downloadGroup exists the result is true even for a specific id.
        boolean isAllFinished = true;
        synchronized (this) {
            if (null != downloadGroup) {
                if (downloadId != null) {
                    for (DownloadInfo downloadInfo : downloadManager.getDownloadInfoList()) {
                        if (downloadInfo.getDownloadId().equals(downloadId)) {
                            // The first exact match decides; an id absent from the list gives
                            // false.
                            return downloadInfo.getState() == DownloadState.FINISHED;
                        }
                    }
                    return false;
                } else {
                    // For a null id any non-FINISHED entry makes the result false, and an empty
                    // list leaves it true.
                    for (DownloadInfo downloadInfo : downloadManager.getDownloadInfoList()) {
                        if (downloadInfo.getState() != DownloadState.FINISHED) {
                            isAllFinished = false;
                            break;
                        }
                    }
                }
            }
        }
        return isAllFinished;
    }

    @Override
    public boolean isDownloadPaused() {
        // False until executeTask has created a group.
        boolean isAllPaused = null != downloadGroup;
        synchronized (this) {
            if (null != downloadGroup) {
                // An empty list counts as not paused; otherwise the result is true only if every
                // entry is STOPPED.
                if (downloadManager.getDownloadInfoList().isEmpty()) {
                    isAllPaused = false;
                } else
                    for (DownloadInfo downloadInfo : downloadManager.getDownloadInfoList()) {
                        if (downloadInfo.getState() != DownloadState.STOPPED) {
                            isAllPaused = false;
                            break;
                        }
                    }
            }
        }
        return isAllPaused;
    }

    @Override
    public void continueAllTask() {
        // Restarts each entry with a new view holder; a DbException is printed and the loop moves
        // on to the next entry.
        for (DownloadInfo downloadInfo : downloadManager.getDownloadInfoList()) {
            try {
                downloadManager.startDownload(downloadInfo, getDownloadViewHolder());
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isDownloadRunning() {
        boolean isRunning = null != downloadGroup;
        synchronized (this) {
            if (null != downloadGroup) {
                if (downloadManager.getDownloadInfoList().isEmpty()) {
                    isRunning = false;
                } else {

                    // True only when every entry is STARTED: with STARTED, STARTED, FINISHED the
                    // loop reaches the third entry and returns false, and an empty list is false
                    // too.
                    for (DownloadInfo downloadInfo : downloadManager.getDownloadInfoList()) {
                        if (downloadInfo.getState() != DownloadState.STARTED) {
                            isRunning = false;
                            break;
                        }
                    }
                }
            }
        }
        return isRunning;
    }
}
