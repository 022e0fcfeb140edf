/*
 * Writes the settings that XmppManager and NotificationReceiver read from the shared
 * client_preferences file, and starts or stops NotificationService. setConnection should run
 * before startService, since XmppManager reads the host and port when it connects.
 */
package com.snail.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps the push connection settings in the "client_preferences" preferences and starts and stops
 * the notification service that holds the connection.
 */
public class ServiceManager {

	private final Context context;

	private final SharedPreferences sharedPrefs;

	public ServiceManager(Context context) {
		this.context = context;
		this.sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
	}

	public void setConnection(String apiKey, String xmppHost, String xmppPort) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("API_KEY", apiKey);
		editor.putString("XMPP_HOST", xmppHost);
		// The port arrives as text and is stored as an int. Non-numeric text throws
		// NumberFormatException before anything is committed.
		editor.putInt("XMPP_PORT", Integer.parseInt(xmppPort));
		// commit writes synchronously, so the values are stored before a following startService.
		editor.commit();
	}

	public void setNotificationIcon(int iconId) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("NOTIFICATION_ICON", iconId);
		editor.commit();
	}

	public void startService() {
		context.startService(new Intent(context, NotificationService.class));
	}

	public void stopService() {
		context.stopService(new Intent(context, NotificationService.class));
	}
}
