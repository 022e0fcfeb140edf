package com.snail.statistic.log;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5 {

	/** The MD5 of the UTF-8 bytes of text, in lower-case hex. */
	public static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Masking with 0xFF and %02x give two hex digits per byte, so the result is always 32
			// characters. For example, byte -1 becomes "ff".
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
