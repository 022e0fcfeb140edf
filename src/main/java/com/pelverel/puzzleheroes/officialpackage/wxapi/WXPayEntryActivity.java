package com.pelverel.puzzleheroes.officialpackage.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Opened by WeChat when a payment ends: hands the result to the billing screens' WxPayResultReceiver
 * (wxcode 0 paid, anything else not).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Opened by WeChat for the result; the activity has no layout of its own.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hands the launching intent to the WeChat API, which calls onReq or onResp on this
		// activity.
		WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof PayResp) {
			// This action must match the one the WxPayResultReceiver registers for.
			Intent intent = new Intent("com.snail.billing.wxpay_result_receiver");
			intent.putExtra("wxcode", resp.errCode);
			sendBroadcast(intent);
		}
		// Finished for every response, paid or not, so this empty activity never stays in the
		// task.
		finish();
	}
}
