package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.net.BillingTreeArrayHttpSession;
import com.snail.billing.util.BillingUtil;

/**
 * Pays a card with a mobile phone card (PayMobileCardFragment). The result is paymentParams.msgcode
 * of the reply: "200" paid, else a MobileCardConst code.
 */
public class PayMobileCardSession extends BillingTreeArrayHttpSession {

	public PayMobileCardSession() {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostImprest;
		String address = String.format("http://%s/api/imprest/mobilecard", host);
		this.setAddress(address);

		// Every value is read from DataCache once, here. paymentParams, including card, must be
		// filled in before the session is built, or card.getId() throws.
		addBillingPair("account", dc.importParams.account);
		addBillingPair("gameid", dc.importParams.gameId);
		addBillingPair("serverid", dc.importParams.serverId);
		addBillingPair("areaid", dc.paymentParams.areaId);
		addBillingPair("platformid", String.valueOf(dc.paymentParams.platformId));
		addBillingPair("cardid", String.valueOf(dc.paymentParams.card.getId()));
		addBillingPair("amount", String.valueOf(dc.paymentParams.amount));
		addBillingPair("cardno", dc.paymentParams.cardNo);
		// The card number and password go as plain pairs, signed with the rest.
		addBillingPair("cardpwd", dc.paymentParams.cardPassword);
		addBillingPair("captcha", dc.paymentParams.captchaValue);
		addBillingPair("random", dc.paymentParams.random);
		addBillingPair("clientip", BillingUtil.getLocalIp());

		// signed with the others (the base class signs all billing pairs)
		BillingSecurity bs = getSecurity();
		addBillingPair("accessid", bs.accessId);
		addBillingPair("accesstype", bs.accessType);
	}

	@Override
	public BillingSecurity getSecurity() {
		// Sandbox mode picks securitySandbox3, like the other imprest sessions.
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox3 : BillingSecurity.security;
	}
}
