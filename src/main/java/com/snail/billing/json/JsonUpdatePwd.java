/*
 * Reads the session id, account and error message from a password-change response with code "1".
 * Each stays null when its key is absent or the code differs.
 */
package com.snail.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUpdatePwd extends JsonBase {

	private String sessionId;
	private String account;
	private String errorMsg;

	public JsonUpdatePwd(String jsonString) {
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
				// errorMsg is read only on code "1"; failure text for other codes comes from
				// getMessage.
				if (jsonObject.has("errorMsg")) {
					errorMsg = jsonObject.getString("errorMsg");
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

	public String getErrorMsg() {
		return errorMsg;
	}
}
