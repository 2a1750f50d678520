/*
 * Schedules local notifications with the AlarmManager. Each request packs its text and options as
 * extras into a broadcast Intent aimed at this receiver, wrapped in a PendingIntent whose request
 * code is the notification id. When the alarm fires, onReceive builds and posts the notification
 * from those extras. The id ties the steps together: scheduling it again replaces the pending
 * alarm, cancelNotification rebuilds a matching PendingIntent to drop it, and the posted
 * notification and its tap intent use it too.
 */
package com.pribeno.cabinetguru.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.pribeno.cabinetguru.CabinetGuruApplication;

/**
 * Local notifications for Unity: the AlarmManager schedules them, and this receiver posts each
 * one when its alarm falls due.
 */
public class UnityNotificationManager extends BroadcastReceiver {

	/**
	 * Shows the notification delayMs from now. By its name, push_delay_after_Pause asks for the delay
	 * to count from the app's pause; nothing in the app tracks the pause, so the delay counts from
	 * this call and the value is not used.
	 */
	public static void setNotification(int id, long delayMs, String title, String msg, String ticker, int sound,
			int vibrate, int lights, String resname, String iconResource, int color, int push_delay_after_Pause,
			String HandlerClass) {
		PendingIntent operation = getOperation(id, title, msg, ticker, sound, vibrate, lights, resname, iconResource,
				color, HandlerClass);
		// RTC_WAKEUP counts wall-clock time and wakes the device; delayMs 60000 fires about a
		// minute after this call.
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, operation);
	}

	/**
	 * Shows the notification delay ms from now, then every rep ms.
	 */
	public static void setRepeatingNotification(int id, long delay, String title, String msg, String ticker, long rep,
			int sound, int vibrate, int lights, String resname, String iconResource, int color, String HandlerClass) {
		PendingIntent operation = getOperation(id, title, msg, ticker, sound, vibrate, lights, resname, iconResource,
				color, HandlerClass);
		// Each repeat fires the same PendingIntent, so it posts the same notification under the
		// same id, replacing the one shown.
		getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, rep, operation);
	}

	/**
	 * Cancels what is scheduled for id and removes the notification if it is shown.
	 */
	public static void cancelNotification(int id) {
		Context context = CabinetGuruApplication.getContext();
		// PendingIntent matching ignores extras, so an Intent with just this component and the id
		// as request code finds the scheduled one.
		getAlarmManager().cancel(PendingIntent.getBroadcast(context, id,
				new Intent(context, UnityNotificationManager.class), PendingIntent.FLAG_UPDATE_CURRENT));
		getNotificationManager(context).cancel(id);
	}

	private static PendingIntent getOperation(int id, String title, String msg, String ticker, int sound,
			int vibrate, int lights, String resname, String iconResource, int color, String HandlerClass) {
		Context context = CabinetGuruApplication.getContext();
		Intent intent = new Intent(context, UnityNotificationManager.class).putExtra("id", id)
				.putExtra("title", title).putExtra("msg", msg).putExtra("ticker", ticker)
				.putExtra("sound", sound).putExtra("vibrate", vibrate).putExtra("lights", lights)
				.putExtra("resname", resname).putExtra("iconResource", iconResource).putExtra("color", color)
				.putExtra("HandlerClass", HandlerClass);
		// FLAG_UPDATE_CURRENT swaps the new extras into an existing PendingIntent for this id, and
		// the alarm set with it replaces the old one.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static AlarmManager getAlarmManager() {
		return (AlarmManager) CabinetGuruApplication.getContext().getSystemService(Context.ALARM_SERVICE);
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("id", 0);
		// Each default is on only when its extra is exactly 1: sound 1, vibrate 0, lights 1 gives
		// DEFAULT_SOUND | DEFAULT_LIGHTS.
		int defaults = (intent.getIntExtra("sound", 0) == 1 ? Notification.DEFAULT_SOUND : 0)
				| (intent.getIntExtra("vibrate", 0) == 1 ? Notification.DEFAULT_VIBRATE : 0)
				| (intent.getIntExtra("lights", 0) == 1 ? Notification.DEFAULT_LIGHTS : 0);
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		// HandlerClass names the activity, in this app's package, that a tap opens.
		Intent handler = new Intent().setClassName(context, intent.getStringExtra("HandlerClass"));

		// Both icons are looked up by name among the drawables; getIdentifier gives 0 for a name
		// it does not know.
		Notification notification = new Notification.Builder(context)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("msg"))
				.setTicker(intent.getStringExtra("ticker"))
				.setSmallIcon(resources.getIdentifier(intent.getStringExtra("iconResource"), "drawable", packageName))
				.setLargeIcon(BitmapFactory.decodeResource(resources,
						resources.getIdentifier(intent.getStringExtra("resname"), "drawable", packageName)))
				.setColor(intent.getIntExtra("color", 0))
				.setDefaults(defaults)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, handler, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		// Posting under the scheduling id lets cancelNotification remove it and lets a repeat
		// replace it.
		getNotificationManager(context).notify(id, notification);
	}
}
