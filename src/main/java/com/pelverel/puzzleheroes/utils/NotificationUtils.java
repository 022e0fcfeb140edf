/*
 * Starts and stops the push service. Each call is posted to the main looper so SnailPush runs on
 * the UI thread, and the step is logged after the call. prepare only records the current Unity
 * activity in ctx.
 */
package com.pelverel.puzzleheroes.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.snail.pushservice.SnailPush;
import com.unity3d.player.UnityPlayer;

public class NotificationUtils {
	static Context ctx = null;
    
    public static void prepare() {
    	ctx = UnityPlayer.currentActivity;
    }
    
    public static void startPushService(final String host, final String port) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// host and port are passed through as strings without being parsed.
				SnailPush.startPushService("1234567890", host, port);
		        Log.d("Puzzle Heroes Sage", "startPushService");
			}
		});
    }
    
    public static void stopPushService() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				SnailPush.stopPushService();
		        Log.d("Puzzle Heroes Sage", "stopPushService");
			}
		});
    }
}
