package com.snail;

import android.app.Application;
import android.content.Context;

/**
 * The application. Holds the application context for the SDK's static helpers.
 */
public class SnailApp extends Application {

	/**
	 * Set once per process in attachBaseContext, and null before that.
	 */
	private static Context context;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Set here, not in onCreate: the manifest's providers are created before onCreate and
		// SnailProvider reads the package through SnailUtil.getAppPackage() when it is loaded.
		context = this;
	}

	public static Context getContext() {
		return context;
	}
}
