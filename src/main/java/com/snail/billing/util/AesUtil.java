/*
 * Turns text into a Base64 string and back with AES in CBC mode with PKCS5 padding and a fixed
 * key. encrypt puts a fresh 16-byte random IV before the cipher text. decrypt takes the first 16
 * bytes back off as the IV, so a string can only be read by this class's decrypt.
 */
package com.snail.billing.util;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved account list (AES/CBC with this project's own key; a random IV is put before
 * the cipher text, and the whole is Base64 text).
 */
public class AesUtil {

	private static final byte[] KEY = "PuzzleHeroes#Acc".getBytes();
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static String encrypt(String text) {
		try {
			byte[] iv = new byte[16];
			// A new IV on each call means the same text encrypts to a different string every time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
			byte[] all = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(data, 0, all, iv.length, data.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (Exception e) {
			// Failures here become unchecked, but decrypt throws checked Exception, so callers
			// must handle text that is not valid Base64 or was not made by encrypt.
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text) throws Exception {
		byte[] all = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(all, 0, 16));
		// Example: a 5-byte text pads to one 16-byte block, so 32 bytes are stored (44 Base64
		// characters) and 16 bytes are decrypted after the IV.
		return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
	}
}
