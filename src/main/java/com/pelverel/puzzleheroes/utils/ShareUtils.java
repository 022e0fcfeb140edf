/*
 * Stores the Unity player's current activity in a static field when Prepare is called.
 */
package com.pelverel.puzzleheroes.utils;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class ShareUtils {
	static Context ctx = null;

	public static void Prepare() {
		ctx = UnityPlayer.currentActivity;
	}
}
