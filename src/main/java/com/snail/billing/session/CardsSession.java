package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.net.BillingTreeArrayHttpSession;

/**
 * Asks for the cards sold on the picked top-up platform; JsonCards reads the reply.
 */
public class CardsSession extends BillingTreeArrayHttpSession {

	public CardsSession() {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostImprest;
		String address = String.format("http://%s/api/imprest/cards", host);
		this.setAddress(address);

		addBillingPair("gameid", dc.importParams.gameId);
		// platformId is read now, so the platform must be picked before the session is made.
		addBillingPair("platformid", String.valueOf(dc.paymentParams.platformId));

		// signed with the others (the base class signs all billing pairs)
		BillingSecurity bs = getSecurity();
		addBillingPair("accessid", bs.accessId);
		addBillingPair("accesstype", bs.accessType);
	}

	@Override
	public BillingSecurity getSecurity() {
		// isSandbox is read in the constructor for the accessid and accesstype pairs, and again in
		// buildSession for the seed. Both reads must agree.
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox3 : BillingSecurity.security;
	}
}
