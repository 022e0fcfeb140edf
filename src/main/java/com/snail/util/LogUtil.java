/*
 * Forwards debug messages unchanged to Android's Log.d.
 */
package com.snail.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
