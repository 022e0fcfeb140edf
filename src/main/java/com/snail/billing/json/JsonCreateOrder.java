/*
 * Reads the order number from the nested "data" object of a create-order response with code "1";
 * without it getOrderNo returns null.
 */
package com.snail.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCreateOrder extends JsonBase {

	private String orderNo;

	public JsonCreateOrder(String jsonString) {
		super(jsonString);

		try {
			if (getCode().equals("1")) {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("data")) {
					// "data" is read as a string and parsed again, so it may arrive as an object
					// or as JSON text.
					JSONObject jdata = new JSONObject(jsonObject.getString("data"));
					if (jdata.has("orderno")) {
						orderNo = jdata.getString("orderno");
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getOrderNo() {
		return orderNo;
	}

}
