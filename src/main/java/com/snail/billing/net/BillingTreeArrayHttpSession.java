/*
 * buildSession sends the billing pairs in the order they were added, followed by sign. buildSign
 * signs a copy of those pairs sorted by key. sign itself is computed from the billing list, not
 * the form list, so it never signs itself. Unlike the accessId sessions, nothing is added beyond
 * the billing pairs, so any access values must be added as billing pairs, as CardsSession does.
 */
package com.snail.billing.net;

import com.android.net.HttpSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A billing request whose pairs are signed in key order: sign = MD5(k1=v1&k2=v2&...&kn=vn +
 * seed), the keys sorted. The pairs themselves are sent as added, then sign.
 */
public class BillingTreeArrayHttpSession extends HttpSession {

	private List<NameValuePair> billingPairs = new ArrayList<NameValuePair>();

	public void addBillingPair(String name, String value) {
		billingPairs.add(new BasicNameValuePair(name, value));
	}

	public List<NameValuePair> getBillingPairList() {
		return billingPairs;
	}

	/**
	 * Overridable; CardsSession uses it to pick the sandbox set.
	 */
	public BillingSecurity getSecurity() {
		return BillingSecurity.security;
	}

	@Override
	public HttpSession buildSession() {
		BillingSecurity bs = getSecurity();

		for (NameValuePair nvp : getBillingPairList())
			addParamPair(nvp.getName(), nvp.getValue());

		addParamPair("sign", buildSign(bs, getBillingPairList()));

		return this;
	}

	protected String buildSign(BillingSecurity bs, List<NameValuePair> params) {
		// TreeMap orders keys by String.compareTo, that is by char code, so "Zb" comes before
		// "ab".
		Map<String, String> sorted = new TreeMap<String, String>();
		for (NameValuePair nvp : params)
			sorted.put(nvp.getName(), nvp.getValue() == null ? "" : nvp.getValue());

		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			if (builder.length() > 0)
				builder.append('&');
			builder.append(entry.getKey()).append('=').append(entry.getValue());
		}
		// The seed follows the last pair directly: CardsSession's keys sort to
		// "accessid=A&accesstype=T&gameid=G&platformid=P", and the seed is appended after that.
		builder.append(bs.seed);
		return BillingEncode.MD5(builder.toString());
	}
}
