/*
 * Reconciles the device UUID and the encrypted saved-account list between the private preferences
 * of BillingConfiguration and the mirror files of AccountFile, with preferences taking priority.
 * checkUUID and checkAccount copy whichever side holds a value to the other side. putAccount
 * rebuilds the list and writes the same ciphertext to both.
 */
package com.snail.billing.util;

import android.text.TextUtils;

import com.android.os.MyEngine;

import java.util.UUID;

public class AccountManager {
	/**
	 * List size at which putAccount tries to drop one type "0" entry before adding the new one.
	 */
	private static final byte SAVE_MAX = 6;

	/**
	 * Example: with preferences empty and the file holding "x", x is copied into preferences. With
	 * both empty, a random UUID is written to the file and then to preferences. A value already in
	 * preferences overwrites the file.
	 */
	public static void checkUUID() {
		BillingConfiguration bc = new BillingConfiguration(
				MyEngine.getEngine().getApplicationContext());
		AccountFile af = new AccountFile();
		String uuid = bc.getUUID();
		if (TextUtils.isEmpty(uuid)) {
			uuid = af.getUUID();
			if (TextUtils.isEmpty(uuid)) {
				uuid = UUID.randomUUID().toString();
				af.setUUID(uuid);
			}
			bc.setUUID(uuid);
		} else {
			af.setUUID(uuid);
		}
	}

	public static String getUUID() {
		BillingConfiguration bc = new BillingConfiguration(
				MyEngine.getEngine().getApplicationContext());
		return bc.getUUID();
	}

	/**
	 * Unlike checkUUID, nothing is created when both sides are empty.
	 */
	public static void checkAccount() {
		BillingConfiguration bc = new BillingConfiguration(
				MyEngine.getEngine().getApplicationContext());
		AccountFile af = new AccountFile();
		String account = bc.getAccountJson();
		if (TextUtils.isEmpty(account)) {
			account = af.getAccountJson();
			if(!TextUtils.isEmpty(account)) {
				bc.setAccountJson(account);
			}
		} else {
			af.setAccountJson(account);
		}
	}

	public static String getAccount() {
		BillingConfiguration bc = new BillingConfiguration(
				MyEngine.getEngine().getApplicationContext());
		String json = bc.getAccountJson();
		if (!TextUtils.isEmpty(json)) {
			try {
				// Any decryption failure is swallowed and the method returns the empty string
				// below.
				return AesUtil.decrypt(json);
			} catch (Exception e) {

			}
		}
		return "";
	}

	public static void putAccount(String account, String pwd, String type) {
		String json = getAccount();
		AccountJsonArray jsonArray = new AccountJsonArray(json);
		AccountJsonArray newJsonArray = new AccountJsonArray();
		// Every entry with the same account name is dropped, so re-saving an account replaces its
		// old password and type instead of duplicating it.
		for (AccountJson ar : jsonArray.getList()) {
			if (!ar.getAccount().equals(account)) {
				newJsonArray.add(ar);
			}
		}

		// Runs only when exactly six entries remain. The scan goes from the highest index down and
		// removes the first type "0" entry it meets; if none is type "0", nothing is removed.
		if (newJsonArray.length() == SAVE_MAX) {
			for (int i = newJsonArray.length() - 1; i >= 0; i--) {
				AccountJson aj = newJsonArray.getList().get(i);
				if (aj.getType().equals("0")) {
					newJsonArray.remove(aj);
					break;
				}
			}
		}

		AccountJson ar = new AccountJson();
		ar.setAccount(account);
		ar.setPwd(pwd);
		ar.setType(type);

		newJsonArray.put(ar);
		// The whole list is encrypted as one string, and that same string is stored in preferences
		// and in the file.
		json = AesUtil.encrypt(newJsonArray.toString());
		BillingConfiguration bc = new BillingConfiguration(
				MyEngine.getEngine().getApplicationContext());
		bc.setAccountJson(json);
		
		AccountFile af = new AccountFile();
		af.setAccountJson(json);
	}
}
