/*
 * Static helpers used to sign billing requests: URL encoding of a value, and an MD5 digest as hex.
 */
package com.snail.billing.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BillingEncode {

	/** URL encoding of a value in the given charset; null gives "". */
	public static String encode(String value, String charset) {
		// Null becomes "", so a packed pair reads "name=".
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name becomes an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	/** MD5 of the UTF-8 bytes, lower-case hex. */
	public static String MD5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest)
				builder.append(String.format("%02x", b & 0xff));
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Standard Java platforms must support both MD5 and UTF-8, so these checked exceptions
			// are rethrown as unchecked ones.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
