/*
 * Stand-in for the game's statistics servers: the collection address SnailLog posts acts to
 * (/adapi/collect), the register server (/SnailStatisticTool/*Servlet, at the address the game
 * gives PandaUtils.setRegisterService), the ad-statistics address (/adstat/event), the
 * performance address (/perf/mobile2) and the version address (/update/version). Part of the
 * local server stand-in (see GameServer). It keeps the acts and accounts it is sent.
 */
package localserver;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class StatisticRoutes {

	/** The register server's access account: id, password, type, seed (the one-key "key"). */
	public static final String ACCESS_ID = "7001";
	public static final String ACCESS_PASSWD = "regpass";
	public static final String ACCESS_TYPE = "1";
	public static final String ACCESS_SEED = "regseed";

	/** Where the offered version is downloaded. */
	public static final String DOWNLOAD_URL = "http://download.game.example/puzzleheroes.apk";

	static List<Map<String, String>> acts;
	static Map<String, String> accounts;
	static int nextAid;
	static int versionCode;
	static String versionName;

	static void register(GameServer server) {
		acts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
		accounts = Collections.synchronizedMap(new HashMap<String, String>());
		nextAid = 100001;
		versionCode = 1;
		versionName = "1.0";

		server.route("/adapi/collect", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				for (String name : Arrays.asList("game_id", "server_id", "act_id", "acount", "v_key", "extend_data"))
					if (request.get(name) == null)
						return result(0, "no " + name);
				int sum = Integer.parseInt(request.get("game_id")) + Integer.parseInt(request.get("server_id")) + Integer.parseInt(request.get("act_id"));
				if (!md5(sum + request.get("acount")).toUpperCase().equals(request.get("v_key")))
					return result(0, "bad v_key");
				acts.add(new LinkedHashMap<String, String>(request.params));
				return result(1, "ok");
			}
		});

		server.route("/SnailStatisticTool/CommonRegisterServlet", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				String account = request.get("account");
				String password = request.get("password");
				if (!signed(request, ACCESS_SEED + account + password + request.get("gameId") + request.get("channelId")))
					return result(-1, "bad sign");
				if (account == null || account.length() == 0 || password == null || password.length() == 0)
					return result(3, "account and password needed");
				synchronized (accounts) {
					if (accounts.containsKey(account))
						return result(2, "account " + account + " exists");
					accounts.put(account, password);
				}
				return result(1, "ok");
			}
		});

		server.route("/SnailStatisticTool/OneKeyRegisterServlet", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				if (!signed(request, ACCESS_SEED + request.get("gameId") + request.get("channelId")))
					return result(-1, "bad sign");
				String aid;
				String passwd = String.valueOf(100000 + new Random().nextInt(900000));
				synchronized (accounts) {
					aid = String.valueOf(nextAid++);
					accounts.put("snail" + aid, passwd);
				}
				JSONObject json = new JSONObject();
				json.put("code", 1);
				json.put("aid", aid);
				json.put("passport", "snail" + aid);
				json.put("passwd", passwd);
				return GameServer.Reply.json(json.toString());
			}
		});

		server.route("/adstat/event", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				String type = request.get("type");
				if (!Arrays.asList("resume", "pause", "event").contains(type) || request.get("game_id") == null)
					return result(0, "bad event");
				if (type.equals("event") && (request.get("event_id") == null || request.get("event_id").length() == 0))
					return result(0, "no event_id");
				return result(1, "ok");
			}
		});

		server.route("/perf/mobile2", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				if (request.get("project") == null || request.get("fps") == null)
					return result(0, "project and fps needed");
				return result(1, "ok");
			}
		});

		server.route("/update/version", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				JSONObject json = new JSONObject();
				json.put("versionCode", versionCode);
				json.put("versionName", versionName);
				json.put("downloadUrl", DOWNLOAD_URL);
				return GameServer.Reply.json(json.toString());
			}
		});
	}

	/** Offers a new version at the version address (until the server is started again). */
	public static void publishVersion(int code, String name) {
		versionCode = code;
		versionName = name;
	}

	/** The acts the collection address accepted, oldest first, each with its fields. */
	public static List<Map<String, String>> acts() {
		synchronized (acts) {
			return new ArrayList<Map<String, String>>(acts);
		}
	}

	private static boolean signed(GameServer.Request request, String rest) throws Exception {
		if (!ACCESS_ID.equals(request.get("accessId")) || !ACCESS_TYPE.equals(request.get("accessType")))
			return false;
		return md5(ACCESS_ID + ACCESS_PASSWD + ACCESS_TYPE + rest).equals(request.get("verify"));
	}

	private static GameServer.Reply result(int code, String msg) throws Exception {
		JSONObject json = new JSONObject();
		json.put("code", code);
		json.put("msg", msg);
		return GameServer.Reply.json(json.toString());
	}

	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}
}
