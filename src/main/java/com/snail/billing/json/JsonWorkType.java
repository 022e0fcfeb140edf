/*
 * Parses a top-level JSON array of work-order types, each entry an object with a type id, code,
 * game id, value and parent value. It does not extend JsonBase, so no status code is checked.
 */
package com.snail.billing.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWorkType {

	private List<Type> types;

	public JsonWorkType(String jsonString) {

		try {
			// The input must be an array; any other string throws here and leaves types null.
			JSONArray jsonArray = new JSONArray(jsonString);
			// Created before the loop, so a parse error partway keeps the entries already added.
			types = new ArrayList<Type>();
			for (int i = 0; i < jsonArray.length(); i++) {
				Type type = new Type(jsonArray.getString(i));
				types.add(type);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Type> getTypes() {
		return types;
	}

	/**
	 * Inner class, so each Type belongs to its JsonWorkType instance.
	 */
	public class Type {

		private String typeId;
		private String scode;
		private String gameId;
		private String value;
		private String pvalue;

		/**
		 * Each field is set only if its key exists, so absent keys leave those getters returning
		 * null.
		 */
		public Type(String jsonString) {

			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("typeId")) {
					typeId = jsonObject.getString("typeId");
				}
				if (jsonObject.has("scode")) {
					scode = jsonObject.getString("scode");
				}
				if (jsonObject.has("gameId")) {
					gameId = jsonObject.getString("gameId");
				}
				if (jsonObject.has("value")) {
					value = jsonObject.getString("value");
				}
				if (jsonObject.has("pvalue")) {
					pvalue = jsonObject.getString("pvalue");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getTypeId() {
			return typeId;
		}

		public String getScode() {
			return scode;
		}

		public String getGameId() {
			return gameId;
		}

		public String getValue() {
			return value;
		}

		public String getPvalue() {
			return pvalue;
		}
	}
}
