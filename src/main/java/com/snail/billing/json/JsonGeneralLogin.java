/*
 * Reads the session id, account and aid from a login response; all three stay null unless the code
 * is "1" and the key is present.
 */
package com.snail.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each field is filled only if its own key exists, so a partial response leaves the others null.
 */
public class JsonGeneralLogin extends JsonBase {

	private String sessionId;
	private String account;
	private String aid;

	public JsonGeneralLogin(String jsonString) {
		super(jsonString);

		try {
			if (getCode().equals("1")) {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("sessionId")) {
					sessionId = jsonObject.getString("sessionId");
				}
				if (jsonObject.has("aid")) {
					aid = jsonObject.getString("aid");
				}
				if (jsonObject.has("account")) {
					account = jsonObject.getString("account");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getAccount() {
		return account;
	}

	public String getAid() {
		return aid;
	}

}
