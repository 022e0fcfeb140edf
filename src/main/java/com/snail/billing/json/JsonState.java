package com.snail.billing.json;

import com.snail.billing.DataCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves which platforms apply to the current game: the "game" object maps the game id from
 * DataCache to a comma list of keys, each looked up in "platforms". There is no status code check,
 * unlike the JsonBase subclasses.
 */
public class JsonState {

	private String[] indexes;
	private Map<String, Platform> platforms;

	public JsonState(String jsonString) {
		DataCache dataCache = DataCache.getInstance();

		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// Both objects are required; if either is missing the lookup throws and indexes and
			// platforms both stay null.
			JSONObject gameObject = jsonObject.getJSONObject("game");
			JSONObject platformsObject = jsonObject.getJSONObject("platforms");

			if (gameObject.has(dataCache.importParams.gameId) ) {
				// A value of "3,5" gives keys "3" and "5"; split keeps spaces, so "3, 5" gives "
				// 5".
				indexes = gameObject.getString(dataCache.importParams.gameId).split(",");
			}
			if (indexes != null) {
				platforms = new HashMap<String, JsonState.Platform>();
				// Keys absent from platforms get no entry, so the map may hold fewer entries than
				// indexes; the HashMap keeps no order, so callers use indexes for it.
				for (String index : indexes) {
					if (platformsObject.has(index) ) {						
						platforms.put(index, new Platform(platformsObject.getString(index)));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String[] getIndexes() {
		return indexes;
	}
	
	public Map<String, Platform> getPlatforms() {
		return platforms;
	}

	public class Platform {

		private String platformId;
		private String name;

		public Platform(String jsonString) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// getString throws on a missing key, so without platformId the name is never read
				// and both stay null.
				platformId = jsonObject.getString("platformId");
				name = jsonObject.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getPlatformId() {
			return platformId;
		}

		public String getName() {
			return name;
		}
	}
}
