package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.net.BillingTreeArrayHttpSession;

/**
 * Asks which mobile the account has bound; JsonPassportMobile reads the bind state and the mobile.
 */
public class PassportMobileSession extends BillingTreeArrayHttpSession {

	public PassportMobileSession(String account) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostSecurity;
		// getSecurity is read first because its accessId and accessType go into the path, not into
		// the billing pairs.
		BillingSecurity bs = getSecurity();
		String address = String.format("http://%s/api/%s/%s/passportmobile", host, bs.accessId, bs.accessType);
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
