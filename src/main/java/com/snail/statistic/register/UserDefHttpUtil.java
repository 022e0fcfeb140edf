/*
 * Sends game resume, pause and custom-event notices as form POSTs to the fixed ad-statistics
 * address, for fire-and-forget reporting. The three public methods differ only in the type value
 * and in whether the event id or the resolution is filled; the one not used is sent empty. post
 * adds the device MAC and hands the string to HttpUtil.post, whose worker thread only logs the
 * reply or the failure, so callers never learn the outcome.
 */
package com.snail.statistic.register;

import android.content.Context;
import android.util.Log;

import com.snail.util.HttpUtil;
import com.snail.util.PhoneUtil;

/**
 * 广告统计：游戏恢复、暂停和自定义事件上传到广告统计地址
 */
public class UserDefHttpUtil {

	private static final String TAG = "UserDefHttpUtil";

	/** 广告统计地址 */
	private static final String AD_URL = "http://ad.game.example/adstat/event";

	public static void resume(Context ctx, String channelId, String account, String gameId, String fenBianLv) {
		post(ctx, "resume", "", channelId, account, gameId, fenBianLv);
	}

	public static void pause(Context ctx, String channelId, String account, String gameId, String fenBianLv) {
		post(ctx, "pause", "", channelId, account, gameId, fenBianLv);
	}

	public static void event(Context ctx, String eventId, String channelId, String account, String gameId) {
		post(ctx, "event", eventId, channelId, account, gameId, "");
	}

	private static void post(Context ctx, final String type, String eventId, String channelId, String account, String gameId, String fenBianLv) {
		// Values are joined raw because HttpUtil.post encodes each value after splitting on '&'
		// and the first '='; a null argument becomes the text "null" through concatenation.
		String params = "type=" + type + "&event_id=" + eventId + "&channel_id=" + channelId + "&account=" + account + "&game_id=" + gameId + "&fen_bian_lv=" + fenBianLv + "&mac=" + PhoneUtil.getMacAddress(ctx);
		HttpUtil.post(AD_URL, params, new HttpUtil.HttpCallbackListener() {

			@Override
			public void onSuccess(String response) {
				Log.d(TAG, type + " result is " + response);
			}

			@Override
			public void onFailure(String errorMsg, Throwable e) {
				Log.d(TAG, type + " failed: " + errorMsg);
			}
		});
	}
}
