/*
 * Builds the signed payment request for the imprest host's /api/payment/json endpoint. The
 * constructor copies the order, game, account, price, product and callback values from DataCache
 * into billing pairs. buildSession then adds the access fields, copies every billing pair into the
 * request parameters and appends a sign built from them. getSecurity picks sandbox or live
 * credentials from DataCache.isSandbox at the moment buildSession runs.
 */
package com.snail.billing.session;

import com.android.net.HttpSession;
import com.snail.billing.DataCache;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.net.BillingTreeArrayHttpSession;
import com.snail.billing.util.BillingUtil;

import org.apache.http.NameValuePair;

public class PaymentSession extends BillingTreeArrayHttpSession {

	public PaymentSession() {
		String host = DataCache.getInstance().importParams.hostImprest; // use imprest host
		String address = String.format("http://%s/api/payment/json", host);
		this.setAddress(address);

		addBillingPair("orderno", DataCache.getInstance().importParams.orderNo);
		addBillingPair("gameid", DataCache.getInstance().importParams.gameId);
		addBillingPair("account", DataCache.getInstance().importParams.account);
		addBillingPair("platformid", String.valueOf(DataCache.getInstance().paymentParams.platformId));
		addBillingPair("imprestmode", "1");

		addBillingPair("money", DataCache.getInstance().importParams.price);
		addBillingPair("clientip", BillingUtil.getLocalIp());
		addBillingPair("productname", DataCache.getInstance().importParams.productName);
		addBillingPair("backendurl", DataCache.getInstance().importParams.backUrl);
		addBillingPair("fontendurl", DataCache.getInstance().importParams.fontUrl);
	}

	@Override
	public HttpSession buildSession() {
		// Each call appends accessid and accesstype again, so buildSession should run only once
		// per instance.
		BillingSecurity bs = getSecurity();

		addBillingPair("accessid", bs.accessId);
		addBillingPair("accesstype", bs.accessType);

		for (NameValuePair nvp : getBillingPairList())
			addParamPair(nvp.getName(), nvp.getValue());

		// sign is added only as a request parameter, not as a billing pair, so it never becomes
		// part of its own input.
		addParamPair("sign", buildSign(bs, getBillingPairList()));

		return this;
	}
	
	@Override
	public BillingSecurity getSecurity() {
		// choose security according sandbox switcher
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox3 : BillingSecurity.security;
	}
}
