/*
 * Reads the generated passport, password and aid from a register response with code "1". Each
 * stays null when its key is absent or the code differs.
 */
package com.snail.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRandomRegister extends JsonBase {

	private String passport;
	private String passwd;
	private String aid;

	public JsonRandomRegister(String jsonString) {
		super(jsonString);

		try {
			if (getCode().equals("1")) {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("passport")) {
					passport = jsonObject.getString("passport");
				}
				if (jsonObject.has("passwd")) {
					passwd = jsonObject.getString("passwd");
				}
				if (jsonObject.has("aid")) {
					aid = jsonObject.getString("aid");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getPassport() {
		return passport;
	}

	public String getPasswd() {
		return passwd;
	}

	public String getAid() {
		return aid;
	}

}
