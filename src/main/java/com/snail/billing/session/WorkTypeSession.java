/*
 * Points a plain HttpSession at the problem type data on a fixed support host and does not read
 * DataCache.
 */
package com.snail.billing.session;

import com.android.net.HttpSession;

public class WorkTypeSession extends HttpSession {

	public WorkTypeSession() {
		String host = "support.helpdesk.example"; // from support
		String address = String.format("http://%s/js/data/problem_type", host);
		this.setAddress(address);
	}

}
