package com.snail.billing.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The saved accounts as a JSON array, newest first. Text that does not parse gives an empty list.
 */
public class AccountJsonArray {

	private List<AccountJson> list = new ArrayList<AccountJson>();

	public AccountJsonArray() {
	}

	/**
	 * Any failure, even one partway through, clears the list, so a partial list is never kept.
	 */
	public AccountJsonArray(String json) {
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(new AccountJson(jsonArray.getJSONObject(i)));
			}
		} catch (Exception e) {
			list.clear();
		}
	}

	public List<AccountJson> getList() {
		return list;
	}

	public int length() {
		return list.size();
	}

	/** Appends at the end. */
	public void add(AccountJson accountJson) {
		list.add(accountJson);
	}

	/** Puts the newest first. */
	public void put(AccountJson accountJson) {
		list.add(0, accountJson);
	}

	/**
	 * AccountJson does not override equals, so only this same instance is removed, not an
	 * equal-looking one.
	 */
	public void remove(AccountJson accountJson) {
		list.remove(accountJson);
	}

	@Override
	public String toString() {
		JSONArray jsonArray = new JSONArray();
		try {
			for (AccountJson accountJson : list) {
				jsonArray.put(accountJson.toJSONObject());
			}
		} catch (JSONException e) {
			// On a failure the accounts put before it are still returned.
			e.printStackTrace();
		}
		return jsonArray.toString();
	}
}
