/*
 * Builds the login request for the business host's generalLogin endpoint from the caller's account
 * and password plus the cached game id and device UUID. The DataCache sandbox flag, read through
 * getSecurity, chooses the security set.
 */
package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingArrayHttpSession;
import com.snail.billing.net.BillingEncode;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.util.AccountManager;

/**
 * Logs the account in; JsonGeneralLogin reads the session id and aid from the reply.
 */
public class GeneralLoginSession extends BillingArrayHttpSession {

	public GeneralLoginSession(String account, String pwd) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/passport/login/generalLogin.do", host);
		this.setAddress(address);

		addBillingPair("account", BillingEncode.encode(account, "GBK"));
		// The password goes through BillingEncode.MD5 before the GBK encoding that the other text
		// fields get. gameId is sent without encoding.
		addBillingPair("pwd", BillingEncode.encode(BillingEncode.MD5(pwd), "GBK"));
		addBillingPair("uuid", BillingEncode.encode(AccountManager.getUUID(), "GBK"));
		addBillingPair("gameId", dc.importParams.gameId);
	}

	@Override
	public BillingSecurity getSecurity() {
		// isSandbox is read on every call and not stored, so flipping it affects the next call.
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}
}
