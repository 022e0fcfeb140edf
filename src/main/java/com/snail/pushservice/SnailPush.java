/*
 * Static entry points that start or stop the push service through one shared ServiceManager. Each
 * first records the choice as IS_SHUT_DOWN in "client_preferences", the flag BootCompleteReceiver
 * checks before restarting the service after boot.
 */
package com.snail.pushservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.snail.SnailApp;

public class SnailPush {
	private static ServiceManager serviceManager;
	
	public static void startPushService(String apiKey, String host, String port) {
		Context context = SnailApp.getContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("IS_SHUT_DOWN", false);
		// commit writes synchronously, so the flag is stored before the service is started.
		editor.commit();
		serviceManager = getServiceManager();
		serviceManager.setConnection(apiKey, host, port);
		serviceManager.setNotificationIcon(context.getResources().getIdentifier("notification",
                "drawable", context .getPackageName()));
        serviceManager.startService();
	}
	
	public static void stopPushService() {
		Context context = SnailApp.getContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("IS_SHUT_DOWN", true);
		editor.commit();
		serviceManager = getServiceManager();
		if(serviceManager != null) {
			serviceManager.stopService();
		}
	}

	/**
	 * Creates the manager lazily on first use; synchronized so that concurrent first calls share
	 * one instance.
	 */
	private static synchronized ServiceManager getServiceManager() {
		if (serviceManager == null) {
			serviceManager = new ServiceManager(SnailApp.getContext());
		}
		return serviceManager;
	}
}
