/*
 * Checks how the three billing session types sign their request pairs, rebuilding each expected
 * signature with md5() and comparing the pair lists as text. pairs() joins names and values in
 * list order, so the order of the pairs is checked as well.
 */
package com.snail.billing.net;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signing rules the billing servers check. */
@RunWith(RobolectricTestRunner.class)
public class SignTest {

	@Test
	public void signAndVerifyStrings() throws Exception {
		BillingTreeArrayHttpSession tree = new BillingTreeArrayHttpSession() {
			@Override
			public BillingSecurity getSecurity() {
				// Sets the security the tree session signs with.
				return BillingSecurity.securitySandbox3;
			}
		};
		tree.addBillingPair("b", "2");
		tree.addBillingPair("a", "1");
		tree.addBillingPair("c", null);
		tree.buildSession();
		// Pairs stay in insertion order, but the sign covers them sorted by name and joined with
		// &, the null value written as nothing and the seed appended: a=1&b=2&c= then the seed.
		assertEquals("b=2, a=1, c=null, sign=" + md5("a=1&b=2&c=pz-sandbox-seed3"), pairs(tree.getParamPairs()));

		BillingArrayHttpSession array = new BillingArrayHttpSession();
		array.addBillingPair("y", "2");
		array.addBillingPair("x", "1");
		array.buildSession();
		// The array session puts accessId and accessType first and signs only the values in list
		// order: 7001, 1, 2 and 1, then the seed.
		assertEquals("accessId=7001, accessType=1, y=2, x=1, verifyStr=" + md5("7001121pz-live-seed"), pairs(array.getParamPairs()));

		BillingDataInfoHttpSession dataInfo = new BillingDataInfoHttpSession();
		dataInfo.addBillingPair("name", "张 三");
		dataInfo.addBillingPair("pid", "7");
		dataInfo.buildSession();
		// The data-info session packs the pairs into one dataInfo field as UTF-8 form encoding,
		// with the space as +, and signs that encoded text.
		String info = "name=%E5%BC%A0+%E4%B8%89&pid=7";
		assertEquals("accessId=7001, accessType=1, dataInfo=" + info + ", verifyStr=" + md5("70011" + info + "pz-live-seed"), pairs(dataInfo.getParamPairs()));

		// encode takes the charset name; in GBK each of these characters is two bytes.
		assertEquals("%D5%C5%C8%FD", BillingEncode.encode("张三", "GBK"));
	}

	private static String pairs(List<NameValuePair> list) {
		StringBuilder text = new StringBuilder();
		for (NameValuePair pair : list)
			text.append(text.length() > 0 ? ", " : "").append(pair.getName()).append('=').append(pair.getValue());
		return text.toString();
	}

	private static String md5(String text) throws Exception {
		// %032x restores the leading zeros that BigInteger drops.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}
}
