/*
 * Reads the session id and account from a response with code "1", then the mobile and email auth
 * flags and values from its nested "info" object. Fields whose keys are absent stay null.
 */
package com.snail.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonValidateInfo extends JsonBase {

	private String sessionId;
	private String account;
	private String isMobileAuthed;
	private String mobile;
	private String isEmailAuthed;
	private String email;

	public JsonValidateInfo(String jsonString) {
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
				if (jsonObject.has("info")) {
					// "info" is read as a string and parsed again, so it may arrive as an object
					// or as JSON text.
					JSONObject infoObject = new JSONObject(jsonObject.getString("info"));
					if (infoObject.has("isMobileAuthed")) {
						// The auth flags are kept as raw strings; nothing here turns them into
						// booleans.
						isMobileAuthed = infoObject.getString("isMobileAuthed");
					}
					if (infoObject.has("mobile")) {
						mobile = infoObject.getString("mobile");
					}
					if (infoObject.has("isEmailAuthed")) {
						isEmailAuthed = infoObject.getString("isEmailAuthed");
					}
					if (infoObject.has("email")) {
						email = infoObject.getString("email");
					}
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

	public String getIsMobileAuthed() {
		return isMobileAuthed;
	}

	public String getMobile() {
		return mobile;
	}

	public String getIsEmailAuthed() {
		return isEmailAuthed;
	}

	public String getEmail() {
		return email;
	}

}
