/*
 * Fetches the record log of one work form from the business host. The given work form id is the
 * only billing pair, and getSecurity picks sandbox or live credentials from DataCache.isSandbox.
 */
package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingArrayHttpSession;
import com.snail.billing.net.BillingSecurity;

public class WorkRecordLogSession extends BillingArrayHttpSession {

	public WorkRecordLogSession(String workformId) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/problem/queryRecordLog.do", host);
		this.setAddress(address);

		addBillingPair("workformId", workformId);
	}

	@Override
	public BillingSecurity getSecurity() {
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}
}
