/*
 * Asks the business host to delete one work form. It sends the cached aid and the given work form
 * id as billing pairs, and getSecurity selects sandbox or live credentials from
 * DataCache.isSandbox.
 */
package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingArrayHttpSession;
import com.snail.billing.net.BillingSecurity;

public class WorkDeleteSession extends BillingArrayHttpSession {

	public WorkDeleteSession(String workformId) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/problem/deleteWorkForm.do", host);
		this.setAddress(address);

		addBillingPair("aid", dc.importParams.aid);
		addBillingPair("workformId", workformId);
	}

	@Override
	public BillingSecurity getSecurity() {
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}
}
