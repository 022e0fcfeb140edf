/*
 * Prepares a request to the business host's random passport register endpoint. It carries the game
 * id, the local IP and two fixed values as billing pairs. No buildSession override appears here,
 * so the inherited one builds the request from these pairs, and getSecurity chooses sandbox or
 * live credentials from DataCache.isSandbox.
 */
package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingDataInfoHttpSession;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.util.BillingUtil;

public class RandomRegisterSession extends BillingDataInfoHttpSession {

	public RandomRegisterSession() {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/fbi/ws/randompassport/register.do", host);
		this.setAddress(address);

		addBillingPair("gid", dc.importParams.gameId);
		addBillingPair("ip", BillingUtil.getLocalIp());
		addBillingPair("pid", "7");
		addBillingPair("maxnum", "3");
	}
	
	@Override
	public BillingSecurity getSecurity() {
		// choose security according sandbox switcher
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}
}
