/*
 * Asks the given URL for the latest version, compares it with the installed versionCode, and
 * either offers the update in a dialog or reports the check as finished. Work starts on HttpUtil's
 * request thread, so the dialog and the listener call are both moved to the UI thread. Every
 * outcome except the dialog path goes through finish: a current version, a malformed reply and a
 * network failure. On the dialog path, onCheckFinished runs when either button is pressed.
 */
package com.snail.statistic.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.snail.util.HttpUtil;

import org.json.JSONObject;

/**
 * 版本更新检查。The address answers JSON: versionCode (compared with the app's), versionName and
 * downloadUrl. A newer version is offered in a dialog; the listener is told on the UI thread once
 * the check is over, also when it failed, so the game goes on.
 */
public class VersionUtil {

	private static final String TAG = "VersionUtil";

	public static void checkUpdate(final Activity activity, String url, final CheckUpdateListener listener) {
		HttpUtil.post(url, null, new HttpUtil.HttpCallbackListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					final String name = json.optString("versionName");
					// getString here and getInt below throw when the key is missing, which lands
					// in the catch and then finish; optString gives "" for a missing name.
					final String downloadUrl = json.getString("downloadUrl");
					int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
					// A strictly greater code is needed: a reply of 5 against an installed 5 falls
					// through to finish.
					if (json.getInt("versionCode") > current) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								showUpdate(activity, name, downloadUrl, listener);
							}
						});
						// Returning skips finish, because on this path a dialog button reports the
						// end instead.
						return;
					}
				} catch (Exception e) {
					Log.d(TAG, "bad version reply: " + response);
				}
				finish(activity, listener);
			}

			@Override
			public void onFailure(String errorMsg, Throwable e) {
				Log.d(TAG, "check update failed: " + errorMsg);
				finish(activity, listener);
			}
		});
	}

	private static void showUpdate(final Activity activity, String name, final String downloadUrl, final CheckUpdateListener listener) {
		// Not cancelable, so Back cannot close the dialog without the listener being told.
		new AlertDialog.Builder(activity).setTitle("发现新版本").setMessage("新版本 " + name + "，是否更新？").setCancelable(false)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The listener is called right after the download link is opened, so the
						// game continues without waiting for the download.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
						listener.onCheckFinished();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.onCheckFinished();
					}
				}).show();
	}

	/**
	 * Needed because HttpUtil calls back on its own thread, not the main thread.
	 */
	private static void finish(Activity activity, final CheckUpdateListener listener) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onCheckFinished();
			}
		});
	}
}
