/*
 * Reads the bind state and mobile number from a response with code "1"; either stays null when its
 * key is absent or the code differs.
 */
package com.snail.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPassportMobile extends JsonBase {

	private String bindState;

	private String mobile;

	

	public JsonPassportMobile(String jsonString) {
		super(jsonString);

		try {
			if (getCode().equals("1")) {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("bindState")) {
					bindState = jsonObject.getString("bindState");
				}
				if (jsonObject.has("mobile")) {
					mobile = jsonObject.getString("mobile");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getBindState() {
		return bindState;
	}

	public String getMobile() {
		return mobile;
	}

}
