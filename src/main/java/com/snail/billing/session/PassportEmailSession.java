package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.net.BillingTreeArrayHttpSession;

/**
 * Asks which email the account has bound; JsonPassportEmail reads the bind state and the email.
 */
public class PassportEmailSession extends BillingTreeArrayHttpSession {

	public PassportEmailSession(String account) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostSecurity;
		// getSecurity is read first because its accessId and accessType go into the path, not into
		// the billing pairs.
		BillingSecurity bs = getSecurity();
		String address = String.format("http://%s/api/%s/%s/passportemail", host, bs.accessId, bs.accessType);
		this.setAddress(address);

		// The account is sent as given, with no encoding.
		addBillingPair("account", account);
	}

	@Override
	public BillingSecurity getSecurity() {
		// choose security according sandbox switcher
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}
}
