/*
 * Converts one saved account to and from a JSON object with the keys account, pwd and type. The
 * package-private constructor and toJSONObject are the two halves AccountJsonArray uses to load
 * and save the list.
 */
package com.snail.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved account: name, password and type ("1" a random account from quick login, "0" one
 * the user typed or registered).
 */
public class AccountJson {

	private String account = "";
	private String pwd = "";
	private String type = "0";

	public AccountJson() {
	}

	AccountJson(JSONObject jsonObject) {
		account = jsonObject.optString("account");
		pwd = jsonObject.optString("pwd");
		// A missing account or pwd reads as an empty string. A missing type falls back to "0", so
		// such an entry counts as a typed account, not a quick-login one.
		type = jsonObject.optString("type", "0");
	}

	JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("account", account);
		jsonObject.put("pwd", pwd);
		jsonObject.put("type", type);
		return jsonObject;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
