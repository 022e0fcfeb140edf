package com.snail.billing.net;

import com.android.net.HttpSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A billing request that sends its pairs packed in one field: dataInfo = k1=v1&k2=v2... (each
 * value URL-encoded as UTF-8), beside accessId and accessType, checked by verifyStr =
 * MD5(accessId + accessType + dataInfo + seed).
 */
public class BillingDataInfoHttpSession extends HttpSession {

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

		StringBuilder dataInfo = new StringBuilder();
		for (NameValuePair nvp : getBillingPairList()) {
			if (dataInfo.length() > 0)
				dataInfo.append('&');
			// Only the values are encoded, not the names, and a null value becomes empty. e.g. a
			// and "x y" give a=x+y.
			dataInfo.append(nvp.getName()).append('=').append(BillingEncode.encode(nvp.getValue(), "UTF-8"));
		}

		addParamPair("accessId", bs.accessId);
		addParamPair("accessType", bs.accessType);
		// HttpApp encodes the whole dataInfo text again in the form body, so an & inside a value
		// arrives intact.
		addParamPair("dataInfo", dataInfo.toString());
		// Signs dataInfo exactly as built, with its encoding, e.g. a=x+y and not a=x y.
		addParamPair("verifyStr", BillingEncode.MD5(bs.accessId + bs.accessType + dataInfo + bs.seed));

		return this;
	}
}
