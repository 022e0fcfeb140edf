/*
 * Stand-in for the support desk of the game's business server (the /problem/*.do addresses of the
 * question sessions) and for the support site's problem-type table (WorkTypeSession). Part of the
 * local server stand-in (see GameServer). It keeps the questions it is sent, per account.
 */
package localserver;

import com.snail.billing.net.BillingSecurity;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class WorkRoutes {

	/** One stored question. */
	static class Question {
		String id;
		String aid;
		String gameId;
		String title;
		String content;
		String createDate;
		String state;
		List<JSONObject> logs = new ArrayList<JSONObject>();
	}

	/** The problem types of the support desk, for more than one game: typeId, scode, gameId, value, pvalue. */
	static final String[][] TYPES = {
			{ "1", "101", "36", "充值未到账", "充值问题" },
			{ "1", "102", "36", "充值金额不对", "充值问题" },
			{ "2", "201", "36", "账号被盗", "账号问题" },
			{ "2", "202", "36", "忘记密码", "账号问题" },
			{ "2", "203", "36", "绑定手机", "账号问题" },
			{ "3", "301", "36", "游戏卡顿", "游戏问题" },
			{ "1", "111", "99", "其他游戏的充值", "充值问题" },
			{ "4", "401", "99", "其他游戏的建议", "建议" },
	};

	/** Questions by id, in the order they were asked. */
	static Map<String, Question> questions;
	static int nextId;

	static void register(GameServer server) {
		questions = new LinkedHashMap<String, Question>();
		nextId = 1001;

		server.route("/problem/queryWorkForm.do", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				GameServer.Reply refused = refuse(request);
				if (refused != null)
					return refused;
				String aid = AccountRoutes.aids().get(URLDecoder.decode(request.get("userName"), "UTF-8"));
				if (aid == null)
					return fail("用户不存在");
				String ext = request.get("extparams");
				JSONObject filter = new JSONObject(ext.substring(ext.indexOf('{')));
				String gameId = filter.getString("gameId");
				List<String> states = filter.has("state") ? Arrays.asList(filter.getString("state").split(",")) : null;
				String beginTime = request.get("beginTime");
				// newest first
				List<Question> found = new ArrayList<Question>();
				for (Question q : questions.values())
					if (q.aid.equals(aid) && q.gameId.equals(gameId) && (states == null || states.contains(q.state))
							&& q.createDate.compareTo(beginTime) >= 0)
						found.add(0, q);
				int start = Integer.parseInt(request.get("start"));
				int limit = Integer.parseInt(request.get("limit"));
				JSONArray data = new JSONArray();
				for (int i = start; i < found.size() && i < start + limit; i++) {
					Question q = found.get(i);
					JSONObject row = new JSONObject();
					row.put("CWFID", q.id);
					row.put("CREATEDATE", q.createDate);
					row.put("STATE", q.state);
					row.put("FORMTITLE", q.title);
					row.put("CONTENT", q.content);
					data.put(row);
				}
				JSONObject reply = ok();
				reply.put("total", found.size());
				reply.put("data", data);
				return GameServer.Reply.json(reply.toString());
			}
		});

		server.route("/problem/saveWorkForm.do", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				GameServer.Reply refused = refuse(request);
				if (refused != null)
					return refused;
				JSONObject form = new JSONObject(request.get("workformJson"));
				if (!AccountRoutes.aids().containsValue(form.getString("aid")))
					return fail("用户不存在");
				if (form.getString("content").length() == 0)
					return fail("请输入问题");
				Question q = new Question();
				q.id = String.valueOf(nextId++);
				q.aid = form.getString("aid");
				q.gameId = form.getString("gameId");
				q.title = form.getString("title");
				q.content = form.getString("content");
				q.createDate = form.getString("createDate");
				q.state = form.getString("state");
				questions.put(q.id, q);
				JSONObject reply = ok();
				reply.put("workformId", q.id);
				return GameServer.Reply.json(reply.toString());
			}
		});

		server.route("/problem/deleteWorkForm.do", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				GameServer.Reply refused = refuse(request);
				if (refused != null)
					return refused;
				Question q = questions.get(request.get("workformId"));
				if (q == null || !q.aid.equals(request.get("aid")))
					return fail("提问不存在");
				questions.remove(q.id);
				return GameServer.Reply.json(ok().toString());
			}
		});

		server.route("/problem/continueAsk.do", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				GameServer.Reply refused = refuse(request);
				if (refused != null)
					return refused;
				Question q = questions.get(request.get("workformId"));
				if (q == null)
					return fail("提问不存在");
				JSONObject ask = new JSONObject(request.get("json"));
				if (!q.aid.equals(ask.getString("operatorId")))
					return fail("无权操作");
				JSONObject log = new JSONObject();
				log.put("content", ask.getString("content"));
				log.put("type", ask.getString("type"));
				log.put("operateDate", ask.getString("operateDate"));
				q.logs.add(log);
				return GameServer.Reply.json(ok().toString());
			}
		});

		server.route("/problem/queryRecordLog.do", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				GameServer.Reply refused = refuse(request);
				if (refused != null)
					return refused;
				Question q = questions.get(request.get("workformId"));
				if (q == null)
					return fail("提问不存在");
				JSONObject reply = ok();
				reply.put("data", new JSONArray(q.logs));
				return GameServer.Reply.json(reply.toString());
			}
		});

		// a script of the support site: the table is a JSON array inside it
		server.route("/js/data/problem_type", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				JSONArray types = new JSONArray();
				for (String[] t : TYPES) {
					JSONObject type = new JSONObject();
					type.put("typeId", t[0]);
					type.put("scode", t[1]);
					type.put("gameId", t[2]);
					type.put("value", t[3]);
					type.put("pvalue", t[4]);
					types.put(type);
				}
				return GameServer.Reply.of(200, "application/javascript; charset=UTF-8", "var problem_type = " + types + ";");
			}
		});
	}

	static JSONObject ok() throws Exception {
		JSONObject reply = new JSONObject();
		reply.put("code", "1");
		reply.put("msg", "成功");
		return reply;
	}

	static GameServer.Reply fail(String message) throws Exception {
		JSONObject reply = new JSONObject();
		reply.put("code", "0");
		reply.put("msg", message);
		return GameServer.Reply.json(reply.toString());
	}

	/**
	 * A refusal when the request's verifyStr is not the one its session computes: MD5 of accessId,
	 * accessType, the other values in the order sent, and the seed of that access; else null.
	 */
	static GameServer.Reply refuse(GameServer.Request request) throws Exception {
		for (BillingSecurity bs : new BillingSecurity[] { BillingSecurity.security, BillingSecurity.securitySandbox2, BillingSecurity.securitySandbox3 }) {
			if (!bs.accessId.equals(request.get("accessId")) || !bs.accessType.equals(request.get("accessType")))
				continue;
			StringBuilder text = new StringBuilder(bs.accessId + bs.accessType);
			for (Map.Entry<String, String> pair : request.params.entrySet())
				if (!Arrays.asList("accessId", "accessType", "verifyStr").contains(pair.getKey()))
					text.append(pair.getValue());
			text.append(bs.seed);
			if (md5(text.toString()).equals(request.get("verifyStr")))
				return null;
		}
		return fail("校验失败");
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
