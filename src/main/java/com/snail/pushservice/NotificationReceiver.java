/*
 * Posts a notification from the id, title and message extras of the broadcast, using the icon id
 * that ServiceManager stored in client_preferences. On Android 8 and later it first creates a
 * channel named after the app, because notifications there must have a channel. Older versions use
 * the channel-less builder.
 */
package com.snail.pushservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the SHOW_NOTIFICATION broadcast of NotificationPacketListener and shows the
 * notification with the icon set by ServiceManager.setNotificationIcon.
 */
public class NotificationReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "snail_push";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id gives 0. The long is cast to int at notify, so a repeated id replaces the
		// earlier notification.
		long id = intent.getLongExtra("NOTIFICATION_ID", 0);
		String title = intent.getStringExtra("NOTIFICATION_TITLE");
		String message = intent.getStringExtra("NOTIFICATION_MESSAGE");
		// 0 when setNotificationIcon was never called.
		int icon = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE)
				.getInt("NOTIFICATION_ICON", 0);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Running this on every broadcast keeps one channel: creating an existing channel id
			// again does not make a second one.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		manager.notify((int) id, builder.build());
	}
}
