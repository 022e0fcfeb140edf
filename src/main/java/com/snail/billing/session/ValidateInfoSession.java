/*
 * Requests the validation info of the logged-in user from the business host. It sends only
 * identity pairs: the cached session id and the AccountManager UUID, each passed through
 * BillingEncode.encode with GBK, plus the aid and game id as stored. getSecurity picks sandbox or
 * live credentials from DataCache.isSandbox.
 */
package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingArrayHttpSession;
import com.snail.billing.net.BillingEncode;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.util.AccountManager;

public class ValidateInfoSession extends BillingArrayHttpSession {

	public ValidateInfoSession() {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/passport/login/getValidateInfo.do", host);
		this.setAddress(address);

		addBillingPair("sessionId", BillingEncode.encode(dc.importParams.sessionId, "GBK"));
		addBillingPair("uuid", BillingEncode.encode(AccountManager.getUUID(), "GBK"));
		addBillingPair("aid", dc.importParams.aid);
		addBillingPair("gameId", dc.importParams.gameId);
	}

	@Override
	public BillingSecurity getSecurity() {
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}
}
