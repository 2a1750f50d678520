/*
 * Shows one batch's download state as a notification with a custom RemoteViews layout and turns
 * taps on it into pause and resume calls. showCustomProgressNotify picks the play or complete
 * layout, fills in progress and status text, and attaches a broadcast PendingIntent whose extras
 * record the state shown. The receiver registered in the constructor reads those extras, calls
 * pause or play on the NotificationOperation, and redraws with the state flipped. Layout and view
 * ids are looked up by name once, when the class loads.
 */
package com.pribeno.cabinetguru.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.pribeno.cabinetguru.CabinetGuruApplication;

class NotificationProgressManager {

	private static final String DOWNLOAD_ACTION = "com.pribeno.cabinetguru.download.DOWNLOAD_ACTION";
	// Signature permission of this app's manifest: only the app's own notification sends the action
	private static final String DOWNLOAD_PERMISSION = "com.pribeno.cabinetguru.download.DOWNLOAD_PERMISSION";

	private static final String DOWNLOAD_TITLE = "title";
	private static final String DOWNLOAD_STATE = "notificationClick";
	private static final String NOTIFICATION_TAG = "notificationTag";
	private static final String LAST_PROGRESS = "lastProgress";
	// Builder will create default notification object
	private Notification.Builder mBuilder;
	/**
	 * getIdentifier returns 0 when a name is not found, so a missing resource appears here as id
	 * 0.
	 */
	private static final int mSmallIcon = loadResourceId("notify_icon_small", "drawable");
	private static final int mSmallIconViewId = loadResourceId("large_btn", "id");
	private static final int mProgressTextId = loadResourceId("tv_progress", "id");
	private static final int mProgressTextStateId = loadResourceId("progress_state", "id");
	private static final int mProgressBarId = loadResourceId("progress", "id");
	private static final int mLayoutNotificationPlay = loadResourceId("notification_download_play",
			"layout");
	private static final int mLayoutNotificationComplete = loadResourceId(
			"notification_download_complete", "layout");
	private RemoteViews mRemoteViews;

	private NotificationManager mNotificationManager;

	/**
	 * One Intent is reused for every update, and its extras are overwritten each time.
	 */
	private Intent notificationClick = new Intent(DOWNLOAD_ACTION);

	private NotificationOperation notificationOperation;

	NotificationProgressManager(NotificationOperation notificationOperation) {
		IntentFilter downloadEvent = new IntentFilter();
		downloadEvent.addAction(DOWNLOAD_ACTION);
		// Each manager instance registers its own listener on the application context.
		CabinetGuruApplication.getContext().registerReceiver(new DownloadEventListener(),
				downloadEvent, DOWNLOAD_PERMISSION, null);

		if (null == mBuilder) {
			mBuilder = createNotificationBuilder();
		}
		if (null == mNotificationManager) {
			mNotificationManager = (NotificationManager) CabinetGuruApplication.getContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		this.notificationOperation = notificationOperation;
	}

	private static int loadResourceId(String name, String sub) {
		return getResource().getIdentifier(name, sub, CabinetGuruApplication.getContext().getPackageName());
	}

	private static Resources getResource() {
		return CabinetGuruApplication.getContext().getResources();
	}

	private Notification.Builder createNotificationBuilder() {
		return new Notification.Builder(CabinetGuruApplication.getContext())
				.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_MAX)
				.setOngoing(true).setSmallIcon(mSmallIcon);
	}

