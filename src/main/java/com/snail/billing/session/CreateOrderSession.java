package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.net.BillingTreeArrayHttpSession;
import com.snail.billing.util.BillingUtil;

/**
 * Asks the billing server for the number of a new order; JsonCreateOrder reads the reply.
 */
public class CreateOrderSession extends BillingTreeArrayHttpSession {

	public CreateOrderSession(String partnerId, String gameId, String serverId, String aid) {
		String host = DataCache.getInstance().importParams.hostImprest;
		String address = String.format("http://%s/api/order/create", host);
		this.setAddress(address);

		addBillingPair("partnerid", partnerId);
		addBillingPair("gameid", gameId);
		addBillingPair("serverid", serverId);
		addBillingPair("aid", aid);
		// The client IP is read once, when the session is built, not when it is sent.
		addBillingPair("clientip", BillingUtil.getLocalIp());

		// signed with the others (the base class signs all billing pairs)
		BillingSecurity bs = getSecurity();
		addBillingPair("accessid", bs.accessId);
		addBillingPair("accesstype", bs.accessType);
	}

	@Override
	public BillingSecurity getSecurity() {
		// Sandbox mode picks securitySandbox3. The constructor calls this too, so accessid and
		// accesstype follow isSandbox as it was when the session was built.
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox3 : BillingSecurity.security;
	}
}
