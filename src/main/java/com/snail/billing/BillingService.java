package com.snail.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.net.impl.HttpApp;
import com.snail.billing.json.JsonCreateOrder;
import com.snail.billing.session.CreateOrderSession;

/**
 * What the game calls: each start fills DataCache and opens the billing activity on its first
 * screen (ImportParams.fragmentTag).
 */
public class BillingService {

	static final String HOST_BUSINESS = "business.billing.example";
	static final String HOST_IMPREST = "imprest.billing.example";
	static final String HOST_PLATFORM = "platform.billing.example";
	static final String HOST_SECURITY = "security.billing.example";

	static final String HOST_BUSINESS_SANDBOX = "business.sandbox.billing.example";
	static final String HOST_IMPREST_SANDBOX = "imprest.sandbox.billing.example";
	static final String HOST_PLATFORM_SANDBOX = "platform.sandbox.billing.example";
	static final String HOST_SECURITY_SANDBOX = "security.sandbox.billing.example";

	/** Sandbox mode: the sandbox servers and access values. */
	public static void setSandBox(boolean sandbox) {
		// Call before starting. The flag picks the hosts of every new ImportParams and the access
		// values CardsSession signs with.
		DataCache.getInstance().isSandbox = sandbox;
		setHosts(DataCache.getInstance().importParams);
	}

	/**
	 * Asks the billing server for an order number and gives it to the callback; a refused order
	 * shows the server's message and calls nothing.
	 */
	public static void createOrderNo(final Context context, String partnerId, String gameId, String serverId, String aid, String extra, final PaymentOrderCallback callback) {
		DataCache dataCache = DataCache.getInstance();
		// Replaces the shared params and resets paymentParams. Tag 0 opens no screen, because this
		// call only asks for an order number.
		dataCache.importParams = newImportParams(0);
		dataCache.importParams.gameId = gameId;
		dataCache.importParams.serverId = serverId;
		dataCache.importParams.aid = aid;

		final CreateOrderSession session = new CreateOrderSession(partnerId, gameId, serverId, aid);
		// A fresh HttpApp per call, so no other caller can replace its listener. The context must
		// be able to show its progress dialog.
		HttpApp httpApp = new HttpApp(context);
		httpApp.setOnHttpCallbackListener(new OnHttpCallbackListener() {
			@Override
			public void onHttpCallback(HttpSession... sessions) {
				// Reads the session captured above, the only one sent. This runs on the main
				// thread, so the callback and the Toast do too.
				JsonCreateOrder jsonCreateOrder = new JsonCreateOrder((String) session.getResponseData());
				if (jsonCreateOrder.getCode().equals("1")) {
					callback.onPaymentOrderCallback(jsonCreateOrder.getOrderNo());
				} else {
					Toast.makeText(context, jsonCreateOrder.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		httpApp.request(session);
	}

	/** Purchase: opens the billing activity on StatePaymentFragment. */
	public static void paymentForGame(Context context, String order, String account, String gameId, String productName, String price, String backUrl, String fontUrl, String extra) {
		// Unlike the other starts, this keeps the current params and paymentParams. Fields set
		// earlier that are not assigned here, such as serverId and aid, stay.
		ImportParams params = DataCache.getInstance().importParams;
		params.fragmentTag = 7;
		params.orderNo = order;
		params.account = account;
		params.gameId = gameId;
		params.productName = productName;
		params.price = price;
		params.backUrl = backUrl;
		params.fontUrl = fontUrl;
		// Hosts are set again in case the sandbox switch changed since these params were made.
		setHosts(params);
		start(context);
	}

	/** Top-up: opens the billing activity on StateImprestFragment. */
	public static void imprest(Context context, String account, String gameId, String serverId, String imprestDestination) {
		ImportParams params = newImportParams(6);
		params.account = account;
		params.gameId = gameId;
		params.serverId = serverId;
		params.imprestDestination = imprestDestination;
		DataCache.getInstance().importParams = params;
		start(context);
	}

	/** Sign-in: opens the billing activity on LaunchFragment; the callback gets the account. */
	public static void login(Context context, String gameId, LoginCallback loginCallback) {
		ImportParams params = newImportParams(1);
		params.gameId = gameId;
		params.loginCallback = loginCallback;
		DataCache.getInstance().importParams = params;
		start(context);
	}

	/** User center of the signed-in account: opens the billing activity on UserCenterFragment. */
	public static void userCenter(Context context, String account, String gameId, String serverId) {
		ImportParams params = newImportParams(2);
		params.account = account;
		params.gameId = gameId;
		params.serverId = serverId;
		// "change account" signs in again: the game's login callback is kept for it
		params.loginCallback = DataCache.getInstance().importParams.loginCallback;
		DataCache.getInstance().importParams = params;
		start(context);
	}

	/**
	 * Each new params also gets a fresh PaymentParams, so a new start never sees the previous
	 * payment's card or captcha.
	 */
	private static ImportParams newImportParams(int fragmentTag) {
		ImportParams params = new ImportParams();
		params.fragmentTag = fragmentTag;
		setHosts(params);
		DataCache.getInstance().paymentParams = new PaymentParams();
		return params;
	}

	private static void setHosts(ImportParams params) {
		// Read at call time. Params made earlier keep their hosts until setHosts runs on them
		// again.
		boolean sandbox = DataCache.getInstance().isSandbox;
		params.hostBusiness = sandbox ? HOST_BUSINESS_SANDBOX : HOST_BUSINESS;
		params.hostImprest = sandbox ? HOST_IMPREST_SANDBOX : HOST_IMPREST;
		params.hostPlatform = sandbox ? HOST_PLATFORM_SANDBOX : HOST_PLATFORM;
		params.hostSecurity = sandbox ? HOST_SECURITY_SANDBOX : HOST_SECURITY;
	}

	private static void start(Context context) {
		Intent intent = new Intent(context, BillingActivity.class);
		// Starting an activity from a non-Activity context needs a new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
