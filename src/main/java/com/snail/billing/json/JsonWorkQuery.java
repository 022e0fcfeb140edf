/*
 * Parses a page of work-order records: a total count and a list of Problem entries built from the
 * "data" array, only when the code is "1". Problem maps upper-case server keys to plain fields and
 * is static with setters, so callers can also build one by hand.
 */
package com.snail.billing.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWorkQuery extends JsonBase {

	private int total;
	private List<Problem> problems;

	public JsonWorkQuery(String jsonString) {
		super(jsonString);

		try {
			if (getCode().equals("1")) {
				JSONObject jsonObjectTop = new JSONObject(jsonString);
				// total stays 0 when absent; the "data" array is required and its absence leaves
				// problems null.
				if(jsonObjectTop.has("total")) {
					total = jsonObjectTop.getInt("total");
				}
				JSONArray jsonArray = jsonObjectTop.getJSONArray("data");
				// Created before the loop, so a parse error partway keeps the entries already
				// added.
				problems = new ArrayList<Problem>();
				for (int i = 0; i < jsonArray.length(); i++) {
					Problem problem = new Problem(jsonArray.getString(i));
					problems.add(problem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getTotal() {
		return total;
	}
	
	public List<Problem> getProblems() {
		return problems;
	}

	/**
	 * Static nested class, so it can be created without a JsonWorkQuery.
	 */
	public static class Problem {
		private String id;
		private String createDate;
		private String state;
		private String title;
		private String content;

		public Problem() {
		}

		public Problem(String jsonString) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// CWFID maps to id, CREATEDATE to createDate, STATE to state, FORMTITLE to title
				// and CONTENT to content; absent keys stay null.
				if(jsonObject.has("CWFID")) {
					id = jsonObject.getString("CWFID");
				}
				if(jsonObject.has("CREATEDATE")) {
					createDate = jsonObject.getString("CREATEDATE");
				}
				if(jsonObject.has("STATE")) {
					state = jsonObject.getString("STATE");
				}
				if(jsonObject.has("FORMTITLE")) {
					title = jsonObject.getString("FORMTITLE");
				}
				if(jsonObject.has("CONTENT")) {
					content = jsonObject.getString("CONTENT");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getCreateDate() {
			return createDate;
		}

		public void setCreateDate(String createDate) {
			this.createDate = createDate;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

	}
}
