/*
 * Prepares a password reset confirmed by an email token, sent to the security host. The access id
 * and access type go into the URL path, so the sandbox flag read during construction decides the
 * address. The new password is passed through BillingEncode.encode with UTF-8 before it is stored.
 */
package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingEncode;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.net.BillingTreeArrayHttpSession;

public class ResetPasswordEmailSession extends BillingTreeArrayHttpSession {

	public ResetPasswordEmailSession(String account, String emailtoken, String newPassword) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostSecurity;
		// getSecurity reads only DataCache, so it returns usable credentials even though it is an
		// override called from the constructor.
		BillingSecurity bs = getSecurity();
		String address = String.format("http://%s/api/%s/%s/resetpwdbyemail", host, bs.accessId, bs.accessType);
		this.setAddress(address);

		addBillingPair("account", account);
		addBillingPair("emailtoken", emailtoken);
		addBillingPair("newPassword", BillingEncode.encode(newPassword, "UTF-8"));
	}

	@Override
	public BillingSecurity getSecurity() {
		// choose security according sandbox switcher
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}
}
