/*
 * Reads the bind state and email from a response with code "1"; either stays null when its key is
 * absent or the code differs.
 */
package com.snail.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPassportEmail extends JsonBase {

	private String bindState;

	// 邮箱地址
	private String email;

	public JsonPassportEmail(String jsonString) {
		super(jsonString);

		try {
			if (getCode().equals("1")) {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("bindState")) {
					bindState = jsonObject.getString("bindState");
				}
				if (jsonObject.has("email")) {
					email = jsonObject.getString("email");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getBindState() {
		return bindState;
	}

	public String getEmail() {
		return email;
	}

}
