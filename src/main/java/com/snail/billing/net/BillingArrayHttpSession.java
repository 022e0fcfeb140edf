/*
 * buildSession appends accessId, accessType, every billing pair in the order it was added, and
 * then verifyStr to the inherited form pairs. It signs with the values from getSecurity, which a
 * subclass may override. Because it appends rather than replaces, it must run only once per
 * session. HttpApp makes that single call just before sending.
 */
package com.snail.billing.net;

import com.android.net.HttpSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A billing request whose pairs are sent in the order they were added, after accessId and
 * accessType, and checked by verifyStr: MD5(accessId + accessType + each value in order + seed).
 */
public class BillingArrayHttpSession extends HttpSession {

	/**
	 * Kept apart from the form pairs so that only these values go into the signature.
	 */
	private List<NameValuePair> billingPairs = new ArrayList<NameValuePair>();

	public void addBillingPair(String name, String value) {
		billingPairs.add(new BasicNameValuePair(name, value));
	}

	public List<NameValuePair> getBillingPairList() {
		return billingPairs;
	}

	public BillingSecurity getSecurity() {
		return BillingSecurity.security;
	}

	@Override
	public HttpSession buildSession() {
		BillingSecurity bs = getSecurity();

		addParamPair("accessId", bs.accessId);
		addParamPair("accessType", bs.accessType);

		for (NameValuePair nvp : getBillingPairList())
			addParamPair(nvp.getName(), nvp.getValue());

		// The signature covers values only, not names, so swapping the order of two pairs changes
		// it.
		addParamPair("verifyStr", buildVerifyStr(bs, getBillingPairList()));

		return this;
	}

	protected String buildVerifyStr(BillingSecurity bs, List<NameValuePair> params) {
		StringBuilder builder = new StringBuilder();
		builder.append(bs.accessId);
		builder.append(bs.accessType);
		for (NameValuePair nvp : params)
			builder.append(nvp.getValue() == null ? "" : nvp.getValue());
		builder.append(bs.seed);
		return BillingEncode.MD5(builder.toString());
	}
}
