/*
 * Reads an area id and area name from a response, but only after JsonBase has found the code "1";
 * otherwise both getters return null.
 */
package com.snail.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonArea extends JsonBase {

	private String areaId;
	private String areaName;

	public JsonArea(String jsonString) {
		super(jsonString);
		try {
			if (getCode().equals("1")) {
				// The string is parsed again because JsonBase keeps no parsed object.
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("areaId")) {
					areaId = jsonObject.getString("areaId");
				}
				if (jsonObject.has("areaName")) {
					areaName = jsonObject.getString("areaName");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getAreaId() {
		return areaId;
	}

	public String getAreaName() {
		return areaName;
	}
}
