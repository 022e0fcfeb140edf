/*
 * Handles notification IQ packets from the XMPP connection. Each packet whose child XML carries
 * the notification namespace is saved as a row through SnailProvider. A broadcast with the row id,
 * key, title and message is sent through the XmppManager's context only after a valid row id comes
 * back. Packets of other types, or without the namespace, are only logged.
 */
package com.snail.pushservice;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.snail.SnailApp;
import com.snail.util.LogUtil;
import com.snail.util.SnailUtil;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * A listener class for processing notification IQ packets.
 */
public class NotificationPacketListener implements PacketListener {

    /**
     * Supplies the Context used for the broadcast; set once per listener.
     */
    private final XmppManager xmppManager;

    public NotificationPacketListener(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public void processPacket(Packet packet) {
        LogUtil.d("TAG", "NotificationPacketListener.processPacket()...");
        LogUtil.d("TAG", "packet.toXML()=" + packet.toXML());
        
        if (packet instanceof NotificationIQ) {
            NotificationIQ notification = (NotificationIQ) packet;

            // The child XML must contain the namespace string; otherwise nothing is stored or
            // sent.
            if (notification.getChildElementXML().contains(
                    NotificationIQ.NAMESPACE)) {
            	notification.getId();
            	String apiKey = notification.getApiKey();
            	String notificationTitle = notification.getTitle();
            	String notificationMessage = notification.getMessage();
            	String expandMessage = notification.getExpandMessage();
                
            	// Store the notification before announcing it
            	ContentResolver resolver = SnailApp.getContext().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(SnailColumns.Notification.TITLE, notificationTitle);
                values.put(SnailColumns.Notification.CONTENT, notificationMessage);
                values.put(SnailColumns.Notification.EXPAND_MESSAGE, expandMessage);
                // Creation time in milliseconds since the epoch.
                values.put(SnailColumns.Notification.CREATE_DATE, System.currentTimeMillis());
                Uri uri = resolver.insert(SnailProvider.URI, values);
                long id = -1;
                if(uri != null && uri.getPathSegments() != null && uri.getPathSegments().size() > 1)
                	id = Long.parseLong(uri.getPathSegments().get(1));
                
                // The action is the package string from SnailUtil followed by a fixed suffix;
                // receivers must register for that exact concatenation.
                Intent intent = new Intent(SnailUtil.getAppPackage() + "org.snail.client.SHOW_NOTIFICATION");
                // A failed SQLite insert returns -1, which ends the URI in -1 and skips the
                // broadcast, so receivers are told only about stored notifications.
                if(id != -1) {
	                intent.putExtra("NOTIFICATION_ID", id);
	                intent.putExtra("NOTIFICATION_API_KEY", apiKey);
	                intent.putExtra("NOTIFICATION_TITLE", notificationTitle);
	                intent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
	                xmppManager.getContext().sendBroadcast(intent);
                }
            }
        }
    }
    
    private List<String> getAppPackageList(Context context) {
    	List<String> list = new ArrayList<String>();
		ActivityManager actManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppsList = actManager.getRunningAppProcesses();
		if(runningAppsList == null)
			return list;
		
		for(int i = 0; i < runningAppsList.size(); i++) {
			list.add(runningAppsList.get(i).processName);
		}
		
		return list;
    }
    
    private boolean isRegistered(Context context, String packageName) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.contains(packageName);
    }
    
    private void unRegister(Context context, String packageName) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.remove(packageName);
    	editor.commit();
    }
}
