/*
 * Creates a new work form on the business host. The constructor derives a short title from the
 * content and stamps the current time. It sends all form fields as one JSON object under
 * workformJson, which buildJson builds from a list of alternating keys and values. title, content
 * and createDate stay in fields and are returned by the getters after construction.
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

public class WorkSaveSession extends BillingArrayHttpSession {
	private String title;
	private String content;
	private String createDate;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreateDate() {
		return createDate;
	}

	public WorkSaveSession(String type, String sort, String content) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/problem/saveWorkForm.do", host);
		this.setAddress(address);

		// content must not be null, because length() is called on it. A 20-character content gives
		// a 15-character title, and shorter content is used whole.
		String subtitle = content;
		if (subtitle.length() > 15)
			subtitle = subtitle.substring(0, 15);
		this.title = subtitle;
		this.content = content;

		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		Calendar cl = Calendar.getInstance();
		// The same createDate string is stored in the field and sent in the JSON, so the two
		// always match.
		createDate = dateformat.format(cl.getTime());

		List<String> listParams = new ArrayList<String>();
		listParams.add("title");
		listParams.add(subtitle);
		listParams.add("createDate");
		listParams.add(createDate);
		listParams.add("craterId");
		listParams.add("0");
		listParams.add("infoSource");
		listParams.add("m");
		listParams.add("gameId");
		listParams.add(dc.importParams.gameId);
		listParams.add("gameAreaId");
		listParams.add(dc.paymentParams.areaId);
		listParams.add("gameServerId");
		listParams.add(dc.importParams.serverId);
		listParams.add("contact");
		listParams.add("--");
		listParams.add("email");
		listParams.add("--");
		listParams.add("aid");
		listParams.add(dc.importParams.aid);
		listParams.add("type");
		listParams.add(type);
		listParams.add("sort");
		listParams.add(sort);
		listParams.add("content");
		listParams.add(content);
		listParams.add("state");
		listParams.add("a");

		addBillingPair("workformJson", buildJson(listParams));
	}

	@Override
	public BillingSecurity getSecurity() {
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}

	/**
	 * Pairs list entries i and i+1. An odd size throws IndexOutOfBoundsException, and a null or
	 * empty list gives an empty string. Values are escaped but keys are not, and a null value such
	 * as a missing areaId becomes the quoted text null.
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
			jsonBuilder.append(value);
			jsonBuilder.append("\"");
		}
		jsonBuilder.append("}");
		return jsonBuilder.toString();
	}
}
