/*
 * Posts a follow-up message to an existing work form on the business host. The work form id is
 * sent as one billing pair. The reply details are packed into a JSON object under "json", which
 * buildJson builds from a list of alternating keys and values. The timestamp in that object is the
 * current local time.
 */
package com.snail.billing.session;

import com.snail.billing.DataCache;
import com.snail.billing.net.BillingArrayHttpSession;
import com.snail.billing.net.BillingSecurity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WorkContinueAskSession extends BillingArrayHttpSession {

	public WorkContinueAskSession(String workformId, String content) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/problem/continueAsk.do", host);
		this.setAddress(address);

		addBillingPair("workformId", workformId);

		List<String> listParams = new ArrayList<String>();
		listParams.add("type");
		listParams.add("8");
		listParams.add("content");
		listParams.add(content);
		listParams.add("operatorId");
		listParams.add(dc.importParams.aid);
		listParams.add("operateDate");

		// Locale.ROOT keeps the timestamp's formatting independent of the device locale, but the
		// default time zone still applies.
		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		Calendar cl = Calendar.getInstance();
		String time = dateformat.format(cl.getTime());

		listParams.add(time); // 当前时间
		listParams.add("relatedId");
		listParams.add(workformId); // 被回复的工单id
		listParams.add("sourceType");
		listParams.add("1"); // sourceType填1

		listParams.add("isRead");
		listParams.add("0"); // 填0

		addBillingPair("json", buildJson(listParams));
	}

	@Override
	public BillingSecurity getSecurity() {
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}

	/**
	 * Reads the list as key, value, key, value. An odd size makes get(i + 1) throw
	 * IndexOutOfBoundsException, and a null or empty list yields an empty string.
	 */
	protected String buildJson(List<String> listParams) {
		if (listParams == null || listParams.size() == 0)
			return "";

		StringBuilder jsonBuilder = new StringBuilder();
		jsonBuilder.append("{");
		for (int i = 0; i < listParams.size(); i += 2) {
			String key = listParams.get(i);
			String value = listParams.get(i + 1);
			// escape so user text cannot break out of the JSON string
			if (value != null)
				value = value.replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");

			if (i != 0)
				jsonBuilder.append(",");
			jsonBuilder.append("\"");
			jsonBuilder.append(key);
			jsonBuilder.append("\":\"");
			// Keys are written unescaped. StringBuilder appends a null value as the text null
			// inside quotes. For ["content", "a\"b"] the escaped output is {"content":"a\"b"}.
			jsonBuilder.append(value);
			jsonBuilder.append("\"");
		}
		jsonBuilder.append("}");
		return jsonBuilder.toString();
	}
}
