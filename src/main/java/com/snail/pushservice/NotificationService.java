package com.snail.pushservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.snail.util.SnailUtil;

/**
 * The service that holds the push connection while it runs, and shows the notifications it
 * announces.
 */
public class NotificationService extends Service {

	private XmppManager xmppManager;

	private NotificationReceiver notificationReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		xmppManager = new XmppManager(this);
		// Registered here: an implicit broadcast does not reach a manifest receiver since Android 8
		notificationReceiver = new NotificationReceiver();
		// The action is the package name followed directly by the suffix. The sender must build
		// the same string, or the broadcast is never received.
		IntentFilter filter = new IntentFilter(SnailUtil.getAppPackage() + "org.snail.client.SHOW_NOTIFICATION");
		registerReceiver(notificationReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		xmppManager.connect();
		// START_STICKY has the system restart the service after it is killed, and onStartCommand
		// then connects again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(notificationReceiver);
		// After this the manager's executor is shut down and takes no more work. The next onCreate
		// makes a new XmppManager.
		xmppManager.disconnect();
	}

	XmppManager getXmppManager() {
		return xmppManager;
	}
}
