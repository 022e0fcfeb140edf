package com.android.util;

import android.app.AlertDialog;
import android.content.Context;

public class AlertUtil {

	/** An alert with the message and an OK button that closes it. */
	public static void show(Context context, String message) {
		// The context must be an Activity. The button label is looked up as the android_net_ok
		// string resource.
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(ResUtil.getString("android_net_ok"), null)
				.show();
	}
}
