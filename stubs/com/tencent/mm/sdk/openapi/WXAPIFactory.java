/*
 * Stand-in for the WeChat SDK's factory (com.tencent.mm.sdk.openapi.WXAPIFactory): not part of the
 * game. WeChat counts as installed and current. sendReq keeps the request and, as WeChat does when
 * a payment ends, opens the game's callback activity (<package>.wxapi.WXPayEntryActivity) with a pay
 * response: code -2 (not paid) unless a test's own call to setAnswerPaid(true) makes it 0 (paid).
 * handleIntent gives that response to the handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	private static final String PAY_CODE = "stand_in_pay_code";

	private static boolean answerPaid;
	private static PayReq lastRequest;

	/** For tests only: whether the next payments are answered paid. */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	/** The request of the last sendReq call, or null. */
	public static PayReq getLastRequest() {
		return lastRequest;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				// This is always true here and the id is ignored, while the WeChat SDK's
				// registerApp reports whether registration succeeded.
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			@Override
			public boolean sendReq(PayReq req) {
				lastRequest = req;
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(PAY_CODE, answerPaid ? 0 : -2);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(PAY_CODE))
					return false;
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra(PAY_CODE, -2);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
