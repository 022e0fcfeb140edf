package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.net.BillingTreeArrayHttpSession;
import com.snail.billing.util.BillingUtil;

/**
 * Orders a card on a top-up platform (PayOneFragment). The reply holds imprestOrder.orderNo and
 * what the platform's app or web page needs (paymentParams, payUrl); OrderFragment reads it.
 */
public class PayOneSession extends BillingTreeArrayHttpSession {

	public PayOneSession() {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostImprest;
		String address = String.format("http://%s/api/imprest/payone", host);
		this.setAddress(address);

		// Every value is read from DataCache once, here. paymentParams.card must be set before the
		// session is built, or card.getId() throws.
		addBillingPair("account", dc.importParams.account);
		addBillingPair("gameid", dc.importParams.gameId);
		addBillingPair("serverid", dc.importParams.serverId);
		addBillingPair("areaid", dc.paymentParams.areaId);
		addBillingPair("platformid", String.valueOf(dc.paymentParams.platformId));
		addBillingPair("cardid", String.valueOf(dc.paymentParams.card.getId()));
		addBillingPair("amount", String.valueOf(dc.paymentParams.amount));
		// No card number or password is sent; the platform's own page or app takes payment.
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
