package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingArrayHttpSession;
import com.snail.billing.net.BillingEncode;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.util.AccountManager;

/**
 * Binds a mobile to the signed-in account in two phases: "1" has a code sent to the mobile, "2"
 * sends that code back. JsonMobileAuth reads the reply.
 */
public class MobileAuthSession extends BillingArrayHttpSession {

	public MobileAuthSession(String type, String mobile, String validateCode) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/passport/login/mobileAuth.do", host);
		this.setAddress(address);

		addBillingPair("sessionId", BillingEncode.encode(dc.importParams.sessionId, "GBK"));
		addBillingPair("uuid", BillingEncode.encode(AccountManager.getUUID(), "GBK"));
		addBillingPair("aid", dc.importParams.aid);
		addBillingPair("gameId", dc.importParams.gameId);
		// type is the phase, "1" or "2".
		addBillingPair("type", type);
		// The mobile is sent without GBK encoding, unlike the email in EmailAuthSession.
		addBillingPair("mobile", mobile);
		// phase 1 has no code yet
		if (validateCode != null)
			addBillingPair("validateCode", validateCode);
	}

	@Override
	public BillingSecurity getSecurity() {
		// Sandbox mode picks securitySandbox2, the same as EmailAuthSession.
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}
}
