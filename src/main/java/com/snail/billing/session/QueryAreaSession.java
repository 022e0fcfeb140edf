/*
 * Points a plain HttpSession at the imprest host's area query path, using the server id from
 * DataCache as the last path segment, and adds no parameters.
 */
package com.snail.billing.session;

import com.android.net.HttpSession;
import com.snail.billing.DataCache;

public class QueryAreaSession extends HttpSession {

	public QueryAreaSession() {
		String host = DataCache.getInstance().importParams.hostImprest;
		String serverId = DataCache.getInstance().importParams.serverId;
		String address = String.format("http://%s/m/ajax/query/area/%s", host, serverId);
		this.setAddress(address);
	}

}