	/**
	 * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
	 * code, so a tap carries the latest state; callers pass the notification id as request code.
	 */
	private PendingIntent getPendingIntent(int requestCode, Intent notificationClick) {
		return PendingIntent.getBroadcast(
				CabinetGuruApplication.getContext(), requestCode, notificationClick,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void initRemoteViews(int layoutId) {
		mRemoteViews = new RemoteViews("com.Pribeno.CabinetGuru", layoutId);
		mRemoteViews.setImageViewBitmap(mSmallIconViewId, BitmapFactory.decodeResource(getResource(),
				mSmallIcon));
	}

	void cancelAll() {
		mNotificationManager.cancelAll();
	}

	synchronized void showCustomProgressNotify(String title, String notificationTag,
			float lastProgress, boolean downloading) {
		if (null != mBuilder) {
			// Rebuilds the play layout when there is none or the complete layout is showing, so a
			// batch after a finished one starts from the play layout.
			if (mRemoteViews == null || mRemoteViews.getLayoutId() != mLayoutNotificationPlay) {
				// 初始化布局
				initRemoteViews(mLayoutNotificationPlay);
			}
			// 通知ID取自时间戳
			final int notificationCode = (int) Long.parseLong(notificationTag);

			// Narrowing the parsed tag to int keeps its low 32 bits, so one tag always gives one
			// id. At 100 or more the view switches to the complete layout, which is dismissible
			// and has no tap action.
			if (lastProgress >= 100) {
				// 只处理进度
				mRemoteViews.setProgressBar(mProgressTextId, 100, 100, false);
				initRemoteViews(mLayoutNotificationComplete);
				mRemoteViews.setTextViewText(mProgressTextStateId, title + " 下载完成");
				mBuilder.setAutoCancel(true);
				mBuilder.setOngoing(false);
				mBuilder.setContentIntent(null);
			} else {
				// Paused: text only, with the progress bar left as it was and the notification
				// swipeable.
				if (!downloading) {
					mRemoteViews.setTextViewText(mProgressTextStateId, title + " 下载已暂停"
							+ ",点击继续下载或滑动取消");
					mBuilder.setAutoCancel(true);
					mBuilder.setOngoing(false);
				} else {
					// The bar takes the floored percent and the text shows two decimals: 42.567
					// gives bar 42 and "42.57 %".
					mRemoteViews.setProgressBar(mProgressBarId, 100, (int) Math.floor(lastProgress),
							false);
					mRemoteViews.setTextViewText(mProgressTextId, String.format("%.2f",
							lastProgress)
							+ " %");
					mRemoteViews.setViewVisibility(mProgressBarId, View.VISIBLE);
					mRemoteViews.setTextViewText(mProgressTextStateId, "正在下载 " + title);
					mBuilder.setAutoCancel(false);
					mBuilder.setOngoing(true);
				}

				// Stores the state shown now, so a tap while downloading requests pause and a tap
				// while paused requests play.
				notificationClick.putExtra(DOWNLOAD_STATE, downloading);
				notificationClick.putExtra(NOTIFICATION_TAG, notificationTag);
				notificationClick.putExtra(LAST_PROGRESS, lastProgress);
				notificationClick.putExtra(DOWNLOAD_TITLE, title);

				// 点击通知时切换暂停/继续
				mBuilder.setContentIntent(getPendingIntent(notificationCode, notificationClick));
			}

			Notification mNotification = mBuilder.build();
			// The custom layout is assigned to the built notification directly, replacing its
			// default content view.
			mNotification.contentView = mRemoteViews;
			mNotificationManager.notify(notificationCode, mNotification);
		}
	}

	class DownloadEventListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DOWNLOAD_ACTION)) {
				// A missing state extra defaults to true, which is treated as a pause request.
				boolean downloading = intent.getBooleanExtra(DOWNLOAD_STATE, true);
				String timestamp = intent.getStringExtra(NOTIFICATION_TAG);
				if (downloading) {
					notificationOperation.pause(timestamp);
				} else {
					notificationOperation.play(timestamp);
				}

				// Redraws with the opposite state and the progress carried in the intent, until
				// the next progress update redraws it.
				showCustomProgressNotify(intent.getStringExtra(DOWNLOAD_TITLE), timestamp,
						intent.getFloatExtra(LAST_PROGRESS, 0), !downloading);
			}
		}
	}
}
