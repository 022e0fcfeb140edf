/*
 * Parses the status shared by every response subclass: a code string and a message text.
 * Subclasses call this constructor first and then read their own fields only when getCode returns
 * "1".
 */
package com.snail.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBase {

	private String code = "0";
	private String message = "";

	public JsonBase(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);

			// Later keys override earlier ones: result, then code, then msgcode, then status, so
			// {"code":"1","status":"fail"} yields "0".
			if (jsonObject.has("result")) {
				code = jsonObject.getString("result");
			}

			if (jsonObject.has("code")) {
				code = jsonObject.getString("code");
			}
			if (jsonObject.has("msgcode")) {
				code = jsonObject.getString("msgcode");
			}
			// "status" is mapped to "1" on success, "0" otherwise
			if (jsonObject.has("status")) {
				if (jsonObject.getString("status").equals("success")) {
					code = "1";
				} else {
					code = "0";
				}
			}

			if (jsonObject.has("msg")) {
				message = jsonObject.getString("msg");
			}
			// "message" wins over "msg" when both are present.
			if (jsonObject.has("message")) {
				message = jsonObject.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 状态码，成功为 1 */
	public String getCode() {
		return code;
	}

	/**
	 * 返回状态的含义，失败后的提示信息
	 */
	public String getMessage() {
		return message;
	}

}
