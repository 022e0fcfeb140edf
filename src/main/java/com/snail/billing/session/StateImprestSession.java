/*
 * Points a plain HttpSession at the imprest script on the platform host taken from DataCache and
 * adds no parameters.
 */
package com.snail.billing.session;

import com.android.net.HttpSession;
import com.snail.billing.DataCache;

public class StateImprestSession extends HttpSession {

	public StateImprestSession() {
		String host = DataCache.getInstance().importParams.hostPlatform; // from platform
		String address = String.format("http://%s/imprest/mobile3/imprest-platform-android-1.0.js", host);
		this.setAddress(address);
	}

}
