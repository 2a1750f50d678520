/*
 * Drives the app the way Unity would. start() copies System.out into a buffer while still echoing
 * it, mounts external storage, points the package's APK path at the built file and brings
 * MainActivity up. Each text step is a host command (wait, tap, show, destroy), a blank or # line,
 * or a public CabinetGuruUtil method name followed by words that call() converts to its parameter
 * types. After every step the main looper is idled, so work posted by a call runs before the next
 * step. steps() returns what one group printed, while run() feeds a whole file of steps.
 */
package com.pribeno.cabinetguru;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Plays Unity's part: starts the app and MainActivity, then calls CabinetGuruUtil's methods by name.
 * Run as {@code mvn -q test -Dtest=UnityHost -Dcalls=FILE}; ../shared/PROJECT.md tells the steps.
 * In an argument, {METHOD} stands for what METHOD last returned, e.g. {getDownloadFileDir}new.apk.
 * Tests start it and take its steps too, reading what each group of steps printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	/**
	 * Everything printed since the last steps() began; start() routes System.out into it.
	 */
	private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
	/**
	 * The last value each method returned, keyed by method name, used to fill {METHOD} in later
	 * arguments.
	 */
	private final Map<String, Object> returned = new HashMap<>();
	/**
	 * Activities started so far; never cleared, so every show lists all of them again.
	 */
	private final List<String> started = new ArrayList<>();
	private ActivityController<MainActivity> controller;
	private Application app;

	@Test
	public void run() throws Exception {
		start();
		// One step per line of the file named by the calls system property.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			step(line);
		}
	}

	void start() throws Exception {
		PrintStream console = System.out;
		// Each byte goes both to the console and to seen; with autoflush on, println output
		// reaches seen at once.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				seen.write(b, off, len);
			}
		}, true, "UTF-8"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		String apk = new File("target/cabinetguru.apk").getAbsolutePath();
		// Code that reads the application's source directory then finds the built APK, which is
		// what getApkMd5 is checked against.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk;
		// setup() takes the activity through creation to resumed and visible before any step.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Takes the steps and returns what they printed. */
	String steps(String... lines) throws Exception {
		// Only this group's output is returned.
		seen.reset();
		for (String line : lines) {
			step(line);
		}
		return new String(seen.toByteArray(), StandardCharsets.UTF_8);
	}

	void step(String line) throws Exception {
		// A blank line trims to "", whose split gives a single empty word, handled by the first
		// case.
		String[] words = line.trim().split("\\s+");
		switch (words[0]) {
		case "":
			break;
		case "wait":
			waitFor(Long.parseLong(words[1]));
			break;
		case "tap":
			tap();
			break;
		case "show":
			show();
			break;
		case "destroy":
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
			break;
		default:
			if (!words[0].startsWith("#")) {
				call(words);
			}
		}
		// Lets messages posted during the step run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void call(String[] words) throws Exception {
		// The first public method with the name wins, overloads included; extra words are ignored
		// and too few throw ArrayIndexOutOfBoundsException.
		for (Method method : CabinetGuruUtil.class.getMethods()) {
			if (method.getName().equals(words[0])) {
				Class<?>[] types = method.getParameterTypes();
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String word = words[i + 1];
					for (Map.Entry<String, Object> value : returned.entrySet()) {
						word = word.replace("{" + value.getKey() + "}", String.valueOf(value.getValue()));
					}
					// For example "0xFF000000" for an int is decoded as the long 4278190080 and
					// narrowed to -16777216; Integer.decode would reject it. A String[] takes
					// comma-separated words, and the word null passes null.
					args[i] = word.equals("null") ? null
							: types[i] == String[].class ? word.split(",")
							: types[i] == int.class ? (int) (long) Long.decode(word)
							: types[i] == long.class ? Long.decode(word)
							: types[i] == boolean.class ? Boolean.valueOf(word) : word;
				}
				// The activity is passed as the receiver; a static method ignores it.
				Object value = method.invoke(controller.get(), args);
				if (method.getReturnType() != void.class) {
					returned.put(words[0], value);
					System.out.println(words[0] + " -> " + value);
				}
				return;
			}
		}
		throw new IllegalArgumentException("no such method: " + words[0]);
	}

	/** The main loop runs for ms: the main looper is idled, and alarms that fall due fire. */
	private void waitFor(long ms) throws InterruptedException {
		ShadowAlarmManager alarms = alarms();
		// Each pass advances the main looper by 10 ms and fires every alarm whose trigger time has
		// passed.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
					alarms.fireAlarm(alarm);
				}
			}
			Thread.sleep(10);
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private StatusBarNotification[] notifications() {
		return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
	}

	private void tap() throws Exception {
		StatusBarNotification newest = null;
		for (StatusBarNotification notification : notifications()) {
			// With >=, the later of two notifications posted at the same time is picked.
			if (newest == null || notification.getPostTime() >= newest.getPostTime()) {
				newest = notification;
			}
		}
		// Doing nothing when there is no notification or no content intent.
		if (newest != null && newest.getNotification().contentIntent != null) {
			newest.getNotification().contentIntent.send();
		}
	}

	private void show() {
		for (StatusBarNotification posted : notifications()) {
			Notification notification = posted.getNotification();
			CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
			StringBuilder texts = new StringBuilder();
			// Notifications built with a title print "title | text"; others have their custom
			// content view inflated and walked for texts.
			if (title != null) {
				texts.append(title).append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			} else {
				viewTexts(notification.contentView.apply(app, null), texts);
			}
			System.out.println("notification " + posted.getId() + ": " + texts);
		}
		// Drains the activities started since the last show into started.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			started.add(intent.getAction() + " " + intent.getData() + " " + intent.getType() + " " + intent.getComponent());
		}
		for (String activity : started) {
			System.out.println("activity " + activity);
		}
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// Each alarm is shown by its request code, the ms left until it fires and its repeat
			// interval, 0 when it does not repeat.
			System.out.println("alarm " + shadowOf(alarm.operation).getRequestCode() + " due in "
					+ (alarm.getTriggerAtMs() - System.currentTimeMillis()) + " ms, every " + alarm.getIntervalMs() + " ms");
		}
		System.out.println("media scanner " + ShadowMediaScannerConnection.getSavedPaths() + " "
				+ ShadowMediaScannerConnection.getSavedMimeTypes());
	}

	private static void viewTexts(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			// Texts are visited depth first, with " | " only between them, so one TextView gives
			// its bare text.
			texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
		} else if (view instanceof ProgressBar && view.getVisibility() == View.VISIBLE) {
			// A visible bar adds its progress, e.g. " | bar 40", after the texts before it.
			texts.append(" | bar ").append(((ProgressBar) view).getProgress());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				viewTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
