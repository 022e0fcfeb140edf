/*
 * Parses a list of purchasable cards from a response whose code is "1". Each array entry becomes a
 * Card holding its name, price, face value, rebate, currency and channel id, which CardsAdapter
 * turns into list rows.
 */
package com.snail.billing.json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCards extends JsonBase {

	private List<Card> cards;

	public JsonCards(String jsonString) {
		super(jsonString);

		try {
			if (getCode().equals("1")) {
				JSONObject jsonObject = new JSONObject(jsonString);
				// A missing "cards" key throws here and leaves cards null, the same as a failed
				// code.
				JSONArray jsonArray = jsonObject.getJSONArray("cards");
				cards = new ArrayList<JsonCards.Card>();
				for (int i = 0; i < jsonArray.length(); i++) {
					Card card = new Card(jsonArray.getString(i));
					cards.add(card);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Card> getCards() {
		return cards;
	}

	/**
	 * Inner class, so each Card is tied to its JsonCards instance.
	 */
	public class Card {
		private int id;
		/**卡名称*/
		private String cardName;
		/**价格，人民币*/
		private BigDecimal price;
		/**面值，金币币之类*/
		private int money;
		/**返点*/
		private int point;
		/**虚拟货币名称*/
		private String currencyName;
		private String currency;
		/**渠道id*/
		private String platmentId;

		/**
		 * Absent keys leave ints at 0 and strings and price null.
		 */
		public Card(String jsonString) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("ID")) {
					id = jsonObject.getInt("ID");
				}
				if (jsonObject.has("CARD_NAME")) {
					cardName = jsonObject.getString("CARD_NAME");
				}
				if (jsonObject.has("PRICE")) {
					// BigDecimal.valueOf goes through Double.toString, so a price of 6 becomes 6.0
					// with scale 1.
					price = BigDecimal.valueOf(jsonObject.getDouble("PRICE"));
				}
				if (jsonObject.has("MONEY")) {
					money = jsonObject.getInt("MONEY");
				}
				if (jsonObject.has("POINT")) {
					point = jsonObject.getInt("POINT");
				}
				if (jsonObject.has("CURRENCY_NAME")) {
					currencyName = jsonObject.getString("CURRENCY_NAME");
				}
				if (jsonObject.has("CURRENCY")) {
					currency = jsonObject.getString("CURRENCY");
				}
				if (jsonObject.has("PLATMENT_ID")) {
					platmentId = jsonObject.getString("PLATMENT_ID");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public int getId() {
			return id;
		}

		public String getCardName() {
			return cardName;
		}

		public BigDecimal getPrice() {
			return price;
		}

		public int getMoney() {
			return money;
		}

		public int getPoint() {
			return point;
		}

		public String getCurrencyName() {
			return currencyName;
		}

		public String getCurrency() {
			return currency;
		}

		public String getPlatmentId() {
			return platmentId;
		}

	}
}
