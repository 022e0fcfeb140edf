/*
 * Reads the session id and account from a mobile-auth response with code "1"; either stays null
 * when its key is absent or the code differs.
 */
package com.snail.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMobileAuth extends JsonBase {

	private String sessionId;

	// 当前账号
	private String account;


	
	
	public JsonMobileAuth(String jsonString) {
		super(jsonString);

		try {
			if (getCode().equals("1")) {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("sessionId")) {
					sessionId = jsonObject.getString("sessionId");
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


}
