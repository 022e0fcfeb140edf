package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingArrayHttpSession;
import com.snail.billing.net.BillingEncode;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.util.AccountManager;

/**
 * Binds an email to the signed-in account in two phases: "1" has a code mailed, "2" sends that
 * code back. JsonEmailAuth reads the reply.
 */
public class EmailAuthSession extends BillingArrayHttpSession {

	public EmailAuthSession(String bindPhase, String email, String validateCode) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/passport/login/emailAuth.do", host);
		this.setAddress(address);

		// sessionId, uuid and email are GBK-encoded. aid, gameId and type go as they are.
		addBillingPair("sessionId", BillingEncode.encode(dc.importParams.sessionId, "GBK"));
		addBillingPair("uuid", BillingEncode.encode(AccountManager.getUUID(), "GBK"));
		addBillingPair("aid", dc.importParams.aid);
		addBillingPair("gameId", dc.importParams.gameId);
		addBillingPair("type", bindPhase);
		addBillingPair("email", BillingEncode.encode(email, "GBK"));
		// phase 1 has no code yet
		if (validateCode != null)
			addBillingPair("validateCode", validateCode);
	}

	@Override
	public BillingSecurity getSecurity() {
		// Sandbox mode picks securitySandbox2, like the other passport sessions. The imprest
		// sessions use securitySandbox3.
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}
}
