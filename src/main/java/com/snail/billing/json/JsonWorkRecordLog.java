/*
 * Parses the log entries of a work order from the "data" array when the code is "1". Entries are
 * grouped by operate date in a TreeMap and flattened back into one list in key order.
 */
package com.snail.billing.json;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWorkRecordLog extends JsonBase {

	private List<RecordLog> recordLogs;

	public JsonWorkRecordLog(String jsonString) {
		super(jsonString);

		try {
			if (getCode().equals("1")) {
				JSONObject jsonObjectTop = new JSONObject(jsonString);
				// Created before reading "data", so a missing array leaves an empty list rather
				// than null.
				recordLogs = new ArrayList<RecordLog>();
				JSONArray jsonArray = jsonObjectTop.getJSONArray("data");

				// sorted by operate date, entries of one date in their order; entries dated "0" or
				// without a date are skipped
				TreeMap<String, List<RecordLog>> treeMap = new TreeMap<String, List<RecordLog>>();
				for (int i = 0; i < jsonArray.length(); i++) {
					RecordLog recordLog = new RecordLog(jsonArray.getString(i));
					String date = recordLog.getOperateDate();
					if (date != null && !date.equals("0")) {
						if (!treeMap.containsKey(date))
							treeMap.put(date, new ArrayList<RecordLog>());
						treeMap.get(date).add(recordLog);
					}
				}
				for (String key : treeMap.keySet()) {
					recordLogs.addAll(treeMap.get(key));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<RecordLog> getRecordLogs() {
		return recordLogs;
	}

	public class RecordLog {
		private String content;
		private String type;
		private String operateDate;

		/**
		 * Absent keys leave fields null; a null operateDate makes the entry drop out of the list
		 * above.
		 */
		public RecordLog(String jsonString) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if(jsonObject.has("content")) {
					content = jsonObject.getString("content");
				}
				if(jsonObject.has("type")) {
					type = jsonObject.getString("type");
				}
				if(jsonObject.has("operateDate")) {
					operateDate = jsonObject.getString("operateDate");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getContent() {
			return content;
		}

		public String getType() {
			return type;
		}

		public String getOperateDate() {
			return operateDate;
		}
	}
}
