/*
 * Queries the user's work forms on the business host one page at a time. The constructor sets the
 * account, a begin time one month back, the page offset and a page size of 10. It turns the type
 * argument into a state filter inside extparams. type and start are kept in fields and returned by
 * getType and getStart after the request is built.
 */
package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingArrayHttpSession;
import com.snail.billing.net.BillingEncode;
import com.snail.billing.net.BillingSecurity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WorkQuerySession extends BillingArrayHttpSession {

	private int type; // 查询类型, selects the state filter
	private int start; // 分页起始位置

	public WorkQuerySession(int type, int start) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/problem/queryWorkForm.do", host);
		this.setAddress(address);

		this.type = type;
		this.start = start;

		addBillingPair("userName", BillingEncode.encode(dc.importParams.account, "UTF-8"));
		addBillingPair("aid", ""); // default
		addBillingPair("workformId", ""); // default

		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		Calendar cl = Calendar.getInstance();
		// Calendar.add clamps the day, so going back from the 31st into a 30-day month lands on
		// the 30th.
		cl.add(Calendar.MONTH, -1);
		String bt = dateformat.format(cl.getTime());

		addBillingPair("beginTime", bt); // 查询一个月之内
		addBillingPair("endTime", ""); // default

		addBillingPair("start", String.valueOf(start));
		addBillingPair("limit", "10"); // default

		// Types 0, 1 and 2 each choose a state list, and any other value sends only gameId. gameId
		// is inserted without quotes, so gameId 12 with type 2 gives
		// JSON:{"gameId":12,"state":"6,7"}.
		String extparams; // 查询具体条件
		if (type == 0) { // all
			String state = "a,1,2,3,4,5,6,7,8,9";
			extparams = String.format("JSON:{\"gameId\":%s,\"state\":\"%s\"}", dc.importParams.gameId, state);
		} else if (type == 1) {
			String state = "a,1,2,3,4,5,8,9";
			extparams = String.format("JSON:{\"gameId\":%s,\"state\":\"%s\"}", dc.importParams.gameId, state);
		} else if (type == 2) {
			String state = "6,7";
			extparams = String.format("JSON:{\"gameId\":%s,\"state\":\"%s\"}", dc.importParams.gameId, state);
		} else {
			extparams = String.format("JSON:{\"gameId\":%s}", dc.importParams.gameId);
		}

		addBillingPair("extparams", extparams);
	}

	@Override
	public BillingSecurity getSecurity() {
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}

	public int getType() {
		return type;
	}

	public int getStart() {
		return start;
	}
}
