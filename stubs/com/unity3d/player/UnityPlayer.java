/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project). It holds
 * the activity the engine runs in and records each message the Java side sends to the game's
 * scripts, so that a test or the start can read back what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;

	private static final List<String[]> messages = new ArrayList<String[]>();

	/**
	 * Unity delivers the message to the named object's method in the scene. Here it is only logged
	 * and kept.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.d("UnityPlayer", gameObject + "." + method + "(" + message + ")");
		synchronized (messages) {
			messages.add(new String[] { gameObject, method, message });
		}
	}

	/** Each message sent so far as {gameObject, method, message}, oldest first. */
	public static List<String[]> getMessages() {
		synchronized (messages) {
			return new ArrayList<String[]>(messages);
		}
	}

	public static void clearMessages() {
		synchronized (messages) {
			messages.clear();
		}
	}
}
