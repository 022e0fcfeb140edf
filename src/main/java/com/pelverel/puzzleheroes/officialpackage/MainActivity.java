/*
 * Hosts the Unity player and connects it to billing and helper utilities. onCreate stores the
 * current Unity activity in the shared static ctx and prepares PandaUtils and ShareUtils. The
 * pause and resume callbacks are forwarded to PandaUtils. paySnail is a static entry point for a
 * two-step payment: it first requests an order number, then starts the payment with that order
 * inside the callback.
 */
package com.pelverel.puzzleheroes.officialpackage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.snail.billing.BillingService;
import com.snail.billing.PaymentOrderCallback;
import com.pelverel.puzzleheroes.utils.PandaUtils;
import com.pelverel.puzzleheroes.utils.ShareUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Set in onCreate and read by paySnail, so a payment started before onCreate would pass a null
     * context to BillingService.
     */
    static Context ctx = null;
    static String callbackGameObject = "PlatformGameObject";
    static String callbackFuncName = "PlatformCallback";

	@Override protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		ctx = UnityPlayer.currentActivity;
		PandaUtils.prepare();
		ShareUtils.Prepare();
	}
	
	public static void paySnail(final String backUrl, final String fontUrl, final String partnerId, final String gameId, final String aid, final String serverId, final String productName, final String price, final String account, final boolean isDebug){
		// Posts the work to the main looper so the billing calls and the Toast run on the UI
		// thread, whichever thread calls paySnail.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Log.d("paySnail", "backurl = " + backUrl);
				Log.d("paySnail", "fontUrl = " + fontUrl);
				Log.d("paySnail", "partnerId = " + partnerId);
				Log.d("paySnail", "gameId = " + gameId);
				Log.d("paySnail", "aid = " + aid);
				Log.d("paySnail", "serverId = " + serverId);				
				Log.d("paySnail", "account = " + account);
				Log.d("paySnail", "isDebug = " + isDebug);
				// Set before either billing call so order creation and payment run in the same
				// mode.
				BillingService.setSandBox(isDebug);
				BillingService.createOrderNo(ctx, partnerId, gameId, serverId, aid, null, new PaymentOrderCallback() {
					
					@Override
					public void onPaymentOrderCallback(String order) {
						BillingService.paymentForGame(ctx, order, account, gameId, productName, price, backUrl, fontUrl, null);
						if (isDebug)
							Toast.makeText(ctx, "订单号：" + order, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PandaUtils.OnPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PandaUtils.OnResume();
	}
}
