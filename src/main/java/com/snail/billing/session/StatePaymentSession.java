/*
 * Points a plain HttpSession at the payment script on the platform host taken from DataCache and
 * adds no parameters.
 */
package com.snail.billing.session;

import com.android.net.HttpSession;
import com.snail.billing.DataCache;

public class StatePaymentSession extends HttpSession {

	public StatePaymentSession() {
		String host = DataCache.getInstance().importParams.hostPlatform; // from platform
		String address = String.format("http://%s/imprest/mobile3/payment-platform-android-1.0.js", host);
		this.setAddress(address);
	}

}
