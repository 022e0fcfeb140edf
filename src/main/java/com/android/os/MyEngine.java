package com.android.os;

import android.content.Context;

import com.snail.SnailApp;

/**
 * The one engine of the app: gives code that has no Activity the application context.
 */
public class MyEngine {
	private static MyEngine engine;

	private MyEngine() {
	}

	/**
	 * Synchronized so that threads calling at once share one instance.
	 */
	public static synchronized MyEngine getEngine() {
		if (engine == null) {
			engine = new MyEngine();
		}
		return engine;
	}

	/** The application context, read from the application each time (it is made once per run). */
	public Context getApplicationContext() {
		// Null when called before SnailApp.attachBaseContext has run.
		return SnailApp.getContext();
	}
}
