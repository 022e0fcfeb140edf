/*
 * After device boot, restarts the push service from connection settings read from
 * "client_preferences", the same file in which SnailPush records whether the service was stopped.
 */
package com.snail.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.snail.util.LogUtil;

/**
 * This broadcast receiver is to receive the ACTION_BOOT_COMPLETED, and start
 * the android push notification services.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
        	ServiceManager serviceManager = new ServiceManager(context);
        	SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
			String apiKey = sharedPrefs.getString("API_KEY", "");
			String xmppHost = sharedPrefs.getString("XMPP_HOST", "");
			int xmppPort = sharedPrefs.getInt("XMPP_PORT", 0);
			boolean isShutDown = sharedPrefs.getBoolean("IS_SHUT_DOWN", false);
        	LogUtil.d("TAG", "boot complete with " + apiKey + ", " + xmppHost + ", " + xmppPort);
        	// All four conditions must hold: key and host non-empty, a positive port (0 is the
        	// default when unset), and no stop flag. Otherwise nothing starts. The port, stored as
        	// an int, is passed on as a string.
        	if(!TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(xmppHost) && xmppPort > 0 && !isShutDown) {
        		serviceManager.setConnection(apiKey, xmppHost, String.valueOf(xmppPort));
        		// getIdentifier returns 0 when no drawable named "notification" exists.
        		serviceManager.setNotificationIcon(context.getResources().getIdentifier("notification",
                        "drawable", context.getPackageName()));
        		serviceManager.startService();
        	}
        }
    }

}
