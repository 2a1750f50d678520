/*
 * Stores the application context and a main-looper Handler in static fields when the process
 * starts and initialises xUtils, so that code without a Context can reach them.
 */
package com.pribeno.cabinetguru;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.xutils.x;

public class CabinetGuruApplication extends Application {

	public static final boolean DEBUG = false;

	private static Context context;
	private static Handler globalHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		globalHandler = new Handler(Looper.getMainLooper());
		x.Ext.init(this);
		x.Ext.setDebug(DEBUG);
	}

	/**
	 * Null until onCreate has run.
	 */
	public static Context getContext() {
		return context;
	}

	/**
	 * A handler on the main thread.
	 */
	public static Handler getGlobalHandler() {
		return globalHandler;
	}
}
